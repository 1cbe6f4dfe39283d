/*
 * After the operation's transaction, acts only when the operated entity is yrpg_exp_businesslist.
 * It reads enabled yrpg_exp_aveticketcount settings that fall in a year window and match fixed
 * names for customer, sales team, material and org. From these it keeps one adjusted price per
 * combination of customer, sales team, material and org ids.
 */
package yrpg.slm.exp.plugin.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;

public class MWTestOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the yrpg_exp_businesslist field set whatever entity the operation runs on.
        e.getFieldKeys().addAll(CommonUtils.getAllFieldSet("yrpg_exp_businesslist"));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] infos = e.getDataEntities();
        String infoEntity = infos[0].getDataEntityType().getName();
        // The first entity's type decides for the whole batch.
        if ( !"yrpg_exp_businesslist".equals(infoEntity)){
            return;
        }
        List<Long> org = new ArrayList<>();
        List<Long> customer = new ArrayList<>();
        List<Long> material = new ArrayList<>();
        List<BigDecimal> orderprice = new ArrayList<>();
        String  entity = "yrpg_exp_aveticketcount";
        Map<String,BigDecimal> reflection = new HashMap<>();
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                // Calendar months are zero-based, so March gives 2 + 1 = 3.
                int month = calendar.get(Calendar.MONTH) + 1;
        QFilter qFilter = new QFilter("yrpg_year","=", year-1);
        QFilter qFilter2 = new QFilter("yrpg_month",">=", month);
        QFilter qFilter3 = new QFilter("yrpg_year","=", year);
        QFilter hasCustomer = new QFilter("yrpg_customer.name","=","示例客户甲");
        QFilter hasSaleteam = new QFilter("yrpg_saleteam.name","=","医院");
        QFilter hasMaterial = new QFilter("yrpg_material.name","=","川贝母粉");
        QFilter hasOrg = new QFilter("yrpg_org.name","=","示例组织乙");
        QFilter isUse = new QFilter("enable", "=", '1');
        // Builds the window "last year from the current month onward, or the current year" onto
        // qFilter. In March of year Y, that covers year Y-1 with month 3 or later, plus all of
        // year Y.
        qFilter.and(qFilter2).or(qFilter3);
        DataSet config = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,
                "yrpg_customer,yrpg_saleteam,yrpg_material,yrpg_org,yrpg_year,yrpg_month,yrpg_adjustprice",
                new QFilter[]{qFilter,hasCustomer,hasSaleteam,hasMaterial,hasOrg,isUse},
                "yrpg_customer,yrpg_saleteam,yrpg_material,yrpg_org,yrpg_year desc,yrpg_month desc");
        try {
        for (Row row : config) {
            // The key joins the four ids as decimal strings with no separator.
            String key = String.valueOf(row.getLong("yrpg_customer")) +
                String.valueOf(row.getLong("yrpg_saleteam")) +
                String.valueOf(row.getLong("yrpg_material")) +
                String.valueOf(row.getLong("yrpg_org"));
            // Keeps only the first, and therefore latest, adjusted price for each key.
            if(!reflection.containsKey(key)){
                reflection.put(key,row.getBigDecimal("yrpg_adjustprice"));
            }
        }
        } finally {
            // Closes the data set even when reading a row throws.
            config.close();
        }
        String errorBillNo = "";

        
    }
}
