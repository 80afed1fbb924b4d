/*
 * Builds the database migration settings for one archive task. The constructor picks or builds an
 * ArchiveConfigEntity according to the task type and rejects ES route types. It then derives the
 * config list, grouping, sort keys, source and target routes, cascade relations and index
 * definitions. Unarchive tasks read from the archive route and write to the entity's own route,
 * while the other types go the other way. The sharding helpers list the main table's shard indexes
 * in ascending order, so callers walk shards with getFirstShardingIndex and then
 * getNextShardingIndex until -1.
 */
package kd.bos.archive.task.config;

import com.google.common.collect.Multimap;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;

import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.entity.ArchiveCascadeConfigEntity;
import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.entity.ArchiveEntityEntity;
import kd.bos.archive.entity.ArchiveIndexConfigEntity;
import kd.bos.archive.entity.ArchiveTaskEntity;
import kd.bos.archive.enums.ArchiveConfigFilterTypeEnum;
import kd.bos.archive.enums.ArchiveTaskTypeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.framework.plugin.ArchivePlugin;
import kd.bos.archive.mq.ArchiveLogPublish;
import kd.bos.archive.repository.ArchiveCascadeConfigRepository;
import kd.bos.archive.repository.ArchiveConfigRepository;
import kd.bos.archive.repository.ArchiveEntityRepository;
import kd.bos.archive.repository.ArchiveIndexConfigRepository;
import kd.bos.bundle.BosRes;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveRouteType;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableManager;
import kd.bos.xdb.tablemanager.TableName;

public final class DBConfiguration extends BaseConfiguration {
    /**
     * Null for DATACLEAN tasks. Otherwise it is the entity's own route when the config names
     * "cur_database", or else the named route.
     */
    private DBRoute archiveRoute;
    /**
     * Target of the migration: archiveRoute for forward tasks, the entity's own route for
     * UNARCHIVE.
     */
    private DBRoute toRoute;
    private ArchivePlugin archivePlugin;
    private List<ArchiveConfig> configs;
    private Multimap<ArchiveConfig, ArchiveConfig> multimap;
    private TreeSet<ArchiveConfig> sortKey;
    private Map<String, ArchiveConfig> reverseKeyMap;
    private ArchiveConfig mainArchiveConfig;
    private boolean isXdb;
    private ArchiveCascadeConfigEntity cascadeConfigEntity;
    private ArchiveCascadeConfigEntity parentCascadeConfigEntity;
    private List<ArchiveCascadeConfigEntity> childCascadeConfigs;
    private ArchiveIndexConfigEntity indexConfigEntity;
    private ArchiveIndexDefine[] archiveIndexDefines;
    /**
     * Starts null and is only changed through setMaxModifytime by callers.
     */
    private Date maxModifytime = null;

    /**
     * One permit, so at most one holder at a time can run the split temp-table cleanup guarded by
     * it.
     */
    private transient Semaphore splitTempCleanSemaphore = new Semaphore(1);

