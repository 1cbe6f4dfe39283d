/*
 * Scheduled task that finds the YXQJ marketing period containing a calculation date and collects
 * profit-center org ids from three configuration entities. It then passes the ids to
 * BusinessListCaculatePlugin.businessListSplit in Daily mode for the range from the period start
 * to that date. The date is the optional nowDate parameter or the current time. All five DataSets
 * are declared outside the try, so the finally block can close them whichever step fails.
 */
package yrpg.slm.exp.task.saleDailyTasks;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;
import yrpg.slm.exp.plugin.other.BusinessListCaculatePlugin;

public class SaleDailyRptSourceCalTask extends AbstractTask implements Plugin {

    private static final Log log = LogFactory.getLog(SaleDailyRptSourceCalTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Set to null before the try, so closeDataSets in the finally receives nulls for any set a
        // failure kept from being created.
        DataSet orgSource = null;
        DataSet orgDataSet = null;
        DataSet officeSource = null;
        DataSet officeDataSet = null;
        DataSet retailDataSet = null;
        try {
            // 可通过参数 nowDate 指定计算日期，格式 yyyy-MM-dd HH:mm:ss
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date nowDate = null;
            // A nowDate parameter that does not match the pattern ends the run through the outer
            // catch, which logs and rethrows it.
            if (map.get("nowDate") != null) {
                try {
                    nowDate = sdf.parse(((String) map.get("nowDate")));
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
            } else {
                nowDate = new Date();
            }


            // If no period type numbered YXQJ exists, the index on the next line throws and the
            // run fails through the catch.
            DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type",
                    "id,number", new QFilter[]{new QFilter("number", "=", "YXQJ")});
            long periodtypeid = periodtype[0].getLong("id");
            // The period that contains nowDate. Its beginDate starts the calculation range, so a
            // mid-period run covers the period start up to nowDate.
            DynamicObject period = CommonUtils.getPeriodByDate(nowDate, null, periodtypeid);
            Date beginDate = period.getDate("beginDate");
            //--1.取分销利润中心 2.取直营门店利润中心
            orgSource = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_totalbusinessrpt",
                    "yrpg_number,yrpg_branchorg", null, null);
            // Grouping by branch org with max(yrpg_number) leaves one row per org, so repeated
            // report rows collapse. The ordering has no effect once ids go into the set.
            orgDataSet = orgSource.groupBy(new String[]{"yrpg_branchorg"}).max("yrpg_number").finish().orderBy(new String[]{"yrpg_number"}).select("yrpg_branchorg org");
            // A HashSet merges ids found in more than one of the three sources, so each org is
            // passed on once.
            Set<Long> org = new HashSet<>();
            for (Row row : orgDataSet) {
                org.add(row.getLong("org"));
            }

            //--直营门店利润中心
            officeSource = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_saledailyset",
                    "yrpg_number,yrpg_officeorg", null, null);
            // Same grouping as for branch orgs, one row per office org.
            officeDataSet = officeSource.groupBy(new String[]{"yrpg_officeorg"}).max("yrpg_number").finish().orderBy(new String[]{"yrpg_number"}).select("yrpg_officeorg office");
            for (Row row : officeDataSet) {
                org.add(row.getLong("office"));
            }

            //--零售事业部的利润中心
            retailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_saledaily_retail",
                    "yrpg_companynum", null, null);
            // Retail company ids are read without grouping; the set removes any duplicates.
            for (Row row : retailDataSet) {
                org.add(row.getLong("yrpg_companynum"));
            }

            // Uses the same yrpg_exp_businesslis_copy entity that SaleDailyRptSourceCopyTask
            // pushes its generated bills into.
            BusinessListCaculatePlugin.businessListSplit(beginDate, nowDate, period, org, "Daily", "yrpg_exp_businesslis_copy");

        } catch (Exception e) {
            // All failures end here and are rethrown, so the scheduler sees the task fail.
            log.error(e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // Runs on success and on failure, so sets opened before an exception are still closed.
            CommonUtils.closeDataSets(orgDataSet, orgSource, officeDataSet, officeSource, retailDataSet);
        }
    }
}
