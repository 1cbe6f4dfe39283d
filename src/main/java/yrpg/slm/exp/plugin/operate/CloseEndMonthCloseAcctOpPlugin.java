/*
 * Month-end close for closing bills, done before the operation transaction. Each rule entry's JSON
 * filter becomes a QFilter via ConditionAndCaculate and is joined with period and organisation
 * filters whose field names the entry supplies. Any matching record of the checked bill type
 * blocks the close, and each rule appends one log row to yrpg_closeentryentity. A bill with no
 * blocking rule moves to the period after the first bill's current period. Otherwise it is reset
 * to the period containing today. After all bills are saved, a summary table may be moved forward
 * and a close-period event published.
 */
package yrpg.slm.exp.plugin.operate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.sdk.plugin.Plugin;

import org.json.JSONObject;

import yrpg.slm.exp.common.CommonUtils;
import yrpg.slm.exp.common.ConditionAndCaculate;

public class CloseEndMonthCloseAcctOpPlugin extends AbstractOperationServicePlugIn implements Plugin {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        String billEntityTypename = billEntityType.getName();
        // The nested key names the rule JSON field inside each related entry, so it is loaded
        // along with the fields added below.
        e.getFieldKeys().add("yrpg_relatedentryentity.yrpg_checkrulejson_tag");
        super.onPreparePropertys(e);

        //获取其他字段
        e.getFieldKeys().addAll(CommonUtils.getAllFieldSet(billEntityTypename));

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        //获取账期类型
        DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type","id,number",new QFilter[]{new QFilter("number","=","YXQJ")});
        // Takes the first period type numbered YXQJ; indexing element 0 throws if no such period
        // type exists.
        long periodtypeid = periodtype[0].getLong("id");

        //获取当前登录人
        long currentUserId = UserServiceHelper.getCurrentUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(currentUserId, "bos_user");

        //获取当前日期
        Date nowdate = new Date();

        DynamicObject[] bills = e.getDataEntities();
        // The next period is derived once from the first bill only, so every bill in the batch
        // that passes its checks moves to this same period.
        DynamicObject periodByDate = bills[0].getDynamicObject("yrpg_nowperiod");
        DynamicObject nextperiodByDate = CommonUtils.getNextPeriod(periodByDate.get("id"));
        String nextperiodnumber = nextperiodByDate.getString("number");


