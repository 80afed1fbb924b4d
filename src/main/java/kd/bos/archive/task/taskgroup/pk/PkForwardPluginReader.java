package kd.bos.archive.task.taskgroup.pk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.framework.plugin.ArchivePlugin;
import kd.bos.archive.task.config.BaseConfiguration;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.DBPageReader;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.task.taskgroup.RecordSender;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.xdb.tablemanager.PkTypeEnum;

/**
 * Reads the pks the rule's archive plugin names. The list has no resume position (the pk table is
 * emptied before), so it is read whole: converted to the entity's pk type, without repeats and
 * sorted ascending.
 */
public class PkForwardPluginReader implements Reader {

	private final BaseConfiguration configuration;
	private final ArchivePlugin archivePlugin;

	public PkForwardPluginReader(DBConfiguration configuration) {
		this(configuration, configuration.getArchivePlugin());
	}

	/**
	 * archivePlugin is the plugin the configuration made from the rule.
	 */
	protected PkForwardPluginReader(BaseConfiguration configuration, ArchivePlugin archivePlugin) {
		this.configuration = configuration;
		this.archivePlugin = archivePlugin;
	}

	@Override
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void startRead(RecordSender sender) throws Exception {
		ArchiveConfigEntity config = configuration.getConfigEntity();
		// The route key passed to the plugin carries the rule's logic suffix when one is set.
		String archiveRoute = config.getArchiveRoute() + (config.getLogicSuffix() == null ? "" : config.getLogicSuffix());
		List<Object> pks = archivePlugin.getArchivePks(configuration.getEntitynumber(), archiveRoute);
		if (pks == null || pks.isEmpty()) {
			return;
		}
		PkTypeEnum pkType = ArchiveUtil.getPkTypeEnum(configuration.getEntitynumber());
		LinkedHashSet<Object> set = new LinkedHashSet<>(pks.size());
		for (Object pk : pks) {
			// Nulls are skipped. Each pk goes through its text form, so 5 and "5" become one entry
			// of the entity's pk type.
			if (pk != null) {
				set.add(DBPageReader.toPk(String.valueOf(pk), pkType));
			}
		}
		List sorted = new ArrayList<>(set);
		// Sorting needs mutually Comparable pks, which holds because all of them were converted to
		// one pk type.
		Collections.sort(sorted);
		for (Object pk : sorted) {
			// Checked per row, so a stop takes effect after at most one more row.
			if (sender.isTerminated()) {
				return;
			}
			sender.sendToWriter(new RowRecord(pk, 0L));
		}
	}
}
