/*
 * Fills the archive pkm table of the main table with the keys to sync, then cuts those keys into
 * paged split subtasks. archiveInit creates the pkm table with suffix 0 when it is missing.
 * doArchive picks a start pk, either from resumed progress or from the task's prepk, and runs a
 * reader/writer task group; with no archive plugin it uses the ORM reader, otherwise it truncates
 * the pkm table and uses the plugin reader. A failed group is logged and rethrown. For XDB routes,
 * findex is then copied from the pk table. Each distinct findex is split into pages, the split
 * tasks are replaced, and the progress toPk is saved as the task's prepk.
 */
package kd.bos.archive.sync.service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.sync.service.taskgroup.pk.SyncPkForwardOrmReader;
import kd.bos.archive.sync.service.taskgroup.pk.SyncPkForwardPluginReader;
import kd.bos.archive.sync.service.taskgroup.pk.SyncPkForwardWriter;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.enums.State;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.archive.task.service.db.split.entity.PairPk;
import kd.bos.archive.task.service.db.split.entity.SplitInfo;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.task.taskgroup.TaskGroupExecutor;
import kd.bos.archive.task.taskgroup.Writer;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.archive.ArchiveName;
import kd.bos.util.StringUtils;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.tablemanager.TableName;

public class SyncPkInsertService extends TaskServiceAbst {
	private WriterConfiguration configuration;

	public SyncPkInsertService(ArchiveTaskEntity taskEntity, WriterConfiguration configuration) {
		super(taskEntity, ArchiveTaskNodeEnum.PKINSERT);
		this.configuration = configuration;
	}
	
	/**
	 * Runs before doArchive, so the pkm table that doArchive later queries already exists.
	 */
	@Override
	protected void archiveInit() throws SQLException {
		super.archiveInit();
		
		// 判断pkm表是否存在
		boolean isExist = TableManager.get().existTable(configuration.getRoute(), ArchiveName.of(configuration.getMainTable()).getArchivePkmTable(0));
		if (!isExist) {
			TableManager.get().createTranMvTable(configuration.getRoute(), configuration.getMainTable(), true, 0L, ArchiveUtil.getPkTypeEnum(configuration.getEntitynumber()));
		}
	}

