/*
 * Brings the archive database's table structure in line with the business database, table by
 * table, for every config of the task. For each config, doArchive creates the archive table from
 * the business table when it is missing. When the table already exists, checkColumnSame adds the
 * columns the archive side lacks. Behind a flag, checkIndexSame first compares the primary key and
 * rebuilds it on any difference. It then uses findDelIndex and findLackedIndex to fill a shared
 * list of indexes to add, drops stale archive indexes, and adds the listed ones.
 */
package kd.bos.archive.task.service.db;

import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveTaskNodeEnum;
import kd.bos.archive.tablemanager.TableManager;
import kd.bos.archive.tablemanager.meta.Column;
import kd.bos.archive.tablemanager.meta.IndexColumnString;
import kd.bos.archive.tablemanager.meta.IndexInfo;
import kd.bos.archive.tablemanager.meta.PkInfo;
import kd.bos.archive.task.config.DBConfiguration;
import kd.bos.archive.task.service.TaskServiceAbst;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.util.DisCardUtil;
import kd.bos.util.JSONUtils;

public class TbStructureCheckService extends TaskServiceAbst {
	private final DBRoute route;
	
	private final DBRoute archiveRoute;
	
	private DBConfiguration configuration;
	
	/**
	 * Set only by the three-argument constructor and false otherwise; when true, doArchive leaves
	 * the progress record untouched.
	 */
	private boolean isTriggeredByPlugin;

	public TbStructureCheckService(ArchiveTaskEntity taskEntity,DBConfiguration configuration) {
		super(taskEntity, ArchiveTaskNodeEnum.TBSTRUCTCHK);
		this.configuration = configuration;
		route = this.configuration.getRoute();//业务库
		archiveRoute = this.configuration.getArchiveRoute();//归档库
	}
	
	public TbStructureCheckService(ArchiveTaskEntity taskEntity,DBConfiguration configuration,boolean isTriggeredByPlugin) {
		super(taskEntity, ArchiveTaskNodeEnum.TBSTRUCTCHK);
		this.configuration = configuration;
		route = this.configuration.getRoute();//业务库
		archiveRoute = this.configuration.getArchiveRoute();//归档库
		this.isTriggeredByPlugin = isTriggeredByPlugin;
	}
	

	@Override
	public boolean doArchive() throws Exception {
		boolean isCheckIndex = false;
		if(configuration.isXdb()) {
			DBType dbType = DB.getDBType(route);
			if(dbType != DBType.MySQL) {
				isCheckIndex = false;
			}
		}
		//一实体对多张表，需要遍历这些表
		for(ArchiveConfig archiveConfig : configuration.getConfigs()) {
		    String oriTable = archiveConfig.getTable();
		    String logicTable = archiveConfig.getLogicTable();
		    // Existence is checked on the archive route under the logical table name, while column
		    // and index data for the business side are read from route under the original table
		    // name.
		    boolean isExist = TableManager.get().existTable(archiveRoute, logicTable);
		    if(!isExist) {
			//存量表和对应归档库表不存在,直接创建
		    	TableManager.get().createCrossTable(route, archiveRoute, oriTable, logicTable,configuration.getConfigEntity().getLogicSuffix());
		    } else {
			//比较两边表结构
		    	checkColumnSame(oriTable, logicTable);
		    	if(isCheckIndex) {
		    		checkIndexSame(oriTable, logicTable);
		    	}
		     }
		    }
		// A run started by a plugin skips this, so mp is neither described nor stored.
		if(!isTriggeredByPlugin) {
			mp.setProgressDesc_1(BosRes.get("bos-archive", "TbStructureCheckService_0", "结构迁移完成", new Object[0]));
			mp.setToPk(null);
			mp.store();
		}
		return false;
	}

	/**
	 * Columns found missing on the archive side are added one at a time with the business-side
	 * definition. Columns from findSurplusColumn are only written to the log, so nothing is ever
	 * dropped from the archive table here.
	 */
	private void checkColumnSame(String oriTable, String logicTable) throws SQLException {
		List<Column> oriColumns = TableManager.get().getColumns(route, oriTable);
		List<Column> archiColumns = TableManager.get().getColumns(archiveRoute, logicTable);
		List<Column> lackedColumns = TableManager.get().findLackedColumn(oriColumns, archiColumns);
		if(lackedColumns.size() > 0) {
			for(Column column : lackedColumns) {
				TableManager.get().addColumn(archiveRoute, logicTable, column);
			}
		}
		List<Column> surplusColumn = TableManager.get().findSurplusColumn(oriColumns, archiColumns);
		if(surplusColumn.size() > 0) {
			if(log.isInfoEnabled()) {
				// Only the JSON serialization can throw IOException; it is discarded so a logging
				// failure cannot abort the structure check.
				try {
					log.warn(MessageFormat.format("TbStructureCheckService checkCloumnSame archiveRoute:{0},oriTable,{1},surplusColumn:{2}", archiveRoute.getRouteKey(),oriTable, JSONUtils.toString(surplusColumn)));
				} catch (IOException e) {
					DisCardUtil.discard();
				}
			}
		}
	}


