/*
 * Contract for managing archive databases: adding one for a physical database key, optionally in a
 * named group, then listing, finding, renaming and deleting them. Each add and rename has
 * plain-text and localized-name overloads.
 */
package kd.bos.archive.api.service;

import java.util.List;

import kd.bos.archive.api.dto.ArchiveDatabase;
import kd.bos.dataentity.entity.LocaleString;

/**
 * 归档库API
 */
public interface ArchiveDatabaseApi {

	/** 按物理归档库路由新增归档库，逻辑后缀自动取下一个未用的两位字母 */
	ArchiveDatabase add(String name, String databaseKey);

	ArchiveDatabase add(LocaleString name, String databaseKey);

	/** 指定分组（分组规则编码）新增 */
	ArchiveDatabase add(String name, String databaseKey, String groupNumber);

	ArchiveDatabase add(LocaleString name, String databaseKey, String groupNumber);

	List<ArchiveDatabase> findAll();

	ArchiveDatabase find(long id);

	/** 被规则引用或已有归档数据时拒绝删除 */
	void delete(long id);

	void updateName(long id, String name);

	void updateName(long id, LocaleString name);
}
