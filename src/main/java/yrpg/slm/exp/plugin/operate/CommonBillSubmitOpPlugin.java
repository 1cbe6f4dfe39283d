/*
 * Submit guard for bill types that appear in an enabled closing bill's related entries, run before
 * the operation transaction. It reads which fields of the submitted type hold its period and
 * organisation. It then rejects the submission if a bill's period number sorts below the current
 * period of the closing bill for that bill's organisation. The field names come from the first
 * matching closing bill and are reused for every submitted bill.
 */
package yrpg.slm.exp.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;

public class CommonBillSubmitOpPlugin extends AbstractOperationServicePlugIn implements Plugin {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        String billEntityTypename = billEntityType.getName();
        super.onPreparePropertys(e);
        //获取其他字段
        e.getFieldKeys().addAll(CommonUtils.getAllFieldSet(billEntityTypename));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        //获取正在提交的单据和所属类型，判断是否存在与月末关账管理界面关账设置中
        DynamicObject[] bills = e.getDataEntities();
        // All bills in the batch are checked against settings for the first entity's type.
        String dataEntityType = bills[0].getDataEntityType().getName();

        String periodtag = "";
        String orgtag = "";

        // Matches closing bills that have any related entry whose checked bill number equals this
        // type and whose enable value is 1.
        QFilter qFilter = new QFilter("yrpg_relatedentryentity.yrpg_checkbill.number", "=", dataEntityType);
        qFilter.and("enable","=","1");
        DynamicObject[] closingendmonths = BusinessDataServiceHelper.load("yrpg_closingendmonth", "useorg,yrpg_nowperiod,yrpg_relatedentryentity.yrpg_checkbill,yrpg_relatedentryentity.yrpg_orgtag,yrpg_relatedentryentity.yrpg_periodtag", new QFilter[]{qFilter});

        if (closingendmonths.length>0){

            //若存在就取出对应的期间字段与所属部门字段
            DynamicObjectCollection relatedentryentity = closingendmonths[0].getDynamicObjectCollection("yrpg_relatedentryentity");
            if (relatedentryentity.size()>0){

                // If several entries name this type, the tags of the last one are kept.
                for (DynamicObject relatedentry : relatedentryentity) {
                    if (relatedentry.getDynamicObject("yrpg_checkbill").getString("number").equals(dataEntityType)){
                        periodtag = relatedentry.getString("yrpg_periodtag");
                        orgtag = relatedentry.getString("yrpg_orgtag");
                    }
                }

                for (DynamicObject bill : bills) {
                    //获取单据期间
                    DynamicObject billperiod = bill.getDynamicObject(periodtag);
                    String billperiodnumber = billperiod.getString("number");

                    // Reuses qFilter and adds this bill's organisation id, so only the closing
                    // bill for that organisation is consulted.
                    QFilter orgFilter = new QFilter("useorg.id","=",bill.getDynamicObject(orgtag).get("id"));
                    closingendmonths = BusinessDataServiceHelper.load("yrpg_closingendmonth", "useorg,yrpg_nowperiod,yrpg_relatedentryentity.yrpg_checkbill,yrpg_relatedentryentity.yrpg_orgtag,yrpg_relatedentryentity.yrpg_periodtag", new QFilter[]{qFilter,orgFilter});
                    // A bill whose organisation has no matching closing bill passes without a
                    // period check.
                    if (closingendmonths.length>0){

                        //获取月末关账单当前期间
                        DynamicObject nowperiod = closingendmonths[0].getDynamicObject("yrpg_nowperiod");
                        String nowperiodnumber = nowperiod.getString("number");

                        // String.compareTo orders period numbers as text. A bill whose number
                        // sorts before the closing bill's current period is rejected; an equal or
                        // later one passes.
                        if (billperiodnumber.compareTo(nowperiodnumber)<0){
                            throw new KDBizException("单据期间小于月末关账当前期间，不允许提交！");
                        }

                    }
                }


            }

        }

    }
}
