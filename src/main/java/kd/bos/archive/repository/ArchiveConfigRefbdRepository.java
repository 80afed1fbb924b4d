package kd.bos.archive.repository;

import java.util.List;

import kd.bos.archive.entity.ArchiveConfigRefbdEntity;
import kd.bos.archive.repository.impl.ArchiveConfigRefbdRepositoryImpl;

/**
 * Basedata rows of archive rules (t_cbs_archi_config_e).
 */
public interface ArchiveConfigRefbdRepository {

	/**
	 * Returns the one shared implementation instance, so all callers use the same object.
	 */
	static ArchiveConfigRefbdRepository get() {
		return ArchiveConfigRefbdRepositoryImpl.instance;
	}

	/** Rows of the rule in seq order; never null. */
	List<ArchiveConfigRefbdEntity> loadConfigRefbdList(long configId);

	/**
	 * Takes the rows' entryid values, not rule ids.
	 */
	int delSurplusNum(List<Long> entryIds);

	/** Rows {configId, entryId, seq, bdnumber, bdname, bd, custom, timeAttr}. */
	int insertLackedNum(List<Object[]> rows);

	/** Highest seq of the rule's rows (0 when none); number is not needed to find it. */
	int getMaxSeq(long configId, String number);

	/** Deletes the row of the basedata; onlyAuto true deletes it only when it was added automatically (custom "0"). */
	int deleteBasedata(long configId, String bdNumber, boolean onlyAuto);

	/**
	 * Sets the time attribute on the rule's row for the given basedata number.
	 */
	int updateTimeAttr(long configId, String number, String timeAttr);

	/**
	 * True when the rule already has a row for the basedata number.
	 */
	boolean existBasedata(long configId, String number);

	/** The time attribute of the basedata row, or null. */
	String getTimeAttr(long configId, String entityNumber);
}
