/*
 * Adds nothing to PkForwardOrmReader: it forwards the sync configuration and the pk to resume
 * after.
 */
package kd.bos.archive.sync.service.taskgroup.pk;

import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.taskgroup.pk.PkForwardOrmReader;

/**
 * 按同步规则的条件经ORM分页读取单据pk（升序，从prePk之后开始）；分片号为0，xdb时由SyncPkInsertService按pk表回填。
 */
public class SyncPkForwardOrmReader extends PkForwardOrmReader {

	public SyncPkForwardOrmReader(WriterConfiguration configuration, Object prePk) {
		super(configuration, prePk);
	}
}
