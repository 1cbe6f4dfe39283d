// Stand-in for the kd.bos host: the description of a job handed to the scheduler (which needs no app, task definition or job type).
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

public class JobInfo {
	private String id;
	private String name;
	private String number;
	private String taskClassname;
	private Map<String, Object> params = new HashMap<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setAppId(String appId) {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setTaskDefineId(String taskDefineId) {
	}

	public String getTaskClassname() {
		return taskClassname;
	}

	public void setTaskClassname(String taskClassname) {
		this.taskClassname = taskClassname;
	}

	public void setJobType(JobType jobType) {
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map<String, Object> params) {
		this.params = params;
	}
}
