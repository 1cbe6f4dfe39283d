/*
 * Month-end un-close for closing bills, done before the operation transaction. Each bill is set
 * back to the period containing today with close reason 2. No check rules are evaluated. For each
 * configured rule entry the bill gets one log row with result 2, recording the move from its
 * previous period. Log rows are then sorted newest first, and all bills are saved in one call.
 */
package yrpg.slm.exp.plugin.operate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;

public class CloseEndMonthUnCloseOpPlugin extends AbstractOperationServicePlugIn implements Plugin {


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

        //获取账期类型
        DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type","id,number",new QFilter[]{new QFilter("number","=","YXQJ")});
        // Takes the first period type numbered YXQJ; indexing element 0 throws if none exists.
        long periodtypeid = periodtype[0].getLong("id");

        //获取当前登录人
        long currentUserId = UserServiceHelper.getCurrentUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(currentUserId, "bos_user");

        //获取当前日期
        Date nowdate = new Date();

        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {

            //获取当前日期所在账期
            DynamicObject periodByDate = CommonUtils.getPeriodByDate(nowdate, null, periodtypeid);

            //获取月末关账单原先期间，更新关账原因
            DynamicObject nowperiod = bill.getDynamicObject("yrpg_nowperiod");
            bill.set("yrpg_nowperiod",periodByDate);
            bill.set("yrpg_closereason","2");

            //获取关账设置
            DynamicObjectCollection relatedentryentity = bill.getDynamicObjectCollection("yrpg_relatedentryentity");

            //反关账肯定是成功的
            DynamicObjectCollection closeentryentity = bill.getDynamicObjectCollection("yrpg_closeentryentity");
            for (DynamicObject relatedentry : relatedentryentity) {

                DynamicObject checkbill = relatedentry.getDynamicObject("yrpg_checkbill");
                String checkbillnumber = checkbill.getString("number");
                String checkbillname = checkbill.getString("name");

                DynamicObject closeentry = closeentryentity.addNew();


                String periodByDatenumber = periodByDate.getString("number");
                // For example, a bill leaving period P2 for today's period P1 gets the text
                // 由P2期间反关账操作为P1期间.
                String newperiod = "由"+nowperiod.getString("number")+"期间反关账操作为"+periodByDatenumber+"期间";

                closeentry.set("yrpg_newperiod",newperiod);
                // Result code 2 separates un-close rows from the close plugin's 0 and 1.
                closeentry.set("yrpg_closeresult","2");
                closeentry.set("yrpg_tooltips",checkbillname+"类型单据反关账成功!");
                closeentry.set("yrpg_closeuser",user);
                closeentry.set("yrpg_closedate",new Date());
            }

            //对组织反关账记录分录进行排序（日期由新到旧）
            entrySort(closeentryentity);
        }
        // Bills are saved together only after every bill has been reset and logged.
        SaveServiceHelper.save(bills);
    }


    /**
     * 分录按照日期进行排序
     * @param entryentity
     */
    public void entrySort(DynamicObjectCollection entryentity){

        entryentity.sort((o1, o2) -> {
            Date one = o1.getDate("yrpg_closedate");
            Date two = o2.getDate("yrpg_closedate");
            return two.compareTo(one);
        });

    }

}
