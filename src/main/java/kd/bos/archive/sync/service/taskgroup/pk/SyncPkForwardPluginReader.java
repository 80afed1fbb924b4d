package kd.bos.archive.sync.service.taskgroup.pk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.taskgroup.DBPageReader;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.task.taskgroup.RecordSender;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.xdb.tablemanager.PkTypeEnum;

/**
 * 读取同步规则插件给出的pk：无续传位置（pk表已先清空），整表读取，转为实体的pk类型、去重并升序发送。
 */
public class SyncPkForwardPluginReader implements Reader {

	private final WriterConfiguration configuration;

	public SyncPkForwardPluginReader(WriterConfiguration configuration) {
		this.configuration = configuration;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void startRead(RecordSender sender) throws Exception {
		ArchiveConfigEntity config = configuration.getConfigEntity();
		String route = config.getArchiveRoute() + (config.getLogicSuffix() == null ? "" : config.getLogicSuffix());
		List<Object> pks = configuration.getArchivePlugin().getArchivePks(configuration.getEntitynumber(), route);
		if (pks == null || pks.isEmpty()) {
			return;
		}
		PkTypeEnum pkType = ArchiveUtil.getPkTypeEnum(configuration.getEntitynumber());
		LinkedHashSet<Object> set = new LinkedHashSet<>(pks.size());
		for (Object pk : pks) {
			if (pk != null) {
				set.add(DBPageReader.toPk(String.valueOf(pk), pkType));
			}
		}
		List sorted = new ArrayList<>(set);
		Collections.sort(sorted);
		for (Object pk : sorted) {
			if (sender.isTerminated()) {
				return;
			}
			sender.sendToWriter(new RowRecord(pk, 0L));
		}
	}
}
