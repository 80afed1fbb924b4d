// Stand-in for the host platform's job dispatcher proxy: changes plans of the in-memory scheduler.
package kd.bos.schedule.server;

import kd.bos.schedule.api.PlanInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class JobDispatcherProxy {

	public JobDispatcherProxy() {
	}

	/** Replaces the plan with the same id (adds it when unknown). */
	public void updatePlan(PlanInfo plan) {
		ScheduleServiceHelper.updatePlan(plan);
	}
}
