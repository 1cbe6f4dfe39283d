/*
 * Scheduled job that splits business-list and invoicing data for one period across a set of
 * organizations. execute first resolves the period through PeriodDate into instance fields, then
 * runs the complaint and consultation split, then the invoicing split, both reading those fields.
 * Each split builds the same organization set from three report configuration entities and hands
 * it to BusinessListCaculatePlugin.businessListSplit with a different target entity. Because each
 * step rethrows its failure, an error in the first split stops the second from running.
 */
package yrpg.slm.exp.task.primaryDataTasks;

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
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.business.LogService;
import yrpg.slm.exp.common.CommonUtils;
import yrpg.slm.exp.plugin.other.BusinessListCaculatePlugin;

/**
 * 按期间拆分业务清单及开票数据的定时任务类
 */
public class PrimaryDataBillCalTask extends AbstractTask implements Plugin {
    /**
     * Each run of this task keeps its own period in the instance fields below.
     */
    private static final Log log = LogFactory.getLog(PrimaryDataBillCalTask.class);
    private LogService logService=new LogService();
    /**
     * Set only by getPeriodDate, which must run before either split so these are not null when
     * passed on.
     */
    private Date beginDate=null;
    private Date endDate=null;
    private DynamicObject period=null;
    /** 执行定时任务*/
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //取输入的期间
        getPeriodDate(map);
        getCXData();//投诉、咨询
        getKPData();//开票
    }
    private void getPeriodDate(Map<String, Object> map) {
        // Either the "nowDate" entry in the map or, without it, the period before today's decides
        // the range.
        PeriodDate periodDateHelper = new PeriodDate(map);
        beginDate = periodDateHelper.getBeginDate();
        endDate = periodDateHelper.getEndDate();
        period = periodDateHelper.getPeriod();
    }
    private void getKPData() {
        DataSet orgSource = null, orgDataSet = null, officeSource = null, officeDataSet = null, retailDataSet = null;
        try {
            // 取总经理日报关联的组织
            orgSource = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_totalbusinessrpt", "yrpg_number,yrpg_branchorg", null, null);
            // Grouping by organization with the max of yrpg_number leaves one row per
            // organization, and only its id is kept as "org"; the ordering does not survive into
            // the HashSet below.
            orgDataSet = orgSource.groupBy(new String[]{"yrpg_branchorg"}).max("yrpg_number").finish().orderBy(new String[]{"yrpg_number"}).select("yrpg_branchorg org");
            // A set, so an organization named by more than one source is passed on once.
            Set<Long> org = new HashSet<>();
            for (Row row : orgDataSet) {
                org.add(row.getLong("org"));
            }
            //取销售日报关联的组织
            officeSource = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_saledailyset", "yrpg_number,yrpg_officeorg", null, null);
            // Same reduction for the sales-daily offices, added into the same set.
            officeDataSet = officeSource.groupBy(new String[]{"yrpg_officeorg"}).max("yrpg_number").finish().orderBy(new String[]{"yrpg_number"}).select("yrpg_officeorg office");
            for (Row row : officeDataSet) {
                org.add(row.getLong("office"));
            }
            // 取零售日报填报关联的组织
            retailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_saledaily_retail", "yrpg_companynum", null, null);
            // Retail companies are taken row by row without grouping; duplicates collapse in the
            // set.
            for (Row row : retailDataSet) {
                org.add(row.getLong("yrpg_companynum"));
            }
            // The period bounds and "Daily" are passed through unchanged; the target entity
            // yrpg_invoice_account is what sets this split apart from getCXData's.
            BusinessListCaculatePlugin.businessListSplit(beginDate,endDate,period,org,"Daily","yrpg_invoice_account");
        } catch (Exception e) {
            // The message is logged, then the exception is wrapped and rethrown so the scheduler
            // sees the failure.
            log.error(e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // Runs on success and failure alike, handing every DataSet opened here to
            // CommonUtils.closeDataSets, including ones still null if an earlier query failed.
            CommonUtils.closeDataSets(orgSource, orgDataSet, officeSource, officeDataSet, retailDataSet);
        }
    }

    /**
     * Gathers organizations exactly as getKPData does, but the split writes to
     * yrpg_exp_businesslis_copy, covering complaints and consultations.
     */
    private void getCXData() {
        DataSet orgSource = null, orgDataSet = null, officeSource = null, officeDataSet = null, retailDataSet = null;
        try {
            // 取总经理日报关联的组织
            orgSource = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_totalbusinessrpt", "yrpg_number,yrpg_branchorg", null, null);
            orgDataSet = orgSource.groupBy(new String[]{"yrpg_branchorg"}).max("yrpg_number").finish().orderBy(new String[]{"yrpg_number"}).select("yrpg_branchorg org");
            Set<Long> org = new HashSet<>();
            for (Row row : orgDataSet) {
                org.add(row.getLong("org"));
            }
            //取销售日报关联的组织
            officeSource = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_saledailyset", "yrpg_number,yrpg_officeorg", null, null);
            officeDataSet = officeSource.groupBy(new String[]{"yrpg_officeorg"}).max("yrpg_number").finish().orderBy(new String[]{"yrpg_number"}).select("yrpg_officeorg office");
            for (Row row : officeDataSet) {
                org.add(row.getLong("office"));
            }
            // 取零售日报填报关联的组织
            retailDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_saledaily_retail", "yrpg_companynum", null, null);
            for (Row row : retailDataSet) {
                org.add(row.getLong("yrpg_companynum"));
            }
            BusinessListCaculatePlugin.businessListSplit(beginDate,endDate,period,org,"Daily","yrpg_exp_businesslis_copy");
        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            CommonUtils.closeDataSets(orgSource, orgDataSet, officeSource, officeDataSet, retailDataSet);
        }
    }

}
