/*
 * Passes the sync configuration's route to the parent as the source route, which is where the pk
 * tables live. It keeps a typed reference so that subclasses can reach the getters that exist only
 * for sync.
 */
package kd.bos.archive.sync.service.taskgroup;

import kd.bos.archive.progress.IProgress;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.taskgroup.SourceRouteWriterAbst;

/**
 * 同步写入者基类：同步配置；源库（pk中间表所在库）为同步配置的路由。
 */
public abstract class SyncWriterAbst extends SourceRouteWriterAbst {

	protected WriterConfiguration configuration;

	public SyncWriterAbst(WriterConfiguration configuration, IProgress progress) {
		super(configuration, configuration.getRoute(), progress);
		this.configuration = configuration;
	}
}