	/**
	 * Works in two phases: primary key first, then secondary indexes, where indexes named like the
	 * business primary key are skipped so the first phase alone owns the key.
	 */
	private void checkIndexSame(String oriTable, String logicTable) throws SQLException {
		//主键检验比对
		PkInfo oriPkInfo = TableManager.get().getPkInfo(route, oriTable);
		PkInfo archiPkInfo = TableManager.get().getPkInfo(archiveRoute, logicTable);
		if(log.isInfoEnabled()) {
			try {
				log.info(MessageFormat.format("TbStructureCheckService checkIndexSame route:{0},oriTable,{1},oriPkInfo:{2}", route.getRouteKey(),oriTable, JSONUtils.toString(oriPkInfo)));
				log.info(MessageFormat.format("TbStructureCheckService checkIndexSame archiveRoute:{0},oriTable,{1},archiPkInfo:{2}", archiveRoute.getRouteKey(),logicTable, JSONUtils.toString(archiPkInfo)));
			} catch (IOException e) {
				DisCardUtil.discard();
			}
		}
		// The key counts as modified if the names differ ignoring case, the column counts differ
		// (a null list counts as 0), or any position differs in sort direction or column name; for
		// example, business (FID, FSEQ) against archive (FID) gives 2 vs 1 and forces a rebuild.
		boolean isPkModify = false;/**比较主键信息的变化，如不一致则删除原主键重建*/
		if(!oriPkInfo.getIndexName().equalsIgnoreCase(archiPkInfo.getIndexName())) {
			isPkModify = true;
		}
		if(!isPkModify) {/**主键名称未修改，比较主键字段*/
			List<IndexColumnString> oriPkColumnList = oriPkInfo.getColumnNameList();
			List<IndexColumnString> archiPkColumnList = archiPkInfo.getColumnNameList();
			int oriSize = null != oriPkColumnList ? oriPkColumnList.size():0;
			int archiSize = null != archiPkColumnList ? archiPkColumnList.size():0;
			if(oriSize != archiSize) {
				isPkModify = true;
			}
			if(!isPkModify) {/**主键字段个数一致，比较主键字段具体信息*/
				// With equal sizes, a null list on either side means both are empty or null, so
				// the loop is skipped and the key stays unmodified.
				if(null != oriPkColumnList && null != archiPkColumnList) {
					for(int i = 0,n = oriSize; i < n; i++) {
						IndexColumnString oriColumn = oriPkColumnList.get(i);
						IndexColumnString archiColumn = archiPkColumnList.get(i);
						if(oriColumn.isAsc() ^ archiColumn.isAsc()) {/**主键升序标识不一致*/
							isPkModify = true;
							break;
						}
						else {
							if(!oriColumn.getColumn().equalsIgnoreCase(archiColumn.getColumn())) {
								isPkModify = true;
								break;
							}
						}
					}
				}
			}
		}
		if(isPkModify) {
			// The old archive key is dropped only when it has a name; the new key is then always
			// created from the business key definition.
			if(null != archiPkInfo.getIndexName()) {/**存在主键则删除主键*/
				TableManager.get().dropPkIndex(archiveRoute, logicTable, archiPkInfo.getIndexName());
			}
			TableManager.get().createPkIndex(archiveRoute, logicTable, oriPkInfo,-1,configuration.getConfigEntity().getLogicSuffix());
		}
		List<IndexInfo> oriIndexs = TableManager.get().getIndexInfos(route, oriTable);
		List<IndexInfo> archiIndexs = TableManager.get().getIndexInfos(archiveRoute, logicTable);
		if(log.isInfoEnabled()) {
			try {
				log.info(MessageFormat.format("TbStructureCheckService checkIndexSame route:{0},oriTable,{1},oriIndexs:{2}", route.getRouteKey(),oriTable, JSONUtils.toString(oriIndexs)));
				log.info(MessageFormat.format("TbStructureCheckService checkIndexSame archiveRoute:{0},oriTable,{1},archiIndexs:{2}", archiveRoute.getRouteKey(),logicTable, JSONUtils.toString(archiIndexs)));
			} catch (IOException e) {
				DisCardUtil.discard();
			}
		}
		// This list is filled by both finders. findDelIndex adds business-side versions of changed
		// indexes, and findLackedIndex adds indexes missing on the archive side.
		List<IndexInfo> modifyIndexs = new ArrayList<IndexInfo>(3);
		// Both finders run before anything changes. Drops happen before adds, so an index whose
		// definition changed is dropped and then recreated under the same name without a name
		// clash.
		List<IndexInfo> delIndexs = findDelIndex(oriIndexs, archiIndexs, modifyIndexs);
		findLackedIndex(oriIndexs, archiIndexs, modifyIndexs);
		if(delIndexs.size() > 0) {
			for(IndexInfo indexInfo : delIndexs) {
				/**主键由主键的增删逻辑进行处理*/
				if(indexInfo.getIndexName().equalsIgnoreCase(oriPkInfo.getIndexName())) {
					continue;
				}
				TableManager.get().dropIndex(archiveRoute, logicTable, indexInfo.getIndexName());
			}
		}
		if(modifyIndexs.size() > 0) {
			for(IndexInfo indexInfo : modifyIndexs) {
				/**主键由主键的增删逻辑进行处理*/
				if(indexInfo.getIndexName().equalsIgnoreCase(oriPkInfo.getIndexName())) {
					continue;
				}
				TableManager.get().addIndex(archiveRoute, logicTable, indexInfo);
			}
		}
	}
	
