/*
 * Manages archive rule records of entity "bos_cbs_archi_config". It creates rules for an entity
 * with either a bill filter or a custom plugin class, reads them back as ArchiveRule objects,
 * changes their condition or archive database, switches them on and off, deletes them, and
 * maintains their basedata reference rows. Reads and writes go through reflective handles in
 * EntityCoreInvokeUtils, all bound to one entity type that is resolved once when the class loads.
 * Creation and both update paths meet in saveRuleConfig, which builds a one-key JSON condition,
 * inserts or updates the record, and reloads it. Edits other than enable and disable are refused
 * while a rule's enable flag is "1".
 */
package kd.bos.archive.api.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.archive.ArchiveManager;
import kd.bos.archive.ArchiveUtil;
import kd.bos.archive.api.ArchiveApiConstant;
import kd.bos.archive.api.dto.ArchiveBasedata;
import kd.bos.archive.api.dto.ArchiveDatabase;
import kd.bos.archive.api.dto.ArchiveRule;
import kd.bos.archive.api.factory.ArchiveApiFactory;
import kd.bos.archive.api.service.ArchiveRuleApi;
import kd.bos.archive.api.util.EntityCoreInvokeUtils;
import kd.bos.archive.entity.ArchiveBillSetEntity;
import kd.bos.archive.entity.ArchiveConfigRefbdEntity;
import kd.bos.archive.enums.ArchiveConfigFilterTypeEnum;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.framework.plugin.ArchivePlugin;
import kd.bos.archive.repository.ArchiveBillSetRepository;
import kd.bos.archive.repository.ArchiveConfigRefbdRepository;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.archive.ArchiveInfo;
import kd.bos.db.archive.LogicArchiveRoute;
import kd.bos.db.archive.MCArchive;
import kd.bos.db.archive.RouteInfo;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * Singleton reached through get(); it holds no per-call state, so the same instance serves every
 * caller.
 */
public class ArchiveRuleApiImpl implements ArchiveRuleApi, ArchiveApiConstant {

    /**
     * Shared ORM used to create blank objects, run queries and look up entity types.
     */
    private final static ORM orm = ORM.create();
    /**
     * Entity type of the archive rule form, passed as the type argument to every reflective reader
     * and writer call in this class.
     */
    public final static Object dataEntityType;

