/*
 * Starts the sale daily background jobs from a form. Each of five buttons dispatches one realtime
 * schedule job for the day picked in yrpg_date. A click first needs a date. It then asks
 * CommonUtils.judgeRepeate whether a flow pull, sale pull or calculate job is already scheduled or
 * running, and if so shows a tip instead of dispatching. pull, calculate and summary each build a
 * JobInfo whose number joins a fixed prefix, plus a leading cx or kp type for calculate and
 * summary, with the yyyy-MM-dd part of the date. Each one picks the task class, passes the full
 * date-time as nowDate and hands the job to JobClient.dispatch.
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

public class SaleDailyManualFormPlugin extends AbstractFormPlugin implements Plugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		this.addClickListeners("btnok");// 点击确定的监听事件
		this.addClickListeners("yrpg_pull_cx");// 点击打造抽血
		this.addClickListeners("yrpg_cal_cx");// 打造抽血计算
		this.addClickListeners("yrpg_summary_kp");
		this.addClickListeners("yrpg_cal_kp");

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		
		Control source = (Control) evt.getSource();
		String sourceKey = source.getKey();
		
		// The date check and the repeat check both come before the button key is examined, so all
		// five buttons are blocked in the same way while any of the three job kinds is live.
		if (this.getModel().getValue("yrpg_date") == null) {
			
			this.getView().showTipNotification("请选择日期");
			return;
		}
		Date date = (Date) this.getModel().getValue("yrpg_date");
		
		// judgeRepeate drops the "%" and looks for the rest anywhere in the number of a scheduled or
		// running job, so these match the numbers built in pull and calculate, including a
		// calculate number with its type in front.
		Boolean isRepeate_flowPull = CommonUtils.judgeRepeate("slm_exp_flowpull_job%");
		
		// By the matching described above, a summary number such as kp_slm_exp_SaleDaily_summary
		// followed by the day contains none of the three patterns, so a summary job in progress
		// does not stop another click.
		Boolean isRepeate_cal = CommonUtils.judgeRepeate("slm_exp_SaleDaily_cal%");
		
		Boolean isRepeate_salePull = CommonUtils.judgeRepeate("slm_exp_SaleDaily_pull%");
		
		// The first true flag wins, checked in the order flow pull, calculate, sale pull; an empty
		// string means the click may go on to dispatch.
		String errorMsg = judgeNotification(isRepeate_flowPull,isRepeate_cal,isRepeate_salePull);
		if(!errorMsg.isEmpty()) {
			this.getView().showTipNotification(errorMsg);
			return;
		}
		

		if ("yrpg_pull_cx".equals(sourceKey)) {
			
			this.pull(date);
			
		}
		
		if ("yrpg_cal_cx".equals(sourceKey)) {
			
			this.calculate(date,"cx");
			
		}
		
		// The confirm button runs the cx summary; the kp summary has its own button.
		if ("btnok".equals(sourceKey)) {
			
			this.summary(date,"cx");
			
		}
		
		if ("yrpg_cal_kp".equals(sourceKey)) {
			
			this.calculate(date,"kp");
			
		}
		
		if ("yrpg_summary_kp".equals(sourceKey)) {
			
			this.summary(date,"kp");
			
		}
	}
	
	/**
	 * 销售日报源数据-拉取
	 * 
	 * @param startdate
	 */
	private void pull(Date startdate) {
		// A new formatter is made per call. The full text keeps the time of day for nowDate, while
		// split(" ")[0] keeps only the yyyy-MM-dd part for the name and number.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String startdateString = sdf.format(startdate);
		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId("yrpg_exp");
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setName(startdateString.split(" ")[0] + "销售日报拉取业务清单");
		// The number carries only the day, so two pulls for the same day share a number while each
		// gets its own random id.
		jobInfo.setNumber("slm_exp_SaleDaily_pull" + startdateString.split(" ")[0]);
		// 调度所用插件的标识
		jobInfo.setTaskDefineId("141ea749068b");
		// 调度ID
		String id = UUID.randomUUID().toString();
		jobInfo.setId(id);
		// 执行所用插件类
		jobInfo.setTaskClassname("yrpg.slm.exp.task.saleDailyTasks.SaleDailyRptSourceCopyTask");
		Map<String, Object> params = new HashMap<String, Object>();
		// 告知插件起始时间
		params.put("nowDate", startdateString);
		jobInfo.setParams(params);
		
		// 调用平台api提供的方法执行调度任务
		JobClient.dispatch(jobInfo);
	}
	
	/**
	 * 销售日报源数据-计算
	 * 
	 * @param startdate
	 */
	private void calculate(Date startdate,
			String type) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String startdateString = sdf.format(startdate);
		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId("yrpg_exp");
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setName(startdateString.split(" ")[0] + "销售日报计算核算单_" + type);
		// With type kp the number reads kp_slm_exp_SaleDaily_cal followed by the day; the repeat
		// pattern still matches because it is searched for anywhere in the number.
		jobInfo.setNumber(type + "_slm_exp_SaleDaily_cal" + startdateString.split(" ")[0]);
		jobInfo.setTaskDefineId("141ea749068b");
		String id = UUID.randomUUID().toString();
		jobInfo.setId(id);
		// Only the exact string kp selects the kp task class; cx and any other type fall back to
		// SaleDailyRptSourceCalTask.
		if ("kp".equals(type)) {
			jobInfo.setTaskClassname("yrpg.slm.exp.task.saleDailyTasks.SaleKpDailyRptSourceCalTask");
		} else {
			jobInfo.setTaskClassname("yrpg.slm.exp.task.saleDailyTasks.SaleDailyRptSourceCalTask");
		}

		Map<String, Object> params = new HashMap<String, Object>();
		// 告知插件起始时间
		params.put("nowDate", startdateString);
		jobInfo.setParams(params);
		// 调用平台api提供的方法执行调度任务
		JobClient.dispatch(jobInfo);
	}
	
	/**
	 * 销售日报源数据-汇总
	 * 
	 * @param startdate
	 */
	private void summary(Date startdate,
			String type) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String startdateString = sdf.format(startdate);
		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId("yrpg_exp");
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setName(startdateString.split(" ")[0] + "销售日报汇总_" + type);
		jobInfo.setNumber(type + "_slm_exp_SaleDaily_summary" + startdateString.split(" ")[0]);
		jobInfo.setTaskDefineId("141ea749068b");
		String id = UUID.randomUUID().toString();
		jobInfo.setId(id);
		// As in calculate, only kp picks the kp summary task, and every other type runs
		// SaleDailyRptSourceSummaryTask.
		if ("kp".equals(type)) {
			jobInfo.setTaskClassname("yrpg.slm.exp.task.saleDailyTasks.SaleKpDailyRptSourceSummaryTask");
		} else {
			jobInfo.setTaskClassname("yrpg.slm.exp.task.saleDailyTasks.SaleDailyRptSourceSummaryTask");
		}

		Map<String, Object> params = new HashMap<String, Object>();
		// 告知插件起始时间
		params.put("nowDate", startdateString);
		jobInfo.setParams(params);
		// 调用平台api提供的方法执行调度任务
		JobClient.dispatch(jobInfo);
	}
	
	/**
	 * 提示框
	 * @return 提示信息，无则为空串
	 */
	private String judgeNotification(Boolean isRepeate_flowPull,Boolean isRepeate_cal,Boolean isRepeate_salePull) {
		
		// Both pull flags return the same message, so the tip does not say which kind of pull is
		// running.
		if(isRepeate_flowPull) {
			return "当前存在拉取，请稍后再执行";
		}
		
		if(isRepeate_cal) {
			return "当前正在计算，请稍后再执行";
		}
		
		if(isRepeate_salePull) {
			return "当前存在拉取，请稍后再执行";
		}
		
		return "";
	}
}
