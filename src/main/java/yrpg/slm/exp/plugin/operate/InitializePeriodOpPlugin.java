/*
 * Before the operation's transaction, finds the period of period type YXQJ that holds the current
 * date. It then writes one row into tk_yrpg_closesaccountsum on the slm route with raw SQL, using
 * a newly generated id and that period's id.
 */
package yrpg.slm.exp.plugin.operate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;

/**
 * 期间初始化
 * 向结账汇总表插入一条期间记录
 */
public class InitializePeriodOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type", "id,number",
                new QFilter[]{new QFilter("number", "=", "YXQJ")});
        // Requires period type YXQJ to exist, and uses the first match that is loaded.
        long periodtypeid = periodtype[0].getLong("id");
        Date nowdate =new Date();
        DBRoute route = DBRoute.of("slm");//路由
        DynamicObject period = CommonUtils.getPeriodByDate(nowdate, null, periodtypeid);
        // Generates a single long id for the yrpg_exp_closesaccountsum entity, and the insert uses
        // it as fid.
        long[] ids = DBServiceHelper.genLongIds("yrpg_exp_closesaccountsum", 1);
        String sql = "insert into tk_yrpg_closesaccountsum (fid,fk_yrpg_period) values (" + ids[0] + "," + period.getLong("id") + ")";
        DB.execute(route, sql);
    }


}
