package kd.bos.archive.task.taskgroup.split;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.DBPageReader;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;

/**
 * Reads the rows of one table of a split task from its transfer table on the source route, with
 * the columns of fieldsString in that order (the pk first), ascending by pk, for the cross-database
 * writer. Multi-language rows also carry their fpkid; when the pk column is not fpkid itself, rows
 * are ordered by (pk, fpkid), and a resumed run starts at the stored pk again (the writer's recovery
 * delete by fpkid absorbs the rows written twice).
 */
public class CrossDataReader extends DBPageReader {

	private static final String LANG_PK_ID = "fpkid";

	private final DBRoute route;
	/**
	 * What follows "from" in the page query: the table, possibly with a where clause already.
	 */
	private final String source;
	private final boolean sourceFiltered;
	private final String fieldsString;
	private final String pkField;
	private final int columnCount;
	/**
	 * Position of fpkid in the columns for a multi-language table whose pk column is not fpkid, else -1.
	 */
	private final int pkIdIndex;
	private final boolean isLang;

	public CrossDataReader(ArchiveSplitTaskEntity splitTaskEntity, DBConfiguration configuration, ArchiveConfig config,
			String fieldsString, Object prePk) {
		this(configuration.getFromRoute(), ArchiveName.of(config.getTable()).getArchiveTranTable(splitTaskEntity.getSeq()), false,
				config, fieldsString, prePk);
	}

	/**
	 * Reads from source on route; sourceFiltered tells that source already ends with a where clause.
	 */
	protected CrossDataReader(DBRoute route, String source, boolean sourceFiltered, ArchiveConfig config, String fieldsString,
			Object prePk) {
		super(prePk);
		this.route = route;
		this.source = source;
		this.sourceFiltered = sourceFiltered;
		this.fieldsString = fieldsString;
		this.pkField = config.getPrimaryKey();
		// The pk column must come first: toRecord takes column 0 as the pk. Every comma-separated
		// field counts as one column.
		String[] fields = fieldsString.split(",");
		this.columnCount = fields.length;
		this.isLang = config instanceof ChildrenArchiveConfig && ((ChildrenArchiveConfig) config).isLangTableConfig();
		int idx = -1;
		// When the pk column is fpkid itself, the pk alone orders rows uniquely, so no tie-break
		// column is looked for and pkIdIndex stays -1.
		if (isLang && !LANG_PK_ID.equalsIgnoreCase(pkField)) {
			for (int i = 0; i < fields.length; i++) {
				// Fields are trimmed, so "fid, fpkid" still finds fpkid at position 1.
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
		return route;
	}

	@Override
	protected String pageSql(RowRecord lastRow, int pageSize, List<Object> params) {
		StringBuilder sql = new StringBuilder(256);
		sql.append("select top ").append(pageSize).append(' ').append(fieldsString).append(" from ").append(source);
		// A source that already has a where clause is extended with "and" instead of starting a
		// second where.
		String where = sourceFiltered ? " and " : " where ";
		if (pkIdIndex < 0) {
			// Keyset by pk alone; the strict bound keeps a resumed run from rereading the stored
			// pk.
			Object after = lastRow == null ? prePk : lastRow.getPk();
			if (after != null) {
				sql.append(where).append(pkField).append(" > ?");
				params.add(after);
			}
			sql.append(" order by ").append(pkField).append(" asc");
		} else {
			String pkIdField = LANG_PK_ID;
			// Several language rows share one pk, so the next page continues after the pair (pk,
			// fpkid). With last row (10, "b"), it reads (10, "c") and then pk 11 onwards.
			if (lastRow != null) {
				sql.append(where).append('(').append(pkField).append(" > ? or (").append(pkField).append(" = ? and ")
						.append(pkIdField).append(" > ?))");
				params.add(lastRow.getPk());
				params.add(lastRow.getPk());
				params.add(lastRow.getPkId());
			} else if (prePk != null) {
				sql.append(where).append(pkField).append(" >= ?");
				params.add(prePk);
			}
			// This order must match the pair condition above, or pages would skip rows.
			sql.append(" order by ").append(pkField).append(" asc, ").append(pkIdField).append(" asc");
		}
		return sql.toString();
	}

	@Override
	protected RowRecord toRecord(ResultSet rs) throws SQLException {
		// Array positions are 0-based and JDBC columns are 1-based.
		RowRecord row = new RowRecord(columnCount);
		for (int i = 0; i < columnCount; i++) {
			row.setColumn(i, rs.getObject(i + 1));
		}
		row.setPk(row.getColumns()[0]);
		if (isLang) {
			// With pkIdIndex at -1 (the pk is fpkid, or fpkid is not among the columns), the pk
			// stands in as the pkId.
			row.setPkId(pkIdIndex >= 0 ? row.getColumns()[pkIdIndex] : row.getPk());
		}
		return row;
	}
}
