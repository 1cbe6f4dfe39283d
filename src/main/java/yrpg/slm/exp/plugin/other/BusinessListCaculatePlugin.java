/*
 * Splits a date range into chunks and dispatches one realtime background job per organization per
 * chunk, each running BusinessListCaculateTask. businessListSplit builds the chunk list and picks
 * the organizations, then hands each organization and chunk pair to businessCaculatework, which
 * packs them into a JobInfo and dispatches it. A single timestamp taken once per businessListSplit
 * call is shared by every job it dispatches.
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

public class BusinessListCaculatePlugin {

    public static void businessListSplit(Date startdate, Date enddate, DynamicObject period, Set<Long> org, String qf, String entityName) {
        // Chunk length in days comes from a system property and defaults to 10. Integer.valueOf
        // throws NumberFormatException if the property is not numeric.
        String divideDay = System.getProperty("yrpg.exp.businesslistdivideday", "10");
        Integer day = Integer.valueOf(divideDay);
        List<Date[]> dates = DateUtils.splitDate(startdate, enddate, day);
        // When qf is anything but "Daily", including null, two more ranges are appended after the
        // split chunks: DateUtils.getMinDate up to one second before startdate, and one second
        // after enddate up to DateUtils.getMaxDate.
        if (!"Daily".equals(qf)) {
            dates.add(new Date[]{DateUtils.getMinDate(), DateUtils.getLastSecond(startdate)});
            dates.add(new Date[]{DateUtils.getNextSecond(enddate), DateUtils.getMaxDate()});
        }
        // Taken once so that every dispatched job gets the same timestamp suffix in its number.
        Date now = TimeServiceHelper.now();
        // A null or empty org set falls through to the else branch, which loads every admin org
        // whose structure long number starts with YRPG!CUORG.
        if (org != null && org.size() > 0) {
            QFilter orgQFilter = new QFilter("id", "in", org);
            DynamicObject[] orgInfos = BusinessDataServiceHelper.load("bos_adminorg", "id,number",
                    new QFilter[]{orgQFilter}, null);
            for (DynamicObject obj : orgInfos) {
                for (int i = 0; i < dates.size(); i++) {
                    Date newstartdate = dates.get(i)[0];
                    Date newenddate = dates.get(i)[1];
                    // One job per org per chunk; for example, 3 orgs and 4 chunks give 12
                    // dispatches. period must not be null, since its id is read on every pass.
                    BusinessListCaculatePlugin.businessCaculatework(obj, newstartdate, newenddate, period.getLong("id"), qf, entityName, now);
                }
            }

        } else {
            DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_adminorg", "id,number",
                    new QFilter[]{new QFilter("structure.longnumber", "like", "YRPG!CUORG%")});
            for (DynamicObject obj : orgs) {
                for (int i = 0; i < dates.size(); i++) {
                    Date newstartdate = dates.get(i)[0];
                    Date newenddate = dates.get(i)[1];
                    BusinessListCaculatePlugin.businessCaculatework(obj, newstartdate, newenddate, period.getLong("id"), qf, entityName, now);
                }
            }
        }
    }

    public static void businessCaculatework(DynamicObject org, Date startdate, Date enddate, long periodid, String qf, String entityName, Date now) {
        String orgnumber = org.getString("number");
        Long orgid = org.getLong("id");
        // SimpleDateFormat is not thread-safe, so each call builds its own instances.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
        String startdateString = sdf.format(startdate);
        String enddateString = sdf.format(enddate);
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("yrpg_exp");
        jobInfo.setJobType(JobType.REALTIME);
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        // The name carries the org number and both chunk bounds in yyyyMMdd-HHmmss form.
        jobInfo.setName("业务清单计算生成费用核算单" + orgnumber + "_" + sf.format(startdate) + "_" + sf.format(enddate));
        // The number depends only on now, so all jobs from one businessListSplit call share it.
        // The random UUID set as the id is what tells them apart.
        jobInfo.setNumber("slm_exp_BusinessList_job" + sf.format(now));
        jobInfo.setTaskDefineId("141ea749068b");
        String id = UUID.randomUUID().toString();
        jobInfo.setId(id);
        jobInfo.setTaskClassname("yrpg.slm.exp.task.BusinessListCaculateTask");
        // 设置任务的参数
        Map<String, Object> params = new HashMap<>();
        // Every parameter is passed as a string: ids as decimal text and dates as yyyy-MM-dd
        // HH:mm:ss.
        params.put("org", String.valueOf(orgid));
        params.put("startdate", startdateString);
        params.put("enddate", enddateString);
        params.put("period", String.valueOf(periodid));
        params.put("qf", qf);
        params.put("entityName", entityName);
        jobInfo.setParams(params);
        // 分发任务
        JobClient.dispatch(jobInfo);
    }
}
