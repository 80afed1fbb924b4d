/*
 * Answers queries about archive runs: it counts cross-info records, builds task results for each
 * schedule and queues reverse tasks for given primary keys. All lookups go to repository
 * singletons and ArchiveManager, and the class holds no state beyond the single instance returned
 * by get. For each schedule, its tasks are loaded and the root task is found among them. Each task
 * then becomes a TaskResultInfo carrying the root's entity number and, when cross info exists, its
 * archive route.
 */
package kd.bos.archive.api.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveManager;
import kd.bos.archive.api.ArchiveApiConstant;
import kd.bos.archive.api.dto.ScheduleResultInfo;
import kd.bos.archive.api.dto.TaskResultInfo;
import kd.bos.archive.api.service.ArchiveResultApi;
import kd.bos.archive.entity.ArchiveCrossInfoEntity;
import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.repository.ArchiveCrossInfoRepository;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.jetbrains.annotations.NotNull;

public class ArchiveResultApiImpl implements ArchiveResultApi, ArchiveApiConstant {
    private final static Log logger = LogFactory.getLog(ArchiveResultApiImpl.class);
    private final static ArchiveResultApiImpl INSTANCE = new ArchiveResultApiImpl();

    public static ArchiveResultApi get() {
        return INSTANCE;
    }

    @Override
    public long count(String entityName, String archiveRoute, Date startTime) {
        return ArchiveCrossInfoRepository.get().count(entityName, archiveRoute, startTime);
    }

    @Override
    public List<ScheduleResultInfo> findScheduleResultInfo(List<Long> scheduleIdList) {
        // Null schedule ids are skipped, so the result can be shorter than the input; the
        // remaining ids keep their input order.
        List<ScheduleResultInfo> scheduleResultInfoList = new ArrayList<>(10);
        for (Long scheduleId : scheduleIdList) {
            if (Objects.isNull(scheduleId)) {
                continue;
            }
            List<TaskResultInfo> taskInfoList = getTaskResultInfos(scheduleId);

            ScheduleResultInfo scheduleResultInfo = new ScheduleResultInfo();

            scheduleResultInfo.setScheduleId(scheduleId);
            scheduleResultInfo.setTaskResultInfoList(taskInfoList);
            scheduleResultInfoList.add(scheduleResultInfo);
        }

        return scheduleResultInfoList;
    }

    @Override
    public long reverse(String entityNumber, String archiveRoute, List<Object> pkList) {
        // An entity id of 0 means there is no archive entity for this number and route. The call
        // then logs and returns 0 without queuing anything; otherwise it returns the value from
        // addArchiveReverseTask.
        long entityId = findEntityId(entityNumber, archiveRoute);
        if (entityId == 0L) {
            logger.info(ResManager.loadKDString("[%1$s]在归档库[%2$s]中没有数据。", "ArchiveResultApiImpl_0", "bos-archive", entityNumber, archiveRoute));
            return 0L;
        }

        return ArchiveManager.get().addArchiveReverseTask(entityId, pkList);
    }

    private long findEntityId(String entityNumber, String archiveRoute) {
        final ArchiveEntityEntity archiveEntityEntity = ArchiveEntityRepository.get().loadArchiveEntity(entityNumber, archiveRoute);

        // 0 is the not-found value that reverse checks for.
        return Objects.isNull(archiveEntityEntity) ? 0L : archiveEntityEntity.getId();
    }

    @NotNull
    private List<TaskResultInfo> getTaskResultInfos(Long scheduleId) {
        List<ArchiveTaskEntity> archiveTaskEntities = ArchiveTaskRepository.get().loadTaskList(scheduleId);

        Optional<ArchiveTaskEntity> rootTaskOptional = findRootTask(archiveTaskEntities);
        // When no root task is found, every result gets an empty root entity name.
        final String rootEntityNumber = rootTaskOptional.isPresent() ? rootTaskOptional.get().getEntitynumber() : "";

        return archiveTaskEntities.stream()
                .map(archiveTaskEntity -> toTaskResultInfo(archiveTaskEntity, rootEntityNumber))
                .collect(Collectors.toList());
    }

    private Optional<ArchiveTaskEntity> findRootTask(List<ArchiveTaskEntity> archiveTaskEntities) {
        // The root is the first task whose id equals its rootid.
        return archiveTaskEntities.stream().filter(archiveTaskEntity -> archiveTaskEntity.getId() == archiveTaskEntity.getRootid()).findFirst();
    }

    private TaskResultInfo toTaskResultInfo(ArchiveTaskEntity archiveTaskEntity, String rootEntityNumber) {
        TaskResultInfo taskResultInfo = new TaskResultInfo();

        taskResultInfo.setTaskId(archiveTaskEntity.getId());
        taskResultInfo.setResult(archiveTaskEntity.getTaskstatus().toString());
        taskResultInfo.setEntityName(archiveTaskEntity.getEntitynumber());
        taskResultInfo.setRootEntityName(rootEntityNumber);
        taskResultInfo.setScheduleRcdId(archiveTaskEntity.getSchedulercdid());
        taskResultInfo.setCount(archiveTaskEntity.getTotalcount());

        // One cross-info lookup is made per task; when none exists, archiveRoute stays unset on
        // the result.
        ArchiveCrossInfoEntity archiveCrossInfoEntity = ArchiveCrossInfoRepository.get().loadCrossInfoByTaskId(archiveTaskEntity.getId());
        if (Objects.nonNull(archiveCrossInfoEntity)) {
            taskResultInfo.setArchiveRoute(archiveCrossInfoEntity.getArchiveRoute());
        }

        return taskResultInfo;
    }
}
