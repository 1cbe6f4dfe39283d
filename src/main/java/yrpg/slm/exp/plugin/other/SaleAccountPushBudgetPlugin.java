/*
 * Dispatches one realtime job running BudgetAccountPushTask for every organization and sales team
 * pair. saleaccountpush selects the organizations (the given ids, or every admin org under the
 * YRPG!CUORG long number prefix) and loops over the teams. saleaccountpushwork packs the org
 * number, period id, team id and the match-rule JSON into the job parameters.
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

public class SaleAccountPushBudgetPlugin {
	public static void saleaccountpush(DynamicObject period,Set<Long> orgIds, Set<Long> saleteamlist,String matchruleJson) {

		// This default filter is replaced by an id filter whenever org ids are supplied.
		QFilter q = new QFilter("structure.longnumber", "like","YRPG!CUORG%");
		if (orgIds != null && !orgIds.isEmpty()) {
			q = new QFilter("id", "in", orgIds);
		}
		DynamicObject[] orginfos = BusinessDataServiceHelper.load("bos_adminorg", "number,structure.longnumber",
				new QFilter[]{q});

		Date now = TimeServiceHelper.now();

		String divideDay = System.getProperty("yrpg.exp.businesslistdivideday", "10");
		Integer.parseInt(divideDay);

		//各组织
		for (DynamicObject orginfo : orginfos) {
			String orgnumber = orginfo.getString("number");
				// saleteamlist must not be null, and an empty list dispatches nothing. For
				// example, 2 orgs and 3 teams give 6 jobs.
				for (Long saleteamid:saleteamlist){
					saleaccountpushwork(orgnumber,  period.getLong("id"), saleteamid, now,matchruleJson);

			}
		}
	}

	private static void saleaccountpushwork( String orgnumber, long periodid,long saleteamid, Date now,String matchruleJson) {
		JobInfo jobInfo = new JobInfo();
		jobInfo.setAppId("yrpg_exp");
		jobInfo.setJobType(JobType.REALTIME);
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd-HHmmss");
		// The name holds only the org number, so jobs for different teams of one org share a name.
		// The number holds only now's timestamp, so every job from one call shares it. The UUID id
		// keeps them apart.
		jobInfo.setName("费用汇总单推送预算指标汇总单_" + orgnumber);
		jobInfo.setNumber("slm_ebgt_saleaccountpushwork_job" + sf.format(now));
		jobInfo.setTaskDefineId("141ea749459c");
		String id = UUID.randomUUID().toString();
		jobInfo.setId(id);
		jobInfo.setTaskClassname("yrpg.slm.exp.task.BudgetAccountPushTask");
		//设置任务的参数
		Map<String, Object> params = new HashMap<>();
		params.put("org", orgnumber);
		params.put("period", String.valueOf(periodid));
		params.put("saleteamid", String.valueOf(saleteamid));
		// The match-rule JSON string is forwarded without being parsed or checked.
		params.put("matchruleJson", matchruleJson);
		jobInfo.setParams(params);
		// 分发任务
		JobClient.dispatch(jobInfo);
	}
}
