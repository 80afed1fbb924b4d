/*
 * Runs the PK-insert (data filtering) step of a split task. archiveInit makes sure each table in
 * the sort-key config list has a PKM table for this split's seq and creates the missing ones.
 * doArchive takes the stored toPk as its resume point when mp says sharding continues, and null
 * otherwise. It joins a SyncPkSplitDbReader and a SyncPkSplitWriter through a TaskGroupExecutor
 * and reads the outcome from a shared Communication. A FAILED state is logged, published and
 * rethrown. Otherwise toPk is cleared and false is returned.
 */
package kd.bos.archive.sync.service.split;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.sync.service.taskgroup.split.SyncPkSplitDbReader;
import kd.bos.archive.sync.service.taskgroup.split.SyncPkSplitWriter;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.enums.State;
import kd.bos.archive.task.service.SplitTaskServiceAbst;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.task.taskgroup.TaskGroupExecutor;
import kd.bos.archive.task.taskgroup.Writer;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.bundle.BosRes;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;

public class SyncSplitPkInsertService extends SplitTaskServiceAbst {

	private WriterConfiguration configuration;
	
	public SyncSplitPkInsertService(ArchiveSplitTaskEntity splitTaskEntity, WriterConfiguration configuration) {
		super(splitTaskEntity, ArchiveTaskNodeEnum.PKINSERT);
		this.configuration = configuration;
	}

	@Override
	protected void archiveInit() throws SQLException {
		super.archiveInit();
		for(ArchiveConfig archiveConfig : this.configuration.getSortKey()) {
			//检查归档PKM表是否存在
			boolean isMain = archiveConfig == this.configuration.getMainArchiveConfig();
			// The PKM table name comes from the source table name together with this split task's
			// seq, so each split has its own table.
			boolean isExist = TableManager.get().existTable(this.configuration.getRoute(), ArchiveName.of(archiveConfig.getTable()).getArchivePkmTable(splitTaskEntity.getSeq()));
			if(!isExist) {
				//不存在就创建
				TableManager.get().createTranMvTable(this.configuration.getRoute(), archiveConfig.getTable(), isMain, splitTaskEntity.getSeq(), this.getPkTypeEnum());
			}
		}
	}

	@Override
	public boolean doArchive() throws Exception {
		ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SyncSplitPkInsertService doArchive begin,entitynumber:{0}, splitTaskId:{1}", splitTaskEntity.getEntitynumber(), splitTaskEntity.getId()));
		// Null means a first run; the reader receives null and starts without a prior pk.
		Object prePk = null;
		if (mp.isContinueSharding()) {
			prePk = mp.getToPk();
			mp.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_0", "继续数据筛选,中断位置pk:{0}", prePk));
		} else {
			mp.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_1", "开始数据筛选,首次执行..."));
		}
		mp.store();
		Reader pkReader = new SyncPkSplitDbReader(splitTaskEntity, configuration, prePk);
		Writer pkWriter = new SyncPkSplitWriter(splitTaskEntity, configuration, mp);
		Communication runnerCommunication = new Communication();
		// The group is named "SPLIT#" plus this node's key. The reader, writer and executor all
		// share runnerCommunication.
		TaskGroupExecutor pkGroupExecutor = TaskGroupExecutor.taskGroup(pkWriter, pkReader, configuration, runnerCommunication, "SPLIT#" + this.taskNodeEnum.getKey());
		pkGroupExecutor.doStart();
		// The state is read from the shared Communication after doStart returns, not from an
		// exception.
		if (runnerCommunication.getState() == State.FAILED) {
			StringWriter sw = new StringWriter();
			runnerCommunication.getThrowable().printStackTrace(new PrintWriter(sw));
			String error = MessageFormat.format("ArchiveTaskHandler SyncSplitPkInsertService doArchive stateReturnFailed error,entitynumber:{0}, taskId:{1}, errorinfo:{2}", splitTaskEntity.getEntitynumber(), splitTaskEntity.getId(), sw.toString());
			ArchiveUtil.logError(error, runnerCommunication.getThrowable());
			ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(), error, getProgressType());
			// The whole stack trace becomes the exception message, with the original throwable
			// attached.
			throw ExceptionUtil.asRuntimeException(sw.toString(), runnerCommunication.getThrowable());
		}
		//筛选完成
		mp.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_3", "数据筛选完成"));
		// Clearing toPk means a later run of this node does not resume from an old position.
		mp.setToPk(null);
		mp.store();
		ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SyncSplitPkInsertService doArchive  end,entitynumber:{0}, taskId:{1}", splitTaskEntity.getEntitynumber(), splitTaskEntity.getId()));
		return false;
	}

}
