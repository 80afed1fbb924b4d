/*
 * Writes pk/index pairs into the main table's pk-mapping table, like the forward writer, but with
 * no pending counter. For an xdb-sharded main table, each record's index comes from the sharding
 * strategy. The constructor loads the main table's sharding config once and builds one equality
 * filter per sharding field. It then has the strategy initialise its tables under the target
 * route. For each batch, the pks are read again together with their sharding field values, an
 * index is computed for each row, and only the rows found are written.
 */
package kd.bos.archive.task.taskgroup.pk;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.taskgroup.DBWriterAbst;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBType;
import kd.bos.db.SqlBuilder;
import kd.bos.db.archive.ArchiveName;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.MainArchiveConfig;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.XDBExternal;
import kd.bos.xdb.cache.Cache;
import kd.bos.xdb.cache.CacheContext;
import kd.bos.xdb.engine.ShardingContext;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.bos.xdb.sharding.sql.StatementType;
import kd.bos.xdb.sharding.strategy.AbstractShardingStrategy;

public class PkReverseWriter extends DBWriterAbst {
	
	private ShardingConfig mainShardingConfig;

	/**
	 * Sharding field names of the main table; their order sets the column order of the rows read
	 * back and matches fts position by position.
	 */
	private String[]fields;
	private FilterType[]fts;
	private AbstractShardingStrategy mainShardingStrategy;
	/**
	 * Size of the incoming buffer, set on each call before the read-back, which uses it as the row
	 * limit and list capacity.
	 */
	private int bufferSize;
	
	/**
	 * Counts batches written while duplicate removal is on; after the fourth batch the flag is
	 * cleared.
	 */
	private int loop = 0;

	public PkReverseWriter(DBConfiguration configuration, IProgress progress) {
		super(configuration, progress);
		
		if(this.configuration.isXdb()) {
			mainShardingConfig = XDBConfig.getShardingConfigProvider().getConfig(this.configuration.getMainTable());
			fields = mainShardingConfig.getShardingFields();
			fts = new FilterType[fields.length];
			for(int i=0;i<fields.length;i++) {
				fts[i]=FilterType.eq;
			}
			mainShardingStrategy = (AbstractShardingStrategy)mainShardingConfig.getShardingStrategy();
			// The external-call guard and executor cache are closed by try-with-resources, and any
			// failure during table initialisation leaves as a runtime exception.
			try (XDBExternal xdbe=XDBExternal.notSupportedAlways("PkReverseWriter");
					Cache cache = CacheContext.get().createExecutorCache()) {
				DB.__setupExtContextForUsingXdbTableManager(this.configuration.getToRoute(), false, ()->{
					mainShardingStrategy.ensureTableInited();
					return null;
				});
			} catch (Exception e) {
				throw ExceptionUtil.asRuntimeException(e);
			}
		}

	}
	
	
	@Override
	public void doBatchInsert(List<RowRecord> writerBuffer) throws SQLException {
		// Must be set before queryShardValues, which reads bufferSize.
		bufferSize = writerBuffer.size();
		if(configuration.isXdb()) {
			List<Object> pks = writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList());
			// Under sharding the buffer is replaced by rows re-read from the source, so pks absent
			// there are dropped; the rows come back in pk order.
			List<RowRecord> rowRecordList = queryShardValues(pks);
			try(XDBExternal xdbe=XDBExternal.notSupportedAlways("PkReverseWriter.doBatchInsert");
					Cache cache = CacheContext.get().createExecutorCache();
					ShardingContext ctx = ShardingContext.create()) {
				ctx.setStatementType(StatementType.insert);
				DB.__setupExtContextForUsingXdbTableManager(configuration.getToRoute(), false, ()->{
					rowRecordList.forEach(item->{
						// The row's columns hold the sharding field values in fields order,
						// matching fts, and only the first index returned by shardingIndex is
						// kept.
						item.setIndex(mainShardingStrategy.shardingIndex(fts, item.getColumns())[0]);
					});
					return null;
				});
			} catch(Exception e) {
				throw ExceptionUtil.asRuntimeException(e);
			}
			writerBuffer = rowRecordList;
		}
		
