/*
 * Runs one split-migration subtask. It first claims the subtask by marking it executing, then
 * finds the archive configuration for the subtask's table and passes a reader and writer pair to a
 * task-group executor that copies the rows. Progress is kept in the shared SubTaskProgress. Its
 * stored toPk lets a rerun resume from the last written key, and it is stored both before and
 * after the copy. Any failure, including a failed executor state, marks the subtask failed and is
 * rethrown as a runtime exception; a clean finish marks it successful.
 */
package kd.bos.archive.sync.service.split.work;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;

import kd.bos.archive.ArchiveConfigUtil;
import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveSubTaskEntity;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.progress.SubTaskProgress;
import kd.bos.archive.repository.ArchiveSubTaskRepository;
import kd.bos.archive.sync.service.taskgroup.split.SyncCrossDataReader;
import kd.bos.archive.sync.service.taskgroup.split.SyncCrossDataWriter;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.tablemanager.meta.Column;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.enums.State;
import kd.bos.archive.task.service.db.split.move.work.IWork;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.task.taskgroup.TaskGroupExecutor;
import kd.bos.archive.task.taskgroup.Writer;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.bundle.BosRes;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.xdb.tablemanager.TableName;

public class SyncSplitMoveWork implements IWork, ArchiveLogable {

    protected ArchiveSplitTaskEntity splitTaskEntity;
    protected ArchiveSubTaskEntity subTaskEntity;
    protected WriterConfiguration configuration;
    protected SubTaskProgress sp;
    /**
     * Resume key handed to the reader. It stays null on a fresh run and is set from the progress
     * toPk when an earlier run left one.
     */
    protected Object prePk = null;

    public SyncSplitMoveWork(ArchiveSplitTaskEntity splitTaskEntity, ArchiveSubTaskEntity subTaskEntity,
                             WriterConfiguration configuration,SubTaskProgress sp) {
        this.splitTaskEntity = splitTaskEntity;
        this.subTaskEntity = subTaskEntity;
        this.configuration = configuration;
        this.sp = sp;
    }


