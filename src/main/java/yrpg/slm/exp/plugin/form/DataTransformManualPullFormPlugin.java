/*
 * Starts a background pull of the retail business list for one period from a dialog. The click
 * handler requires a period. It refuses to start when CommonUtils.judgeRepeate reports an existing
 * job matching the manual-pull number pattern. Otherwise it dispatches a realtime job that runs
 * DataTransformTask with the period id as its parameter.
 */
package yrpg.slm.exp.plugin.form;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;

/**
 * 按期间手工拉取零售业务清单，通过后台任务执行<br>
 */
public class DataTransformManualPullFormPlugin extends AbstractFormPlugin implements Plugin {

	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[]{"btnok"});
	}
	 //按钮事件
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control)evt.getSource();//获取按钮事件源
		String sourceKey = source.getKey();//获取按钮的key
		// The period check and the duplicate check run before the button key is tested, so they
		// apply to every click routed to this handler.
		if (getModel().getValue("yrpg_period") == null) {//判断期间是否为空值
			this.getView().showTipNotification("请选择期间");
			return;
		}
		/** 判断调度任务中是否已存在相同的拉取任务 */
        Boolean isRepeate_flowPull = CommonUtils.judgeRepeate("slm_exp_DataTransform_Manual_Pull_%");
        if (isRepeate_flowPull) {
			this.getView().showTipNotification("已存在相关拉取，不允许重复执行");
            return;
        }
		if("btnok".equals(sourceKey)) {//确定按钮事件
			DynamicObject period = (DynamicObject)this.getModel().getValue("yrpg_period");
			pull(period.getLong("id"));
			this.getView().showTipNotification("请查看任务运行日志");
		}
	}	
		
	/**
	 * 手动拉取任务<br>
	 */
	private void pull(long period) {
		// 手动拉取后台任务类名
		final String backGroundTask = "yrpg.slm.exp.task.DataTransformTask";
		SimpleDateFormat	sdf			= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String startdateString = sdf.format(new Date());
		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId("yrpg_exp");
		jobInfo.setJobType(JobType.REALTIME);
		jobInfo.setName(startdateString.split(" ")[0]+"零售拉取业务清单");
		// The number is the prefix followed by the period id and the yyyy-MM-dd day, which matches
		// the pattern with the trailing % used by the duplicate check in click.
		jobInfo.setNumber("slm_exp_DataTransform_Manual_Pull_" + String.valueOf(period)+ "_" + startdateString.split(" ")[0]);
		jobInfo.setTaskDefineId("141ea749068b"); // 任务定义Id
		// A random UUID gives each dispatched job its own id, even when the number repeats.
		String id = UUID.randomUUID().toString();
		jobInfo.setId(id);
		jobInfo.setTaskClassname(backGroundTask);
		
		// 放入参数
		Map<String, Object> params = new HashMap<String, Object>();
		// The period id is passed as a string under the key period.
		params.put("period", String.valueOf(period));
		jobInfo.setParams(params);
		JobClient.dispatch(jobInfo);
	}	
	

}