		// Reached with an empty list when no pk was found again; returning here leaves progress
		// and the resume point unchanged.
		if(writerBuffer.isEmpty()) {
			return; 
		}
		
		ArchiveName mainTN = ArchiveName.of(configuration.getMainTable());
		String mainMvTable = mainTN.getArchivePkmTable(configuration.getConfigEntity().getSuffix());
		
		List<Object[]> paramsList = writerBuffer.stream().map(RowRecord::getPkAndIndex).collect(Collectors.toList());
		StringBuilder sql = new StringBuilder(128);
		
		sql.setLength(0);
		if(DBType.MySQL == dbType) {
			sql.append("replace into ").append(mainMvTable).append("(fid,findex) values(?,?)");
		}else {
			if(progress.isNeedDel()) {
				deleteDuplicate(mainMvTable, "fid",
						writerBuffer.stream().map(RowRecord::getPk).collect(Collectors.toList()));
			}
			sql.append("insert into ").append(mainMvTable).append("(fid,findex) values(?,?)");
		}
		DB.executeBatch(configuration.getFromRoute(), ArchiveUtil.wrapSQL(sql.toString(), true, true), paramsList);
		// Taken from the list actually written, which under sharding is the re-read list.
		Object lastPk = writerBuffer.get(writerBuffer.size() - 1).getPk();
		
		// Unlike the forward writer, no pending total is reloaded here; only the duplicate-removal
		// window is counted down.
		if(progress.isNeedDel()) {
			loop++;
			if(loop > 3) {
				progress.setNeedDel(false);
			}
		}
		
		// bufferSize is the size of the incoming buffer, so under sharding the reported count can
		// be larger than the number of rows written.
		progress.setProgressDesc_1(
				BosRes.get("bos-archive", "ArchivePkInsertService_2", "pk中间表数据生成:fromPK={0}, toPK={1}, pks={2}", new Object[] { // {0},{1},{2}
						writerBuffer.get(0).getPk(), lastPk, bufferSize }));
		progress.setToPk(lastPk);
		progress.store();
	}
	
	/**
	 * Reads each given pk and its sharding field values from the source table in one query with a
	 * NO_SHARDING hint, limited to bufferSize rows and ordered by pk. The table is the main
	 * archive config's physical table when archiving, its logic table when un-archiving, and the
	 * configured main table if no main config is listed.
	 */
	private List<RowRecord> queryShardValues(List<Object> pks){
		String pkField = configuration.getRootDT().getPrimaryKey().getAlias();
		String fieldsAppend = ArchiveUtil.joinArray(fields, ",");
		String fromTable = configuration.getMainTable();
		boolean isArchive = configuration.getTaskEntity().getTasktype() != ArchiveTaskTypeEnum.UNARCHIVE;
		for (ArchiveConfig config : configuration.getConfigs()) {
			if (config instanceof MainArchiveConfig) {
				fromTable = isArchive ? config.getTable() : config.getLogicTable();
				break;
			}
		}
		SqlBuilder sqlBuilder = new SqlBuilder();
		sqlBuilder.append("/*XDB:NO_SHARDING*/");
		sqlBuilder.append("select top ").append(bufferSize+"").append(" ").append(pkField)
			.append(",").append(fieldsAppend).append(" from ")
			.append(fromTable).append(" where ")
			.appendIn(pkField, pks).append(" order by ").append(pkField);
		// Column 1 is the pk and columns 2..n are the sharding fields, so with two fields n = 3
		// and result columns 2 and 3 land in record columns 0 and 1.
		int n = fields.length+1;
		return DB.query(configuration.getFromRoute(), sqlBuilder, rs->{
			List<RowRecord> rowRecordList = new ArrayList<>(bufferSize);
			while (rs.next()) {
				RowRecord rowRecord = new RowRecord(n - 1);
				Object pkValue = rs.getObject(1);
				rowRecord.setPk(pkValue);
				for (int i = 2; i <= n; i++) {
					rowRecord.setColumn(i - 2, rs.getObject(i));
				}

				rowRecordList.add(rowRecord);
			}
			return rowRecordList;
		});
	}

}