    static {
        // Any failure resolving the type is rethrown unchecked from the static initializer, so the
        // class fails to initialize and none of its methods can run.
        try {
            dataEntityType = EntityCoreInvokeUtils.getDataEntityType.invoke(null, "bos_cbs_archi_config");
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * Checks that the entity may be archived and that the database belongs to it before building
     * anything, then hands saveRuleConfig a blank object, which it inserts because its id reads as
     * 0.
     */
    @Override
    public ArchiveRule addByCustom(String entityNumber, ArchiveDatabase archiveDatabase, String customPluginClass) {
        DynamicObject billSet = validateEntityAndRetBillSet(entityNumber);
        assertArchiveDatabaseCanUse(entityNumber,archiveDatabase);
        DynamicObject ruleConfig = orm.newDynamicObject("bos_cbs_archi_config");
        return saveRuleConfig(ArchiveConfigFilterTypeEnum.CUSTOM, billSet, ruleConfig, entityNumber, archiveDatabase, null, customPluginClass);
    }

    /**
     * Same flow as addByCustom, but the filter text is stored under the bill filter type; an empty
     * filter here ends in the "both null" error, because no plugin class is passed.
     */
    @Override
    public ArchiveRule addByBill(String entityNumber, ArchiveDatabase archiveDatabase, String filterCondition) {
        DynamicObject billSet = validateEntityAndRetBillSet(entityNumber);
        assertArchiveDatabaseCanUse(entityNumber,archiveDatabase);
        DynamicObject ruleConfig = orm.newDynamicObject("bos_cbs_archi_config");
        return saveRuleConfig(ArchiveConfigFilterTypeEnum.BILL, billSet, ruleConfig, entityNumber, archiveDatabase, filterCondition, null);
    }

    /**
     * Selects only rules whose moving type is ARCHIVE, collects their primary keys, then loads the
     * full objects in one batch call before converting each to an ArchiveRule.
     */
    @Override
    public List<ArchiveRule> findAll() {
        QFilter movingTypeFilter = new QFilter("movingtype", "=", ArchiveConfigMovingTypeEnum.ARCHIVE.getKey());
        DynamicObjectCollection queryCol = orm.query("bos_cbs_archi_config", movingTypeFilter.toArray());
        // A null query result becomes an empty collection, so the batch load receives an empty key
        // array.
        queryCol = Optional.ofNullable(queryCol).orElseGet(DynamicObjectCollection::new);
        Object[] pkList = queryCol.stream()
                .map(DataEntityBase::getPkValue).toArray();
        try {
            DynamicObject[] queryObjs = (DynamicObject[])EntityCoreInvokeUtils.businessDataReader_load
                    .invoke(null, pkList, dataEntityType, Boolean.TRUE);
            return Arrays.stream(queryObjs).map(this::convert2Pojo).collect(Collectors.toList());
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    @Override
    public ArchiveRule find(long id) {
        return convert2Pojo(findDynamicObjectById(id));
    }

    /**
     * Replaces both the archive database and the plugin condition, after the same checks as
     * creation.
     */
    @Override
    public void updateByCustom(long id, ArchiveDatabase archiveDatabase, String customPluginClass) {
        updateRule0(id, ArchiveConfigFilterTypeEnum.CUSTOM, archiveDatabase, null,customPluginClass);
    }

    /**
     * Keeps the rule's current archive database and replaces only the plugin condition.
     */
    @Override
    public void updateByCustom(long id, String customPluginClass) {
        updateCondition0(id, ArchiveConfigFilterTypeEnum.CUSTOM, null, customPluginClass);
    }

    @Override
    public void updateByBill(long id, ArchiveDatabase archiveDatabase, String filterCondition) {
        updateRule0(id, ArchiveConfigFilterTypeEnum.BILL, archiveDatabase, filterCondition,null);
    }

    @Override
    public void updateByBill(long id, String filterCondition) {
        updateCondition0(id, ArchiveConfigFilterTypeEnum.BILL, filterCondition, null);
    }

    /**
     * The entity number is read from the stored rule, so a caller cannot move a rule to another
     * entity. The entity is re-validated because it may have stopped being archivable since the
     * rule was created.
     */
    private void updateRule0(long id, ArchiveConfigFilterTypeEnum filterTypeEnum, ArchiveDatabase archiveDatabase, String filterCondition, String customPluginClass) {
        DynamicObject ruleConfig = findDynamicObjectById(id);
        assertCanEdit(ruleConfig);
        String entityNumber = ruleConfig.getString("entitynumber");
        DynamicObject billSet = validateEntityAndRetBillSet(entityNumber);
        assertArchiveDatabaseCanUse(entityNumber,archiveDatabase);
        saveRuleConfig(filterTypeEnum, billSet, ruleConfig, entityNumber, archiveDatabase, filterCondition,customPluginClass);
    }

    /**
     * Reuses the rule's stored archive database and skips the database check, since the database
     * does not change. The rule must already have a group set, because it is dereferenced
     * directly.
     */
    private void updateCondition0(long id, ArchiveConfigFilterTypeEnum filterTypeEnum, String filterCondition, String customPluginClass) {
        DynamicObject ruleConfig = findDynamicObjectById(id);
        assertCanEdit(ruleConfig);
        String entityNumber = ruleConfig.getString("entitynumber");
        long databaseID = ruleConfig.getDynamicObject("group").getLong("id");
        ArchiveDatabase archiveDatabase = ArchiveApiFactory.getArchiveDatabaseApi().find(databaseID);
        DynamicObject billSet = validateEntityAndRetBillSet(entityNumber);
        saveRuleConfig(filterTypeEnum, billSet, ruleConfig, entityNumber, archiveDatabase, filterCondition,customPluginClass);
    }

    /**
     * Unlike saveRuleConfig, this writes only the group field and leaves the modifier and modify
     * time unchanged. It also does not re-validate the entity.
     */
    @Override
    public void updateArchiveDatabase(long id, ArchiveDatabase archiveDatabase) {
        DynamicObject ruleConfig = findDynamicObjectById(id);
        assertCanEdit(ruleConfig);
        assertArchiveDatabaseCanUse(ruleConfig.getString("entitynumber"), archiveDatabase);
        ruleConfig.set("group", archiveDatabase.getId());
        try {
            EntityCoreInvokeUtils.businessDataWriter_update.invoke(null, dataEntityType, new Object[]{ruleConfig});
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * There is no assertCanEdit here, so enabling an already enabled rule simply writes "1" again.
     * The only precondition is that an archive database is set.
     */
    @Override
    public void enable(long id) {
        DynamicObject ruleConfig = findDynamicObjectById(id);
        DynamicObject group = ruleConfig.getDynamicObject("group");
        if (Objects.isNull(group)) {
            throw ExceptionUtil.wrap(ResManager.loadKDString("启用失败，未配置归档库。", "ArchiveRuleApiImpl_11", "bos-archive"));
        }
        ruleConfig.set("enable", "1");
        try {
            EntityCoreInvokeUtils.businessDataWriter_update.invoke(null, dataEntityType, new Object[]{ruleConfig});
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * The scheduler check runs before the rule is loaded. There is no enable check, because
     * disabling is how a rule becomes editable again.
     */
    @Override
    public void disable(long id) {
        //检查调度任务是否在执行该配置
        if (!ArchiveManager.get().checkConfigEnd(id)) {
            throw ExceptionUtil.wrap(ResManager.loadKDString("调度任务正在运行该配置，不允许操作。", "ArchiveRuleApiImpl_14", "bos-archive"));
        }
        DynamicObject ruleConfig = findDynamicObjectById(id);
        ruleConfig.set("enable", "0");
        try {
            EntityCoreInvokeUtils.businessDataWriter_update.invoke(null, dataEntityType, new Object[]{ruleConfig});
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * Deletion needs the rule to be disabled and to have no rows in the schedule entry table that
     * point to it.
     */
    @Override
    public void delete(long id) {
        DynamicObject queryObj = findDynamicObjectById(id);
        assertCanEdit(queryObj);
        String sql = "select count(*) from t_cbs_archi_scheduleentry where fconfigid = ?";
        // The result handler yields true only when a row comes back and its count is above 0.
        boolean hasRef = DB.query(DBRoute.base, sql, new Object[]{id}, rs -> rs.next() && rs.getLong(1) > 0L);
        if (hasRef) {
            throw ExceptionUtil.wrap(ResManager.loadKDString("被归档调度计划引用，不可删除。", "ArchiveRuleApiImpl_12", "bos-archive"));
        }
        try {
            EntityCoreInvokeUtils.businessDataWriter_delete.invoke(null, dataEntityType, new Object[]{id});
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * Refuses enabled rules and duplicate numbers, then inserts one reference row. Its display
     * name is derived from the basedata number.
     */
    @Override
    public void addBasedata(long id, ArchiveBasedata basedata) {
        DynamicObject queryObj = findDynamicObjectById(id);
        assertCanEdit(queryObj);
        String number = basedata.getNumber();
        String name = ArchiveUtil.getDisplayName(number);
        if (existsBasedata(id, number)) {
            throw ExceptionUtil.wrap(ResManager.loadKDString("基础资料已存在，请不要重复添加。", "ArchiveRuleApiImpl_0", "bos-archive"));
        }
        // The new row takes the next sequence number: if the current maximum is 3, the row gets 4.
        int maxSeq = ArchiveConfigRefbdRepository.get().getMaxSeq(id, number);
        // The order of these values must match the column order expected by insertLackedNum; the
        // number appears twice in that order.
        Object[] params = {id, ID.genLongId(), ++maxSeq, number, name, number, "1", basedata.getTimeAttr()};
        List<Object[]> paramsList = new ArrayList<>();
        paramsList.add(params);
        ArchiveConfigRefbdRepository.get().insertLackedNum(paramsList);
    }

    /**
     * Only needs the rule to be editable; it does not check that the number exists first.
     */
    @Override
    public void deleteBasedata(long id, String bdNumber) {
        assertCanEdit(findDynamicObjectById(id));
        ArchiveConfigRefbdRepository.get().deleteBasedata(id, bdNumber, false);
    }

    /**
     * Only the time attribute of an existing reference changes. An unknown number raises an error
     * instead of being inserted.
     */
    @Override
    public void updateBasedata(long id, ArchiveBasedata basedata) {
        DynamicObject queryObj = findDynamicObjectById(id);
        assertCanEdit(queryObj);
        String number = basedata.getNumber();
        if (!existsBasedata(id, number)) {
            throw ExceptionUtil.wrap(ResManager.loadKDString("基础资料不存在。", "ArchiveRuleApiImpl_13", "bos-archive"));
        }
        ArchiveConfigRefbdRepository.get().updateTimeAttr(id, number, basedata.getTimeAttr());
    }

    @Override
    public boolean existsBasedata(long id, String number) {
        return ArchiveConfigRefbdRepository.get().existBasedata(id, number);
    }

    /**
     * Maps each stored reference to its number and time attribute only. It applies no enable
     * check.
     */
    @Override
    public List<ArchiveBasedata> findAllBasedata(long id) {
        List<ArchiveConfigRefbdEntity> archiveConfigRefbdEntities = ArchiveConfigRefbdRepository.get().loadConfigRefbdList(id);
        return archiveConfigRefbdEntities.stream()
                .map(entity -> new ArchiveBasedata(entity.getBdnumber(), entity.getTimeAttr()))
                .collect(Collectors.toList());
    }

    /**
     * Only the exact value "1" blocks changes; "0" and null both pass.
     */
    private void assertCanEdit(DynamicObject queryObj) {
        String enable = queryObj.getString("enable");
        if (Objects.equals(enable, "1")) {
            throw ExceptionUtil.wrap(ResManager.loadKDString("已启用，不能允许操作。", "ArchiveRuleApiImpl_1", "bos-archive"));
        }
    }

    /**
     * Turns the chosen filter into a one-key JSON object that maps the filter type key to either
     * the filter text or the plugin class name. A non-empty filter wins over the plugin class. A
     * record whose id is 0 is fully populated and saved; any other record has only its condition,
     * group and audit fields updated. Either way the record is reloaded from storage and returned.
     */
    private ArchiveRule saveRuleConfig(ArchiveConfigFilterTypeEnum filterTypeEnum, DynamicObject billSet,
                                       DynamicObject ruleConfig, String entityNumber, ArchiveDatabase archiveDatabase,
                                       String filter,String customPluginClass) {
        // A fresh id is generated on every call but is used only on the insert path.
        long id = ID.genLongId();
        String filterType = filterTypeEnum.getKey();
        RequestContext rc = RequestContext.get();
        long userId = rc.getCurrUserId();
        // With no current user, the context user is set to "0", and the local userId, still 0, is
        // written as creator and modifier.
        if (userId == 0) {
            rc.setUserId("0");
        }
        String condition;
        // For filter type key K and filter f the stored condition is {"K":"f"}. The description
        // holds the filter after parsing it against the entity, so a filter that cannot be parsed
        // stops the save before anything is written.
        if (!StringUtils.isEmpty(filter)) {
            Map<String, Object> map = new HashMap<>(2);
            map.put(filterType, filter);
            ruleConfig.set("conditiondesc", ArchiveUtil.parse2QFilter(entityNumber, filter).toString());
            JSONObject jsonObject = new JSONObject(map);
            condition = jsonObject.toString();
        } else {
            if(customPluginClass == null){
                throw ExceptionUtil.wrap(ResManager.loadKDString("参数 filterCondition 和 customPluginClass 不能同时为null。", "ArchiveRuleApiImpl_6", "bos-archive"));
            }
            Map<String, Object> map = new HashMap<>(2);
            try {
                // The class must be a strict subtype of ArchivePlugin; the second test rejects
                // ArchivePlugin itself. One instance is created and discarded only to prove that a
                // public no-arg constructor works.
                Class<?> archivePluginClazz = Class.forName(customPluginClass);
                if (!ArchivePlugin.class.isAssignableFrom(archivePluginClazz)
                        || archivePluginClazz.isAssignableFrom(ArchivePlugin.class)) {
                    throw ExceptionUtil.wrap(ResManager.loadKDString("插件类请实现 kd.bos.archive.framework.plugin.ArchivePlugin 接口。", "ArchiveRuleApiImpl_2", "bos-archive"));
                }
                archivePluginClazz.newInstance();
            } catch (ClassNotFoundException e) {
                throw ExceptionUtil.wrap(ResManager.loadKDString("插件类 %s 不存在。", "ArchiveRuleApiImpl_3", "bos-archive", customPluginClass), e);
            } catch (IllegalAccessException e) {
                throw ExceptionUtil.wrap(ResManager.loadKDString("插件类 %s 的无参构造函数必须使用 public 访问修饰符。", "ArchiveRuleApiImpl_4", "bos-archive", customPluginClass), e);
            } catch (InstantiationException e) {
                throw ExceptionUtil.wrap(ResManager.loadKDString("插件类 %s 实例化异常，请检查。", "ArchiveRuleApiImpl_5", "bos-archive", customPluginClass), e);
            }
            map.put(filterType, customPluginClass);
            JSONObject jsonObject = new JSONObject(map);
            condition = jsonObject.toString();
            // For plugin rules the description is the same JSON text as the condition.
            ruleConfig.set("conditiondesc", condition);
        }
        // Insert path: masterid equals the new id, the number is the entity number, the name comes
        // from the bill set, and the rule starts disabled.
        if (ruleConfig.getLong("id") == 0L) {
            ruleConfig.set("id", id);
            ruleConfig.set("masterid", id);
            ruleConfig.set("billset", billSet.getPkValue());
            ruleConfig.set("entitynumber", entityNumber);
            ruleConfig.set("number", entityNumber);
            ruleConfig.set("name", billSet.getLocaleString("name"));
            ruleConfig.set("filtertype", filterType);
            ruleConfig.set("movingtype", "0");
            ruleConfig.set("conditiontype", "0");
            ruleConfig.set("condition", condition);
            ruleConfig.set("syncbasedata", true);
            ruleConfig.set("enable", "0");
            ruleConfig.set("status", "C");
            ruleConfig.set("group", archiveDatabase.getId());
            // 审计信息设置
            Date now = new Date();
            ruleConfig.set("creator", userId);
            ruleConfig.set("modifier", userId);
            ruleConfig.set("createtime", now);
            ruleConfig.set("modifytime", now);
            // Basedata entries are built only when a rule is created; later updates leave the
            // existing entries alone.
            buildBDEntry(entityNumber, ruleConfig);
            try {
                EntityCoreInvokeUtils.businessDataWriter_save.invoke(null, dataEntityType, new Object[]{ruleConfig});
            } catch (Exception e) {
                throw ExceptionUtil.wrap(e);
            }
        } else {
            // Update path: the bill set, name and number keep their stored values, and
            // conditiondesc was already set above.
            ruleConfig.set("filtertype", filterType);
            ruleConfig.set("condition", condition);
            ruleConfig.set("group", archiveDatabase.getId());
            // 审计信息设置
            Date now = new Date();
            ruleConfig.set("modifier", userId);
            ruleConfig.set("modifytime", now);
            try {
                EntityCoreInvokeUtils.businessDataWriter_update.invoke(null, dataEntityType, new Object[]{ruleConfig});
            } catch (Exception e) {
                throw ExceptionUtil.wrap(e);
            }
        }
        // Reloading means the result holds the stored state, including the referenced bill set and
        // group objects, not just the fields set here.
        DynamicObject queryObj = findDynamicObjectById(ruleConfig.getLong("id"));
        return convert2Pojo(queryObj);
    }

    /**
     * Loads one rule by primary key; reflective failures are rethrown unchecked.
     */
    private DynamicObject findDynamicObjectById(long id) {
        try {
            return (DynamicObject) EntityCoreInvokeUtils.businessDataReader_loadSingle.invoke(null, id, dataEntityType);
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * The name falls back from the current locale to the "GLang" item and then to zh_CN. A missing
     * bill set or group becomes id 0. The master id is taken from the primary key, not from the
     * masterid field.
     */
    private ArchiveRule convert2Pojo(DynamicObject ruleConfig) {
        DynamicObject billSet = ruleConfig.getDynamicObject("billset");
        DynamicObject group = ruleConfig.getDynamicObject("group");
        String localeValue = ruleConfig.getLocaleString("name").getLocaleValue();
        if (StringUtils.isEmpty(localeValue)) {
            localeValue = ruleConfig.getLocaleString("name").getItem("GLang");
        }
        if (StringUtils.isEmpty(localeValue)) {
            localeValue = ruleConfig.getLocaleString("name").getLocaleValue_zh_CN();
        }
        ArchiveRule archiveRule = new ArchiveRule();
        archiveRule.setId((Long) ruleConfig.getPkValue());
        archiveRule.setNumber(ruleConfig.getString("number"));
        archiveRule.setName(localeValue);
        archiveRule.setBillSetId(Objects.isNull(billSet) ? 0L : (Long) billSet.getPkValue());
        archiveRule.setGroupId(Objects.isNull(group) ? 0L : (Long) group.getPkValue());
        archiveRule.setFilterType(ArchiveConfigFilterTypeEnum.from(ruleConfig.getString("filtertype")));
        archiveRule.setConditionDesc(ruleConfig.getString("conditiondesc"));
        archiveRule.setEnable(ruleConfig.getString("enable"));
        archiveRule.setMark(ruleConfig.getString("remark"));
        archiveRule.setMovingType(ArchiveConfigMovingTypeEnum.from(ruleConfig.getString("movingtype")));
        archiveRule.setSyncBaseData(ruleConfig.getString("syncbasedata"));
        archiveRule.setCondition(ruleConfig.getString("condition"));
        archiveRule.setStatus(ruleConfig.getString("status"));
        archiveRule.setMasterId((Long) ruleConfig.getPkValue());
        archiveRule.setEntityNumber(ruleConfig.getString("entitynumber"));
        return archiveRule;
    }

    /**
     * Checks, in order, that the entity has a bill set entry allowing archiving and that it is not
     * a cascade child, then loads the full bill set object by that entry's id.
     */
    private DynamicObject validateEntityAndRetBillSet(String entityNumber) {
        orm.queryOne("bos_cbs_archi_billset", new QFilter("entitynumber", "=", entityNumber).toArray());
        // 判断是否允许归档，若不允许则抛出异常
        ArchiveBillSetEntity archiveBillSetEntity = ArchiveBillSetRepository.get().loadBillSetEntity(entityNumber);
        if (Objects.isNull(archiveBillSetEntity)) {
            throw ExceptionUtil.wrap(ResManager.loadKDString("单据[%s]不允许归档。", "ArchiveRuleApiImpl_7", "bos-archive", entityNumber));
        }
        // 级联子单据不能单独配置归档规则
        if (ArchiveUtil.isCascadeChildBill(entityNumber)) {
            throw ExceptionUtil.wrap(ResManager.loadKDString("单据[%s]是级联子单据，级联子单据归档依赖于根单据，不能单独配置归档规则。", "ArchiveRuleApiImpl_8", "bos-archive", entityNumber));
        }
        try {
            // The bill set entity type is looked up on every call, unlike the rule type, which is
            // cached in a static field.
            Object billSetDataType = EntityCoreInvokeUtils.getDataEntityType.invoke(null, "bos_cbs_archi_billset");
            return (DynamicObject)EntityCoreInvokeUtils.businessDataReader_loadSingle.invoke(null, archiveBillSetEntity.getId(), billSetDataType);
        }  catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    /**
     * Resolves the entity's database route and requires the chosen database to map to one of that
     * route's archive entries other than the route itself. Example: with route key R and archive
     * entries keyed R and A1, a database whose real archive key is A1 passes, while one resolving
     * to R or A2 fails.
     */
    private void assertArchiveDatabaseCanUse(String entityNumber, ArchiveDatabase archiveDatabase) {
        IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityNumber, null);
        String routeKey = dt.getDBRouteKey();
        RouteInfo routeInfo = MCArchive.get(routeKey);
        if (!routeInfo.hasArchiveRoute()) {
            throw ExceptionUtil.wrap(ResManager.loadKDString("表单[%s]所属应用库未配置归档库。", "ArchiveRuleApiImpl_9", "bos-archive", entityNumber));
        }
        List<ArchiveInfo> archiveInfoList = routeInfo.getArchiveInfo();

        // 归档库须是该表单所属应用库的归档库之一
        LogicArchiveRoute logicArchiveRoute = LogicArchiveRoute.of(archiveDatabase.getDatabase());
        long count = archiveInfoList.stream()
                .filter(archiveInfo -> !routeKey.equals(archiveInfo.getKey()))
                .filter(archiveInfo -> archiveInfo.getKey().equals(logicArchiveRoute.getRealArchiveKey()))
                .count();
        if (count == 0L) {
            throw ExceptionUtil.wrap(ResManager.loadKDString("归档库不匹配，请选择该表单所属应用归档库。", "ArchiveRuleApiImpl_10", "bos-archive"));
        }
    }

    /**
     * For a cascade root bill, the entity types of the whole cascade are scanned; otherwise only
     * the entity's own type is. Each type is scanned on its own route. The set removes basedata
     * numbers that occur in several types, so each number gets one entry, marked as not custom,
     * and the entry order follows the set's iteration order.
     */
    private void buildBDEntry(String entityNumber,DynamicObject ruleConfig) {
        DynamicObjectCollection entryEntity = ruleConfig.getDynamicObjectCollection("entryentity");
        List<IDataEntityType> dataEntityTypes = new ArrayList<>();
        if (ArchiveUtil.isCascadeRootBill(entityNumber)) {
            ArchiveUtil.collectDataEntityType(entityNumber, dataEntityTypes);
        } else {
            IDataEntityType dt = orm.getDataEntityType(entityNumber);
            dataEntityTypes.add(dt);
        }
        Set<String> baseSet = new HashSet<>();
        dataEntityTypes.forEach(
                entityType -> {
                    String dbRouteKey = entityType.getDBRouteKey();
                    DBRoute entityDB = DBRoute.of(dbRouteKey);
                    ArchiveUtil.collectBaseDataName(entityType, baseSet, entityDB);
        });
        baseSet.forEach(
                number -> {
                    DynamicObject entry = orm.newDynamicObject("bos_cbs_archi_config.entryentity");
                    entry.set("bd", number);
                    entry.set("bdnumber", number);
                    entry.set("bdname", ArchiveUtil.getDisplayName(number));
                    entry.set("custom", false);
                    entryEntity.add(entry);
        });
    }

    /**
     * Private, so INSTANCE is the only instance.
     */
    private ArchiveRuleApiImpl() {}

    public static ArchiveRuleApiImpl get() {
        return INSTANCE;
    }

    /**
     * Initialized after the static block, so if the entity type lookup fails, no instance is ever
     * created.
     */
    private static final ArchiveRuleApiImpl INSTANCE = new ArchiveRuleApiImpl();

}
