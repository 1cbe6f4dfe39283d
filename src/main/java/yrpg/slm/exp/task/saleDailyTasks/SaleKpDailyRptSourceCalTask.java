/*
 * Scheduled task that finds the YXQJ period containing nowDate and collects profit-center org ids
 * from three configuration entities. It deletes the yrpg_exp_accountbill_copy_FP rows from
 * tk_yrpg_exp_accountbill_c, then calls businessListSplit in Daily mode with yrpg_invoice_account.
 * Each DataSet is closed right after its ids are read. Any exception is logged and rethrown.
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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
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

public class SaleKpDailyRptSourceCalTask extends AbstractTask implements Plugin {

    private static final Log log = LogFactory.getLog(SaleKpDailyRptSourceCalTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            // 可通过参数 nowDate 指定计算日期，格式 yyyy-MM-dd HH:mm:ss
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date nowDate = null;
            // A nowDate value that does not parse aborts the run through the outer catch; without
            // it the current time is used.
            if (map.get("nowDate") != null) {
                try {
                    nowDate = sdf.parse(((String) map.get("nowDate")));
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
            } else {
                nowDate = new Date();
            }


            DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type",
                    "id,number", new QFilter[]{new QFilter("number", "=", "YXQJ")});
            // Assumes the YXQJ period type exists; with none the array access throws and the run
            // fails.
            long periodtypeid = periodtype[0].getLong("id");
            // The period containing nowDate. Its beginDate starts the calculation range.
            DynamicObject period = CommonUtils.getPeriodByDate(nowDate, null, periodtypeid);
            Date beginDate = period.getDate("beginDate");
            //--1.取分销利润中心 2.取直营门店利润中心
            DataSet orgSource = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_totalbusinessrpt",
                    "yrpg_number,yrpg_branchorg", null, null);
            // Grouping by branch org with max(yrpg_number) leaves one row per org.
            DataSet orgDataSet = orgSource.groupBy(new String[]{"yrpg_branchorg"}).max("yrpg_number").finish().orderBy(new String[]{"yrpg_number"}).select("yrpg_branchorg org");
            // The set merges ids that occur in several sources, so each org is passed once.
            Set<Long> org = new HashSet<>();
            for (Row row : orgDataSet) {
                org.add(row.getLong("org"));
            }
            // Each pair of sets is closed as soon as its ids are copied into org.
            orgDataSet.close();
            orgSource.close();

            //--直营门店利润中心
            DataSet officeSource = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_saledailyset",
                    "yrpg_number,yrpg_officeorg", null, null);
            DataSet officeDataSet = officeSource.groupBy(new String[]{"yrpg_officeorg"}).max("yrpg_number").finish().orderBy(new String[]{"yrpg_number"}).select("yrpg_officeorg office");
            for (Row row : officeDataSet) {
                org.add(row.getLong("office"));
            }
            officeDataSet.close();
            officeSource.close();

            //--零售事业部的利润中心
            DataSet retailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_saledaily_retail",
                    "yrpg_companynum", null, null);
            // Retail ids are read ungrouped; the set removes duplicates.
            for (Row row : retailDataSet) {
                org.add(row.getLong("yrpg_companynum"));
            }
            retailDataSet.close();

            //清空数据临时表
            excuteSql();
            // Runs after the delete over beginDate..nowDate for every collected org. It passes
            // yrpg_invoice_account where SaleDailyRptSourceCalTask passes
            // yrpg_exp_businesslis_copy.
            BusinessListCaculatePlugin.businessListSplit(beginDate, nowDate, period, org, "Daily", "yrpg_invoice_account");

        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes only rows whose bill type is the yrpg_exp_accountbill_copy_FP id, the rows
     * SaleDailyRptSourceCopyTask keeps; rows of other types stay.
     */
    private void excuteSql() {
        QFilter typeNumberQfilter = new QFilter("number", "=", "yrpg_exp_accountbill_copy_FP");
        DynamicObject billType = BusinessDataServiceHelper.loadSingle("bos_billtype",
                "id", new QFilter[]{typeNumberQfilter});
        Object fid = billType.get("id");

        // The bill type id is joined into the statement as a literal value.
        String sql3 = String.format("/*dialect*/DELETE FROM tk_yrpg_exp_accountbill_c WHERE fk_yrpg_billtype = "+fid+";");
        DB.execute(DBRoute.of("slm"), sql3);
    }
}
