/*
 * Resolves scheduling classes and their methods by name once, in the static initializer, and keeps
 * them in public static fields that the other methods use to build JobInfo and PlanInfo objects
 * reflectively. createJob fills a job for an archive schedule and returns the string that
 * ScheduleServiceHelper.createJob gives back. createPlan builds a plan for a given job id, and
 * updatePlan rebuilds a plan from a stored schedule record and sends it to
 * JobDispatcherProxy.updatePlan. Repeat modes cross between the archive enum and the scheduler
 * enum by constant name, compared without regard to case.
 */
package kd.bos.archive.api.util;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.archive.api.ArchiveApiConstant;
import kd.bos.archive.api.ArchiveRepeatModeEnum;
import kd.bos.archive.api.dto.ArchivePlan;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class ScheduleApiInvokeUtils implements ArchiveApiConstant {

    /**
     * Each handle is assigned only by the static block below, and that block throws if any lookup
     * fails, so a loaded class never holds a partly filled set.
     */
    public static Class<?> JobType;
    public static Method JobType_values;

    public static Class<?> JobInfo;
    public static Method JobInfo_setJobType; // setJobType(JobType type)
    public static Method JobInfo_setTaskClassname;
    public static Method JobInfo_setTaskDefineId;
    public static Method JobInfo_setName;
    public static Method JobInfo_setNumber;
    public static Method JobInfo_setParams;

    public static Class<?> RepeatModeEnum;
    public static Method RepeatModeEnum_values;

    public static Class<?> PlanInfo;
    public static Method PlanInfo_setId;
    public static Method PlanInfo_setName;
    public static Method PlanInfo_setStartTime;
    public static Method PlanInfo_setEndTime;
    public static Method PlanInfo_setRepeatMode; // setRepeatMode(RepeatModeEnum)
    public static Method PlanInfo_setPeriod;
    public static Method PlanInfo_setJobId;
    public static Method PlanInfo_setHost;
    public static Method PlanInfo_setNumber;

    public static Class<?> ScheduleServiceHelper;
    public static Method ScheduleServiceHelper_createJob;
    public static Method ScheduleServiceHelper_createPlan;

    public static Class<?> JobDispatcherProxy;
    public static Method JobDispatcherProxy_updatePlan;

    static {
        // Order matters here: JobType and RepeatModeEnum must be loaded before the setters that
        // take them as parameter types, and JobInfo and PlanInfo before the helper methods that
        // accept them.
        try {
            JobType = Class.forName("kd.bos.schedule.api.JobType");
            JobType_values = JobType.getMethod("values");

            JobInfo = Class.forName("kd.bos.schedule.api.JobInfo");
            JobInfo_setJobType = JobInfo.getMethod("setJobType", JobType);
            JobInfo_setTaskClassname = JobInfo.getMethod("setTaskClassname", String.class);
            JobInfo_setTaskDefineId = JobInfo.getMethod("setTaskDefineId", String.class);
            JobInfo_setName = JobInfo.getMethod("setName", String.class);
            JobInfo_setNumber = JobInfo.getMethod("setNumber", String.class);
            JobInfo_setParams = JobInfo.getMethod("setParams", Map.class);

            RepeatModeEnum = Class.forName("kd.bos.schedule.api.RepeatModeEnum");
            RepeatModeEnum_values = RepeatModeEnum.getMethod("values");

            PlanInfo = Class.forName("kd.bos.schedule.api.PlanInfo");
            PlanInfo_setId = PlanInfo.getMethod("setId", String.class);
            PlanInfo_setName = PlanInfo.getMethod("setName", String.class);
            PlanInfo_setStartTime = PlanInfo.getMethod("setStartTime", Calendar.class);
            PlanInfo_setEndTime = PlanInfo.getMethod("setEndTime", Calendar.class);
            PlanInfo_setRepeatMode = PlanInfo.getMethod("setRepeatMode", RepeatModeEnum);
            // The lookup uses int.class, so it matches only a setPeriod(int) overload;
            // Method.invoke unboxes the Integer argument at call time.
            PlanInfo_setPeriod = PlanInfo.getMethod("setPeriod", int.class);
            PlanInfo_setJobId = PlanInfo.getMethod("setJobId", String.class);
            PlanInfo_setNumber = PlanInfo.getMethod("setNumber", String.class);
            PlanInfo_setHost = PlanInfo.getMethod("setHost", String.class);

            ScheduleServiceHelper = Class.forName("kd.bos.servicehelper.schedule.ScheduleServiceHelper");
            ScheduleServiceHelper_createJob = ScheduleServiceHelper.getMethod("createJob", JobInfo);
            ScheduleServiceHelper_createPlan = ScheduleServiceHelper.getMethod("createPlan", PlanInfo);

            JobDispatcherProxy = Class.forName("kd.bos.schedule.server.JobDispatcherProxy");
            // updatePlan is looked up as an instance method, so callers must invoke it on a
            // JobDispatcherProxy instance, not on null.
            JobDispatcherProxy_updatePlan = JobDispatcherProxy.getMethod("updatePlan", PlanInfo);
        } catch (Exception e) {
            // A missing class or method makes class initialization fail with this wrapped
            // exception.
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * Scans the static values() array for the constant named exactly "BIZ", comparing
     * case-sensitively; returns null when there is none.
     */
    public static Enum getBizJobTypeEnum() {
        try {
            Enum[] enums = (Enum[]) JobType_values.invoke(null);
            for (Enum ee : enums) {
                if ("BIZ".equals(ee.name())) {
                    return ee;
                }
            }
            return null;
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * Builds a JobInfo for the fixed archive task class and stores scheduleId, autoboxed to Long,
     * in the params map under "ArchiveSchemaId". Returns the String from
     * ScheduleServiceHelper.createJob.
     */
    public static String createJob(long scheduleId, String jobNumber) {
        try {
            // newInstance needs an accessible no-argument constructor on JobInfo; the same holds
            // for PlanInfo and JobDispatcherProxy below.
            Object jobInfo = JobInfo.newInstance();
            // If getBizJobTypeEnum finds no match, null is passed on to setJobType.
            JobInfo_setJobType.invoke(jobInfo, getBizJobTypeEnum());
            JobInfo_setTaskClassname.invoke(jobInfo, "kd.bos.cbs.plugin.archive.task.ArchiveTask");
            JobInfo_setTaskDefineId.invoke(jobInfo, "2145XJVI2N49");
            JobInfo_setName.invoke(jobInfo, ResManager.loadKDString("归档调度后台自动创建作业", "ScheduleApiInvokeUtils_0", "bos-archive"));
            JobInfo_setNumber.invoke(jobInfo, jobNumber);
            Map<String, Object> params = new HashMap<>();
            params.put("ArchiveSchemaId", scheduleId);
            JobInfo_setParams.invoke(jobInfo, params);
            // createJob is static, so the target passed to invoke is null.
            return (String) ScheduleServiceHelper_createJob.invoke(null, jobInfo);
        } catch (Exception e) {
            // Reflective failures, including InvocationTargetException thrown by the scheduler
            // call itself, all leave through this wrap.
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * Returns the first scheduler RepeatModeEnum constant whose name equals repeatModeKey ignoring
     * case, or null if none does. A null key throws NullPointerException, which the catch wraps.
     */
    public static Enum getRepeatModeEnum(String repeatModeKey) {
        try {
            Enum[] enums = (Enum[]) RepeatModeEnum_values.invoke(null);
            for (Enum ee : enums) {
                if (repeatModeKey.equalsIgnoreCase(ee.name())) {
                    return ee;
                }
            }
            return null;
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * Fills name, start, end, repeat mode, period and job id, but no id or host. The plan number
     * is jobNumber plus "_SKDP_S", so "J001" becomes "J001_SKDP_S".
     */
    public static String createPlan(ArchivePlan archivePlan, String jobId, String jobNumber) {
        try {
            Object planInfo = PlanInfo.newInstance();
            PlanInfo_setName.invoke(planInfo, ResManager.loadKDString("归档调度创建计划", "ScheduleApiInvokeUtils_1", "bos-archive"));
            Calendar startCalendar = Calendar.getInstance();
            // Calendar.setTime throws on a null date, so a missing start or end time fails here
            // and is wrapped.
            startCalendar.setTime(archivePlan.getStartTime());
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(archivePlan.getEndTime());
            PlanInfo_setStartTime.invoke(planInfo, startCalendar);
            PlanInfo_setEndTime.invoke(planInfo, endCalendar);
            // The archive enum is mapped by name(); a name with no case-insensitive match in the
            // scheduler enum sends null to setRepeatMode.
            PlanInfo_setRepeatMode.invoke(planInfo, getRepeatModeEnum(archivePlan.getRepeatModeEnum().name()));
            PlanInfo_setPeriod.invoke(planInfo, archivePlan.getPeriod());
            PlanInfo_setJobId.invoke(planInfo, jobId);
            PlanInfo_setNumber.invoke(planInfo, jobNumber + "_SKDP_S");
            return (String) ScheduleServiceHelper_createPlan.invoke(null, planInfo);
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * Maps short codes to ArchiveRepeatModeEnum, ignoring case: "mi" means minutes and "m" means
     * months, so "MI" gives ByMinutes and "M" gives ByMonths. A null or unknown code reaches the
     * else branch and throws, with the code formatted into the message.
     */
    private static ArchiveRepeatModeEnum getRepeatMode(String repeatMode) {
        ArchiveRepeatModeEnum repeatModeEnum;
        if ("n".equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = ArchiveRepeatModeEnum.NONE;
        } else if ("mi".equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = ArchiveRepeatModeEnum.ByMinutes;
        } else if ("h".equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = ArchiveRepeatModeEnum.ByHours;
        } else if ("d".equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = ArchiveRepeatModeEnum.ByDays;
        } else if ("w".equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = ArchiveRepeatModeEnum.ByWeeks;
        } else if ("m".equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = ArchiveRepeatModeEnum.ByMonths;
        } else if ("y".equalsIgnoreCase(repeatMode)) {
            repeatModeEnum = ArchiveRepeatModeEnum.ByYears;
        } else {
            throw kd.bos.xdb.exception.ExceptionUtil.wrap(ResManager.loadKDString("RepeatModeEnum不存在该枚举值：%s", "ArchiveScheduleUtils_1", "bos-archive", new Object[]{repeatMode}));
        }
        return repeatModeEnum;
    }

    /**
     * Rebuilds a full PlanInfo from the stored schedule record: the id comes from "id", both name
     * and number from "number", the host from "txthost", and timing and repeat settings from
     * archivePlan.
     */
    public static void updatePlan(DynamicObject scheduleObj, ArchivePlan archivePlan) {
        try {
            Object planInfo = PlanInfo.newInstance();
            PlanInfo_setId.invoke(planInfo, scheduleObj.getString("id"));
            PlanInfo_setName.invoke(planInfo, scheduleObj.getString("number"));
            PlanInfo_setNumber.invoke(planInfo, scheduleObj.getString("number"));
            DynamicObject job = scheduleObj.getDynamicObject("job");
            // A record with no linked job sends an empty job id rather than null.
            String jobId = Objects.isNull(job) ? "" : job.getString("id");
            PlanInfo_setJobId.invoke(planInfo, jobId);
            PlanInfo_setHost.invoke(planInfo, scheduleObj.getString("txthost"));
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTime(archivePlan.getStartTime());
            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(archivePlan.getEndTime());
            PlanInfo_setStartTime.invoke(planInfo, startCalendar);
            PlanInfo_setEndTime.invoke(planInfo, endCalendar);
            PlanInfo_setRepeatMode.invoke(planInfo, getRepeatModeEnum(archivePlan.getRepeatModeEnum().toString()));
            PlanInfo_setPeriod.invoke(planInfo, archivePlan.getPeriod());
            // A new JobDispatcherProxy is created for each call and is not kept.
            JobDispatcherProxy_updatePlan.invoke(JobDispatcherProxy.newInstance(), planInfo);
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }
}
