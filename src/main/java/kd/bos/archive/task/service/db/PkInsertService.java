/*
 * Collects the primary keys a task will process into a per-table staging table, then cuts them
 * into page-sized split subtasks stored through ArchiveSplitTaskRepository. archiveInit makes sure
 * the staging table exists and, for DATASYNC, captures the target table's latest modify time once
 * and keeps it in the progress record mp. doArchive picks a reader/writer pair by plugin, parent
 * task and task type, runs them through TaskGroupExecutor, fails with the logged stack trace if
 * the group failed, and then builds split ranges per findex value. Cascade child tasks are
 * inserted at most once per task, guarded by the step-executed flag in mp.
 */
package kd.bos.archive.task.service.db;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.archive.ArchiveConstant;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.repository.ArchiveConfigRefbdRepository;
import kd.bos.archive.repository.ArchiveSplitTaskRepository;
import kd.bos.archive.repository.ArchiveTaskRepository;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.tablemanager.meta.Column;
import kd.bos.archive.tablemanager.meta.Imeta;
import kd.bos.archive.tablemanager.meta.MetaFactory;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.enums.State;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.archive.task.service.db.split.entity.PairPk;
import kd.bos.archive.task.service.db.split.entity.SplitInfo;
import kd.bos.archive.task.taskgroup.Reader;
import kd.bos.archive.task.taskgroup.TaskGroupExecutor;
import kd.bos.archive.task.taskgroup.Writer;
import kd.bos.archive.task.taskgroup.communication.Communication;
import kd.bos.archive.task.taskgroup.pk.PkCascadeReader;
import kd.bos.archive.task.taskgroup.pk.PkForwardDbReader;
import kd.bos.archive.task.taskgroup.pk.PkForwardOrmReader;
import kd.bos.archive.task.taskgroup.pk.PkForwardPluginReader;
import kd.bos.archive.task.taskgroup.pk.PkForwardWriter;
import kd.bos.archive.task.taskgroup.pk.PkReverseDbReader;
import kd.bos.archive.task.taskgroup.pk.PkReverseWriter;
import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.db.archive.ArchiveName;
import kd.bos.orm.ORM;
import kd.bos.util.StringUtils;
import kd.bos.xdb.tablemanager.TableName;

public class PkInsertService extends TaskServiceAbst{	

	private DBConfiguration configuration;
	
	public PkInsertService(ArchiveTaskEntity taskEntity,DBConfiguration configuration){
		super(taskEntity,ArchiveTaskNodeEnum.PKINSERT);
		this.configuration=configuration;
	}
	
	/**
	 * Prepares the staging table and, for DATASYNC, the modify-time bound used by later selection.
	 */
	@Override
	protected void archiveInit() throws SQLException {

		super.archiveInit();

		// The staging table name is the main table's archive name plus the config suffix; it is
		// created only when absent, so an existing one is reused.
		boolean isExist = TableManager.get().existTable(configuration.getFromRoute(),
				ArchiveName.of(configuration.getMainTable()).getArchivePkmTable(configuration.getConfigEntity().getSuffix()));
		if (!isExist) {
			TableManager.get().createTranMvTable(configuration.getFromRoute(), configuration.getMainTable(), true,
					configuration.getConfigEntity().getSuffix(),ArchiveUtil.getPkTypeEnum(configuration.getEntitynumber()));
		}
		// Only a DATASYNC run with no stored time queries the target; later runs take the stored
		// value in the else branch.
		if(ArchiveTaskTypeEnum.DATASYNC ==  taskEntity.getTasktype() && this.mp.getMaxModifytime()==null) {
			Imeta meta = MetaFactory.getMeta(configuration.getToRoute());
			List<Column> columnList = meta.queryColumns(configuration.getToRoute(),configuration .getMainTable());
			String modifyTimeField=getModifyTimeField(taskEntity.getConfigid(),taskEntity.getEntitynumber());
			boolean isFieldExist = false;
			// Column names are compared ignoring case, because the column list comes from database
			// metadata.
			for (Column column : columnList) {
				if (column.getColumnName().equalsIgnoreCase(modifyTimeField)) {
					isFieldExist = true;
					break;
				}
			}
			// If the target table lacks the column, nothing is stored and the configuration's
			// modify time is left unchanged.
			if (isFieldExist) {
				Date maxModifytime=DB.query(configuration.getToRoute(),
						ArchiveUtil.wrapSQL("select max(" + modifyTimeField + ") from " + configuration.getMainTable(),true,true),rs->{
						if(rs.next()) {
							return rs.getTimestamp(1);
						} 
						return null;
				});
				this.mp.setMaxModifytime(maxModifytime);
				configuration.setMaxModifytime(maxModifytime);
				// Persisting the time lets a resumed run reuse the same bound instead of querying
				// a target that may have changed since.
				this.mp.store(false);
			}
		} else if (ArchiveTaskTypeEnum.DATASYNC == taskEntity.getTasktype()) {
			// A resumed run selects after the time stored by the first run.
			configuration.setMaxModifytime(this.mp.getMaxModifytime());
		}
		
	}
	
