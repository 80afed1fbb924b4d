package kd.bos.archive.task.taskgroup;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.transport.record.RowRecord;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.tablemanager.PkTypeEnum;

/**
 * A reader that pages through a table by its key: each page is one query for the rows after the
 * last row of the previous page (the first page: after the resume pk), ordered by the key, so no
 * cursor stays open while the writer works.
 */
public abstract class DBPageReader implements Reader {

	/**
	 * This size also ends the loop: a page shorter than this is the last one.
	 */
	public static final int PAGE_SIZE = 5000;

	/**
	 * Rows after this pk are read; null reads from the start.
	 */
	protected final Object prePk;

	protected DBPageReader(Object prePk) {
		this.prePk = prePk;
	}

	protected abstract DBRoute getRoute();

	/**
	 * SQL of the next page: at most pageSize rows ordered by the key, after lastRow (null: after
	 * prePk, or from the start when that is null too); its parameters go to params.
	 */
	protected abstract String pageSql(RowRecord lastRow, int pageSize, List<Object> params);

	protected abstract RowRecord toRecord(ResultSet rs) throws SQLException;

	@Override
	public void startRead(RecordSender sender) throws Exception {
		RowRecord lastRow = null;
		// Termination is checked only between pages; a page already fetched is sent in full.
		while (!sender.isTerminated()) {
			List<Object> params = new ArrayList<>(4);
			String sql = pageSql(lastRow, PAGE_SIZE, params);
			// The result set is read fully inside the callback, so the cursor is closed before
			// rows reach the writer.
			List<RowRecord> page = DB.query(getRoute(), sql, params.toArray(), rs -> {
				List<RowRecord> rows = new ArrayList<>();
				while (rs.next()) {
					rows.add(toRecord(rs));
				}
				return rows;
			});
			for (RowRecord row : page) {
				sender.sendToWriter(row);
			}
			// When the row count is an exact multiple of PAGE_SIZE, one more empty query runs. For
			// example, 10000 rows take three queries.
			if (page.size() < PAGE_SIZE) {
				break;
			}
			// The next page starts after this row's key, so keys must be unique and ordered, or
			// rows repeat or are skipped.
			lastRow = page.get(page.size() - 1);
		}
	}

	/**
	 * A pk kept as text (split task bounds, stored pk lists) in the entity's pk type.
	 */
	public static Object toPk(String text, PkTypeEnum pkType) {
		if (text == null) {
			return null;
		}
		// Other pk types are trimmed and parsed as Long; text that is not a number throws
		// NumberFormatException.
		return pkType == PkTypeEnum.pk_string ? text : (Object) Long.valueOf(text.trim());
	}
}
