/*
 * Dispatches background jobs for opening-data pull, calculation and summary from three form
 * buttons, all for the date in yrpg_date. registerListener binds the three keys to click. click
 * first requires a date, then passes CommonUtils.judgeRepeate's result for each of the three job
 * codes to judgeNotification and refuses to dispatch while any job is reported. Otherwise the
 * clicked key picks pull, calculate or summary. Each builds a realtime JobInfo named and numbered
 * with the day part of the date, passes the full timestamp as nowDate and hands it to
 * JobClient.dispatch.
 */
package yrpg.slm.exp.plugin.form;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;

/**
 * 期初数据拉取、计算与汇总界面插件
 */
public class PrimaryDataBillPushFormPlugin extends AbstractFormPlugin implements Plugin {
    /**
     * All three keys go to the single click handler below, which tells them apart by key.
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        this.addClickListeners(new String[]{"yrpg_pull_cx"});
        this.addClickListeners(new String[]{"yrpg_cal"});
        this.addClickListeners(new String[]{"btnok"});
    }



    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();
        //获取日期
        if(this.getModel().getValue("yrpg_date")==null){
            getView().showTipNotification("请选择日期");
            return;
        }
        Date date= (Date) this.getModel().getValue("yrpg_date");

        //按任务编码前缀判断是否已有同类任务在执行，有则不允许再次派发
        Boolean isRepeate_salePull=CommonUtils.judgeRepeate("slm_exp_PrimaryData_pull");
        Boolean isRepeate_cal=CommonUtils.judgeRepeate("slm_exp_PrimaryData_cal");
        Boolean isRepeate_flowPull=CommonUtils.judgeRepeate("slm_exp_PrimaryData_summary");
        //生成重复提示
        String errorMsg=judgeNotification(isRepeate_flowPull,isRepeate_cal,isRepeate_salePull);
        // An empty string from judgeNotification means none of the three jobs was reported as
        // running.
        if(!errorMsg.isEmpty()){
            getView().showTipNotification(errorMsg);
            return;
        }

        // At most one of the following key tests matches, so a click dispatches one job at most.
        if ("yrpg_pull_cx".equals(sourceKey)) {
            pull(date);
        }

        if("yrpg_cal".equals(sourceKey)){
            calculate(date);
        }


        if ("btnok".equals(sourceKey)) {
            summary(date);
        }
    }

    /**
     * 拉取任务的派发
     *
     * @param startdate
     */
    private void pull(Date startdate) {
        // The date is formatted with its time; splitting on the space keeps the yyyy-MM-dd part
        // for the job name and number, while nowDate gets the whole string.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startdateString=sdf.format(startdate);
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("yrpg_exp");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(startdateString.split(" ")[0] + "期初计算拉取业务清单");
        // The number starts with the same code that click checks, so the two strings must stay
        // equal for a running pull to block new clicks.
        jobInfo.setNumber("slm_exp_PrimaryData_pull"+startdateString.split(" ")[0]);
        jobInfo.setTaskDefineId("141ea749068b");
        // Each dispatch gets a new random id, so two jobs for the same date share a number but
        // differ by id.
        String id = UUID.randomUUID().toString();
        jobInfo.setId(id);
        jobInfo.setTaskClassname("yrpg.slm.exp.task.primaryDataTasks.PrimaryDataBillCopyTask");
        //业务方定制的参数
        Map<String, Object> params = new HashMap<>();
        params.put("nowDate", startdateString);
        jobInfo.setParams(params);
        JobClient.dispatch(jobInfo);
    }

    /**
     * 计算任务的派发
     *
     * @param startdate
     */
    private void calculate(Date startdate) {
        // Same steps as pull, using the cal code and the calculation task class.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startdateString=sdf.format(startdate);
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("yrpg_exp");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(startdateString.split(" ")[0] + "期初数据计算");
        jobInfo.setNumber("slm_exp_PrimaryData_cal"+startdateString.split(" ")[0]);
        jobInfo.setTaskDefineId("141ea749068b");
        String id = UUID.randomUUID().toString();
        jobInfo.setId(id);
        jobInfo.setTaskClassname("yrpg.slm.exp.task.primaryDataTasks.PrimaryDataBillCalTask");
        //业务方定制的参数
        Map<String, Object> params = new HashMap<>();
        params.put("nowDate", startdateString);
        jobInfo.setParams(params);
        JobClient.dispatch(jobInfo);
    }

    /**
     * 汇总任务的派发
     *
     * @param startdate
     */
    private void summary(Date startdate) {
        // Same steps again, using the summary code and the push task class.
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String startdateString=sdf.format(startdate);
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("yrpg_exp");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(startdateString.split(" ")[0] + "期初数据汇总");
        jobInfo.setNumber("slm_exp_PrimaryData_summary"+startdateString.split(" ")[0]);
        jobInfo.setTaskDefineId("141ea749068b");
        String id = UUID.randomUUID().toString();
        jobInfo.setId(id);
        jobInfo.setTaskClassname("yrpg.slm.exp.task.primaryDataTasks.PrimaryDataBillPushTask");
        //业务方定制的参数
        Map<String, Object> params = new HashMap<>();
        params.put("nowDate", startdateString);
        jobInfo.setParams(params);
        JobClient.dispatch(jobInfo);
    }

    /**
     * 任务是否重复判断
     * @param isRepeate_flowPull
     * @param isRepeate_cal
     * @param isRepeate_salePull
     * @return
     */
    private String judgeNotification(Boolean isRepeate_flowPull,Boolean isRepeate_cal,Boolean isRepeate_salePull){
        // The checks run in the order summary, calculation, pull, and the first one reported
        // decides the message; the summary and pull cases return the same text.
        if(isRepeate_flowPull){
            return "当前存在拉取，请稍后再执行";
        }
        if(isRepeate_cal){
            return "当前正在计算，请稍后再执行";
        }
        if(isRepeate_salePull){
            return "当前存在拉取，请稍后再执行";
        }
        return "";
    }

}
