// Stand-in for the host platform's scheduler job: which task class runs with which params.
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

public class JobInfo {

	private String id;

	private JobType jobType;

	private String taskClassname;

	private String taskDefineId;

	private String name;

	private String number;

	private Map<String, Object> params = new HashMap<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setJobType(JobType jobType) {
		this.jobType = jobType;
	}

	public String getTaskClassname() {
		return taskClassname;
	}

	public void setTaskClassname(String taskClassname) {
		this.taskClassname = taskClassname;
	}

	public void setTaskDefineId(String taskDefineId) {
		this.taskDefineId = taskDefineId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public void setParams(Map params) {
		this.params = params == null ? new HashMap<>() : new HashMap<String, Object>(params);
	}

	@Override
	public String toString() {
		return "JobInfo[" + id + " " + number + " " + taskClassname + " " + params + "]";
	}
}
