package kd.bos.archive.sync.service.taskgroup;

import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.taskgroup.WriterAbst;
import kd.bos.db.DB;
import kd.bos.db.DBType;
import kd.bos.db.SqlBuilder;

/**
 * 同步写入者基类：同步配置、源库（pk中间表所在库）类型，以及异常恢复时的重复数据删除。
 */
public abstract class SyncWriterAbst extends WriterAbst {

	/** 一条删除语句中pk的最大个数 */
	public static final int DELETE_PAGE_SIZE = 500;

	protected WriterConfiguration configuration;

	/** 源库类型 */
	protected DBType dbType;

	public SyncWriterAbst(WriterConfiguration configuration, IProgress progress) {
		super(configuration, progress);
		this.configuration = configuration;
		this.dbType = DB.getDBType(configuration.getRoute());
	}

	/**
	 * 删除源库表中键为pks的行，避免重启后重写的批次与上次遗留的行重复。
	 */
	protected void deleteDuplicate(String table, String keyField, List<Object> pks) {
		for (List range : deleteSplitList(pks)) {
			SqlBuilder delSql = new SqlBuilder();
			delSql.append("/*dialect*/");
			delSql.append("/*XDB:NO_SHARDING*/");
			delSql.append("delete from ").append(table).append(" where ").appendIn(keyField, range);
			ArchiveUtil.wrapSqlBuilderExecute(configuration.getRoute(), delSql);
		}
	}

	/**
	 * 按DELETE_PAGE_SIZE切分pk，用于IN条件。
	 */
	@SuppressWarnings("rawtypes")
	protected List<List> deleteSplitList(List<Object> pks) {
		List<List> ret = new ArrayList<>(pks.size() / DELETE_PAGE_SIZE + 1);
		for (int from = 0; from < pks.size(); from += DELETE_PAGE_SIZE) {
			ret.add(new ArrayList<>(pks.subList(from, Math.min(from + DELETE_PAGE_SIZE, pks.size()))));
		}
		return ret;
	}
}