	/**
	 * For each archive index, finds the business index with the same name, ignoring case. If there
	 * is none, the archive index is surplus and goes to the delete list. If one exists but differs
	 * in uniqueness, column count, or any position's direction or column name, the archive version
	 * is deleted and the business version is appended to modifyIndex. Example: archive idx_a
	 * unique, business idx_a non-unique gives delete idx_a, then add the business idx_a.
	 */
	private List<IndexInfo> findDelIndex(List<IndexInfo> oriIndexs,List<IndexInfo> archiIndexs,List<IndexInfo> modifyIndex) {
		List<IndexInfo> delIndex = new ArrayList<IndexInfo>();
		for(IndexInfo outer : archiIndexs) {
			boolean isSurplus = true;
			boolean isModified = false;
			for(IndexInfo inner : oriIndexs) {
				if(!inner.getIndexName().equalsIgnoreCase(outer.getIndexName())) {
					continue;
				}
				isSurplus = false;
				if(outer.isUnique() ^ inner.isUnique()) {/**唯一标识不一致*/
					isModified = true;
					modifyIndex.add(inner);
					break;
				}
				List<IndexColumnString> outerColumnList = outer.getColumnNameList();
				List<IndexColumnString> innerColumnList = inner.getColumnNameList();
				if(outerColumnList.size() != innerColumnList.size()) {/**索引字段列数量不一致*/
					isModified = true;
					modifyIndex.add(inner);
					break;
				}
				for(int i = 0,n = outerColumnList.size(); i < n; i++) {
					IndexColumnString outerColumn = outerColumnList.get(i);
					IndexColumnString innerColumn = innerColumnList.get(i);
					if(outerColumn.isAsc() ^ innerColumn.isAsc()) {/**升序标记不一致*/
						isModified = true;
						modifyIndex.add(inner);
						break;
					}
					if(!outerColumn.getColumn().equalsIgnoreCase(innerColumn.getColumn())) {
						/**索引字段信息不一致*/
						isModified = true;
						modifyIndex.add(inner);
						break;
					}
				}
				// Stops at the first same-named business index, so only that one is compared.
				break;
			}
			if(isModified) {
				delIndex.add(outer);
			}
			if(isSurplus) {
				delIndex.add(outer);
			}
		}
		return delIndex;
	}
	
	/**
	 * Appends each business index that has no same-named archive index and returns the same list
	 * it was given. Changed indexes were already added by findDelIndex; their names exist on the
	 * archive side, so they are not added twice.
	 */
	private List<IndexInfo> findLackedIndex(List<IndexInfo> oriIndexs,List<IndexInfo> archiIndexs,List<IndexInfo> modifyIndexs) {
		for(IndexInfo outer : oriIndexs) {
			boolean isLacked = true;
			for(IndexInfo inner : archiIndexs) {
				if(inner.getIndexName().equalsIgnoreCase(outer.getIndexName())) {
					isLacked = false;
					break;
				}
			}
			if(isLacked) {
				modifyIndexs.add(outer);
			}
		}
		return modifyIndexs;
	}

}
