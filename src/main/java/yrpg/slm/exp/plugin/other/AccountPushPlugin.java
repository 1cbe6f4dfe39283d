/*
 * Dispatches one realtime background job per administrative org to push expense account bills into
 * expense settlement bills for a period. accountpush picks the orgs and calls accountpushwork for
 * each with the same timestamp. Without given ids, these are all orgs whose structure long number
 * starts with "YRPG!CUORG". accountpushwork fills a JobInfo that runs
 * yrpg.slm.exp.task.AccountPushTask and passes the org number, period id and match-rule JSON as
 * parameters.
 */
package yrpg.slm.exp.plugin.other;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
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

public class AccountPushPlugin {
    public static void accountpush(Date startdate, Date enddate, DynamicObject period, Set<Long> orgIds,String matchruleJson) {
        //组织列表
        QFilter q = new QFilter("structure.longnumber","like", "YRPG!CUORG%");
        // A null or empty id set keeps the prefix filter; a non-empty set replaces it entirely
        // rather than narrowing it.
        if (orgIds != null && !orgIds.isEmpty()) {
            q = new QFilter("id","in", orgIds);
        }
        DynamicObject[] orginfos = BusinessDataServiceHelper.load("bos_adminorg",
                "number,structure.longnumber", new QFilter[] { q });
        // One timestamp is shared by all jobs of a call, so their numbers match and they differ
        // only by name (org number) and id.
        Date now = TimeServiceHelper.now();
        String divideDay = System.getProperty("yrpg.exp.businesslistdivideday", "10");
        Integer.parseInt(divideDay);
        for (DynamicObject orginfo : orginfos) {
            String orgnumber = orginfo.getString("number");
            accountpushwork(orgnumber, period.getLong("id"), now, matchruleJson);
        }
    }

    private static void accountpushwork(String orgnumber, long periodid, Date now, String matchruleJson) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("yrpg_exp");
        jobInfo.setJobType(JobType.REALTIME);
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        jobInfo.setName("费用核算单推送费用结算单_"+orgnumber);
        // With the pattern yyyyMMdd-HHmmss, the number is "slm_exp_accountpush_job" followed by
        // the date, a hyphen and the time to the second.
        jobInfo.setNumber("slm_exp_accountpush_job"+sf.format(now));
        jobInfo.setTaskDefineId("141ea749069c");
        // A random UUID gives each dispatched job a distinct id.
        String id = UUID.randomUUID().toString();
        jobInfo.setId(id);
        jobInfo.setTaskClassname("yrpg.slm.exp.task.AccountPushTask");
        Map<String, Object> params = new HashMap<>();
        params.put("org", orgnumber);
        // The period id is passed as its decimal string, next to the org number and the rule JSON.
        params.put("period", String.valueOf(periodid));
        params.put("matchruleJson", matchruleJson);
        jobInfo.setParams(params);
        JobClient.dispatch(jobInfo);
    }
}
