/*
 * Dispatches realtime jobs running GetBusinesslistFromLxTask, one per organization per date chunk.
 * flowPull chooses the organizations (the given ids, or every admin org under the YRPG!CUORG long
 * number prefix), resolves the date range, splits it and formats each chunk. flowpullwork then
 * builds and dispatches the job. Unlike BusinessListCaculatePlugin, the job receives the org
 * number rather than the id.
 */
package yrpg.slm.exp.plugin.other;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

import yrpg.slm.exp.common.DateUtils;

public class FlowPullToolPlugin {
    public static void flowPull(Date startdate, Date enddate, DynamicObject period, Set<Long> orgIds, String type) {

        // This default filter is replaced by an id filter whenever org ids are supplied.
        QFilter q = new QFilter("structure.longnumber", "like","YRPG!CUORG%");
        if (orgIds != null && !orgIds.isEmpty()) {
           q = new QFilter("id", "in", orgIds);
        }
        DynamicObject[] orginfos = BusinessDataServiceHelper.load("bos_adminorg", "number,structure.longnumber",
                new QFilter[]{q});

        Date now = TimeServiceHelper.now();


        String divideDay = System.getProperty("yrpg.exp.businesslistdivideday", "10");
        // parseInt throws NumberFormatException if the property is not numeric.
        int day = Integer.parseInt(divideDay);

        boolean onlyPeriod = false;
        //若不输入日期范围，按期间的起止日期计算
        if (startdate == null && enddate == null) {
            onlyPeriod = true;
            startdate = period.getDate("beginDate");
            enddate = period.getDate("enddate");
        }
        //按天数拆分日期区间待用
        List<Date[]> dates = DateUtils.splitDate(startdate, enddate, day);

        //仅按期间计算时，补充期间之前和之后的区间
        if (onlyPeriod) {
            // These outer ranges are added only in the period-only case, and reach
            // DateUtils.getMinDate and getMaxDate.
            dates.add(new Date[]{DateUtils.getMinDate(), DateUtils.getLastSecond(startdate)});
            dates.add(new Date[]{DateUtils.getNextSecond(enddate), DateUtils.getMaxDate()});
        }
        for (DynamicObject orginfo : orginfos) {
            String orgnumber = orginfo.getString("number");


            for (int i = 0; i < dates.size(); i++) {
                Date newstartdate = dates.get(i)[0];
                Date newenddate = dates.get(i)[1];
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
                String startdateString = sdf.format(newstartdate);
                String enddateString = sdf.format(newenddate);
                // For example, a period split into 3 chunks plus the 2 outer ranges gives 5 jobs
                // per org.
                flowpullwork(orgnumber, startdateString, enddateString, period.getLong("id"), now, type);
            }
        }
    }

    private static void flowpullwork(String orgnumber, String startdate, String enddate, long periodid, Date now,String type) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("yrpg_exp");
        jobInfo.setJobType(JobType.REALTIME);
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        // The name embeds the already formatted yyyy-MM-dd HH:mm:ss bounds.
        jobInfo.setName("销售流向拉取至业务清单_" + orgnumber +"_" +startdate +"_" + enddate);
        // The number comes only from now, so it is shared by every job from one flowPull call; the
        // UUID id keeps them distinct.
        jobInfo.setNumber("slm_exp_flowpull_job" + sf.format(now));
        jobInfo.setTaskDefineId("141ea749068c");
        String id = UUID.randomUUID().toString();
        jobInfo.setId(id);
        jobInfo.setTaskClassname("yrpg.slm.exp.task.GetBusinesslistFromLxTask");
        //设置任务的参数
        Map<String, Object> params = new HashMap<>();
        params.put("org", orgnumber);
        params.put("startdate", startdate);
        params.put("enddate", enddate);
        params.put("period", String.valueOf(periodid));
        params.put("type", type);

        jobInfo.setParams(params);
        // 分发任务
        JobClient.dispatch(jobInfo);
    }
}
