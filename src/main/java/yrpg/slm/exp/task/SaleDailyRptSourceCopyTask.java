/*
 * Empties two copy tables in the "slm" database, then fills yrpg_exp_businesslis_copy again
 * through FlowPullToolPlugin.flowPull. The range runs from the start of the current "YXQJ" period
 * through this time tomorrow. The truncation must run before the pull.
 */
package yrpg.slm.exp.task;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;
import yrpg.slm.exp.plugin.other.FlowPullToolPlugin;

/**
 * 销售日报数据源同步任务
 */
public class SaleDailyRptSourceCopyTask extends AbstractTask implements Plugin{

	private static final Log log = LogFactory.getLog(SaleDailyRptSourceCopyTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        try {
			//业务日期
			DynamicObject[] periodtype=BusinessDataServiceHelper.load
					("bd_period_type", "id,number",new QFilter[] {new QFilter("number", QCP.equals,"YXQJ")});
			// Only the first period type numbered "YXQJ" is used. If there is none, the index
			// throws and the catch block below reports it.
			long periodtypeid=periodtype[0].getLong("id");
			DynamicObject period=CommonUtils.getPeriodByDate(new Date(), null, periodtypeid);
			Date beginDate = period.getDate("beginDate");
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			// The end date is the current moment plus one day, in the same way as the calculation
			// task.
			Date enddate = calendar.getTime();
			// Clearing first means the pull writes into empty tables rather than on top of the
			// last run's rows.
			excuteSql();
			// No organisation set is given; null is passed in its place.
			FlowPullToolPlugin.flowPull(beginDate, enddate, period, null, "yrpg_exp_businesslis_copy");
		} catch (Exception e) {
			// Errors are logged and rethrown so the run is reported as failed; if excuteSql succeeded
			// and the pull failed, the copy tables stay empty until the next run.
			log.error(e.getMessage());
			e.printStackTrace();
			// The new exception carries only the message. The stack trace goes only to standard
			// error.
			throw new KDBizException(e.getMessage());
		}
    }
    
    public void excuteSql() {
    	String sql1=String.format("/*dialect*/truncate table tk_yrpg_businesslist_copy;");
		DB.execute(DBRoute.of("slm"), sql1);
    	String sql3=String.format("/*dialect*/truncate table tk_yrpg_exp_accountbill_c;");
		DB.execute(DBRoute.of("slm"), sql3);
    }
	
}
