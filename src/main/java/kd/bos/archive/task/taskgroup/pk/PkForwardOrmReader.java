package kd.bos.archive.task.taskgroup.pk;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.task.config.BaseConfiguration;
import kd.bos.archive.task.taskgroup.DBPageReader;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.task.taskgroup.RecordSender;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * Reads the pks of the bills that match the rule's condition, through the ORM with the condition
 * as a QFilter on the entity, page by page in ascending pk order. The shard index is left 0; under
 * sharding PkInsertService fills it from the pk table afterwards.
 */
public class PkForwardOrmReader implements Reader {

	private static final String PK_PROPERTY = "id";

	private final BaseConfiguration configuration;
	private final Object prePk;

	public PkForwardOrmReader(BaseConfiguration configuration, Object prePk) {
		this.configuration = configuration;
		this.prePk = prePk;
	}

	@Override
	public void startRead(RecordSender sender) throws Exception {
		QFilter condition = parseCondition(configuration.getConfigEntity());
		String entityNumber = configuration.getEntitynumber();
		ORM orm = ORM.create();
		// The pk filter is strict, so a resumed run does not read the resume pk again.
		Object lastPk = prePk;
		while (!sender.isTerminated()) {
			List<QFilter> filters = new ArrayList<>(2);
			if (condition != null) {
				filters.add(condition);
			}
			if (lastPk != null) {
				filters.add(new QFilter(PK_PROPERTY, ">", lastPk));
			}
			int n = 0;
			Object pk = null;
			// The query is named after the reader class: archive.PkForwardOrmReader or a subclass's name.
			try (DataSet ds = orm.queryDataSet("archive." + getClass().getSimpleName(), entityNumber, PK_PROPERTY,
					filters.toArray(new QFilter[0]), PK_PROPERTY + " asc", DBPageReader.PAGE_SIZE)) {
				for (Row row : ds) {
					pk = row.get(PK_PROPERTY);
					sender.sendToWriter(new RowRecord(pk, 0L));
					n++;
				}
			}
			// A short page ends the loop. A full page may still be the last one, which then costs
			// one empty query.
			if (n < DBPageReader.PAGE_SIZE) {
				break;
			}
			// Because of the ascending sort, the last pk of the page is the highest read so far.
			lastPk = pk;
		}
	}

	/**
	 * A rule without a condition selects every bill of the entity.
	 */
	private static QFilter parseCondition(ArchiveConfigEntity configEntity) {
		// A blank stored condition, and a condition that resolves to blank, both mean no filter.
		if (StringUtils.isBlank(configEntity.getCondition())) {
			return null;
		}
		String condition = ArchiveUtil.getCondition(configEntity);
		if (StringUtils.isBlank(condition)) {
			return null;
		}
		return ArchiveUtil.parse2QFilter(configEntity.getEntitynumber(), condition);
	}
}