    @Override
    public boolean doWork() throws Exception {
        //设置正在迁移
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SyncSplitMoveWork begin,entitynumber:{0}, taskType:{1}, taskId:{2}, subTaskId:{3}",
                subTaskEntity.getEntitynumber(), subTaskEntity.getTasktype().getKey(), splitTaskEntity.getId(), subTaskEntity.getId()));
        // An interrupted thread returns before the subtask is claimed, so the subtask's status is
        // left untouched.
        if (Thread.currentThread().isInterrupted()) {
            ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SyncSplitMoveWork interrupted,entitynumber:{0}, taskType:{1}, taskId:{2}, subTaskId:{3}",
                    subTaskEntity.getEntitynumber(), subTaskEntity.getTasktype().getKey(), splitTaskEntity.getId(), subTaskEntity.getId()));
            return false;
        }
        try {
            try (TXHandle tx =TX.notSupported( "SyncSplitMoveWork.doWork")) {
                // Claims the subtask. Zero updated rows means the repository did not switch it to
                // executing, so the work stops without running the copy and without recording
                // success or failure.
                int updatedCount = ArchiveSubTaskRepository.get().updateSubTaskExecuting(subTaskEntity.getId());
                if (updatedCount <= 0) {
                    ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SyncSplitMoveWork updateSubTaskExecuting error,entitynumber:{0}, taskType:{1},taskId:{2}, subTaskId:{3}",
                            subTaskEntity.getEntitynumber(), subTaskEntity.getTasktype().getKey(), splitTaskEntity.getId(), subTaskEntity.getId()));
                    return false;
                }
                boolean isContinue=false;
                // A non-null toPk means an earlier run already wrote rows up to that key. That key
                // is passed to the reader as its starting point, and the description reports a
                // continued migration instead of a fresh start.
                if(sp.getToPk()!=null){
                    prePk = sp.getToPk();
                    isContinue=true;
                }
                if(isContinue){
                    sp.setProgressDesc_1(BosRes.get("bos-archive", "SyncSplitMoveWork_0", "同步迁移,继续迁移,mvtable:{0},lastIndex:{1},lastPk:{2}",
                            new Object[] {subTaskEntity.getMvtable(), splitTaskEntity.getIndex(),prePk}));
                }else{
                    sp.setProgressDesc_1(BosRes.get("bos-archive", "SyncCrossMoveWork_1", "同步迁移,开始迁移,mvtable:{0}",
                            new Object[] {subTaskEntity.getMvtable()}));
                }
                // Stores the start or resume description before the long copy begins, so it is
                // persisted while the copy runs.
                sp.store();
                ArchiveConfig config = getArchiveConfig();
                // Language, group and lk child tables get their parent's configuration as the key
                // configuration; every other table uses its own.
                ArchiveConfig keyConfig = getKeyArchiveConfig(config);
                String pkField = config.getPrimaryKey();
                String oriTable = config.getTable();
                // Under xdb, the column list is read from the prototype table of the configured
                // name; otherwise it is read from that name itself.
                String tranTable = configuration.isXdb() ? TableName.of(oriTable).getPrototypeTable() : oriTable;
                String fieldsString = getColumns(tranTable, pkField);
                Reader reader = new SyncCrossDataReader(splitTaskEntity,
                        configuration, config, keyConfig, fieldsString,prePk );
                Writer writer = new SyncCrossDataWriter(splitTaskEntity,configuration, config,fieldsString, sp);
                writer.setBufferSize(ArchiveConstant.CROSS_INSERT_PAGE_SIZE);
                Communication runnerCommunication = new Communication();
                // The group name, SPLIT# followed by the task type key, is also the tag used when
                // the failure log is published.
                TaskGroupExecutor groupExecutor =TaskGroupExecutor.taskGroup(writer, reader, configuration, runnerCommunication, "SPLIT#" + subTaskEntity.getTasktype().getKey(), true);
                groupExecutor.doStart();
                // Reader and writer failures show up in the shared Communication state, which is
                // checked after doStart returns. The exception thrown here is caught by the outer
                // catch, which also marks the subtask failed.
                if (runnerCommunication.getState() == State.FAILED) {
                    StringWriter sw = new StringWriter();
                    runnerCommunication.getThrowable().printStackTrace(new PrintWriter(sw));
                    String error = MessageFormat.format("ArchiveTaskHandler SyncSplitMoveWork stateReturnFailed,entitynumber:{0}, taskType:{1}, taskId:{2}, subTaskId:{3}, errorinfo:{4}", splitTaskEntity.getEntitynumber(),
                            subTaskEntity.getTasktype().getKey(), splitTaskEntity.getId(), subTaskEntity.getId(), sw.toString());
                    ArchiveUtil.logError(error, runnerCommunication.getThrowable());
                    ArchiveLogPublish.get().publishLog(subTaskEntity.getId(),splitTaskEntity.getEntitynumber(),error,
                            "SPLIT#"+subTaskEntity.getTasktype().getKey());
                    throw ExceptionUtil.asRuntimeException(sw.toString(), runnerCommunication.getThrowable());
                }
                sp.setProgressDesc_1(BosRes.get("bos-archive", "SyncCrossMoveWork_6", "同步迁移,mvtable:{0},迁移完成",
                        new Object[] {subTaskEntity.getMvtable() }));
                // Clears the recorded SQL before the final store, so the finished progress carries
                // no leftover statement.
                sp.setExecSql(null);
                sp.store();
            }
        } catch (Throwable e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            String stackTrace = sw.toString();
            ArchiveUtil.logError(MessageFormat.format("ArchiveTaskHandler SplitMoveWork error, entitynumber:{0}, taskType:{1}, taskId:{2}, subTaskId:{3}, errorinfo:{4}",
                    splitTaskEntity.getEntitynumber(), subTaskEntity.getTasktype().getKey(), splitTaskEntity.getId(), subTaskEntity.getId(), stackTrace), e);
            ArchiveSubTaskRepository.get().setSubTaskFailedBySubTaskId(subTaskEntity.getId());
            throw ExceptionUtil.asRuntimeException(stackTrace, e);
        }

        //设置成功
        ArchiveSubTaskRepository.get().updateSubTaskSuccess(subTaskEntity.getId());
        ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SyncSplitMoveWork end,entitynumber:{0}, taskType:{1}, taskId:{2}, subTaskId:{3}",
                subTaskEntity.getEntitynumber(), subTaskEntity.getTasktype().getKey(), splitTaskEntity.getId(), subTaskEntity.getId()));
        return false;
    }


    /**
     * Returns the first configuration whose table matches the subtask's mvtable, ignoring case;
     * having no match is an error.
     */
    private ArchiveConfig getArchiveConfig() {
        for (ArchiveConfig config : configuration.getConfigs()) {
            if (config.getTable().equalsIgnoreCase(subTaskEntity.getMvtable()))
                return config;
        }
        throw new RuntimeException(subTaskEntity.getMvtable() + ":ArchiveConfigruntime is null.");
    }

    /**
     * Configurations for language, group and lk tables are cast to ChildrenArchiveConfig and
     * replaced by their parent; any other configuration is returned unchanged.
     */
    private ArchiveConfig getKeyArchiveConfig(ArchiveConfig config) {
        if(ArchiveConfigUtil.isLangOrGroupTableDBConfig(config)||ArchiveConfigUtil.isLkTableDBConfig(config)){
            return ((ChildrenArchiveConfig) config).getParent();
        }
        return config;
    }


    /**
     * Builds a comma-separated column list with the primary key first, from the table's columns on
     * the configured route. Example: columns fname, fid with pk fid give "fname," at i=0. At i=1
     * the pk is the last column, so the trailing comma is cut, leaving "fname", and the prefix
     * then yields "fid,fname". Columns fid, fname, fnumber give "fid,fname,fnumber".
     */
    private String getColumns(String table, String pkField) throws SQLException {
        List<Column> columnList = TableManager.get().getColumns(configuration.getRoute(), table);
        StringBuilder columnStr = new StringBuilder();
        for (int i = 0, n = columnList.size(); i < n; i++) {
            String columnName = columnList.get(i).getColumnName();
            // Skips the pk where it appears. When the pk is the final column, the comma left after
            // the previous column has to be removed.
            if (columnName.equalsIgnoreCase(pkField)) {//主键放外面去，减少拼接次数
                if (i == n - 1 && columnStr.length() > 0) {
                    columnStr.setLength(columnStr.length() - 1);//去掉,
                }
                continue;
            }
            columnStr.append(columnList.get(i).getColumnName());
            if(i!= n-1){
                columnStr.append(',');
            }
        }
        // The pk is prepended even when the table has no column of that name.
        columnStr.insert(0, pkField+',');
        return columnStr.toString();
    }


}