	@Override
	public boolean doArchive() throws Exception {
		ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SyncPkInsertService doArchive begin,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(), taskEntity.getId()));

		Object prePk = null;
		// 中断持续时取toPk,否则取任务prepk
		if (mp.isContinueSharding()) {
			// 中断持续
			prePk = mp.getToPk();
			mp.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_0", "继续数据筛选,中断位置pk:{0}", new Object[]{ prePk }));
		} else {
			// 首次执行, 获取prepk
			String taskPrePk = taskEntity.getPrepk();
			PkTypeEnum pkTypeEnum = ArchiveUtil.getPkTypeEnum(configuration.getEntitynumber());
			// For " 1024 " with pk_long the start pk is the Long 1024; for other pk types it is
			// the trimmed string. A blank prepk gives null.
			prePk = StringUtils.isEmpty(taskPrePk) ? null
					: pkTypeEnum == PkTypeEnum.pk_long ? Long.parseLong(taskPrePk.trim()) : taskPrePk.trim();
			mp.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_1", "开始数据筛选,首次执行..."));
		}
		// The progress text is stored before the task group runs.
		mp.store();

		// 构建作业组Reader、Writer
		Reader pkReader;
		Writer pkWriter;

		if (configuration.getArchivePlugin() == null) {
			// 按照Forward的方式归档,生成 *pkm表
			pkReader = new SyncPkForwardOrmReader(configuration, prePk);
			// The writer gets the same mp, and mp's toPk is read after the group finishes to
			// update prepk.
			pkWriter = new SyncPkForwardWriter(configuration, mp);
		} else {
			// 清空pkm表
			SqlBuilder delSqlBuilder = new SqlBuilder();
			delSqlBuilder.append("/*dialect*/");
			delSqlBuilder.append("/*XDB:NO_SHARDING*/");
			delSqlBuilder.append("truncate table ").append(ArchiveName.of(configuration.getMainTable()).getArchivePkmTable(configuration.getConfigEntity().getSuffix()));
			ArchiveUtil.wrapSqlBuilderExecute(configuration.getRoute(), delSqlBuilder);

			pkReader = new SyncPkForwardPluginReader(configuration);
			pkWriter = new SyncPkForwardWriter(configuration,mp);
		}
		Communication runnerCommunication = new Communication();
		TaskGroupExecutor pkGroupExecutor = TaskGroupExecutor.taskGroup(pkWriter, pkReader, configuration,
				runnerCommunication, taskNodeEnum.getKey());
		pkGroupExecutor.doStart();

		// On failure the stack trace text is logged, published to the task log and rethrown, so
		// split tasks and prepk are left untouched.
		if (runnerCommunication.getState() == State.FAILED) {
			StringWriter sw = new StringWriter();
			runnerCommunication.getThrowable().printStackTrace(new PrintWriter(sw));

			String error = MessageFormat.format("ArchiveTaskHandler SyncPkInsertService doArchive stateReturnFailed,entitynumber:{0}, taskId:{1}, errorinfo:{2}", taskEntity.getEntitynumber(), taskEntity.getId(),
					sw.toString());

			ArchiveUtil.logError(error, runnerCommunication.getThrowable());
			ArchiveLogPublish.get().publishLog(taskEntity.getId(), taskEntity.getEntitynumber(), error, getProgressType());

			throw ExceptionUtil.asRuntimeException(sw.toString(), runnerCommunication.getThrowable());
		}
		
		// xdb资源没有findex值,需要关联pk表,获取findex
		ArchiveName mainTN = ArchiveName.of(configuration.getMainTable());
		String mainMvTable = mainTN.getArchivePkmTable(0);
		
		StringBuilder sql = new StringBuilder();
		// Each pkm row takes findex from the pk-table row whose fpk equals its fid; a row with no
		// match gets NULL from the scalar subquery.
		if (configuration.isXdb()) {
			String pkTable = TableName.of(configuration.getMainTable()).getPKTable();
			
			// 根据pk表的findex字段来实现原始表的findex字段更新
			sql.append("update ").append(mainMvTable).append(" t1 set findex = (select t2.findex from ").append(pkTable).append(" t2 where t1.fid = t2.fpk)");
			DB.execute(configuration.getRoute(), ArchiveUtil.wrapSQL(sql.toString(), false, true));
		}

		// 根据findex进行分页切分
		List<Long> indexList = getPkIndexs(mainMvTable);
		List<SplitInfo> splitAllList = new ArrayList<>(10);

		for (Long index : indexList) {
			List<SplitInfo> splitList = split(mainMvTable, index);
			splitAllList.addAll(splitList);
		}

		// 构建分页任务
		if (splitAllList.size() > 0) {
			// 清理之前生成的分页子任务，重新生成
			ArchiveSplitTaskRepository.get().deleteSplitTask(taskEntity.getId());
			ArchiveSplitTaskRepository.get().insertSplitTask(taskEntity.getId(), taskEntity.getEntitynumber(),
					ArchiveTaskNodeEnum.PKINSERT, splitAllList);
		}

		// 更新任务prepk, 下次从该pk继续向下筛选
		if (null != mp.getToPk()) {
			// 更新prepk至archive_task表
			ArchiveTaskRepository.get().updatePrepk(taskEntity.getId(), mp.getToPk().toString());
		}

		mp.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_3", "数据筛选完成"));
		mp.setToPk(null);
		mp.store();

		ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler SyncPkInsertService doArchive  end,entitynumber:{0}, taskId:{1}", taskEntity.getEntitynumber(),
				taskEntity.getId()));

		return false;
	}

	/**
	 * getLong returns 0 for a NULL findex, so such rows are reported as index 0.
	 */
	private List<Long> getPkIndexs(String mainMvTable) {
		StringBuilder pkQuerySql = new StringBuilder(256).append("SELECT DISTINCT(findex) FINDEX FROM ")
				.append(mainMvTable);

		return DB.query(configuration.getRoute(), pkQuerySql.toString(), rs -> {
			List<Long> ret = new ArrayList<>(8);
			while (rs.next()) {
				ret.add(rs.getLong(1));
			}
			return ret;
		});
	}

	/**
	 * Counts the rows of one findex, derives the page count, fetches the first and last fid, then
	 * walks forward to set each page's tail pk and the next page's head pk.
	 */
	private List<SplitInfo> split(String mainMvTable, Long index) {
		StringBuilder sql = new StringBuilder("select count(*) from ").append(mainMvTable).append(" where findex =?");
		long pkCount = DB.query(configuration.getRoute(), sql.toString(), new Object[] { index }, rs -> {
			if (rs.next()) {
				return rs.getLong(1);
			} else {
				return 0L;
			}
		});

		// 按同步分页大小进行子分页任务拆分
		int splitPageSize = ArchiveConstant.SYNC_SPLIT_PAGE_SIZE;
		long pageSize = 0;
		long lastPageSize = 0;
		int count = 0;

		if (pkCount > splitPageSize) {
			pageSize = splitPageSize;
			// With a page size of 1000 and 2500 rows, count is 2 + 1 = 3.
			count = (int) (pkCount / pageSize) + (pkCount % pageSize > 0 ? 1 : 0);
		} else if (pkCount > 0) {
			// A findex with at most one page of rows, including exactly the page size, becomes a
			// single page of all its rows.
			pageSize = pkCount;
			count = 1;
		} else {
			count = 0;
		}

		List<SplitInfo> splitList = new ArrayList<SplitInfo>(count);

		if (count > 0) {
			// 最后一页待复制的数据
			lastPageSize = pkCount % pageSize > 0 ? pkCount % pageSize : pageSize;

			// 获取起始pk和结束pk
			sql.setLength(0);
			sql.append("select top 1 ").append(" fid from ").append(mainMvTable).append(" where findex =?").append(" order by fid asc ");
			// The lowest fid is the head of page 1; if no row comes back, 0L is used.
			Object firstPk = DB.query(configuration.getRoute(), sql.toString(), new Object[] { index }, rs -> {
				Object result = 0L;
				if (rs.next()) {
					result = rs.getObject(1);
				}
				return result;
			});

			sql.setLength(0);
			sql.append("select top 1 ").append(" fid from ").append(mainMvTable).append(" where findex =?").append(" order by fid desc ");
			Object endPk = DB.query(configuration.getRoute(), sql.toString(), new Object[] { index }, rs -> {
				Object result = 0L;
				if (rs.next()) {
					result = rs.getObject(1);
				}
				return result;
			});

			for (int i = 0; i < count; i++) {
				SplitInfo splitInfo = new SplitInfo();
				splitList.add(splitInfo);

				splitInfo.setIndex(index);
				splitInfo.setPageNum(i + 1);

				PairPk pairPk = new PairPk();
				splitInfo.setPairPk(pairPk);
			}

			// 逐页确定每页的尾pk和下一页的头pk
			Object lastPk = firstPk;
			for (int i = 0; i < count; i++) {
				SplitInfo curInfo = splitList.get(i);

				if (i == 0) {
					curInfo.getPairPk().setHeadPk(firstPk);
				}

				if (i == count - 1) {
					// The last page ends at the highest fid and takes lastPageSize instead of
					// pageSize.
					curInfo.setPageSize(lastPageSize);
					curInfo.getPairPk().setTailPk(endPk);
				} else {
					curInfo.setPageSize(pageSize);

					SplitInfo nextInfo = splitList.get(i + 1);

					sql.setLength(0);
					sql.append("select top 2,").append(pageSize - 1).append(" fid from ").append(mainMvTable)
							.append(" where findex = ? ").append(" and fid >= ? ").append(" order by fid asc ");

					// The first row returned becomes this page's tail pk. Any later row becomes
					// the next page's head pk and is returned as the new lastPk; with no second
					// row, 0 is returned.
					lastPk = DB.query(configuration.getRoute(), sql.toString(), new Object[] { index, lastPk }, rs -> {
						int size = 0;
						Object value;
						Object nextHeadPk = 0;
						while (rs.next()) {
							value = rs.getObject(1);

							if (size == 0) {
								curInfo.getPairPk().setTailPk(value);
							} else {
								nextInfo.getPairPk().setHeadPk(value);
								nextHeadPk = value;
							}

							size++;
						}

						return nextHeadPk;
					});
				}
			}
		}

		return splitList;
	}
}
