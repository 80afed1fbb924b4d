/*
 * Executes one split sub-task: it claims the sub-task, picks a reader and a writer by sub-task
 * type, runs them through a TaskGroupExecutor and records the outcome in the sub-task repository
 * and the SubTaskProgress. CLEAN and SAME sub-tasks read by primary key with PkKeyTableReader and
 * write with DataCleanWriter or DataMoveWriter. CROSS sub-tasks read and write an explicit column
 * list taken from the archive transfer table. A primary key stored in the progress is passed to
 * the reader as the point to resume from. Any error marks the sub-task failed and is rethrown;
 * otherwise the sub-task is marked successful.
 */
package kd.bos.archive.task.service.db.split.move.work;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.entity.ArchiveSubTaskEntity;
import kd.bos.archive.enums.ArchiveSubTaskTypeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.progress.SubTaskProgress;
import kd.bos.archive.repository.ArchiveSubTaskRepository;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.tablemanager.meta.Column;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.enums.State;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.task.taskgroup.TaskGroupExecutor;
import kd.bos.archive.task.taskgroup.Writer;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.archive.task.taskgroup.split.CrossDataReader;
import kd.bos.archive.task.taskgroup.split.CrossDataWriter;
import kd.bos.archive.task.taskgroup.split.DataCleanWriter;
import kd.bos.archive.task.taskgroup.split.DataMoveWriter;
import kd.bos.archive.task.taskgroup.split.PkKeyTableReader;
import kd.bos.bundle.BosRes;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class SplitMoveWork implements IWork, ArchiveLogable {
	/**
	 * These four fields are the state that doWork hands to the readers and writers it builds: the
	 * split task, the sub-task being run, the database settings and this sub-task's progress.
	 */
	protected ArchiveSplitTaskEntity splitTaskEntity;
	protected ArchiveSubTaskEntity	subTaskEntity;
	protected DBConfiguration		configuration;
	protected SubTaskProgress		sp;

	/**
	 * The resume point passed to the reader. It stays null for a fresh start and takes the
	 * progress's toPk when one is stored.
	 */
	protected Object prePk = null;

	public SplitMoveWork(ArchiveSplitTaskEntity splitTaskEntity, ArchiveSubTaskEntity subTaskEntity,
			DBConfiguration configuration, SubTaskProgress sp) {
		this.splitTaskEntity = splitTaskEntity;
		this.subTaskEntity = subTaskEntity;
		this.configuration = configuration;
		this.sp = sp;
	}

	/**
	 * Returns false on every path that ends without an exception, whether the thread was
	 * interrupted, the sub-task could not be claimed or the work finished. Failures surface only
	 * as thrown RuntimeExceptions.
	 */
	@Override
	public boolean doWork() throws Exception {
		ArchiveUtil.logInfo(MessageFormat.format(
				"ArchiveTaskHandler SplitMoveWork begin,entitynumber:{0}, taskType:{1}, taskId:{2}, subTaskId:{3}",
				subTaskEntity.getEntitynumber(), subTaskEntity.getTasktype().getKey(), splitTaskEntity.getId(),
				subTaskEntity.getId()));
		// 1.isInterrupted
		if (Thread.currentThread().isInterrupted()) {
			// The interrupt is checked before the claim, so an interrupted thread, such as one
			// whose future was cancelled with interruption, leaves its sub-task untouched by this
			// method.
			ArchiveUtil.logInfo(MessageFormat.format(
					"ArchiveTaskHandler SplitMoveWork interrupted,entitynumber:{0}, taskType:{1}, taskId:{2}, subTaskId:{3}",
					subTaskEntity.getEntitynumber(), subTaskEntity.getTasktype().getKey(), splitTaskEntity.getId(),
					subTaskEntity.getId()));
			return false;
		}
		// Everything from the claim onward sits inside this try, so any Throwable from claiming,
		// building the reader and writer, or running the group reaches the catch and marks the
		// sub-task failed.
		try (TXHandle tx = TX.notSupported("SplitMoveWork.doWork")) {
			// 2.updateSubTaskExecuting
			int updatedCount = ArchiveSubTaskRepository.get().updateSubTaskExecuting(subTaskEntity.getId());
			// A count of zero or less means no row was updated to executing. The sub-task is then
			// neither run nor marked failed or successful, and the caller's recount of unclosed
			// sub-tasks sees it.
			if (updatedCount <= 0) {
				ArchiveUtil.logInfo(MessageFormat.format(
						"ArchiveTaskHandler SplitMoveWork updateSubTaskExecuting error,entitynumber:{0}, taskType:{1},taskId:{2}, subTaskId:{3}",
						subTaskEntity.getEntitynumber(), subTaskEntity.getTasktype().getKey(), splitTaskEntity.getId(),
						subTaskEntity.getId()));
				return false;
			}
			// 3.继续迁移
			boolean isContinue = false;// 是否继续迁移
			if (sp.getToPk() != null) {// 如果有预制的pk
				prePk = sp.getToPk();
				isContinue = true;
			}
			// 4.isContinue
			if (isContinue) {
				if (ArchiveSubTaskTypeEnum.CLEAN == subTaskEntity.getTasktype()) {
					sp.setProgressDesc_1(BosRes.get("bos-archive", "DataCleanWork_0", "数据清理,继续清理,任务表:{0},lastIndex:{1},lastPk:{2}",
							subTaskEntity.getMvtable(), splitTaskEntity.getIndex(), prePk));// 数据清理
					// ,继续清理
				} else if (ArchiveSubTaskTypeEnum.CROSS == subTaskEntity.getTasktype()) {
					sp.setProgressDesc_1(BosRes.get("bos-archive", "CrossMoveWork_0", "跨库迁移,继续迁移,mvtable:{0},lastIndex:{1},lastPk:{2}",
							subTaskEntity.getMvtable(), splitTaskEntity.getIndex(), prePk));// 跨库迁移,继续迁移
				} else {
					sp.setProgressDesc_1(BosRes.get("bos-archive", "DataMoveWork_0", "同库迁移,继续迁移,任务表:{0},lastIndex:{1},lastPk:{2}",
							subTaskEntity.getMvtable(), splitTaskEntity.getIndex(), prePk));// 同库迁移,继续迁移
				}
			} else {
				if (ArchiveSubTaskTypeEnum.CLEAN == subTaskEntity.getTasktype()) {
					sp.setProgressDesc_1(BosRes.get("bos-archive", "DataCleanWork_1", "数据清理,开始清理,任务表:{0}", subTaskEntity.getMvtable()));// 数据清理,开始清理
				} else if (ArchiveSubTaskTypeEnum.CROSS == subTaskEntity.getTasktype()) {
					sp.setProgressDesc_1(
							BosRes.get("bos-archive", "CrossMoveWork_1", "跨库迁移,开始迁移,mvtable:{0}", subTaskEntity.getMvtable()));//跨库迁移,开始迁移
				} else {
					sp.setProgressDesc_1(
							BosRes.get("bos-archive", "DataMoveWork_1", "同库迁移,开始迁移,任务表:{0}", subTaskEntity.getMvtable()));// 同库迁移,开始迁移
				}
			}
			// The start or resume description is stored before the long-running group starts, so
			// progress shows it while rows move.
			sp.store();
			// 5.doWork
			ArchiveConfig config = getArchiveConfig();
			Reader reader = null;
			Writer writer = null;
			boolean isCross = false;// 是否跨库
			if(ArchiveSubTaskTypeEnum.CLEAN == subTaskEntity.getTasktype())// 按主键
			{
				// CLEAN and SAME share the key-based reader resuming at prePk; only the writer
				// differs, and both writers also get sp.
				reader = new PkKeyTableReader(splitTaskEntity, configuration, config, prePk);
				writer = new DataCleanWriter(splitTaskEntity, configuration, config, sp);
			} else if(ArchiveSubTaskTypeEnum.CROSS == subTaskEntity.getTasktype())// 按字段
			{
				// The CROSS column list is read from the source route's transfer table for this
				// mvtable and the split task's seq, with the primary key first. The same string
				// feeds both reader and writer, so their columns line up.
				String pkField = config.getPrimaryKey();
				String tranTable = ArchiveName.of(subTaskEntity.getMvtable()).getArchiveTranTable(splitTaskEntity.getSeq());
				String fieldsString = getColumns(tranTable, pkField);
				reader = new CrossDataReader(splitTaskEntity, configuration, config, fieldsString, prePk);
				writer = new CrossDataWriter(splitTaskEntity, configuration, config, fieldsString, sp);
				// Cross-database inserts are buffered in pages of CROSS_INSERT_PAGE_SIZE rows.
				writer.setBufferSize(ArchiveConstant.CROSS_INSERT_PAGE_SIZE);
				isCross = true;
			}else // 按主键
			{
				reader = new PkKeyTableReader(splitTaskEntity, configuration, config, prePk);
				writer = new DataMoveWriter(splitTaskEntity, configuration, config, sp);
			}
			Communication runnerCommunication = new Communication();
			// The executor reports its final state and any throwable through runnerCommunication,
			// which is read right after doStart returns.
			TaskGroupExecutor groupExecutor = TaskGroupExecutor.taskGroup(writer, reader, configuration,
					runnerCommunication, "SPLIT#" + subTaskEntity.getTasktype().getKey(), isCross);
			// 6.启动线程组
			groupExecutor.doStart();
			// 7.stateReturnFailed
			if (runnerCommunication.getState() == State.FAILED) {
				// A FAILED state is logged and published under the SPLIT#type tag, then thrown.
				// The outer catch receives that exception too, logs it again and marks the
				// sub-task failed.
				StringWriter sw = new StringWriter();
				runnerCommunication.getThrowable().printStackTrace(new PrintWriter(sw));
				String error = MessageFormat.format(
						"ArchiveTaskHandler SplitMoveWork stateReturnFailed,entitynumber:{0}, taskType:{1}, taskId:{2}, subTaskId:{3}, errorinfo:{4}",
						splitTaskEntity.getEntitynumber(), subTaskEntity.getTasktype().getKey(),
						splitTaskEntity.getId(), subTaskEntity.getId(), sw.toString());
				ArchiveUtil.logError(error, runnerCommunication.getThrowable());
				ArchiveLogPublish.get().publishLog(subTaskEntity.getId(), splitTaskEntity.getEntitynumber(), error,
						"SPLIT#" + subTaskEntity.getTasktype().getKey());
				throw ExceptionUtil.asRuntimeException(sw.toString(), runnerCommunication.getThrowable());
			}
			if (ArchiveSubTaskTypeEnum.CLEAN == subTaskEntity.getTasktype()) {
				sp.setProgressDesc_1(
						BosRes.get("bos-archive", "DataCleanWork_5", "数据清理,任务表:{0},清理完成", subTaskEntity.getMvtable()));// 数据清理,,清理完成
			} else if (ArchiveSubTaskTypeEnum.CROSS == subTaskEntity.getTasktype()) {
				sp.setProgressDesc_1(BosRes.get("bos-archive", "CrossMoveWork_6", "跨库迁移,mvtable:{0},迁移完成", subTaskEntity.getMvtable()));// 跨库迁移,迁移完成
			} else {
				sp.setProgressDesc_1(BosRes.get("bos-archive", "DataMoveWork_6", "同库迁移,任务表:{0},迁移完成", subTaskEntity.getMvtable()));// 同库迁移,迁移完成
			}
			// The SQL text is cleared before the final store, so a completed sub-task's progress
			// carries none.
			sp.setExecSql(null);
			sp.store();
		} catch (Throwable e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String stackTrace = sw.toString();
			ArchiveUtil.logError(MessageFormat.format(
					"ArchiveTaskHandler SplitMoveWork error, entitynumber:{0}, taskType:{1}, taskId:{2}, subTaskId:{3}, errorinfo:{4}",
					splitTaskEntity.getEntitynumber(), subTaskEntity.getTasktype().getKey(), splitTaskEntity.getId(),
					subTaskEntity.getId(), stackTrace), e);
			// The sub-task is marked failed in the repository before rethrowing. The rethrown
			// exception carries the stack trace as its message and the original as its cause.
			ArchiveSubTaskRepository.get().setSubTaskFailedBySubTaskId(subTaskEntity.getId());
			throw ExceptionUtil.asRuntimeException(stackTrace, e);
		}
		// Reached only when the try block finished without throwing.
		ArchiveSubTaskRepository.get().updateSubTaskSuccess(subTaskEntity.getId());// 任务完成时,设置任务为完成状态
		ArchiveUtil.logInfo(MessageFormat.format(
				"ArchiveTaskHandler SplitMoveWork end,entitynumber:{0}, taskType:{1}, taskId:{2}, subTaskId:{3}",
				subTaskEntity.getEntitynumber(), subTaskEntity.getTasktype().getKey(), splitTaskEntity.getId(),
				subTaskEntity.getId()));
		return false;
	}

	/**
	 * Returns the first config whose table equals the sub-task's mvtable, ignoring case. No match
	 * throws, which doWork's catch turns into a failed sub-task.
	 */
	private ArchiveConfig getArchiveConfig() {
		for (ArchiveConfig config : configuration.getConfigs()) {
			if (config.getTable().equalsIgnoreCase(subTaskEntity.getMvtable())) {
				return config;
			}
		}
		throw new RuntimeException(subTaskEntity.getMvtable() + ":ArchiveConfigruntime is null.");
	}

	/**
	 * Builds a comma-separated column list with the key first and the remaining columns in table
	 * order. Example with key id: columns [id, a, b] give "a,b" in the loop, and columns [a, b,
	 * id] give "a,b," with the trailing comma trimmed; both end as "id,a,b".
	 */
	private String getColumns(String table, String pkField) throws SQLException {
		List<Column> columnList = TableManager.get().getColumns(configuration.getFromRoute(), table);
		StringBuilder columnStr = new StringBuilder();
		// 去掉主键
		int columnCount = columnList.size();
		for (int i = 0; i < columnCount; i++) {
			String columnName = columnList.get(i).getColumnName();
			if (columnName.equalsIgnoreCase(pkField)) {
				// When the key is the last column, the comma appended after the previous column is
				// removed; a key earlier in the list simply contributes nothing.
				if (i == columnCount - 1 && columnStr.length() > 0) {
					columnStr.setLength(columnStr.length() - 1);
				}
				continue;
			}
			columnStr.append(columnList.get(i).getColumnName());
			if (i != columnCount - 1) {
				columnStr.append(',');
			}
		}
		// 主键字段显示在第一位
		columnStr.insert(0, pkField + ',');
		return columnStr.toString();
	}

}
