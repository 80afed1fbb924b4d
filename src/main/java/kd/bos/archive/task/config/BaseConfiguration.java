/*
 * Shared state for every task configuration. The constructor sets only the task and its entity
 * number; each subclass must fill in the rule, metadata, routes and main table before any getter
 * is used.
 */
package kd.bos.archive.task.config;

import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.framework.plugin.ArchivePlugin;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;

/**
 * 任务配置基类：任务、实体、规则、源路由与主表。子类按路由类型（DB/ES/同步目标）补齐其余配置。
 */
public abstract class BaseConfiguration {
	protected ArchiveTaskEntity taskEntity;
	protected String entitynumber;
	protected ArchiveConfigEntity configEntity;
	protected IDataEntityType rootDT;
	/** 实体所在的业务库路由 */
	protected DBRoute route;
	protected String mainTable;
	/** 数据迁出的路由（反归档时为归档库） */
	protected DBRoute fromRoute;

	protected BaseConfiguration(ArchiveTaskEntity taskEntity) {
		this.taskEntity = taskEntity;
		this.entitynumber = taskEntity.getEntitynumber();
	}

	/**
	 * 按类名创建自定义归档插件；类名为空返回null。类须实现ArchivePlugin并有公共无参构造方法。
	 */
	protected ArchivePlugin cast2ArchivePlugin(String className) {
		// Blank or null names mean no plugin; otherwise the name is trimmed before it is loaded.
		if (className == null || className.trim().isEmpty()) {
			return null;
		}
		try {
			Class<?> clazz = Class.forName(className.trim());
			// The type is checked before instantiation, so a class of the wrong type is never
			// constructed.
			if (!ArchivePlugin.class.isAssignableFrom(clazz)) {
				throw new IllegalArgumentException(className + " does not implement " + ArchivePlugin.class.getName());
			}
			return (ArchivePlugin) clazz.newInstance();
		} catch (Exception e) {
			throw ExceptionUtil.asRuntimeException(e);
		}
	}

	public ArchiveTaskEntity getTaskEntity() {
		return taskEntity;
	}

	public String getEntitynumber() {
		return entitynumber;
	}

	public ArchiveConfigEntity getConfigEntity() {
		return configEntity;
	}

	public IDataEntityType getRootDT() {
		return rootDT;
	}

	public DBRoute getRoute() {
		return route;
	}

	public String getMainTable() {
		return mainTable;
	}

	public DBRoute getFromRoute() {
		return fromRoute;
	}
}