    public DBConfiguration(ArchiveTaskEntity taskEntity) {
        super(taskEntity);
        this.taskEntity = taskEntity;
        this.entitynumber = taskEntity.getEntitynumber();
        // 解挂任务-初始化配置
        if(ArchiveTaskTypeEnum.UNARCHIVE
                == taskEntity.getTasktype()){
            // For UNARCHIVE the task's configid names an archive entity record, not a config. A
            // config is built here with suffix 0 and route type forced to DB, so the ES check
            // below cannot reject it.
            ArchiveEntityEntity entityEntity = ArchiveEntityRepository.get().loadArchiveEntity(taskEntity.getConfigid());
            ArchiveConfigEntity archiveConfigEntity = new ArchiveConfigEntity();
            archiveConfigEntity.setSuffix(0);
            // Child tasks (parentid not 0) use their own entity number, while root tasks take the
            // number stored on the archive entity.
            if(taskEntity.getParentid()!=0){
                archiveConfigEntity.setEntitynumber(taskEntity.getEntitynumber());
            }
            else{
                archiveConfigEntity.setEntitynumber(entityEntity.getEntitynumber());
            }
            archiveConfigEntity.setArchiveRoute(entityEntity.getArchiveRoute());
            archiveConfigEntity.setRouteType(ArchiveRouteType.DB);
            configEntity = archiveConfigEntity;
        }
        // 补采任务-初始化配置
        else if(ArchiveTaskTypeEnum.DATASYNC
                == taskEntity.getTasktype()){
            // 1.转存配置
            ArchiveConfigEntity parentEntity = ArchiveConfigRepository.get().loadConfig(taskEntity.getConfigid());
            // 2.补采后的配置
            ArchiveConfigEntity archiveConfigEntity = new ArchiveConfigEntity();
            // A DATASYNC config inherits only the archive route from the loaded parent config. The
            // route type is left at whatever a new ArchiveConfigEntity holds.
            archiveConfigEntity.setSuffix(0);
            archiveConfigEntity.setEntitynumber(taskEntity.getEntitynumber());
            archiveConfigEntity.setArchiveRoute(parentEntity.getArchiveRoute());
            configEntity = archiveConfigEntity;
        }
        // 转存任务-初始化配置
        else if(ArchiveTaskTypeEnum.ARCHIVE
                == taskEntity.getTasktype() || ArchiveTaskTypeEnum.DATACLEAN == taskEntity.getTasktype()){
            // ARCHIVE and DATACLEAN share this path. A child task gets a fresh config copying
            // route, logic suffix, route type and moving type, but not the filter settings.
            ArchiveConfigEntity curConfigEntity = ArchiveConfigRepository.get().loadConfig(taskEntity.getConfigid());
            if(taskEntity.getParentid() != 0){
                // 对于子实体新建配置
                ArchiveConfigEntity childConfig = new ArchiveConfigEntity();
                childConfig.setEntitynumber(taskEntity.getEntitynumber());
                childConfig.setArchiveRoute(curConfigEntity.getArchiveRoute());
                childConfig.setLogicSuffix(curConfigEntity.getLogicSuffix());
                childConfig.setRouteType(curConfigEntity.getRouteType());
                childConfig.setMovingType(curConfigEntity.getMovingType());
                configEntity = childConfig;
            }
            else{
                configEntity = curConfigEntity;
            }
            // For a root task this writes suffix 0 onto the entity returned by the repository
            // itself, not onto a copy made here.
            configEntity.setSuffix(0);
            // 处理下自定义筛选条件
            if(ArchiveConfigFilterTypeEnum.CUSTOM == configEntity.getFilterType()){
                // The plugin is only created for CUSTOM filters, so getArchivePlugin returns null
                // for other filter types.
                archivePlugin = cast2ArchivePlugin(ArchiveUtil.getCondition(configEntity));
                // Only ARCHIVE tasks notify the plugin; DATACLEAN builds it but skips the call.
                if (ArchiveTaskTypeEnum.ARCHIVE == taskEntity.getTasktype() && archivePlugin != null) {
                    try {
                        // The last argument joins the archive route and logic suffix into one
                        // string. Any Throwable is logged with its stack trace and swallowed, so
                        // construction continues.
                        archivePlugin.callScheduleInfo(taskEntity.getEntitynumber(), taskEntity.getId(), taskEntity.getSchedulercdid(),configEntity.getArchiveRoute()+configEntity.getLogicSuffix());
                    } catch (Throwable e) {
                        StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                        String error = MessageFormat.format("ArchiveTaskHandler callScheduleInfo error, taskId:{0}, entitynumber:{1}, errorinfo:{2}",
                                taskEntity.getId(), taskEntity.getEntitynumber(), sw.toString());
                        ArchiveUtil.logError(error, e);
                    }
                }
            }
        }

        // 从原库-》归档库迁移
        // 暂时不支持ES
        if(configEntity.getRouteType() == ArchiveRouteType.ES){
            // The error is logged, published to the task log under "MOVINGHANDLER", and then
            // thrown, which aborts construction.
            String error = MessageFormat.format("ArchiveTaskHandler Configuration init Failed,entitynumber:{0}, taskId:{1}, errorinfo:{2}",
                    taskEntity.getEntitynumber(),taskEntity.getId(),BosRes.get("bos-archive","DBConfiguration_0","日志表单ElasticSearch存储被关闭,请检查MC配置."));
            ArchiveUtil.logInfo(error);
            ArchiveLogPublish.get().publishLog(taskEntity.getId(), taskEntity.getEntitynumber(),error,"MOVINGHANDLER");
            throw ExceptionUtil.asRuntimeException(new RuntimeException(error));
        }

        this.configs = configEntity.toArchiveConfigs();
        // Metadata is resolved from the task's entity number, and the source route comes from that
        // entity's DB route key.
        this.rootDT = ORMConfiguration.innerGetDataEntityType(entitynumber, null);
        this.route = DBRoute.of(rootDT.getDBRouteKey());
        // 归档租户那一套-用于存储每个租户下的转存数据
        this.archiveRoute = (ArchiveTaskTypeEnum.DATACLEAN== taskEntity.getTasktype()) ? null :("cur_database".equals(configEntity.getArchiveRoute())?route:DBRoute.of(configEntity.getArchiveRoute()));
        this.multimap = configEntity.getGroupConfigs(this.configs);
        this.sortKey = configEntity.getSortConfigKey(this.multimap);
        this.reverseKeyMap = configEntity.getReverseKeyConfigs(this.multimap);
        // The first config is treated as the main one, so an empty list from toArchiveConfigs
        // fails here with an index error.
        this.mainArchiveConfig = configs.get(0);
        this.mainTable = mainArchiveConfig.getTable();

        // 级联关联实体
        cascadeConfigEntity = ArchiveCascadeConfigRepository.get().loadCascadeConfig(entitynumber);
        // Children are looked up only when the entity has its own cascade config. A parent is
        // loaded only when that config is not a root, so a root keeps parentCascadeConfigEntity
        // null.
        if(cascadeConfigEntity!=null){
            // 查询当前实体的子实体实体
            childCascadeConfigs = ArchiveCascadeConfigRepository.get().loadCascadeChildConfig(entitynumber);
            // 如果不是root -> 查询其所属父实体
            if(!isCascadeConfigRoot()){
                parentCascadeConfigEntity = ArchiveCascadeConfigRepository.get().loadCascadeConfig(cascadeConfigEntity.getParentnumber());
            }
        }
        // 索引配置
        indexConfigEntity = ArchiveIndexConfigRepository.get().loadIndexConfig(entitynumber);
        // One define per indexed property, kept in the same order. archiveIndexDefines stays null
        // when there is no index config or it lists no properties.
        if(indexConfigEntity!=null && indexConfigEntity.getIndicesProperties()!=null && indexConfigEntity.getIndicesProperties().length> 0 ){
            archiveIndexDefines = new ArchiveIndexDefine[indexConfigEntity.getIndicesProperties().length];
            int i =0;
            for(String p:indexConfigEntity.getIndicesProperties()){
                archiveIndexDefines[i] = ArchiveUtil.createIndexDefine(p,rootDT);
                i++;
            }
        }

        // 反归档时从归档库迁回原库
        if(taskEntity.getTasktype() == ArchiveTaskTypeEnum.UNARCHIVE){
            // UNARCHIVE reverses direction: data moves from the archive route back to the entity's
            // route.
            fromRoute = archiveRoute;
            toRoute = route;
        }
        else{
            fromRoute = route;
            toRoute = archiveRoute;
        }

        // Computed last because it needs mainTable, which is set above.
        this.isXdb = isXdbEntity();
    }

