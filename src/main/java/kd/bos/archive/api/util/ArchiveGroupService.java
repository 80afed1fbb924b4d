/*
 * Returns the default archive group rule with number auto, creating it under a distributed lock
 * when it is absent. A first lock-free query serves the common case. Under the lock the query runs
 * again, so two nodes that both pass the first check do not both insert the row.
 */
package kd.bos.archive.api.util;

import java.util.Date;

import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 归档库分组：默认分组 auto（与 ArchiveService 登记MC归档库时用的分组相同）
 */
public class ArchiveGroupService {

	public static final String DEFAULT_GROUP_NUMBER = "auto";

	private static final String ENTITY_GROUP_RULE = "bos_cbs_archi_group_rule";

	/** 取默认分组，没有则先创建 */
	public DynamicObject initAndGetGroupRule() {
		DynamicObject group = queryDefaultGroup();
		if (group != null) {
			return group;
		}
		try (DLock lock = DLock.create("ArchiveGroupService#initAndGetGroupRule")) {
			// Waits up to two minutes (120000 ms) for the lock and fails rather than proceeding
			// unlocked.
			if (!lock.tryLock(2 * 60 * 1000L)) {
				throw ExceptionUtil.wrap("get lock ArchiveGroupService#initAndGetGroupRule failed.");
			}
			group = queryDefaultGroup();
			if (group == null) {
				long id = ID.genLongId();
				Date now = new Date();
				// The new row is its own master (fmasterid equals fid) and is a level-1 leaf with
				// parent 0.
				DB.execute(DBRoute.base,
						"insert into t_cbs_archi_group_rule (fid,fnumber,fname,fstatus,fenable,fmasterid,flongnumber,flevel,fisleaf,fparentid,fcreatetime,fmodifytime) values (?,?,?,?,?,?,?,?,?,?,?,?)",
						new Object[] { id, DEFAULT_GROUP_NUMBER, DEFAULT_GROUP_NUMBER, "C", "1", id, DEFAULT_GROUP_NUMBER, 1, "1", 0, now, now });
				DB.execute(DBRoute.base, "insert into t_cbs_archi_group_rule_l (fpkid,fid,flocaleid,fname) values (?,?,?,?)",
						new Object[] { ID.genStringId(), id, "zh_CN", DEFAULT_GROUP_NUMBER });
				group = queryDefaultGroup();
			}
			return group;
		} catch (Exception e) {
			throw ExceptionUtil.wrap(e);
		}
	}

	private DynamicObject queryDefaultGroup() {
		return ORM.create().queryOne(ENTITY_GROUP_RULE, new QFilter("number", "=", DEFAULT_GROUP_NUMBER).toArray());
	}
}