        for (DynamicObject bill : bills) {

            // isallsuccesss starts true for each bill and only turns false; later rules still run,
            // so every rule gets its own log row.
            String tooltips = "";
            Boolean isallsuccesss = true;

            //获取当前期间，单据所属组织
            DynamicObject nowperiod = bill.getDynamicObject("yrpg_nowperiod");
            DynamicObject useorg = bill.getDynamicObject("useorg");

            //获取关账设置
            DynamicObjectCollection relatedentryentity = bill.getDynamicObjectCollection("yrpg_relatedentryentity");
            //获取关账记录
            DynamicObjectCollection closeentryentity = bill.getDynamicObjectCollection("yrpg_closeentryentity");
            //对每一种类型的单据进行条件判断筛选，如果筛选出来的记录不为0，则无法关账
            for (DynamicObject relatedentry : relatedentryentity) {

                //获取需要判断的单据类型
                DynamicObject checkbill = relatedentry.getDynamicObject("yrpg_checkbill");
                String checkbillnumber = checkbill.getString("number");
                String checkbillname = checkbill.getString("name");
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(checkbillnumber);

                //解析json，创建过滤条件
                String condition = relatedentry.getString("yrpg_checkrulejson_tag");
                // The stored rule must be a JSON object with a filterCondition member; org.json
                // throws if the text is not valid JSON or lacks that member, which aborts the
                // whole operation.
                JSONObject conditionjson = new JSONObject(condition);
                JSONObject filterCondition = conditionjson.getJSONObject("filterCondition");

                //条件拼装
                ConditionAndCaculate conditionAndCaculate = new ConditionAndCaculate();
                // The checked type's metadata and the filterCondition text go to
                // ConditionAndCaculate, which returns the rule as a QFilter.
                QFilter checkFilter = conditionAndCaculate.ConditionAnalysis(entityType, filterCondition.toString());

                //当前期间与当前组织判断条件组装
                String periodtag = relatedentry.getString("yrpg_periodtag");
                // The entry supplies the period field name on the checked type. For example,
                // yrpg_period yields the filter yrpg_period.id = this bill's current period id.
                QFilter periodFilter = new QFilter(periodtag+".id","=",nowperiod.get("id"));

                String orgtag = relatedentry.getString("yrpg_orgtag");
                QFilter orgFilter = new QFilter(orgtag+".id","=",useorg.get("id"));

                //根据过滤条件加载数据
                DynamicObject[] checkbillinfos = BusinessDataServiceHelper.load(checkbillnumber, "id", new QFilter[]{checkFilter, periodFilter,orgFilter});

                // Finding one or more records that meet the rule plus the period and organisation
                // filters blocks the close for this bill.
                if (checkbillinfos.length>0){

                    //不允许关账，反馈提示信息
                   isallsuccesss = false;

                    DynamicObject closeentry = closeentryentity.addNew();
                    // periodByDate is overwritten here with the period containing today, which is
                    // also the value the summary lookup after the loop uses.
                    periodByDate = CommonUtils.getPeriodByDate(nowdate, null, periodtypeid);
                    String periodByDatenumber = periodByDate.getString("number");

                    String newperiod = "由"+periodByDatenumber+"期间关账操作为"+nextperiodnumber+"期间";

                    closeentry.set("yrpg_newperiod",newperiod);
                    // Result code 0 marks a blocked rule and 1 a passed one; the un-close plugin
                    // writes 2.
                    closeentry.set("yrpg_closeresult","0");
                    closeentry.set("yrpg_tooltips",useorg.getString("name")+checkbillname+"类型单据存在不符合关账条件的单据，请处理后再关账!");
                    closeentry.set("yrpg_closeuser",user);
                    closeentry.set("yrpg_closedate",new Date());
                    continue;
                }else {

                    //可以关账，反馈关账成功
                    DynamicObject closeentry = closeentryentity.addNew();
                    periodByDate = CommonUtils.getPeriodByDate(nowdate, null, periodtypeid);
                    String periodByDatenumber = periodByDate.getString("number");

                    String newperiod = "由"+periodByDatenumber+"期间关账操作为"+nextperiodnumber+"期间";

                    closeentry.set("yrpg_newperiod",newperiod);
                    closeentry.set("yrpg_closeresult","1");
                    closeentry.set("yrpg_tooltips",useorg.getString("name")+checkbillname+"类型单据关账成功!");
                    closeentry.set("yrpg_closeuser",user);
                    closeentry.set("yrpg_closedate",new Date());
                }

            }

            //对组织关账记录分录进行排序（日期由新到旧）
            entrySort(closeentryentity);

            // closereason 1 records a successful close and 0 a failed one.
            if (isallsuccesss){

                bill.set("yrpg_nowperiod",nextperiodByDate);
                bill.set("yrpg_closereason","1");

                //关账成功后，将单据上的关账标识打勾
                for (DynamicObject relatedentry : relatedentryentity) {

                    //获取需要判断的单据类型
                    DynamicObject checkbill = relatedentry.getDynamicObject("yrpg_checkbill");
                    String checkbillnumber = checkbill.getString("number");
                    // Only records of the yrpg_exp_accountbill type get the closed flag; other
                    // checked types are left unchanged.
                    if (!checkbillnumber.equals("yrpg_exp_accountbill")){
                        continue;
                    }

                    //当前期间与当前组织判断条件组装
                    String periodtag = relatedentry.getString("yrpg_periodtag");
                    QFilter periodFilter = new QFilter(periodtag+".id","=",nowperiod.get("id"));

                    String orgtag = relatedentry.getString("yrpg_orgtag");
                    QFilter orgFilter = new QFilter(orgtag+".id","=",useorg.get("id"));

                    //根据过滤条件加载数据
                    DynamicObject[] checkbillinfos = BusinessDataServiceHelper.load(checkbillnumber, "id,yrpg_isclose", new QFilter[]{periodFilter,orgFilter});
                    for (DynamicObject checkbillinfo : checkbillinfos) {
                        checkbillinfo.set("yrpg_isclose",true);
                    }
                    // Saved once per matching rule entry, separately from the closing bills saved
                    // after the loop.
                    SaveServiceHelper.save(checkbillinfos);
                }

            }else {

                // A failed close resets the bill to the period containing today rather than
                // keeping its previous current period.
                periodByDate = CommonUtils.getPeriodByDate(nowdate, null, periodtypeid);
                bill.set("yrpg_nowperiod",periodByDate);
                bill.set("yrpg_closereason","0");
            }
        }
        // All closing bills are saved in one call after every bill has been processed.
        SaveServiceHelper.save(bills);

        long nextperiodByDateid = nextperiodByDate.getLong("id");

        //若月末关账组织当前期间全部统一，则需要更新关账状态表数据
        DynamicObject[] closingendmonths = BusinessDataServiceHelper.load("yrpg_closingendmonth", "id,yrpg_nowperiod", new QFilter[]{new QFilter("yrpg_nowperiod", "=", periodByDate.getLong("id"))});
        // Zero results means no closing bill still points at that period.
        if (closingendmonths.length==0){

            DBRoute route = DBRoute.of("slm");
            // The statement has no WHERE clause, so every row of tk_yrpg_closesaccountsum gets the
            // next period id.
            String sql = "update tk_yrpg_closesaccountsum set fk_yrpg_period="+nextperiodByDateid;
            DB.execute(route, sql);

            //推送下期间关账状态，触发事件
            com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
            // The payload holds the event number and a nested object with the next period id under
            // the key peiodid. The same event number is passed to triggerEventSubscribe.
            jsonObject.put("eventNumber", "slm_exp_530_closeperiodpush");
            JSONObject date = new JSONObject();
            date.put("peiodid",nextperiodByDateid);
            jsonObject.put("date", date);
            EventServiceHelper.triggerEventSubscribe("slm_exp_530_closeperiodpush", jsonObject.toJSONString());
        }
    }


    /**
     * 分录按照日期进行排序
     * @param entryentity
     */
    public void entrySort(DynamicObjectCollection entryentity){
        // Comparing two against one gives descending order: a row closed later sorts before one
        // closed earlier.
        entryentity.sort((o1, o2) -> {
            Date one = o1.getDate("yrpg_closedate");
            Date two = o2.getDate("yrpg_closedate");
            return two.compareTo(one);
        });


    }

}
