package kd.bos.archive;

/**
 * 归档常量
 */
public interface ArchiveConstant {

	/** 无插件的归档/清理任务，待处理主键累计达到该数量后不再继续筛选 */
	long EXCEED_LIMIT_SIZE = 5000000L;

	/** 跨库写入的批量插入大小 */
	int CROSS_INSERT_PAGE_SIZE = 1000;

	/** 写入ES时每批提交的文档数 */
	int ES_CROSS_INSERT_PAGE_SIZE = 500;

	/** 拆分任务时每个子任务的主键数 */
	int SPLIT_PAGE_SIZE = 10000;

	/** 同步拆分任务时每个子任务的主键数 */
	int SYNC_SPLIT_PAGE_SIZE = 10000;
}
