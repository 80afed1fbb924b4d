/*
 * Runs one link in a chain of split-task nodes. archive reloads the split task, does this link's
 * work only when the stored task node equals this link's node, and then hands control to the next
 * link. When doArchive reports the node finished, the stored node moves on to the next link's
 * node, or the split task is marked successful at the last link. The following link's reload then
 * sees the new node, so it can run within the same call. Subclasses supply doArchive and may
 * override archiveInit, and mp is rebuilt on every reload.
 */
package kd.bos.archive.task.service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.progress.MainTaskProgress;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.orm.ORM;
import kd.bos.xdb.tablemanager.PkTypeEnum;

public abstract class SplitTaskServiceAbst implements IArchiveTask, ArchiveLogable {
    protected ArchiveSplitTaskEntity splitTaskEntity;
    protected ArchiveTaskNodeEnum taskNodeEnum;
    public MainTaskProgress mp;
    /**
     * Following link in the chain; null marks the last node, whose completion marks the whole
     * split task successful.
     */
    private SplitTaskServiceAbst next;

    public SplitTaskServiceAbst getNext() {
        return next;
    }

    public void setNext(SplitTaskServiceAbst next) {
        this.next = next;
    }

    public SplitTaskServiceAbst(ArchiveSplitTaskEntity splitTaskEntity, ArchiveTaskNodeEnum taskNodeEnum) {
        this.splitTaskEntity = splitTaskEntity;
        this.taskNodeEnum = taskNodeEnum;
    }

    public void archive() throws Exception {
        if (log.isInfoEnabled() || ArchiveServiceConfig.isEnableLog()) {
            log.info(MessageFormat.format(
                    "ArchiveTaskHandler SplitTaskServiceAbst archive begin,entitynumber:{0}, taskId:{1}, taskNode:{2}",
                    splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), splitTaskEntity.getTasknode()));
        }
        // Reloads first so that the node check below and the progress type use the stored state,
        // not the state from construction or from an earlier link.
        flushTaskEntity();
        if (splitTaskEntity.getTasknode() == taskNodeEnum) {
            archiveInit();
            // A true result leaves the stored node unchanged, so the later links in the chain only
            // reload and pass control on.
            if (!doArchive()) {
                try {
                    if (getNext() != null) {
                        ArchiveSplitTaskRepository.get().setNextTaskNode(splitTaskEntity.getId(), splitTaskEntity.getTasknode(), getNext().taskNodeEnum);
                    } else {
                        ArchiveSplitTaskRepository.get().updateSplitTaskSuccess(splitTaskEntity.getId());
                    }
                    ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(),
                            getProgressType() + BosRes.get("bos-archive", "ArchiveService_0", "任务节点执行完成"),
                            getProgressType());
                } catch (Throwable e) {
                    if (getNext() != null) {
                        // Moves the node back by passing the two node arguments swapped relative
                        // to the forward call, so the task stays on this node after a failed
                        // switch.
                        ArchiveSplitTaskRepository.get().setNextTaskNode(splitTaskEntity.getId(), getNext().taskNodeEnum, splitTaskEntity.getTasknode());
                    }
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    String error = MessageFormat.format(
                            "SplitTaskServiceAbst Setting next step to <{0}> error, taskId:{1}, entitynumber:{2}, errorinfo:{3}",
                            getNext() != null ? getNext().taskNodeEnum : null, splitTaskEntity.getId(),
                            splitTaskEntity.getEntitynumber(), sw.toString());
                    log.error(error, e);
                    // Marks the split task failed, passing EXECUTING as the current status and
                    // FAILED as the new one.
                    ArchiveSplitTaskRepository.get().setNextSplitTaskstatus(splitTaskEntity.getId(),
                            ArchiveTaskStatusEnum.EXECUTING, ArchiveTaskStatusEnum.FAILED);
                    ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(), error,
                            "TASKSWITCHERROR");
                }
            }
        }
        // Runs even when this link did no work, so one call walks the whole chain; an exception
        // from archiveInit or doArchive skips this step and propagates.
        if (getNext() != null) {
            getNext().archive();
        }
        if (log.isInfoEnabled() || ArchiveServiceConfig.isEnableLog()) {
            log.info(MessageFormat.format(
                    "ArchiveTaskHandler SplitTaskServiceAbst archive end,entitynumber:{0}, taskId:{1}, taskNode:{2}",
                    splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), splitTaskEntity.getTasknode()));
        }
    }

    protected void flushTaskEntity() throws SQLException {
        splitTaskEntity = ArchiveSplitTaskRepository.get().loadSplitTask(splitTaskEntity.getId());
        mp = MainTaskProgress.of(splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(),
                splitTaskEntity.getProgresssign());
        // Marks the progress as belonging to a split task. The progress type is set after the
        // reload because getProgressType reads the reloaded node and seq.
        mp.setSplit(true);
        mp.setProgressType(getProgressType());
    }

    protected abstract boolean doArchive() throws Exception;

    protected void archiveInit() throws SQLException {
    }

    protected PkTypeEnum getPkTypeEnum() {
        ISimpleProperty property = ORM.create().getDataEntityType(splitTaskEntity.getEntitynumber()).getPrimaryKey();
        final PkTypeEnum type;
        // Only a String primary key maps to pk_string; every other key type, for example Long or
        // Integer, maps to pk_long.
        if (property.getPropertyType() == String.class) {
            type = PkTypeEnum.pk_string;
        } else {
            type = PkTypeEnum.pk_long;
        }
        return type;
    }

    public String getProgressType() {
        // For example, seq 3 gives "SPLIT#<node>#3", where <node> is the text of the current task
        // node.
        return "SPLIT#" + splitTaskEntity.getTasknode() + "#" + splitTaskEntity.getSeq();
    }
}