	/**
	 * Maps the configured time attribute to its column: the alias of the entity property whose
	 * name equals the attribute, or "fmodifytime" when the attribute is blank or no property has
	 * that name.
	 */
	private String getModifyTimeField(long configId,String entityNumber) {
		String defaultModifyTimeField = "fmodifytime";
		String timeAttr = ArchiveConfigRefbdRepository.get().getTimeAttr(configId, entityNumber);
		if (StringUtils.isBlank(timeAttr)) {
			return defaultModifyTimeField;
		}
		IDataEntityType dt = ORM.create().getDataEntityType(entityNumber);
		DataEntityPropertyCollection ps = dt.getProperties();
		for (IDataEntityProperty dp : ps) {
			if (dp.getName().equals(timeAttr))
			{
				return dp.getAlias();
			}
		}
		return defaultModifyTimeField;
		
	}

	/**
	 * Fills the staging table, splits its keys into subtasks and registers cascade child tasks; a
	 * FAILED reader/writer group ends in a runtime exception.
	 */
	@Override
	public boolean doArchive() throws Exception{
		ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler PkInsertService doArchive begin,entitynumber:{0}, taskId:{1}",
				taskEntity.getEntitynumber(), taskEntity.getId()));
		 Reader pkReader;
		 Writer pkWriter;
		 Object prePk=null;
	    
	    // On a resumed run the stored toPk is passed to the non-plugin readers so reading
	    // continues from the interruption point.
	    if(mp.isContinueSharding()) {
    		prePk=mp.getToPk();
	    	this.mp.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_0", "继续数据筛选,中断位置pk:{0}",new Object[]{prePk}));

	    }else {
	    	this.mp.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_1", "开始数据筛选,首次执行..."));
	    }
	    this.mp.store();
		if (configuration.getArchivePlugin()==null) {
			// A child cascade task waits, polling every 51 seconds with no timeout, until its
			// parent has moved past the key-insert stage.
			if(taskEntity.getParentid()!=0) {
				while(true) {
					if(isParentComplete()) {
						break;
					}
					Thread.sleep(51000);
				}
				pkReader=new PkCascadeReader(configuration,prePk);
				pkWriter=new PkForwardWriter(configuration,mp);
					
			}else {
				
				// ARCHIVE and DATACLEAN read through the ORM, UNARCHIVE uses the reverse reader
				// and writer, and every other type, such as DATASYNC, reads straight from the
				// database.
				if(ArchiveTaskTypeEnum.ARCHIVE == taskEntity.getTasktype() || ArchiveTaskTypeEnum.DATACLEAN == taskEntity.getTasktype()) {
					pkReader=new PkForwardOrmReader(configuration,prePk);
					pkWriter=new PkForwardWriter(configuration,mp);
				}else if(ArchiveTaskTypeEnum.UNARCHIVE == taskEntity.getTasktype()) {
					pkReader=new PkReverseDbReader(configuration,prePk);
					pkWriter=new PkReverseWriter(configuration,mp);
				}else {
					pkReader=new PkForwardDbReader(configuration,prePk);
					pkWriter=new PkForwardWriter(configuration,mp);	
				}
				
				
			}
		}else {
			// The plugin reader takes no resume key, so the staging table is truncated and the
			// plugin run always starts from an empty table.
			SqlBuilder delSqlBuilder =new SqlBuilder();
			delSqlBuilder.append("/*dialect*/");
			delSqlBuilder.append("/*XDB:NO_SHARDING*/");
			delSqlBuilder.append("truncate table ");
			delSqlBuilder.append(ArchiveName.of(configuration.getMainTable()).getArchivePkmTable(configuration.getConfigEntity().getSuffix()));
			ArchiveUtil.wrapSqlBuilderExecute(configuration.getFromRoute(),delSqlBuilder );
			
			pkReader=new PkForwardPluginReader(configuration);	
			pkWriter=new PkForwardWriter(configuration,mp);				
			}
		// The Communication object receives the group's final state and throwable, which are
		// checked right after doStart returns.
		Communication runnerCommunication = new Communication();
		TaskGroupExecutor pkGroupExecutor = TaskGroupExecutor.taskGroup(pkWriter, pkReader, configuration,
				runnerCommunication, taskNodeEnum.getKey());
		pkGroupExecutor.doStart();

		String error;
        // The full stack trace goes into the error log, the published task log and the thrown
        // exception message.
        if( runnerCommunication.getState() == State.FAILED){      	
        	StringWriter sw = new StringWriter();
			runnerCommunication.getThrowable().printStackTrace(new PrintWriter(sw));
			error = MessageFormat.format("ArchiveTaskHandler PkInsertService doArchive stateReturnFailed,entitynumber:{0}, taskId:{1}, errorinfo:{2}",
					taskEntity.getEntitynumber(), taskEntity.getId(), sw.toString());
			ArchiveUtil.logError(error,runnerCommunication.getThrowable());
			ArchiveLogPublish.get().publishLog(taskEntity.getId(),taskEntity.getEntitynumber(), error,getProgressType()); //记录日志
            throw ExceptionUtil.asRuntimeException(sw.toString(),runnerCommunication.getThrowable());
		}
		
		ArchiveName mainTN=ArchiveName.of(configuration.getMainTable());
		String mainMvTable =mainTN.getArchivePkmTable(configuration.getConfigEntity().getSuffix());
		StringBuilder sql=new StringBuilder();
		// xdb 下从 pk 表回填 findex
		if(configuration.isXdb() && ArchiveTaskTypeEnum.UNARCHIVE !=taskEntity.getTasktype()) {
			// The correlated update matches staging rows to the xdb pk table on fid = fpk;
			// UNARCHIVE skips this, so its findex values stay as written.
			String pkTable = TableName.of(configuration.getMainTable()).getPKTable();		
			sql.append("update ").append(mainMvTable).append(" t1 set findex = (select t2.findex from ").append(pkTable).append(" t2 where t1.fid = t2.fpk)");
			DB.execute(configuration.getFromRoute(), ArchiveUtil.wrapSQL(sql.toString(),false,true));
		}
		// Splits are built per distinct findex, so no page ever spans two index values.
		List<Long> indexList=getPkIndexs(mainMvTable);

		List<SplitInfo> splitAllList=new ArrayList<>(10);
		for(Long index:indexList) {
			List<SplitInfo> splitList=split(mainMvTable,index);
			splitAllList.addAll(splitList);
		}
		
		// Old subtasks are replaced only when at least one split exists; with an empty staging
		// table the earlier split rows are left in place.
		if(splitAllList.size()>0) {
			ArchiveSplitTaskRepository.get().deleteSplitTask(taskEntity.getId());
			ArchiveSplitTaskRepository.get().insertSplitTask(taskEntity.getId(),taskEntity.getEntitynumber(),ArchiveTaskNodeEnum.PKINSERT,splitAllList);
		}
		
		// The flag keeps cascade child tasks from being inserted twice across reruns; it is set
		// for ARCHIVE and UNARCHIVE with non-null child configs even when no child task was
		// inserted.
		if(!mp.isCurStepExecuted()) {
			if (configuration.getChildCascadeConfigs() != null	&& ( ArchiveTaskTypeEnum.ARCHIVE == taskEntity.getTasktype() || ArchiveTaskTypeEnum.UNARCHIVE ==taskEntity.getTasktype())) {
				if(splitAllList.size()>0 && configuration.getChildCascadeConfigs().size()>0) {
					// Child tasks hang off this task's id when this config is the cascade root,
					// otherwise off the root id, and the returned count becomes this task's
					// barrier count.
					int barrierCount = ArchiveTaskRepository.get().insertCascadeTask(configuration.isCascadeConfigRoot()?taskEntity.getId():taskEntity.getRootid(), taskEntity, configuration);
					ArchiveTaskRepository.get().updateBarriercount(taskEntity.getId(), barrierCount);				
				}
				mp.setCurStepExecuted(true);
			}
		}
		this.mp.setProgressDesc_1(BosRes.get("bos-archive", "ArchivePkInsertService_3", "数据筛选完成"));	
		// The resume key is cleared once filtering has completed and the progress is stored.
		this.mp.setToPk(null);
	    this.mp.store();
		ArchiveUtil.logInfo(MessageFormat.format("ArchiveTaskHandler PkInsertService doArchive  end,entitynumber:{0}, taskId:{1}",
				taskEntity.getEntitynumber(), taskEntity.getId()));
		return false;
	}
	
	/**
	 * Returns each distinct findex in the staging table; an empty table gives an empty list and
	 * therefore no splits.
	 */
	private List<Long> getPkIndexs(String mainMvTable){
		
		StringBuilder pkQuerySql=new StringBuilder(256)
				.append("SELECT DISTINCT(findex) FINDEX")			
				.append(" FROM ")
				.append(mainMvTable);
		return DB.query(configuration.getFromRoute(), pkQuerySql.toString(), rs->{
			List<Long> ret=new ArrayList<Long>(8);
			while (rs.next()) {
				ret.add(rs.getLong(1));
			}
			return ret;
		});
	}
	
	/**
	 * Cuts the keys with one findex into consecutive fid ranges of at most SPLIT_PAGE_SIZE rows,
	 * each holding its page number, row count and head/tail keys.
	 */
	private List<SplitInfo> split(String mainMvTable,Long index){
		int splitPageSize = ArchiveConstant.SPLIT_PAGE_SIZE;
		List<SplitInfo> splitList;
		StringBuilder sql=new StringBuilder("select count(*) from ").append(mainMvTable).append(" where findex =?");		
		
		long pkCount=DB.query(configuration.getFromRoute(), sql.toString(), new Object[] {index},rs->{
			if (rs.next()) {
				return rs.getLong(1);
			}
			return 0L;
		});
		
		long pageSize = 0;//每页条数
		int count=0;
		long lastPageSize=0;
		if(pkCount>splitPageSize){
			pageSize = splitPageSize ;
			// Ceiling division: with a page size of 1000 and 2500 keys, count is 2 + 1 = 3.
			count = (int) (pkCount / pageSize) + (pkCount % pageSize > 0 ? 1 : 0);
		}else if(pkCount>0) {
			pageSize = pkCount;
			count = 1;
		}else {
			count=0;
		}
		
		splitList= new ArrayList<>(count);
		if(count>0) {
			// The last page holds the remainder, or a full page when the count divides evenly:
			// 2500 keys give 500, 2000 keys give 1000.
			lastPageSize=((pkCount % pageSize )>0?(pkCount % pageSize):pageSize);
			sql.setLength(0);
			sql.append("select top 1 ").append(" fid from ").append(mainMvTable)
				.append(" where findex =?").append(" order by fid asc ");
			// The smallest and largest fid become the head of the first page and the tail of the
			// last page; 0L is used if no row comes back.
			Object firstPk=DB.query(configuration.getFromRoute(), sql.toString(), new Object[] {index},rs->{
				if (rs.next()) {
					return rs.getObject(1);
				}
				return 0L;
			});	
			sql.setLength(0);
			sql.append("select top 1 ").append(" fid from ").append(mainMvTable)
				.append(" where findex =?").append(" order by fid desc ");
			
			Object endPk=DB.query(configuration.getFromRoute(), sql.toString(), new Object[] {index},rs->{
				if (rs.next()) {
					return rs.getObject(1);
				}
				return 0L;
			});	
			
			// All SplitInfo objects exist before the range loop, because each step also writes the
			// head key of the following page.
			for (int i = 0; i < count; i++) {
				SplitInfo splitInfo = new SplitInfo();
				splitList.add(splitInfo);
				splitInfo.setIndex(index);
				splitInfo.setPageNum(i + 1);
				PairPk pairPk= new PairPk();
				splitInfo.setPairPk(pairPk);
			}
			Object lastPk=firstPk;
			for (int i = 0; i < count; i++) {
				SplitInfo curInfo= splitList.get(i);		
				if(i==0) {
					curInfo.getPairPk().setHeadPk(firstPk);
				}
				if (i == (count - 1)) {
					curInfo.setPageSize(lastPageSize);
					curInfo.getPairPk().setTailPk(endPk);
				}else {
					curInfo.setPageSize(pageSize);
					SplitInfo nextInfo=splitList.get(i+1);
					sql.setLength(0);
					// Starting from lastPk, the first row read becomes this page's tail and the
					// second becomes the next page's head, which is returned as lastPk for the
					// next step; with a page size of 1000 these are the 1000th and 1001st keys
					// from lastPk.
					sql.append("select top 2,").append(pageSize-1).append(" fid from ").append(mainMvTable)
						.append(" where findex = ? ")			
						.append(" and fid >= ? ")
						 .append(" order by fid asc ");
					lastPk=DB.query(configuration.getFromRoute(), sql.toString(), new Object[] {index,lastPk},rs->{
						int rowNo=0;
						Object nextHeadPk=0;
						while(rs.next()) {
							Object value=rs.getObject(1);
							if(rowNo==0) {
								curInfo.getPairPk().setTailPk(value);
							}else {
								nextInfo.getPairPk().setHeadPk(value);
								nextHeadPk=value;
							}
							rowNo++;
						}
						return nextHeadPk;
					});
				}
			}
		}
		return splitList;
	
	}
		

	
	/**
	 * The parent counts as complete once its node is no longer TASKSTART, TBSTRUCTCHK or PKINSERT.
	 */
	private boolean isParentComplete() {
		ArchiveTaskEntity archiveTaskEntity=ArchiveTaskRepository.get().loadTask(taskEntity.getParentid());
		if(archiveTaskEntity.getTasknode()==ArchiveTaskNodeEnum.TASKSTART 
			|| archiveTaskEntity.getTasknode()==ArchiveTaskNodeEnum.TBSTRUCTCHK
			|| archiveTaskEntity.getTasknode()==ArchiveTaskNodeEnum.PKINSERT) {
			return false;
		}else {
			return true;
		}
	}
	
}
