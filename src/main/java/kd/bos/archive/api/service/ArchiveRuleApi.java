/*
 * Contract for archive rules. A rule is created for an entity and archive database from either a
 * plugin class or a bill filter condition. It can then have its filter, plugin or database
 * updated, be switched on or off, or be deleted, and the base data rows it carries are managed by
 * number.
 */
package kd.bos.archive.api.service;

import java.util.List;

import kd.bos.archive.api.dto.ArchiveBasedata;
import kd.bos.archive.api.dto.ArchiveDatabase;
import kd.bos.archive.api.dto.ArchiveRule;

/**
 * 归档规则API
 */
public interface ArchiveRuleApi {

	/** 自定义插件规则：插件类须实现 ArchivePlugin 且有公共无参构造方法 */
	ArchiveRule addByCustom(String entityNumber, ArchiveDatabase archiveDatabase, String customPluginClass);

	/** 单据过滤条件规则 */
	ArchiveRule addByBill(String entityNumber, ArchiveDatabase archiveDatabase, String filterCondition);

	List<ArchiveRule> findAll();

	ArchiveRule find(long id);

	void updateByCustom(long id, ArchiveDatabase archiveDatabase, String customPluginClass);

	void updateByCustom(long id, String customPluginClass);

	void updateByBill(long id, ArchiveDatabase archiveDatabase, String filterCondition);

	void updateByBill(long id, String filterCondition);

	void updateArchiveDatabase(long id, ArchiveDatabase archiveDatabase);

	void enable(long id);

	/** 调度任务仍在执行该规则时拒绝 */
	void disable(long id);

	/** 启用中的规则拒绝删除 */
	void delete(long id);

	/**
	 * Base data rows of a rule are addressed by the rule id and, for delete and exists, by the
	 * base data number.
	 */
	void addBasedata(long id, ArchiveBasedata basedata);

	void deleteBasedata(long id, String bdNumber);

	void updateBasedata(long id, ArchiveBasedata basedata);

	boolean existsBasedata(long id, String number);

	List<ArchiveBasedata> findAllBasedata(long id);
}
