/*
 * Prepares the per-table tables named by getArchivePkmTable for a split archive task, then runs a
 * task group pairing PkSplitDbReader with PkSplitWriter. archiveInit must run first: for each
 * config in getSortKey order, it creates the missing table on the from-route, flagging the main
 * config. doArchive starts the reader from the stored toPk when mp reports continued sharding, and
 * from null otherwise. It stores progress before and after the run. On a FAILED state it logs the
 * error, publishes it, and throws.
 */
package kd.bos.archive.task.service.db.split;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.enums.State;
import kd.bos.archive.task.service.SplitTaskServiceAbst;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.task.taskgroup.TaskGroupExecutor;
import kd.bos.archive.task.taskgroup.Writer;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.archive.task.taskgroup.pk.PkSplitDbReader;
import kd.bos.archive.task.taskgroup.pk.PkSplitWriter;
import kd.bos.bundle.BosRes;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;

public class SplitPkInsertService extends SplitTaskServiceAbst {
	private DBConfiguration configuration;

	public SplitPkInsertService(ArchiveSplitTaskEntity splitTaskEntity,DBConfiguration configuration) {
		super(splitTaskEntity, ArchiveTaskNodeEnum.PKINSERT);
		this.configuration = configuration;
	}
	
	@Override
	protected void archiveInit() throws SQLException {
		super.archiveInit();
		for(ArchiveConfig archiveConfig : configuration.getSortKey()) {
			// Identity comparison: only the exact object returned by getMainArchiveConfig counts
			// as main.
			boolean isMain = archiveConfig == configuration.getMainArchiveConfig();
			// The table name depends on the split task's seq, so each seq checks and creates its
			// own table.
			boolean isExist = TableManager.get().existTable(configuration.getFromRoute(), ArchiveName.of(archiveConfig.getTable()).getArchivePkmTable(splitTaskEntity.getSeq()));
			if(!isExist) {
				TableManager.get().createTranMvTable(configuration.getFromRoute(), archiveConfig.getTable(),isMain, splitTaskEntity.getSeq(), getPkTypeEnum());
			}
		}
	}

	@Override
	public boolean doArchive() throws Exception {
		ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitPkInsertService doArchive begin,entitynumber:{0}, splitTaskId:{1}", splitTaskEntity.getEntitynumber(),splitTaskEntity.getId()));
		Object prePk = null;
		// On resume, the interrupted position saved in mp becomes the reader's starting pk and is
		// shown in the progress text; a first run passes null.
		if(mp.isContinueSharding()) {
			prePk = mp.getToPk();
			mp.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_0", "继续数据筛选,中断位置pk:{0}", new Object[] {prePk}));
		} else {
			mp.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_1", "开始数据筛选,首次执行...", new Object[0]));
		}
		mp.store();
		Reader pkReader = new PkSplitDbReader(splitTaskEntity,configuration,prePk);
		Writer pkWriter = new PkSplitWriter(splitTaskEntity,configuration,mp);
		Communication runnerCommunication = new Communication();
		TaskGroupExecutor pkGroupExecutor = TaskGroupExecutor.taskGroup(pkWriter, pkReader, configuration, runnerCommunication,"SPLIT#" + taskNodeEnum.getKey());
		pkGroupExecutor.doStart();
		// The state is read once doStart returns, and it is the only signal of failure the runner
		// gives back.
		if(runnerCommunication.getState() == State.FAILED) {
			StringWriter sw = new StringWriter();
			// The full stack trace text goes into the logged message, the published log entry and
			// the thrown exception's message.
			runnerCommunication.getThrowable().printStackTrace(new PrintWriter(sw));
			String error = MessageFormat.format("ArchiveTaskHandler SplitPkInsertService doArchive stateReturnFailed error,entitynumber:{0}, taskId:{1}, errorinfo:{2}", splitTaskEntity.getEntitynumber(),splitTaskEntity.getId(), sw.toString());
			ArchiveUtil.logError(error, runnerCommunication.getThrowable());
			//publish error log
			ArchiveLogPublish.get().publishLog(splitTaskEntity.getId(), splitTaskEntity.getEntitynumber(), error, getProgressType());
			throw ExceptionUtil.asRuntimeException(sw.toString(), runnerCommunication.getThrowable());
		}
		else {
			mp.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_3", "数据筛选完成", new Object[0]));
			// Clears the resume position that a continued run reads at the start, then stores the
			// completed progress.
			mp.setToPk(null);
			mp.store();
		}
		ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SplitPkInsertService doArchive  end,entitynumber:{0}, taskId:{1}", splitTaskEntity.getEntitynumber(),splitTaskEntity.getId()));
		return false;
	}

}
