package kd.bos.archive.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.google.common.collect.Multimap;

import kd.bos.archive.ArchiveConfigUtil;
import kd.bos.archive.enums.ArchiveConfigFilterTypeEnum;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.db.archive.ArchiveRouteType;
import kd.bos.db.archive.config.ArchiveConfig;

/**
 * An archive rule (t_cbs_archi_config). archiveRoute is the physical archive route key ("cur_database" archives into the
 * source database) and logicSuffix the logic suffix of the archive database ("$aa"), both taken from the rule's group
 * (t_cbs_archi_database). suffix is the middle-table suffix of a task, always 0.
 */
public class ArchiveConfigEntity implements Serializable {
	private static final long serialVersionUID = 1L;


	private long id;
	private String entitynumber;
	/**
	 * The stored route, with or without a logic suffix. Use getLogicArchiveRoute when the suffixed
	 * form is needed.
	 */
	private String archiveRoute;
	private String logicSuffix;
	/**
	 * The middle-table suffix of a task; always 0.
	 */
	private int suffix;
	private ArchiveRouteType routeType;
	private ArchiveConfigMovingTypeEnum movingType;
	private ArchiveConfigFilterTypeEnum filterType;
	/**
	 * A JSON condition keyed by filterType's key, "bill" or "custom".
	 */
	private String condition;

	public ArchiveConfigEntity() {
	}

	/**
	 * One config per table of the entity, the main table first.
	 */
	public List<ArchiveConfig> toArchiveConfigs() {
		// Built from the logic route, so every config carries the suffixed archive route.
		return ArchiveConfigUtil.toArchiveConfigs(entitynumber, getLogicArchiveRoute(), null);
	}

	/**
	 * The archive route with its logic suffix ("arc1" + "$aa"); null when there is no archive route.
	 */
	public String getLogicArchiveRoute() {
		// An empty route counts as no route, so a bare suffix is never returned.
		if (archiveRoute == null || archiveRoute.isEmpty()) {
			return null;
		}
		// A route that already contains '$' is kept as is. "arc1" with suffix "$aa" gives
		// "arc1$aa", and "arc1$aa" stays "arc1$aa". With no suffix anywhere, the route comes back
		// unchanged.
		return archiveRoute.indexOf('$') >= 0 ? archiveRoute : archiveRoute + getLogicSuffix();
	}

	/**
	 * Groups the configs by key config: a key config has its own primary key and a pk middle table; the configs grouped
	 * under it (itself first, then the side tables sharing its key) are moved with the same batch of keys.
	 */
	public Multimap<ArchiveConfig, ArchiveConfig> getGroupConfigs(List<ArchiveConfig> configs) {
		return ArchiveConfigUtil.groupConfigs(configs);
	}

	/**
	 * The key configs, parents before children, the main config first.
	 */
	public TreeSet<ArchiveConfig> getSortConfigKey(Multimap<ArchiveConfig, ArchiveConfig> multimap) {
		return ArchiveConfigUtil.sortConfigKey(multimap);
	}

	/**
	 * Lower-cased table name of every grouped config to its key config.
	 */
	public Map<String, ArchiveConfig> getReverseKeyConfigs(Multimap<ArchiveConfig, ArchiveConfig> multimap) {
		return ArchiveConfigUtil.reverseKeyConfigs(multimap);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getEntitynumber() {
		return entitynumber;
	}

	public void setEntitynumber(String entitynumber) {
		this.entitynumber = entitynumber;
	}

	public String getArchiveRoute() {
		return archiveRoute;
	}

	public void setArchiveRoute(String archiveRoute) {
		this.archiveRoute = archiveRoute;
	}

	/**
	 * The stored suffix, else the suffix of a logic archive route ("arc1$aa" gives "$aa"), else "".
	 */
	public String getLogicSuffix() {
		// A stored logicSuffix wins over the suffix inside the route, even when it is empty.
		return logicSuffix != null ? logicSuffix : ArchiveConfigUtil.getLogicSuffix(archiveRoute);
	}

	public void setLogicSuffix(String logicSuffix) {
		this.logicSuffix = logicSuffix;
	}

	public int getSuffix() {
		return suffix;
	}

	public void setSuffix(int suffix) {
		this.suffix = suffix;
	}

	public ArchiveRouteType getRouteType() {
		return routeType;
	}

	public void setRouteType(ArchiveRouteType routeType) {
		this.routeType = routeType;
	}

	public ArchiveConfigMovingTypeEnum getMovingType() {
		return movingType;
	}

	public void setMovingType(ArchiveConfigMovingTypeEnum movingType) {
		this.movingType = movingType;
	}

	public ArchiveConfigFilterTypeEnum getFilterType() {
		return filterType;
	}

	public void setFilterType(ArchiveConfigFilterTypeEnum filterType) {
		this.filterType = filterType;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}
}
