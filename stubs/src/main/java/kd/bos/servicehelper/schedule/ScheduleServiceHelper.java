// Stand-in for the host platform's schedule service: jobs and plans in memory, and a daemon timer that runs each job's task class when its plan falls due.
package kd.bos.servicehelper.schedule;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.PlanInfo;
import kd.bos.schedule.api.RepeatModeEnum;

/**
 * A plan fires at its start time and then every period of its repeat mode (NONE: once) until its
 * end time. Occurrences more than {@code schedule.misfire.ms} (default 60000) in the past are
 * skipped, and so is an occurrence while the plan's previous run still runs. The timer checks
 * every {@code schedule.tick.ms} (default 1000). A run creates the job's task class (public no-arg
 * constructor) and calls {@code execute(RequestContext, Map)} with the job's params under the
 * default request context of the settings.
 */
public final class ScheduleServiceHelper {

	private static final Log log = LogFactory.getLog(ScheduleServiceHelper.class);

	private static final Map<String, JobInfo> jobs = new ConcurrentHashMap<>();

	private static final Map<String, PlanState> plans = new ConcurrentHashMap<>();

	private static Timer timer;

	private static ExecutorService executor;

	private ScheduleServiceHelper() {
	}

	private static final class PlanState {
		final PlanInfo plan;
		volatile Long nextFire;
		final AtomicBoolean running = new AtomicBoolean();

		PlanState(PlanInfo plan) {
			this.plan = plan;
		}
	}

	public static String createJob(JobInfo job) {
		if (job == null || job.getTaskClassname() == null || job.getTaskClassname().trim().isEmpty()) {
			throw new IllegalArgumentException("job without task class");
		}
		if (job.getId() == null || job.getId().isEmpty()) {
			job.setId(ID.genStringId());
		}
		jobs.put(job.getId(), job);
		log.info("schedule: job " + job);
		return job.getId();
	}

	public static String createPlan(PlanInfo plan) {
		check(plan);
		if (plan.getId() == null || plan.getId().isEmpty()) {
			plan.setId(ID.genStringId());
		}
		if (plans.containsKey(plan.getId())) {
			throw new IllegalArgumentException("plan " + plan.getId() + " exists");
		}
		put(plan);
		return plan.getId();
	}

	/** Replaces the plan of the same id (or adds it under that id) and schedules it anew. */
	public static void updatePlan(PlanInfo plan) {
		check(plan);
		if (plan.getId() == null || plan.getId().isEmpty()) {
			throw new IllegalArgumentException("plan without id");
		}
		put(plan);
	}

	/** The next time the plan fires (ms), or null when it will not fire again. */
	public static Long getNextFireTime(String planId) {
		PlanState s = plans.get(planId);
		return s == null ? null : s.nextFire;
	}

	private static void check(PlanInfo plan) {
		if (plan == null || plan.getStartTime() == null) {
			throw new IllegalArgumentException("plan without start time");
		}
		if (plan.getJobId() == null || !jobs.containsKey(plan.getJobId())) {
			throw new IllegalArgumentException("plan " + plan.getNumber() + " names no known job: " + plan.getJobId());
		}
		if (plan.getRepeatMode() != RepeatModeEnum.NONE && plan.getPeriod() <= 0) {
			throw new IllegalArgumentException("plan " + plan.getNumber() + " has period " + plan.getPeriod());
		}
	}

	private static void put(PlanInfo plan) {
		PlanState s = new PlanState(plan);
		s.nextFire = next(plan, null, System.currentTimeMillis());
		plans.put(plan.getId(), s);
		log.info("schedule: plan " + plan + " next " + s.nextFire);
	}

	private static long misfire() {
		return Long.getLong("schedule.misfire.ms", 60000L);
	}

	/** The first occurrence after fired (null: from the start) not older than the misfire window and not after the end, or null. */
	private static Long next(PlanInfo plan, Long fired, long now) {
		Calendar c = (Calendar) plan.getStartTime().clone();
		int guard = 0;
		while (((fired != null && c.getTimeInMillis() <= fired) || c.getTimeInMillis() < now - misfire()) && guard++ < 10_000_000) {
			if (plan.getRepeatMode() == RepeatModeEnum.NONE) {
				return null;
			}
			c.add(plan.getRepeatMode().getCalendarField(), plan.getPeriod());
		}
		long t = c.getTimeInMillis();
		return plan.getEndTime() != null && t > plan.getEndTime().getTimeInMillis() ? null : t;
	}

	public static synchronized void startScheduler() {
		if (timer != null) {
			return;
		}
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "schedule-task");
			t.setDaemon(true);
			return t;
		});
		timer = new Timer("schedule-timer", true);
		long tick = Long.getLong("schedule.tick.ms", 1000L);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					tick(System.currentTimeMillis());
				} catch (Throwable e) {
					log.error("schedule: tick failed", e);
				}
			}
		}, tick, tick);
		log.info("schedule: started");
	}

	public static synchronized void stopScheduler() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			executor.shutdown();
			executor = null;
			log.info("schedule: stopped");
		}
	}

	private static synchronized void tick(long now) {
		List<PlanState> due = new ArrayList<>();
		for (PlanState s : plans.values()) {
			Long next = s.nextFire;
			if (next != null && next <= now) {
				due.add(s);
				s.nextFire = next(s.plan, next, now);
			}
		}
		for (PlanState s : due) {
			JobInfo job = jobs.get(s.plan.getJobId());
			if (job == null) {
				log.warn("schedule: plan " + s.plan.getId() + " has no job " + s.plan.getJobId());
				continue;
			}
			if (!s.running.compareAndSet(false, true)) {
				log.info("schedule: plan " + s.plan.getId() + " still running, occurrence skipped");
				continue;
			}
			executor.execute(() -> {
				try {
					runJob(job);
				} catch (Throwable e) {
					log.error("schedule: job " + job.getId() + " (" + job.getTaskClassname() + ") failed", e);
				} finally {
					s.running.set(false);
				}
			});
		}
	}

	/** Runs a job's task now in the calling thread. */
	public static void runJob(JobInfo job) throws Exception {
		RequestContext.set(null);
		RequestContext rc = RequestContext.get();
		Class<?> cls = Class.forName(job.getTaskClassname());
		Object task = cls.getConstructor().newInstance();
		Method execute = cls.getMethod("execute", RequestContext.class, Map.class);
		log.info("schedule: run " + job);
		try {
			execute.invoke(task, rc, new HashMap<>(job.getParams()));
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof Exception) {
				throw (Exception) t;
			}
			throw e;
		}
	}
}
