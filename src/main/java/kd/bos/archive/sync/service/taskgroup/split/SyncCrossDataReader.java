package kd.bos.archive.sync.service.taskgroup.split;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.taskgroup.DBPageReader;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;
import kd.bos.xdb.tablemanager.TableName;

/**
 * 从源库原表读取一个拆分任务某张表要同步的行：键在keyConfig的拆分pk中间表中的行（多语言、分组、lk表用父表的键），
 * 列按fieldsString（pk在前），按pk升序。多语言行带fpkid：pk列不是fpkid时按(pk, fpkid)排序，续传时从记录的pk重新读（写入者按fpkid先删）。
 */
public class SyncCrossDataReader extends DBPageReader {

	private static final String LANG_PK_ID = "fpkid";

	private final WriterConfiguration configuration;
	private final String table;
	private final String keyPkmTable;
	private final String fieldsString;
	private final String pkField;
	private final int columnCount;
	/** 多语言表且pk列不是fpkid时fpkid在列中的位置，否则-1 */
	private final int pkIdIndex;
	private final boolean isLang;

	public SyncCrossDataReader(ArchiveSplitTaskEntity splitTaskEntity, WriterConfiguration configuration, ArchiveConfig config,
			ArchiveConfig keyConfig, String fieldsString, Object prePk) {
		super(prePk);
		this.configuration = configuration;
		this.table = configuration.isXdb() ? TableName.of(config.getTable()).getShardingTable(splitTaskEntity.getIndex()) : config.getTable();
		this.keyPkmTable = ArchiveName.of(keyConfig.getTable()).getArchivePkmTable(splitTaskEntity.getSeq());
		this.fieldsString = fieldsString;
		this.pkField = config.getPrimaryKey();
		String[] fields = fieldsString.split(",");
		this.columnCount = fields.length;
		this.isLang = config instanceof ChildrenArchiveConfig && ((ChildrenArchiveConfig) config).isLangTableConfig();
		int idx = -1;
		if (isLang && !LANG_PK_ID.equalsIgnoreCase(pkField)) {
			for (int i = 0; i < fields.length; i++) {
				if (LANG_PK_ID.equalsIgnoreCase(fields[i].trim())) {
					idx = i;
					break;
				}
			}
		}
		this.pkIdIndex = idx;
	}

	@Override
	protected DBRoute getRoute() {
		return configuration.getRoute();
	}

	@Override
	protected String pageSql(RowRecord lastRow, int pageSize, List<Object> params) {
		StringBuilder sql = new StringBuilder(256);
		sql.append("select top ").append(pageSize).append(' ').append(fieldsString).append(" from ").append(table)
				.append(" where ").append(pkField).append(" in (select fid from ").append(keyPkmTable).append(')');
		if (pkIdIndex < 0) {
			Object after = lastRow == null ? prePk : lastRow.getPk();
			if (after != null) {
				sql.append(" and ").append(pkField).append(" > ?");
				params.add(after);
			}
			sql.append(" order by ").append(pkField).append(" asc");
		} else {
			if (lastRow != null) {
				sql.append(" and (").append(pkField).append(" > ? or (").append(pkField).append(" = ? and ").append(LANG_PK_ID).append(" > ?))");
				params.add(lastRow.getPk());
				params.add(lastRow.getPk());
				params.add(lastRow.getPkId());
			} else if (prePk != null) {
				sql.append(" and ").append(pkField).append(" >= ?");
				params.add(prePk);
			}
			sql.append(" order by ").append(pkField).append(" asc, ").append(LANG_PK_ID).append(" asc");
		}
		return sql.toString();
	}

	@Override
	protected RowRecord toRecord(ResultSet rs) throws SQLException {
		RowRecord row = new RowRecord(columnCount);
		for (int i = 0; i < columnCount; i++) {
			row.setColumn(i, rs.getObject(i + 1));
		}
		row.setPk(row.getColumns()[0]);
		if (isLang) {
			row.setPkId(pkIdIndex >= 0 ? row.getColumns()[pkIdIndex] : row.getPk());
		}
		return row;
	}
}
