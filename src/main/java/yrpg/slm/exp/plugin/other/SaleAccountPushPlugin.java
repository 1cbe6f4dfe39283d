/*
 * Dispatches one real-time background job for each pair of administrative organization and sale
 * team for a given period. saleaccountpush picks the organizations. It uses the ids passed in, or
 * else every organization whose structure long number matches the prefix pattern. It then calls
 * saleaccountpushwork for each organization and each team. That helper builds a JobInfo naming the
 * task class and passes the organization number, period id, team id and rule JSON as string
 * parameters. It then hands the job to the scheduler.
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

public class SaleAccountPushPlugin {

    public static void saleaccountpush(DynamicObject period, Set<Long> orgIds,Set<Long> saleteamlist, String matchruleJson) {

        // The default filter takes every organization under the prefix; a non-empty id set
        // replaces it rather than narrowing it.
        QFilter q = new QFilter("structure.longnumber", "like", "YRPG!CUORG%");
        if (orgIds != null && !orgIds.isEmpty()) {
            q = new QFilter("id", "in", orgIds);
        }

        DynamicObject[] orginfos = BusinessDataServiceHelper.load("bos_adminorg", "number,structure.longnumber", new QFilter[]{q});
        // The time is read once, so every job dispatched by this call gets the same time suffix in
        // its number.
        Date now = TimeServiceHelper.now();

        String divideDay = System.getProperty("yrpg.exp.businesslistdivideday", "10");
        Integer.parseInt(divideDay);


        for(DynamicObject orginfo:orginfos){
            String orgnumber = orginfo.getString("number");
            // The job count is organizations times teams: for example, 3 organizations and 2 teams
            // give 6 jobs, and an empty team set dispatches nothing.
            for (Long saleteamid : saleteamlist) {
                saleaccountpushwork(orgnumber, period.getLong("id"), saleteamid, now,matchruleJson);
            }
        }

    }


    /**
     * 异步封装
     */
    private static void saleaccountpushwork(String orgnumber,long periodid,long saleteamid , Date now,String matchruleJson){
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("yrpg_exp");
        jobInfo.setJobType(JobType.REALTIME);

        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd-HHmmss");

        jobInfo.setName("费用结算单推送费用汇总单_"+orgnumber);
        // The number is the fixed prefix plus the shared time formatted as yyyyMMdd-HHmmss, so
        // jobs from one call carry the same number and are told apart by the random UUID id.
        jobInfo.setNumber("slm_exp_saleaccountpushwork_job"+sf.format(now));

        jobInfo.setTaskDefineId("141ea749459c");
        String id = UUID.randomUUID().toString();


        jobInfo.setId(id);
        jobInfo.setTaskClassname("yrpg.slm.exp.task.SaleAccountPushTask");


        // Every value is stored as a string under these keys, which the task class reads back.
        Map<String, Object> params = new HashMap<String, Object>();// 定时任务传参数
        params.put("org", orgnumber);
        params.put("period", String.valueOf(periodid));
        params.put("saleteamid", String.valueOf(saleteamid));
        params.put("matchruleJson", matchruleJson);
        jobInfo.setParams(params);
        JobClient.dispatch(jobInfo);
    }

}
