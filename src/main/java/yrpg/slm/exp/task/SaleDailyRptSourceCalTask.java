/*
 * Recomputes the sales daily report source data for the current "YXQJ" period, from the start of
 * that period through this time tomorrow. It builds a list of organisation ids from the branch
 * organisations in yrpg_exp_totalbusinessrpt and the office organisations in
 * yrpg_exp_saledailyset, with no duplicates. It then passes that set, the date range and the
 * period to BusinessListCaculatePlugin.businessListSplit in "Daily" mode for yrpg_invoice_account.
 */
package yrpg.slm.exp.task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;
import yrpg.slm.exp.plugin.other.BusinessListCaculatePlugin;

/**
 * 销售日报数据源计算任务
 */
public class SaleDailyRptSourceCalTask extends AbstractTask implements Plugin{

	/**
	 * The logger is registered under SaleDailyRptSourceCalTask, so this task's errors appear
	 * under that name.
	 */
	private static final Log log = LogFactory.getLog(SaleDailyRptSourceCalTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        try {
        	//业务日期
			DynamicObject[] periodtype=BusinessDataServiceHelper.load
					("bd_period_type", "id,number",new QFilter[] {new QFilter("number", QCP.equals,"YXQJ")});
			// Only the first period type numbered "YXQJ" is used; if none exists, the index fails
			// and the catch block below logs and rethrows it.
			long periodtypeid=periodtype[0].getLong("id");
			// Finds the period of that type that contains today. Its beginDate becomes the start
			// of the range.
			DynamicObject period=CommonUtils.getPeriodByDate(new Date(), null, periodtypeid);
			Date beginDate = period.getDate("beginDate");
			Calendar calendar = Calendar.getInstance(); 
			// The end is the current time plus one day, keeping the time of day. For example, a
			// run at 10:00 on the 5th gives 10:00 on the 6th.
			calendar.add(Calendar.DAY_OF_MONTH, 1);
			Date enddate = calendar.getTime();
			//需要计算的分公司列表
			DataSet orgDataSet=QueryServiceHelper.queryDataSet(this.getClass().getName(), 
					"yrpg_exp_totalbusinessrpt", "yrpg_number,yrpg_branchorg", null, null);
			//按版本排序
			orgDataSet=orgDataSet.groupBy(new String[] {"yrpg_branchorg"}).max("yrpg_number").finish()
					.orderBy(new String[] {"yrpg_number"}).select("yrpg_branchorg org");
			// A list is used so that ids keep the order in which they are found while duplicates
			// are filtered. It is turned into a HashSet only when passed on.
			ArrayList<Long> org=new ArrayList<Long>();
			for (Row row : orgDataSet) {
				org.add(row.getLong("org"));
			}
			// Office organisations are grouped and ordered the same way as the branch
			// organisations above.
			DataSet officeDataSet=QueryServiceHelper.queryDataSet(this.getClass().getName(), 
					"yrpg_exp_saledailyset", "yrpg_number,yrpg_officeorg", null, null);
			//按版本排序
			officeDataSet=officeDataSet.groupBy(new String[] {"yrpg_officeorg"}).max("yrpg_number").finish()
					.orderBy(new String[] {"yrpg_number"}).select("yrpg_officeorg office");
			for (Row row : officeDataSet) {
				// Offices whose id is already in the list as a branch organisation are skipped, so
				// each id appears once.
				if(!org.contains(row.getLong("office"))) {
					org.add(row.getLong("office"));
				}
			}
			BusinessListCaculatePlugin.businessListSplit(beginDate, enddate, period, new HashSet<Long>(org),
					"Daily", "yrpg_invoice_account");
		} catch (Exception e) {
			// Failures are logged and rethrown, so the scheduler sees this task fail.
			log.error(e.getMessage());
			e.printStackTrace();
			throw new RuntimeException(e);
		}
    }
	
}
