/*
 * Hands PkForwardPluginReader the rule's plugin, which WriterConfiguration creates only when the
 * filter type is CUSTOM and otherwise leaves null.
 */
package kd.bos.archive.sync.service.taskgroup.pk;

import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.taskgroup.pk.PkForwardPluginReader;

/**
 * 读取同步规则插件给出的pk：无续传位置（pk表已先清空），整表读取，转为实体的pk类型、去重并升序发送。
 */
public class SyncPkForwardPluginReader extends PkForwardPluginReader {

	public SyncPkForwardPluginReader(WriterConfiguration configuration) {
		super(configuration, configuration.getArchivePlugin());
	}
}
