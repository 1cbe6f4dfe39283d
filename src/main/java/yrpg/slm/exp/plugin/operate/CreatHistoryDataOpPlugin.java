/*
 * Turns the rows of yrpg_exp_accountbill_copy into yrpg_exp_historydata bills. All fields of the
 * operated bill are loaded. Before the operation's transaction, every source row is read with no
 * filter. The rows are grouped by bill type number, org, office, sales team, material, period,
 * customer name, salesman and collect mark, and the quantity, amount, price and revenue columns
 * are summed per group. Each group becomes one new bill that has a code-rule number and status C.
 * All the new bills are saved in one batch call.
 */
package yrpg.slm.exp.plugin.operate;

import java.util.HashSet;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;

public class CreatHistoryDataOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    /**
     * The class name serves as the algo key for the query below.
     */
    private final String algoKey = this.getClass().getName();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The entity name is read from billEntityType before the super call, so the added keys
        // match the bill being operated on.
        String billEntityTypename = this.billEntityType.getName();
        super.onPreparePropertys(e);
        // Adds the field keys that CommonUtils returns for this entity name, so those fields are
        // loaded on the operated bills.
        e.getFieldKeys().addAll(CommonUtils.getAllFieldSet(billEntityTypename));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 查询DataSet
        String selectFieids = "yrpg_billtype.number yrpg_billtype," +
                "org," +
                "yrpg_office_code," +
                "yrpg_sale_team_code," +
                "yrpg_material_code," +
                "yrpg_period," +
                "yrpg_ds_cust_name," +
                "yrpg_salesman_code," +
                "yrpg_qty," +
                "yrpg_amount1," +
                "yrpg_price1," +
                "yrpg_sale_revenue," +
                "yrpg_collecmark1";
        // With a null filter and a null order, every row of the source entity is read. The alias
        // in the select list exposes the bill type number under the column name yrpg_billtype.
        DataSet accountDataSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_exp_accountbill_copy", selectFieids, null, null);
        // 分组汇总
        accountDataSet = accountDataSet.groupBy(new String[]{"yrpg_billtype", "org", "yrpg_office_code", "yrpg_sale_team_code", "yrpg_material_code", "yrpg_period", "yrpg_ds_cust_name", "yrpg_salesman_code","yrpg_collecmark1"})
                    .sum("yrpg_qty")
                    .sum("yrpg_amount1")
                    .sum("yrpg_price1")
                    .sum("yrpg_sale_revenue")
                    .finish();
        // Fixes the column set after grouping. Price is summed like the other measures, so two
        // rows priced 5 in one group give 10.
        accountDataSet = accountDataSet.select(new String[]{"yrpg_billtype", "org", "yrpg_office_code", "yrpg_sale_team_code", "yrpg_material_code", "yrpg_period", "yrpg_ds_cust_name", "yrpg_salesman_code","yrpg_collecmark1","yrpg_qty", "yrpg_amount1", "yrpg_price1", "yrpg_sale_revenue"});

        // Each new DynamicObject is a distinct instance, so every group adds one bill to the set.
        HashSet<DynamicObject> bills = new HashSet<>();
        // The loop iterates a copy, and both data sets are closed after the loop.
        DataSet copyDataSet = accountDataSet.copy();
        Iterator<Row> iterator = copyDataSet.iterator();
        while(iterator.hasNext()){
            Row next = iterator.next();
            DynamicObject historydata = BusinessDataServiceHelper.newDynamicObject("yrpg_exp_historydata");
            // Takes a new number from the code rule of the history entity once per group.
            String number = CodeRuleServiceHelper.getNumber(historydata.getDataEntityType().getName(), historydata, null);
            historydata.set("billno", number);
            historydata.set("billstatus","C");
            // Each grouped column holds a base-data id, which is written to the matching _id
            // field.
            historydata.set("yrpg_proorg_id",next.getLong("org"));
            historydata.set("yrpg_office_code_id",next.getLong("yrpg_office_code"));
            historydata.set("yrpg_saleteam_id",next.getLong("yrpg_sale_team_code"));
            historydata.set("yrpg_account_id",next.getLong("yrpg_material_code"));
            historydata.set("yrpg_period_id",next.getLong("yrpg_period"));
            historydata.set("yrpg_ds_cust_name_id",next.getLong("yrpg_ds_cust_name"));
            historydata.set("yrpg_salesman_code_id",next.getLong("yrpg_salesman_code"));
            historydata.set("yrpg_collecmark1",next.getString("yrpg_collecmark1"));
            // Collect mark "2" puts the revenue in the non-collect field. Any other mark, null
            // included, puts it in the collect field. The revenue is also written unchanged to
            // yrpg_sale_revenue.
            if("2".equals(next.getString("yrpg_collecmark1"))){
                historydata.set("yrpg_non_collect",next.getBigDecimal("yrpg_sale_revenue"));
            }else{
                historydata.set("yrpg_collect",next.getBigDecimal("yrpg_sale_revenue"));
            }
            historydata.set("yrpg_price1",next.getBigDecimal("yrpg_price1"));
            historydata.set("yrpg_qty",next.getBigDecimal("yrpg_qty"));
            historydata.set("yrpg_sale_revenue",next.getBigDecimal("yrpg_sale_revenue"));
            // Source type number ..._LX maps to history type yrpg_exp_historydata_lx, and ..._FP
            // maps to ..._fp. Any other number leaves yrpg_billtype unset. The lookup runs once
            // per row.
            if(next.getString("yrpg_billtype").equals("yrpg_exp_accountbill_copy_LX")){
                DynamicObject billtype =
                        BusinessDataServiceHelper.loadSingle("bos_billtype","id",new QFilter[]{new QFilter("number", "=","yrpg_exp_historydata_lx")});
                historydata.set("yrpg_billtype",billtype);
            }else if(next.getString("yrpg_billtype").equals("yrpg_exp_accountbill_copy_FP")){
                DynamicObject billtype =
                        BusinessDataServiceHelper.loadSingle("bos_billtype","id",new QFilter[]{new QFilter("number", "=","yrpg_exp_historydata_fp")});
                historydata.set("yrpg_billtype",billtype);
            }
            bills.add(historydata);
        }
        copyDataSet.close();
        accountDataSet.close();
        // Saves the new history bills directly, apart from the operated bills.
        SaveServiceHelper.save(bills.toArray(new DynamicObject[bills.size()]));
    }
}
