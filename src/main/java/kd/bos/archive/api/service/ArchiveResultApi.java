package kd.bos.archive.api.service;

import java.util.Date;
import java.util.List;

import kd.bos.archive.api.dto.ScheduleResultInfo;

/**
 * 归档结果API
 */
public interface ArchiveResultApi {

	/** 实体在某归档库自某时间起归档的行数 */
	long count(String entityName, String archiveRoute, Date startTime);

	/** 每个调度的各任务结果 */
	List<ScheduleResultInfo> findScheduleResultInfo(List<Long> scheduleIdList);

	/** 反归档指定主键的单据，返回反归档任务id；实体在该库无归档记录时返回0 */
	long reverse(String entityNumber, String archiveRoute, List<Object> pkList);
}
