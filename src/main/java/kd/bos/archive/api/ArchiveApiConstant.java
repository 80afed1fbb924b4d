package kd.bos.archive.api;

/**
 * 归档API公共常量
 */
public interface ArchiveApiConstant {

	/** 归档库实体 */
	String ENTITY_ARCHIVE_DATABASE = "bos_cbs_archi_database";

	/** 归档规则实体 */
	String ENTITY_ARCHIVE_CONFIG = "bos_cbs_archi_config";
}
