/*
 * Splits the current period of each eligible organisation into date segments and schedules the
 * calculation for each segment. For every segment it dispatches one realtime
 * BusinessListCaculateTask job for business lists and one for invoice accounts. execute takes the
 * period from the month-end close map, reads the segment length from a system property and calls
 * businessCaculatework per segment and entity. That method packs the org, the segment dates, the
 * period id and an empty match rule into the job parameters. Jobs are only dispatched here; their
 * calculation runs as separate tasks.
 */
package yrpg.slm.exp.task;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.business.CaculateExecutor;
import yrpg.slm.exp.common.DateUtils;

/**
 * 按日期分段调度业务清单计算任务
 */
public class CreateBusinessListTask extends AbstractTask  implements Plugin {

    Map<Long, DynamicObject> idAndDynamicObject = new HashMap<>();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Organisations absent from this map are skipped below; for the others, its yrpg_nowperiod
        // supplies the period to split.
        Map<Long,DynamicObject> orgPeriod = CaculateExecutor.getMonthEndClosePeriodObj();//所有组织的实际期间结账封账期间
        // The property must hold an integer: Integer.valueOf throws NumberFormatException on null
        // or non-numeric text, ending the task before any job is sent.
        String divideDay = System.getProperty("yrpg.exp.businesslistdivideday");
        Integer day=Integer.valueOf(divideDay);

        // Only admin orgs whose structure long number starts with YRPG!CUORG are considered.
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_adminorg", "id,number", new QFilter[]{new QFilter("structure.longnumber", QCP.like, "YRPG!CUORG%")});
        for (DynamicObject obj:orgs){
            if(orgPeriod.get(obj.getLong("id"))!=null){
                //该期间的开始时间等内容
                DynamicObject periodByDate = orgPeriod.get(obj.getLong("id")).getDynamicObject("yrpg_nowperiod");//进行业务清单、发票清单的费用核算单生成
                DynamicObject period = BusinessDataServiceHelper.loadSingle("bd_period", "begindate,enddate", new QFilter[]{new QFilter("id", QCP.equals, periodByDate.getLong("id"))});
                Date startdate = period.getDate("begindate");
                Date enddate = period.getDate("enddate");
                // Each Date[] holds a segment start at index 0 and a segment end at index 1, as
                // produced by DateUtils.splitDate from the period bounds and day.
                List<Date[]> dates = DateUtils.splitDate(startdate, enddate, day);
                // now is taken once per org, so every job of one org gets the same job number; the
                // random UUID id keeps each job distinct.
                Date now = TimeServiceHelper.now();//生成系统时间戳
                for(int i=0;i<dates.size();i++){
                    Date newstartdate = dates.get(i)[0];
                    Date newenddate = dates.get(i)[1];
                    businessCaculatework(obj,newstartdate,newenddate,"yrpg_exp_businesslist",now,periodByDate.getLong("id"));
                    businessCaculatework(obj,newstartdate,newenddate,"yrpg_invoice_account",now,periodByDate.getLong("id"));
                }

            }

        }
    }
    private void businessCaculatework(DynamicObject org,Date startdate,Date enddate,String entityName,Date now,long periodId){
        String orgnumber = org.getString("number");
        Long orgid = org.getLong("id");
        // This pattern must match the one BusinessListCaculateTask uses to parse the dates.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startdateString = sdf.format(startdate);
        String enddateString=sdf.format(enddate);


        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("yrpg_exp");
        jobInfo.setJobType(JobType.REALTIME);
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        jobInfo.setName("业务清单计算生成费用核算单"+orgnumber+"_"+sf.format(startdate)+"_"+sf.format(enddate));
        jobInfo.setNumber("Auto_slm_exp_BusinessList_job"+sf.format(now));
        jobInfo.setTaskDefineId("141ea749068b");
        String id = UUID.randomUUID().toString();
        jobInfo.setId(id);
        // The class name must match the receiving task's fully qualified name, or the dispatched
        // job has nothing to run.
        jobInfo.setTaskClassname("yrpg.slm.exp.task.BusinessListCaculateTask");
        Map<String, Object> params = new HashMap<>();
        params.put("org", String.valueOf(orgid));
        params.put("startdate", startdateString);
        params.put("enddate", enddateString);
        // period must be a String, because the receiving task casts it with (String) before
        // parsing it.
        params.put("period", String.valueOf(periodId));
        // An empty qf makes the receiving task target yrpg_exp_accountbill with the 1 = 1
        // condition, adding no match filter.
        params.put("qf", "");
        params.put("entityName",entityName);
        jobInfo.setParams(params);

        JobClient.dispatch(jobInfo);
    }
}
