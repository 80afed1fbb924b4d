package kd.bos.archive.sync.service.taskgroup.pk;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.task.taskgroup.DBPageReader;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.task.taskgroup.RecordSender;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 按同步规则的条件经ORM分页读取单据pk（升序，从prePk之后开始）；分片号为0，xdb时由SyncPkInsertService按pk表回填。
 */
public class SyncPkForwardOrmReader implements Reader {

	private static final String PK_PROPERTY = "id";

	private final WriterConfiguration configuration;
	private final Object prePk;

	public SyncPkForwardOrmReader(WriterConfiguration configuration, Object prePk) {
		this.configuration = configuration;
		this.prePk = prePk;
	}

	@Override
	public void startRead(RecordSender sender) throws Exception {
		QFilter condition = parseCondition(configuration.getConfigEntity());
		ORM orm = ORM.create();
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
			try (DataSet ds = orm.queryDataSet("archive.SyncPkForwardOrmReader", configuration.getEntitynumber(), PK_PROPERTY,
					filters.toArray(new QFilter[0]), PK_PROPERTY + " asc", DBPageReader.PAGE_SIZE)) {
				for (Row row : ds) {
					pk = row.get(PK_PROPERTY);
					sender.sendToWriter(new RowRecord(pk, 0L));
					n++;
				}
			}
			if (n < DBPageReader.PAGE_SIZE) {
				break;
			}
			lastPk = pk;
		}
	}

	/**
	 * 无条件的规则同步实体的全部单据。
	 */
	private static QFilter parseCondition(ArchiveConfigEntity configEntity) {
		String condition = StringUtils.isBlank(configEntity.getCondition()) ? null : ArchiveUtil.getCondition(configEntity);
		return StringUtils.isBlank(condition) ? null : ArchiveUtil.parse2QFilter(configEntity.getEntitynumber(), condition);
	}
}
