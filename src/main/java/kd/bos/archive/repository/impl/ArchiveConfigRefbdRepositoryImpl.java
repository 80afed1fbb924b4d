/*
 * Maintains the basedata entries of an archive rule, rows in t_cbs_archi_config_e keyed by the
 * rule id (fid) with their own entry id, sequence, basedata number, custom flag and time
 * attribute. It lists the entries of a rule, removes or adds entries in batches, and reads or
 * changes single entries looked up by rule id and basedata number.
 */
package kd.bos.archive.repository.impl;

import java.util.List;

import kd.bos.archive.entity.ArchiveConfigRefbdEntity;
import kd.bos.archive.repository.ArchiveConfigRefbdRepository;

public class ArchiveConfigRefbdRepositoryImpl implements ArchiveConfigRefbdRepository {

	public static final ArchiveConfigRefbdRepositoryImpl instance = new ArchiveConfigRefbdRepositoryImpl();

	private static final String TABLE = "t_cbs_archi_config_e";

	private ArchiveConfigRefbdRepositoryImpl() {
	}

	@Override
	public List<ArchiveConfigRefbdEntity> loadConfigRefbdList(long configId) {
		// fentryid breaks ties between entries with the same fseq, so the list order is stable.
		return Sql.list("select fentryid, fseq, fbdnumber, fcustom, ftimeattr from " + TABLE + " where fid = ? order by fseq, fentryid",
				new Object[] { configId }, rs -> {
					ArchiveConfigRefbdEntity e = new ArchiveConfigRefbdEntity();
					e.setEntryid(rs.getLong("fentryid"));
					e.setSeq(rs.getInt("fseq"));
					e.setBdnumber(rs.getString("fbdnumber"));
					e.setCustom(rs.getString("fcustom"));
					e.setTimeAttr(rs.getString("ftimeattr"));
					return e;
				});
	}

	@Override
	public int delSurplusNum(List<Long> entryIds) {
		// Null or empty ids return 0 without a query, since an in-list with no marks would not be
		// valid SQL.
		if (entryIds == null || entryIds.isEmpty()) {
			return 0;
		}
		return Sql.execute("delete from " + TABLE + " where fentryid in (" + Sql.marks(entryIds.size()) + ")", entryIds.toArray());
	}

	@Override
	public int insertLackedNum(List<Object[]> rows) {
		if (rows == null || rows.isEmpty()) {
			return 0;
		}
		// Each row array must hold the eight values in the column order listed; the returned count
		// is the list size rather than what the database reports.
		Sql.executeBatch("insert into " + TABLE + " (fid, fentryid, fseq, fbdnumber, fbdname, fbd, fcustom, ftimeattr) values (?,?,?,?,?,?,?,?)", rows);
		return rows.size();
	}

	@Override
	public int getMaxSeq(long configId, String number) {
		return (int) Sql.count("select max(fseq) from " + TABLE + " where fid = ?", new Object[] { configId });
	}

	@Override
	public int deleteBasedata(long configId, String bdNumber, boolean onlyAuto) {
		// With onlyAuto the delete is limited to rows whose fcustom is '0', so other rows for that
		// basedata number remain.
		return Sql.execute("delete from " + TABLE + " where fid = ? and fbdnumber = ?" + (onlyAuto ? " and fcustom = '0'" : ""),
				new Object[] { configId, bdNumber });
	}

	@Override
	public int updateTimeAttr(long configId, String number, String timeAttr) {
		return Sql.execute("update " + TABLE + " set ftimeattr = ? where fid = ? and fbdnumber = ?", new Object[] { timeAttr, configId, number });
	}

	@Override
	public boolean existBasedata(long configId, String number) {
		return Sql.count("select count(*) from " + TABLE + " where fid = ? and fbdnumber = ?", new Object[] { configId, number }) > 0;
	}

	@Override
	public String getTimeAttr(long configId, String entityNumber) {
		// The entityNumber argument is matched against fbdnumber, the basedata number of the
		// entry.
		return Sql.one("select ftimeattr from " + TABLE + " where fid = ? and fbdnumber = ?", new Object[] { configId, entityNumber },
				rs -> rs.getString(1));
	}
}
