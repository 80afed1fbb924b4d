/*
 * Configuration for sync tasks. It loads the rule and forces the pk table suffix to 0, creates the
 * custom plugin for CUSTOM filters, splits the rule into table configs, and derives the source
 * route and main table from the entity's metadata. It then detects xdb sharding on the main table.
 * It resolves the destination settings for the rule's archive route, the connection type from
 * their JDBC URL, and the matching Destination. Unsupported URLs throw from the constructor, so
 * the task fails during configuration.
 */
package kd.bos.archive.task.config;

import java.util.List;
import java.util.TreeSet;

import com.google.common.collect.Multimap;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveConfigFilterTypeEnum;
import kd.bos.archive.framework.plugin.ArchivePlugin;
import kd.bos.archive.repository.ArchiveConfigRepository;
import kd.bos.archive.sync.DestinationConfig;
import kd.bos.archive.sync.DestinationConfigFactory;
import kd.bos.archive.sync.spi.connection.ConnectionType;
import kd.bos.archive.sync.spi.destination.Destination;
import kd.bos.archive.sync.spi.destination.DestinationFactory;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * 同步任务的配置：源为实体所在业务库（pk中间表也在源库），目标为外部数据库（区域的目标地址、连接类型与方言）。
 */
public class WriterConfiguration extends BaseConfiguration {
	/**
	 * Null unless the rule's filter type is CUSTOM.
	 */
	protected ArchivePlugin archivePlugin;
	protected List<ArchiveConfig> configs;
	protected Multimap<ArchiveConfig, ArchiveConfig> multimap;
	/**
	 * Built from multimap by the rule entity.
	 */
	protected TreeSet<ArchiveConfig> sortKey;
	protected ArchiveConfig mainArchiveConfig;
	/**
	 * False unless XDB is enabled and the main table has an enabled sharding config.
	 */
	protected boolean isXdb;
	protected DestinationConfig destinationConfig;
	protected ConnectionType connectionType;
	protected Destination destination;
	protected boolean sourceDestinationSame;

	public WriterConfiguration(ArchiveTaskEntity taskEntity) {
		super(taskEntity);
		this.configEntity = ArchiveConfigRepository.get().loadConfig(taskEntity.getConfigid());
		// 同步的pk中间表后缀固定为0
		this.configEntity.setSuffix(0);
		if (ArchiveConfigFilterTypeEnum.CUSTOM == configEntity.getFilterType()) {
			this.archivePlugin = cast2ArchivePlugin(ArchiveUtil.getCondition(configEntity));
		}
		this.configs = configEntity.toArchiveConfigs();
		this.rootDT = ORMConfiguration.innerGetDataEntityType(entitynumber, null);
		this.route = DBRoute.of(rootDT.getDBRouteKey());
		this.fromRoute = route;
		this.multimap = configEntity.getGroupConfigs(configs);
		this.sortKey = configEntity.getSortConfigKey(multimap);
		// The first table config is the main one; the rule must yield at least one config, or
		// get(0) throws.
		this.mainArchiveConfig = configs.get(0);
		this.mainTable = mainArchiveConfig.getTable();
		if (DB.isXDBEnable()) {
			// A missing sharding config for the main table counts as not sharded.
			ShardingConfig mainConfig = XDBConfig.getShardingConfigProvider().getConfig(mainTable);
			this.isXdb = mainConfig != null && mainConfig.isEnabled();
		}
		// 目标地址：规则的归档库路由即区域，取设置<tenantId>_archive.sync.destination.<区域>；连接类型由其jdbcUrl确定
		this.destinationConfig = DestinationConfigFactory.getDestinationConfig(configEntity.getArchiveRoute());
		this.connectionType = ConnectionType.fromJdbcUrl(destinationConfig.getJdbcUrl());
		this.destination = DestinationFactory.getDestination(connectionType);
		// Compares the destination's platform DBType with that of the source route.
		this.sourceDestinationSame = connectionType.getDbType() == DB.getDBType(route);
	}

	public ArchivePlugin getArchivePlugin() {
		return archivePlugin;
	}

	public List<ArchiveConfig> getConfigs() {
		return configs;
	}

	public TreeSet<ArchiveConfig> getSortKey() {
		return sortKey;
	}

	public ArchiveConfig getMainArchiveConfig() {
		return mainArchiveConfig;
	}

	public boolean isXdb() {
		return isXdb;
	}

	public DestinationConfig getDestinationConfig() {
		return destinationConfig;
	}

	public ConnectionType getConnectionType() {
		return connectionType;
	}

	public Destination getDestination() {
		return destination;
	}

	/**
	 * 源库与目标库类型相同：建表、加列、主键与索引按源库方言原样生成。
	 */
	public boolean isSourceDestinationSame() {
		return sourceDestinationSame;
	}
}
