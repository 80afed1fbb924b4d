package kd.bos.archive.sync.service.taskgroup.split;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.taskgroup.DBPageReader;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.xdb.tablemanager.PkTypeEnum;

/**
 * 从同步主任务的pk中间表（后缀0，源库）读取一个拆分任务的页：该分片号下头pk到尾pk之间的pk及分片号。
 */
public class SyncPkSplitDbReader extends DBPageReader {

	private final ArchiveSplitTaskEntity splitTaskEntity;
	private final WriterConfiguration configuration;
	private final String mainPkmTable;
	private final Object headPk;
	private final Object tailPk;

	public SyncPkSplitDbReader(ArchiveSplitTaskEntity splitTaskEntity, WriterConfiguration configuration, Object prePk) {
		super(prePk);
		this.splitTaskEntity = splitTaskEntity;
		this.configuration = configuration;
		this.mainPkmTable = ArchiveName.of(configuration.getMainTable()).getArchivePkmTable(0);
		PkTypeEnum pkType = ArchiveUtil.getPkTypeEnum(configuration.getEntitynumber());
		this.headPk = toPk(splitTaskEntity.getHeadpk(), pkType);
		this.tailPk = toPk(splitTaskEntity.getTailpk(), pkType);
	}

	@Override
	protected DBRoute getRoute() {
		return configuration.getRoute();
	}

	@Override
	protected String pageSql(RowRecord lastRow, int pageSize, List<Object> params) {
		Object after = lastRow == null ? prePk : lastRow.getPk();
		StringBuilder sql = new StringBuilder(128);
		sql.append("select top ").append(pageSize).append(" fid, findex from ").append(mainPkmTable).append(" where findex = ?");
		params.add(splitTaskEntity.getIndex());
		if (headPk != null) {
			sql.append(" and fid >= ?");
			params.add(headPk);
		}
		if (tailPk != null) {
			sql.append(" and fid <= ?");
			params.add(tailPk);
		}
		if (after != null) {
			sql.append(" and fid > ?");
			params.add(after);
		}
		sql.append(" order by fid asc");
		return sql.toString();
	}

	@Override
	protected RowRecord toRecord(ResultSet rs) throws SQLException {
		return new RowRecord(rs.getObject(1), rs.getLong(2));
	}
}