    public final boolean isXdbEntity() {
        // True only when XDB is enabled globally and the main table has a sharding config that is
        // enabled.
        if (DB.isXDBEnable()) {
            ShardingConfig mainConfig = XDBConfig.getShardingConfigProvider().getConfig(mainTable);
            if (mainConfig != null && mainConfig.isEnabled()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the smallest shard index, or -1 when there are none, which includes the case where
     * XDB is disabled.
     */
    public final long getFirstShardingIndex() throws Exception {
        List<Long> indexList = getShardingIndexs();
        if (indexList.isEmpty())
            return -1L;
        return indexList.get(0);

    }

    /**
     * Returns the index after curIndex in ascending order, or -1 at the end. If curIndex is not
     * found, the loop leaves curPos at 0, so with indexes [0,1,2] an unknown value returns 1, not
     * the first index. Because the list holds Long objects, == compares references, so a value
     * outside the small-integer cache may not match even when it is equal.
     */
    public final long getNextShardingIndex(long curIndex) throws Exception{
        List<Long> indexList = getShardingIndexs();
        if (indexList.isEmpty())
            return -1L;
        int size = indexList.size();
        int curPos = 0;
        for (int i = 0; i < size; i++) {
            if (indexList.get(i) == curIndex) {
                curPos = i;
                break;
            }
        }
        // With indexes [0,1,2], passing 1 returns 2 and passing 2 returns -1, which ends a shard
        // walk.
        if (curPos < size - 1)
            return indexList.get(curPos + 1);
        return -1L;

    }

    public final List<Long> getShardingIndexs() throws Exception {
        if (DB.isXDBEnable()) {
            // The table manager is queried inside a context bound to the from route, so an
            // unarchive task lists the shards held in the archive database.
            return DB.__setupExtContextForUsingXdbTableManager(getFromRoute(), false, () -> {
                TableManager tm = XDBConfig.getTableManager();
                List<String> shardingTables = Arrays.asList(tm.getShardingTable(mainTable));
                List<Long> indexList = new ArrayList<>(1);
                // Each physical table name is parsed to get its shard index. The list is then
                // sorted ascending so the first and next helpers walk shards in order.
                shardingTables.forEach(item -> indexList.add(TableName.of(item).getShardingIndex()));
                Collections.sort(indexList);
                return indexList;
            });
        }else {
            // Without XDB the list is empty, so both walkers return -1 at once.
            return new ArrayList<>(1);
        }
    }

    public boolean isCascadeConfigRoot(){
        // False when the entity has no cascade config at all.
        return cascadeConfigEntity !=null && cascadeConfigEntity.isRoot();
    }

    public DBRoute getArchiveRoute() {
        return archiveRoute;
    }

    public DBRoute getToRoute() {
        return toRoute;
    }

    public ArchivePlugin getArchivePlugin() {
        return archivePlugin;
    }

    public List<ArchiveConfig> getConfigs() {
        return configs;
    }

    public Multimap<ArchiveConfig, ArchiveConfig> getMultimap() {
        return multimap;
    }

    public TreeSet<ArchiveConfig> getSortKey() {
        return sortKey;
    }

    public Map<String, ArchiveConfig> getReverseKeyMap() {
        return reverseKeyMap;
    }

    public ArchiveConfig getMainArchiveConfig() {
        return mainArchiveConfig;
    }

    public boolean isXdb() {
        return isXdb;
    }

    public void setMaxModifytime(Date maxModifytime) {
        this.maxModifytime = maxModifytime;
    }

    public Date getMaxModifytime() {
        return maxModifytime;
    }

    public Semaphore getSplitTempCleanSemaphore() {
        return splitTempCleanSemaphore;
    }

    public ArchiveCascadeConfigEntity getCascadeConfigEntity() {
        return cascadeConfigEntity;
    }

    public ArchiveIndexDefine[] getArchiveIndexDefines() {
        return archiveIndexDefines;
    }

    public List<ArchiveCascadeConfigEntity> getChildCascadeConfigs() {
        return childCascadeConfigs;
    }

    public ArchiveCascadeConfigEntity getParentCascadeConfigEntity() {
        return parentCascadeConfigEntity;
    }

    public ArchiveIndexConfigEntity getIndexConfigEntity() {
        return indexConfigEntity;
    }

    /**
     * Replacing the index config does not rebuild archiveIndexDefines, which keeps the defines
     * built in the constructor.
     */
    public void setIndexConfigEntity(ArchiveIndexConfigEntity indexConfigEntity) {
        this.indexConfigEntity = indexConfigEntity;
    }
}
