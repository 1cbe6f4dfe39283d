// Stand-in for the kd.bos host: the scheduler runs a dispatched job at once, in this process, and
// records it as a sch_job (number, name, task class, status) so that later checks can find it.
package kd.bos.schedule.executor;

import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class JobClient {
	private static final Log log = LogFactory.getLog(JobClient.class);

	public static String dispatch(JobInfo jobInfo) {
		DynamicObject job = BusinessDataServiceHelper.newDynamicObject("sch_job");
		job.set("number", jobInfo.getNumber());
		job.set("name", jobInfo.getName());
		job.set("taskclassname", jobInfo.getTaskClassname());
		job.set("status", "RUNNING");
		SaveServiceHelper.save(new DynamicObject[] { job });
		String status = "COMPLETED";
		try {
			AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
			task.execute(RequestContext.get(), jobInfo.getParams() == null ? new HashMap<String, Object>() : jobInfo.getParams());
		} catch (Exception e) {
			status = "FAILED";
			log.error("job " + jobInfo.getNumber() + " failed", e);
		}
		job.set("status", status);
		SaveServiceHelper.save(new DynamicObject[] { job });
		return jobInfo.getId();
	}
}
