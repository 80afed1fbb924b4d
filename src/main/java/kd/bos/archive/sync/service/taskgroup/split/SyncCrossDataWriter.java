/*
 * Writes one batch of rows copied from another database into a target table, then records
 * progress. On targets other than MySQL, it first deletes every row whose key is in the batch,
 * then batch-inserts the rows. On MySQL it relies on "replace into" instead. The insert statement
 * is built once in the constructor from the column list, and each row's column array is bound to
 * it by position.
 */
package kd.bos.archive.sync.service.taskgroup.split;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.entity.ArchiveSplitTaskEntity;
import kd.bos.archive.progress.IProgress;
import kd.bos.archive.sync.DBUtil;
import kd.bos.archive.sync.service.taskgroup.SyncCrossWriterAbst;
import kd.bos.archive.task.config.WriterConfiguration;
import kd.bos.archive.transport.record.RowRecord;
import kd.bos.bundle.BosRes;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ChildrenArchiveConfig;

public class SyncCrossDataWriter extends SyncCrossWriterAbst {
	private ArchiveSplitTaskEntity splitTaskEntity;
	private String targetTable;
	private String pkField;
	private boolean isLang;
	private boolean isReplace;
	private String columnFields;
	private String crossInsertSql;
	
	public SyncCrossDataWriter(ArchiveSplitTaskEntity splitTaskEntity, WriterConfiguration configuration, ArchiveConfig config, String columnFields, IProgress progress) {
		super(configuration, progress);
    	this.splitTaskEntity = splitTaskEntity;
    	this.configuration = configuration;
    	this.columnFields = columnFields;
    	//主键字段
    	this.pkField = config.getPrimaryKey();
    	//是否为多语言子表
    	this.isLang = (config instanceof ChildrenArchiveConfig) && ((ChildrenArchiveConfig)config).isLangTableConfig();
    	//是否MySql替换插入
    	this.isReplace = "mysql".equalsIgnoreCase(configuration.getConnectionType().getConnectionTypeCode());
    	//目标同步表
    	targetTable = config.getTable();
    	// isReplace must already be set here, because getCrossInsertSql reads it to choose between
    	// "replace into" and "insert into".
    	this.crossInsertSql = getCrossInsertSql(columnFields, this.targetTable);
	}
	
	@Override
	public void doBatchInsert(Connection connection, List<RowRecord> writerBuffer) throws SQLException  {
		// The buffer must be non-empty, since get(0) throws on an empty list. The first and last
		// records' keys are kept only for the progress message and the resume key.
		Object fromPK =  writerBuffer.get(0).getPk();
		Object toPK  =  writerBuffer.get(writerBuffer.size() - 1).getPk();
		int bufferSize = writerBuffer.size();
		// MySQL "replace into" overwrites rows with the same key. On other databases, existing
		// copies are deleted first, so a rerun of the same batch does not hit duplicate keys.
		if(!isReplace) {
			List<Object> pks;
			//多语言
			if(isLang) {
				// Multilingual child rows are matched by their pkid against the fpkid column, not
				// by the configured primary key.
				pks = writerBuffer.stream().map((item) ->item.getPkId()).collect(Collectors.toList());
			}else {
				pks = writerBuffer.stream().map((item) ->item.getPk()).collect(Collectors.toList());
			}
			//分批删除
			List<List> splitList  = deleteSplitList(pks);
			for (List range: splitList) {
		        StringBuilder delSql = new StringBuilder();
		        delSql.append("delete from ").append(targetTable).append(" where ");
		        //多语言
		        if(isLang) {
		            delSql.append("fpkid");
		        } else {
		            delSql.append(pkField);
		        }
		        delSql.append(" in (");
		        int n = range.size();
		        // One placeholder per key in the chunk; three keys give "in (?,?,?)".
		        for (int i = 0; i < n; i++) {
		            delSql.append("?");
		            if (i != n - 1) {
		                delSql.append(",");
		            }
		        }
		        delSql.append(")");
		        DBUtil.execute(connection, delSql.toString(), range.toArray());
			}
		}
		// Each row's column array must follow the same order and count as columnFields, because
		// crossInsertSql binds its parameters by position.
		List<Object[]> fieldValuesList = writerBuffer.stream().map((item) ->item.getColumns()).collect(Collectors.toList());
		DBUtil.executeBatch(connection, crossInsertSql, fieldValuesList);
		// The message records the table, split index, key range and batch size. setToPk and store
		// then persist the last key written.
		progress.setProgressDesc_2(BosRes.get("bos-archive", "CrossMoveWork_3", "跨库迁移,mvtable:{0},index={1},fromPK={2},toPK={3},size={4}", new Object[]{this.targetTable,this.splitTaskEntity.getIndex(), fromPK, toPK, bufferSize}));
        progress.setExecSql(crossInsertSql);
        progress.setToPk(toPK);
        progress.store();	
	}
	
	
	private String getCrossInsertSql(String fieldsString, String targetTable) {
      StringBuilder sql = new StringBuilder();
      sql.setLength(0);
      if(isReplace) {
    	  sql.append("replace into ").append(targetTable);
      }else {
    	  sql.append("insert into ").append(targetTable);
      }
      sql.append(" (").append(fieldsString).append(") values (");
      // The placeholder count is the comma-separated field count: "fid,fname,fdate" gives 3,
      // producing "values (?,?,?)".
      int n = fieldsString.split(",").length;
      for (int i = 0; i < n; i++) {
          sql.append("?");
          if (i != n - 1) {
              sql.append(",");
          }
      }
      sql.append(")");
      return sql.toString();
	}
}
