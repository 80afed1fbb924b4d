/*
 * Runs the data-migration node of an Elasticsearch archive task by working through the split tasks
 * stored for it. doArchive loads the unexecuted split tasks and marks each one executing through
 * the repository. It then runs either a single index-clean step, for DATACLEAN tasks, or a chain
 * of structure check, cross move and clean. Progress text is stored on mp before and after the
 * work. At the end, any split task still unclosed makes the node throw, so the node completes only
 * once all its split tasks are closed.
 */
package kd.bos.archive.task.service.elasticsearch;

import java.text.MessageFormat;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.task.config.BaseConfiguration;
import kd.bos.archive.task.config.ESConfiguration;
import kd.bos.archive.task.service.SplitTaskServiceAbst;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.archive.task.service.elasticsearch.split.SplitEsCrossMoveService;
import kd.bos.archive.task.service.elasticsearch.split.SplitEsDataCleanService;
import kd.bos.archive.task.service.elasticsearch.split.SplitEsStructureCheckService;
import kd.bos.bundle.BosRes;

public class EsDataMigrateService extends TaskServiceAbst{

    /**
     * Held as the base type but cast to ESConfiguration for every split service, so callers must
     * pass an ESConfiguration or the casts fail; its task entity also decides the task type
     * checked in the loop.
     */
    private BaseConfiguration configuration;

    public EsDataMigrateService(ArchiveTaskEntity taskEntity,BaseConfiguration configuration) {
        super(taskEntity,ArchiveTaskNodeEnum.DATAMIGRATE);
        this.configuration = configuration;
    }

    @Override
    protected boolean doArchive() throws Exception {

        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler EsDataMigrateService doArchive begin,entitynumber:{0}, taskId:{1}, tasknode:{2}", taskEntity.getEntitynumber(), taskEntity.getId(), taskNodeEnum.getKey()));

        // The flag only chooses which progress text is shown; the loop below runs the split tasks
        // one after another in this thread in both cases.
        if (ArchiveServiceConfig.isEnableParallel()) {
            mp.setProgressDesc_1(BosRes.get("bos-archive","MoveServiceAbst_0", "\u5e76\u884c\u8fc1\u79fb\u6570\u636e", new Object[0]));
        } else {
            mp.setProgressDesc_1(BosRes.get("bos-archive","MoveServiceAbst_1", "\u4e32\u884c\u8fc1\u79fb\u6570\u636e", new Object[0]));
        }
        mp.store();

        List<ArchiveSplitTaskEntity> splitTaskEntities =
        ArchiveSplitTaskRepository.get().loadUnexecutedSplitTaskList(taskEntity.getId());
        if (!splitTaskEntities.isEmpty()) {

            for (ArchiveSplitTaskEntity splitTaskEntity : splitTaskEntities) {

                // A split task runs only when this status update reports at least one changed row;
                // a count of zero skips it silently, and that task is then caught by the unclosed
                // check after the loop.
                int updatedCount =
                ArchiveSplitTaskRepository.get().updateSplitTaskExecuting(splitTaskEntity.getId());
                if (updatedCount > 0) {
                    // DATACLEAN tasks only delete each index; every other task type gets the
                    // three-step chain built below.
                    if (configuration.getTaskEntity().getTasktype() == ArchiveTaskTypeEnum.DATACLEAN) {
                        SplitTaskServiceAbst splitEsDataCleanService =
                        new SplitEsDataCleanService(splitTaskEntity, (ESConfiguration)configuration);
                        splitEsDataCleanService.archive();
                    }else {
                        SplitTaskServiceAbst splitEsStructureCheckService =
                        new SplitEsStructureCheckService(splitTaskEntity,
                        (ESConfiguration)configuration);
                        SplitTaskServiceAbst splitEsCrossMoveService =
                        new SplitEsCrossMoveService(splitTaskEntity,
                            (ESConfiguration)configuration);
                        SplitTaskServiceAbst splitEsDataCleanService =
                        new SplitEsDataCleanService(splitTaskEntity, (ESConfiguration)configuration);

                        // The links run structure check, then cross move, then clean; only the
                        // head's archive() is called here, so the later steps are reached solely
                        // through these setNext links and must be set before that call.
                        splitEsStructureCheckService.setNext(splitEsCrossMoveService);
                        splitEsCrossMoveService.setNext(splitEsDataCleanService);

                        splitEsStructureCheckService.archive();
                    }
                }

            }

        } else {
            // With no unexecuted split task left, one that is still unclosed stops the node here
            // instead of letting it report completion.
            if (ArchiveSplitTaskRepository.get().countSplitTaskUnclosed(taskEntity.getId())>0) {
                throw new RuntimeException(BosRes.get("bos-archive","MoveServiceAbst_2", "\u5b58\u5728\u672a\u5b8c\u6210\u7684\u8fc1\u79fb\u5b50\u4efb\u52a1", new Object[0]));
            }
            ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler EsDataMigrateService doArchive end,entitynumber:{0}, taskId:{1}, subTaskCount:{2}, tasknode:{3}", taskEntity.getEntitynumber(), taskEntity.getId(), splitTaskEntities.size(), taskNodeEnum.getKey()));
        }

        // Checked again after the loop. A split task that ran without closing, or one skipped
        // because its status update changed no rows, keeps the node from being marked complete.
        if (ArchiveSplitTaskRepository.get().countSplitTaskUnclosed(taskEntity.getId())>0) {
            throw new RuntimeException(BosRes.get("bos-archive","MoveServiceAbst_2", "\u5b58\u5728\u672a\u5b8c\u6210\u7684\u8fc1\u79fb\u5b50\u4efb\u52a1", new Object[0]));
        }

        mp.setProgressDesc_1(BosRes.get("bos-archive","MoveServiceAbst_3", "{0}\u8fc1\u79fb\u5b8c\u6210", new Object[]{taskNodeEnum.getValue()}));
        mp.store();

        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler EsDataMigrateService doArchive end,entitynumber:{0}, taskId:{1}, tasknode:{2}", taskEntity.getEntitynumber(), taskEntity.getId(), taskNodeEnum.getKey()));

        return false;
    }
}
