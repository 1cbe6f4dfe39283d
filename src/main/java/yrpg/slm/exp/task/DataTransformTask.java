/*
 * Rebuilds target bills for one period of the "YXQJ" period type: it first deletes that period's
 * rows from each flagged target bill, then dispatches realtime jobs to fill them again. It reads
 * the pull-flow configuration in status "C" and skips any entry whose source and target bills are
 * not linked by an enabled conversion rule. For each remaining entry it collects the organisations
 * found in the source table and looks up each organisation's earliest business date in the period.
 * divideByOrgAndTime cuts the span from that date to the period end into slices with
 * DateUtils.splitDate. isExistData drops slices that have no source rows, and flowpullwork
 * dispatches one job for each slice that is left.
 */
package yrpg.slm.exp.task;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;
import yrpg.slm.exp.common.DateUtils;

/* 
*  
* 零售数据转换生成作业任务
* 1、源单据与目标单据之间没有启用的botp转换规则时跳过
* 2、转换日期区间按配置天数切割，默认40天分割一次
*  
*/
public class DataTransformTask extends AbstractTask implements Plugin {

    /**
     * Rebuilds the target bills for one period: clears the pulled target tables for that
     * period, then dispatches one realtime job per organisation and date slice that still has
     * source rows. Runs for the period given in the "period" job parameter, or for the period
     * containing today when that parameter is absent.
     */
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        try {

            //计算周期
            DynamicObject period = null;
            // The period type is looked up by its number and indexed at [0], so a missing type
            // throws. The outer catch then rewraps that as a KDException.
            DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type", "id,number", new QFilter[]{new QFilter("number", "=", "YXQJ")});
            long periodtypeid = periodtype[0].getLong("id");
            // Without a "period" key the task uses the period that contains today. Otherwise the
            // value is cast to String and parsed as a long bd_period id, so it must be a numeric
            // string.
            if (map.get("period") == null) {
                //获取当前周期
                period = CommonUtils.getPeriodByDate(new Date(), null, periodtypeid);
            } else {
                //获取指定周期
                long periodid = Long.parseLong((String) map.get("period"));
                period = BusinessDataServiceHelper.loadSingle(Long.valueOf(periodid), "bd_period");
            }

            //当前周期结束时间
            Date enddate = period.getDate("enddate");

            //数据拉取配置
            DynamicObject config = BusinessDataServiceHelper.loadSingle("yrpg_exp_pullflowconfig", new QFilter[]{new QFilter("billstatus", "=", "C")});
            // Only a configuration in status "C" is used. Without one, or when it has no entries,
            // nothing is deleted or dispatched.
            if (config != null) {
                DynamicObjectCollection entryCollection = config.getDynamicObjectCollection("entryentity");
                if (entryCollection.size() > 0) {
                    // Only entries flagged for pulling produce jobs, and the cleanup set on the
                    // next line is built from the same entries. A target bill whose entries are
                    // all unflagged keeps its rows for the period.
                    Set<DynamicObject> objCollections = entryCollection.stream().filter(x -> x.getBoolean("yrpg_ispull")).collect(Collectors.toSet());
                    // Collecting target numbers into a set clears each target table once, even
                    // when several flagged entries share the same target.
                    Set<String> pullBillKeys = objCollections.stream().map(x -> x.getDynamicObject("yrpg_targetbill").getString("number")).collect(Collectors.toSet());
                    if (pullBillKeys.size() >0){
                        // All deletes finish before the first job is dispatched, so no delete in
                        // this run can remove rows written by a job from the same run.
                        for (String targetBillKey : pullBillKeys) {
                            //  数据重新拉取先执行清理逻辑
                            excuteDelete(targetBillKey, period);
                        }
                        for (DynamicObject entry : objCollections) {
                            //  目标-源单据
                            DynamicObject sourceBillKey = entry.getDynamicObject("yrpg_sourcebill");
                            DynamicObject targetBillKey = entry.getDynamicObject("yrpg_targetbill");

                            String sourceBillNumber = sourceBillKey.getString("number");
                            sourceBillKey.getString("number");
                            //  判断源单据是否存在botp
                            Boolean isExistBotp = QueryServiceHelper.exists("botp_crlist"
                                    , new QFilter[]{new QFilter("sourceentitynumber.number", "=", sourceBillNumber), new QFilter("targetentitynumber.number", "=", targetBillKey.getString("number")), new QFilter("enabled", "=", "1")});
                            //  源单据不存在botp的跳过
                            if (!isExistBotp){continue;}

                            // 拆分天数，未配置时默认40天
                            int divideDay = entry.getInt("yrpg_divideday") == 0 ? 40 : entry.getInt("yrpg_divideday");
                            // 源单据实体
                            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceBillNumber);
                            // The alias is the physical table name, and it is concatenated into
                            // the SQL below.
                            String tableName = mainEntityType.getAlias();
                            //  组织
                            MainEntityType orgEntityType = EntityMetadataCache.getDataEntityType("bos_org");
                            // 查询源数据中出现的组织
                            DataSet dsOrg = DB.queryDataSet(getClass().getName(), DBRoute.of("rmmktdw"), "select forgid from "+tableName+ " group by forgid ").where("forgid>0");
                            // 源数据组织
                            Set<Long> orgActiveSet = new HashSet<>();
                            Iterator iterator = dsOrg.iterator();
                            while (iterator.hasNext()) {
                                Row row = (Row)iterator.next();
                                orgActiveSet.add(row.getLong("forgid"));
                            }
                            dsOrg.close();

                            // 源数据组织对象
                            DynamicObject[] orgDynamicObject = BusinessDataServiceHelper.load(orgActiveSet.toArray(), orgEntityType);
                            // An empty organisation set moves on to the next entry.
                            if (orgActiveSet.size() == 0) continue;

                            // When this flag is true, only organisations in the entry's own list
                            // that also appear in the source table are processed. Otherwise every
                            // organisation found in the source table is processed.
                            Boolean isDivideOrg = entry.getBoolean("yrpg_isdivideorg");

                            Date startdate = new Date();
                            //  按配置的组织列表拉取
                            if (isDivideOrg){
                                DynamicObjectCollection orgCollection = entry.getDynamicObjectCollection("yrpg_orglist");
                                for (DynamicObject orginfo : orgCollection){
                                    Long orgId = orginfo.getDynamicObject("fbasedataid").getLong("id");
                                    String orgnumber = orginfo.getDynamicObject("fbasedataid").getString("number");

                                    if (orgActiveSet.contains(orgId)){
                                        // Sorts by biz_date and limits the result to 1 row, which
                                        // gives this organisation's earliest business date in the
                                        // period's year and month.
                                        DataSet dsStartOne = QueryServiceHelper.queryDataSet(getClass().getName(), sourceBillNumber, "biz_date", new QFilter[]{new QFilter("org", "=", orgId), new QFilter("year", "=", period.getString("periodyear")), new QFilter("month", "=", period.getString("periodnumber"))}, "biz_date", 1);
                                        try {
                                        if (dsStartOne.hasNext()) {
                                            Row timeRow = dsStartOne.next();
                                            startdate = timeRow.getDate("biz_date");
                                            // A first date after the period end leaves nothing to
                                            // split. continue moves on to the next listed
                                            // organisation, and the finally block still closes the
                                            // DataSet.
                                            if (startdate.after(enddate)){continue;}

                                            //  根据配置天数进行拆分
                                            divideByOrgAndTime(sourceBillKey, targetBillKey, orgnumber, startdate, enddate, divideDay, period);
                                        }
                                        } finally {
                                            dsStartOne.close();
                                        }
                                    }
                                }
                            }else {
                            //  按源数据中的全部组织拉取
                                for (DynamicObject org : orgDynamicObject) {
                                    // Does the same earliest-date lookup as the org-list branch,
                                    // filtered by the organisation's primary key.
                                    DataSet dsStartOne = QueryServiceHelper.queryDataSet(getClass().getName(), sourceBillNumber, "biz_date", new QFilter[]{new QFilter("org", "=", org.getPkValue()), new QFilter("year", "=", period.getString("periodyear")), new QFilter("month", "=", period.getString("periodnumber"))}, "biz_date", 1);
                                    try {
                                    if (dsStartOne.hasNext()) {
                                        Row timeRow = dsStartOne.next();
                                        startdate = timeRow.getDate("biz_date");
                                        if (!startdate.after(enddate)) {
                                            //  根据配置天数进行拆分
                                            divideByOrgAndTime(sourceBillKey, targetBillKey, org.getString("number"), startdate, enddate, divideDay, period);
                                        }
                                    }
                                    } finally {
                                        dsStartOne.close();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, such as a missing period type, a period id that will not parse or a
            // null period, is rethrown as a KDException that carries only the original message.
            throw new KDException(ex.getMessage());
        }
    }

    /**
     * 1、根据组织与开始结束日期，按配置天数进行拆分
     * @param sourceBillKey
     * @param targetBillKey
     * @param orgnumber
     * @param start
     * @param end
     * @param divideDay
     * @param period
     */
    private void divideByOrgAndTime(DynamicObject sourceBillKey, DynamicObject targetBillKey,String orgnumber, Date start, Date end, int divideDay, DynamicObject period){
        // Each element is a [start, end] pair for one slice, with boundaries decided by
        // DateUtils.splitDate.
        List<Date[]> dates= DateUtils.splitDate(start, end, divideDay);
        for (int i=0;i<dates.size();i++){
            Date newstartdate = dates.get(i)[0];
            Date newenddate = dates.get(i)[1];
            // Slice bounds are formatted to the second. Both the job parameters and the job name
            // carry these strings.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String startdateString = sdf.format(newstartdate);
            String enddateString = sdf.format(newenddate);

            // A slice with no source rows for this organisation in the period's year and month
            // dispatches no job.
            Boolean isWork = isExistData(sourceBillKey.getString("number"), orgnumber,newstartdate,newenddate,period);

            if (isWork){
                DataTransformTask.flowpullwork(orgnumber, startdateString, enddateString, period.getLong("id"), sourceBillKey, targetBillKey);
            }
        }
    }
    /**
     * Builds and dispatches one realtime scheduler job. Every parameter is a string: the org
     * number, the slice start and end as "yyyy-MM-dd HH:mm:ss", the period id, and the source and
     * target bill numbers.
     */
    private static void flowpullwork(String orgnumber, String startdate, String enddate, long periodid, DynamicObject sourceBillKey, DynamicObject targetBillKey) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("yrpg_exp");
        jobInfo.setJobType(JobType.REALTIME);
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        // An empty org number gives a job name with a no-organisation label in place of the
        // number.
        if(orgnumber.isEmpty()) {
            jobInfo.setName("功能执行,"+sourceBillKey.getString("name") + "拉取:不区分组织_" + startdate + "_" + enddate);
        } else {
            jobInfo.setName("功能执行,"+sourceBillKey.getString("name") + "拉取:" + orgnumber + "_" + startdate + "_" + enddate);
        }

        // The job number carries the dispatch time to the second, while the random UUID set below
        // gives each job its own id.
        jobInfo.setNumber("slm_exp_pull_data_" + sf.format(new Date()));
        jobInfo.setTaskDefineId("141ea749068c");
        String id = UUID.randomUUID().toString();
        jobInfo.setId(id);
        // The dispatched job runs GetRetailFromLxTask by class name and receives the parameter map
        // built below.
        jobInfo.setTaskClassname("yrpg.slm.exp.task.GetRetailFromLxTask");
        Map<String, Object> params = new HashMap<>();
        params.put("org", orgnumber);
        params.put("startdate", startdate);
        params.put("enddate", enddate);
        params.put("period", String.valueOf(periodid));
        params.put("sourceBillKey", sourceBillKey.getString("number"));
        params.put("targetBillKey", targetBillKey.getString("number"));

        jobInfo.setParams(params);
        JobClient.dispatch(jobInfo);
    }
    /**
     * Deletes every row of the target entity's main table whose fk_yrpg_period equals the period
     * id. It runs a raw dialect statement on the "slm" route and touches only the table named by
     * the entity alias.
     */
    private void excuteDelete(String entityName, DynamicObject period){
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        String tableName = mainEntityType.getAlias();
        long periodId = period.getLong("id");
        String sql =  String.format("/*dialect*/DELETE FROM "+ tableName +" WHERE fk_yrpg_period = " + periodId + ";");
        DB.execute(DBRoute.of("slm"), sql);
    }
    /**
     * Returns true when at least one source row of the organisation, matched by number, has a
     * biz_date in the inclusive range [start, end] and lies in the period's year and month.
     */
    private Boolean isExistData(String entityKey, String org, Date start, Date end,DynamicObject period){
        return QueryServiceHelper.exists(entityKey, new QFilter[]{new QFilter("org.number", "=", org)
                , new QFilter("biz_date", ">=", start)
                , new QFilter("biz_date", "<=", end)
                , new QFilter("year", "=", period.getString("periodyear"))
                , new QFilter("month", "=", period.getString("periodnumber"))
        });
    }
}
