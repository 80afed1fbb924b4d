/*
 * Chains main-task archive nodes in the same way: archive reloads the task, runs this link's work
 * only when the stored node matches, and then always hands control to the next link, which reloads
 * and may run in the same call. On completion, the switch to the next node is committed on a
 * separate thread in a new transaction, together with the parent barrier count and the progress
 * reset. At the last link the task is closed as cascade-done or successful, and change-task
 * submission repeats in the background. A failed switch moves the node back and marks the task
 * failed.
 */
package kd.bos.archive.task.service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskStatusEnum;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.progress.MainTaskProgress;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.bundle.BosRes;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.threads.ThreadPools;

public abstract class TaskServiceAbst implements IArchiveTask, ArchiveLogable {
    protected ArchiveTaskEntity taskEntity;
    protected ArchiveTaskNodeEnum taskNodeEnum;
    public MainTaskProgress mp;
    /**
     * Following link in the chain; null marks the last node, where the task is closed instead of
     * advanced.
     */
    private TaskServiceAbst next;

    public TaskServiceAbst getNext() {
        return next;
    }

    public void setNext(TaskServiceAbst next) {
        this.next = next;
    }

    public TaskServiceAbst(ArchiveTaskEntity taskEntity, ArchiveTaskNodeEnum taskNodeEnum) {
        this.taskEntity = taskEntity;
        this.taskNodeEnum = taskNodeEnum;
    }

    @Override
    public void archive() throws Exception {
        if (log.isInfoEnabled() || ArchiveServiceConfig.isEnableLog()) {
            log.info(MessageFormat.format(
                    "ArchiveTaskHandler TaskServiceAbst archive begin,entitynumber:{0}, taskId:{1}, taskNode:{2}",
                    taskEntity.getEntitynumber(), taskEntity.getId(), taskEntity.getTasknode()));
        }
        flushTaskEntity();
        if (taskEntity.getTasknode() == taskNodeEnum) {
            // 当task节点与当前节点相同的时候，开始执行具体汇集节点的工作
            archiveInit();
            // 具体执行归档的策略
            // 当返回false说明任务执行完毕
            if (!doArchive()) {
                try {
                    if (getNext() != null) {
                        // The node switch, the barrier decrement and the progress reset commit
                        // together in their own transaction, apart from any transaction the caller
                        // holds.
                        ArchiveUtil.newThreadAndCall(true, () -> {
                            // 单独开一个线程，新事务执行
                            try (TXHandle tx = TX.requiresNew("setNextTaskNode")) {
                                ArchiveTaskRepository.get().setNextTaskNode(taskEntity.getId(),
                                        taskEntity.getTasknode(), getNext().taskNodeEnum);
                                // Only a child task (parentid not 0) counts down its parent, and
                                // only on the switch whose next node is CASCADEBARRIER.
                                if (taskEntity.getParentid() != 0
                                        && getNext().taskNodeEnum == ArchiveTaskNodeEnum.CASCADEBARRIER) {
                                    // 如果有父任务最后一个节点，让父任务barriercount减少1
                                    ArchiveTaskRepository.get().decrBarriercount(taskEntity.getParentid());
                                }
                                // The next node starts with its step marked not executed and with
                                // no sharding index in progress, and this reset is stored together
                                // with the node switch.
                                mp.setCurStepExecuted(false);
                                // 将movingShardingIndex清空
                                mp.setMovingShardingIndex(-1);
                                mp.store(false);
                            }
                            return null;
                        });
                    } else {
                        // Tests this link's own node rather than the stored one; the two are equal
                        // here because of the check above.
                        if (ArchiveTaskNodeEnum.CASCADEBARRIER == taskNodeEnum) {
                            // 如果是最后一个节点
                            ArchiveTaskRepository.get().updateCascade(taskEntity.getId());
                        } else {
                            ArchiveTaskRepository.get().setNextTaskNode(taskEntity.getId(), taskEntity.getTasknode(),
                                    ArchiveTaskNodeEnum.TASKEND);
                            ArchiveTaskRepository.get().updateSuccess(taskEntity.getId());
                        }
                        // Submits the change task for the entity three times, about 21 seconds
                        // apart (at roughly 0, 21 and 42 seconds), on a one-off pool thread so
                        // this method does not wait. The loop also sleeps another 21 seconds after
                        // the third submit.
                        ThreadPools.executeOnce("submitChangeTask", () -> {
                            for (int i = 0; i < 3; i++) {
                                ArchiveService.get().submitChangeTask(taskEntity.getEntitynumber());
                                try {
                                    Thread.sleep(21000);
                                } catch (InterruptedException e) {
                                    // An interrupt (such as at shutdown) ends the resubmitting.
                                    Thread.currentThread().interrupt();
                                    return;
                                }
                            }
                        });
                    }
                    if (!(ArchiveTaskNodeEnum.TASKSTART == taskNodeEnum)) {
                        ArchiveLogPublish.get().publishLog(taskEntity.getId(), taskEntity.getEntitynumber(),
                                taskEntity.getTasknode()
                                        + BosRes.get("bos-archive", "ArchiveService_0", "任务节点执行完成"),
                                getProgressType());
                    }
                } catch (Throwable e) {
                    // Moves the node back by passing the node arguments swapped relative to the
                    // forward call, so the task stays on this node.
                    if (getNext() != null) {
                        ArchiveTaskRepository.get().setNextTaskNode(taskEntity.getId(), getNext().taskNodeEnum,
                                taskEntity.getTasknode());
                    }
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    String error = MessageFormat.format(
                            "TaskServiceAbst Setting next step to <{0}> error, taskId:{1}, entitynumber:{2}, errorinfo:{3}",
                            getNext() != null ? getNext().taskNodeEnum : null, taskEntity.getId(),
                            taskEntity.getEntitynumber(), sw.toString());
                    log.error(error, e);
                    ArchiveTaskRepository.get().setNextTaskstatus(taskEntity.getId(), ArchiveTaskStatusEnum.EXECUTING,
                            ArchiveTaskStatusEnum.FAILED);
                    ArchiveLogPublish.get().publishLog(taskEntity.getId(), taskEntity.getEntitynumber(), error,
                            "TASKSWITCHERROR");
                }
            }
        }
        // Reached whether or not this link ran, so one call walks the whole chain; an exception
        // from archiveInit or doArchive skips this step and propagates.
        if (getNext() != null) {
            getNext().archive();
        }
        if (log.isInfoEnabled() || ArchiveServiceConfig.isEnableLog()) {
            log.info(MessageFormat.format(
                    "ArchiveTaskHandler TaskServiceAbst archive end,entitynumber:{0}, taskId:{1}, taskNode:{2}",
                    taskEntity.getEntitynumber(), taskEntity.getId(), taskEntity.getTasknode()));
        }
    }

    protected void flushTaskEntity() throws SQLException {
        // Reloads by id and rebuilds mp from the stored progress sign. getProgressType has to run
        // after the reload because it reads the reloaded task type and node.
        taskEntity = ArchiveTaskRepository.get().loadTask(taskEntity.getId());
        mp = MainTaskProgress.of(taskEntity.getId(), taskEntity.getEntitynumber(), taskEntity.getProgresssign());
        mp.setProgressType(getProgressType());
    }

    protected abstract boolean doArchive() throws Exception;

    protected void archiveInit() throws SQLException {
    }

    public String getProgressType() {
        // For example, task type <type> at node <node> gives "<type>#<node>"; unlike split tasks,
        // no seq is appended.
        return taskEntity.getTasktype() + "#" + taskEntity.getTasknode();
    }

}
