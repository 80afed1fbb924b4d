/*
 * Configuration for log entities kept in ES. It rejects any task type other than archive or data
 * clean, logging and publishing the error first. It loads the rule and the entity metadata, taking
 * the route and main table from that metadata, then opens a client for the source cluster. For
 * archive tasks it also opens a client for the archive cluster, resolved from the rule's archive
 * route.
 */
package kd.bos.archive.task.config;

import java.text.MessageFormat;

import io.searchbox.client.JestClient;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.repository.ArchiveConfigRepository;
import kd.bos.db.DBRoute;
import kd.bos.es.EsClient;
import kd.bos.orm.impl.ORMConfiguration;

/**
 * 日志实体（ES存储）任务配置：规则、实体元数据，以及源ES集群与归档ES集群的客户端。
 * <p>
 * 源集群取设置 es.cluster.source（日志实体按日期分索引存放之处）；归档集群取 es.cluster.archive.&lt;规则的归档路由&gt;，
 * 未配置时取 es.cluster.archive。只支持归档与数据清理任务，数据清理不连归档集群。
 */
public class ESConfiguration extends BaseConfiguration {

	public static final String KEY_SOURCE_CLUSTER = "es.cluster.source";
	public static final String KEY_ARCHIVE_CLUSTER = "es.cluster.archive";

	/**
	 * Set for every accepted task type.
	 */
	private final EsClient esClient;

	private JestClient esArchiveClient;

	public ESConfiguration(ArchiveTaskEntity taskEntity) {
		super(taskEntity);
		ArchiveTaskTypeEnum taskType = taskEntity.getTasktype();
		if (taskType != ArchiveTaskTypeEnum.ARCHIVE && taskType != ArchiveTaskTypeEnum.DATACLEAN) {
			String error = MessageFormat.format("ArchiveTaskHandler ESConfiguration init Failed,entitynumber:{0}, taskId:{1}, errorinfo:{2}",
					taskEntity.getEntitynumber(), taskEntity.getId(), "ES log entity does not support task type " + taskType);
			ArchiveUtil.logInfo(error);
			ArchiveLogPublish.get().publishLog(taskEntity.getId(), taskEntity.getEntitynumber(), error, "MOVINGHANDLER");
			// The error is logged and published before the throw, so it reaches the task log as
			// well as failing the task.
			throw ExceptionUtil.asRuntimeException(new RuntimeException(error));
		}
		this.configEntity = ArchiveConfigRepository.get().loadConfig(taskEntity.getConfigid());
		this.rootDT = ORMConfiguration.innerGetDataEntityType(entitynumber, null);
		this.route = DBRoute.of(rootDT.getDBRouteKey());
		// ES tasks read from the entity's own route.
		this.fromRoute = route;
		this.mainTable = rootDT.getAlias();

		// If the source setting is absent, the cluster name "log" is used.
		this.esClient = EsClient.of(System.getProperty(KEY_SOURCE_CLUSTER, "log"));
		// Only archive writes to the archive cluster, so data clean leaves the client null.
		if (taskType == ArchiveTaskTypeEnum.ARCHIVE) {
			this.esArchiveClient = EsClient.getJestClient(archiveCluster(configEntity));
		}
	}

	private static String archiveCluster(ArchiveConfigEntity config) {
		String def = System.getProperty(KEY_ARCHIVE_CLUSTER, "archive");
		String archiveRoute = config.getArchiveRoute();
		// For example, for archive route "r1": es.cluster.archive.r1 if set, else
		// es.cluster.archive, else "archive". An empty or null route skips the per-route key.
		return archiveRoute == null || archiveRoute.isEmpty() ? def : System.getProperty(KEY_ARCHIVE_CLUSTER + '.' + archiveRoute, def);
	}

	/** 源集群：列索引、判断索引存在、删除索引、读文档 */
	public EsClient getEsClient() {
		return esClient;
	}

	/** 归档集群：写入文档；数据清理任务为null */
	public JestClient getEsArchiveClient() {
		return esArchiveClient;
	}
}
