/*
 * Creates, lists, reads, renames and deletes archive database records of entity
 * bos_cbs_archi_database, and returns them as ArchiveDatabase objects. Saves, updates, deletes and
 * loads go through calls on EntityCoreInvokeUtils with a null target, each passing the entity type
 * resolved once in the static block. Plain counts and existence checks use the shared ORM. Every
 * add overload ends in add0, which checks the physical route, takes a lock with a fixed name,
 * picks a free logic suffix, saves, then reloads the row through findDynamicObjectById and
 * convert2Pojo. Callers reach the single instance through get, which first checks that a DB
 * archive route is configured.
 */
package kd.bos.archive.api.service.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.archive.api.ArchiveApiConstant;
import kd.bos.archive.api.TwoSymbolSequence;
import kd.bos.archive.api.dto.ArchiveDatabase;
import kd.bos.archive.api.service.ArchiveDatabaseApi;
import kd.bos.archive.api.util.ArchiveDatabaseUtils;
import kd.bos.archive.api.util.ArchiveGroupService;
import kd.bos.archive.api.util.EntityCoreInvokeUtils;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.archive.ArchiveRouteType;
import kd.bos.dlock.DLock;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * 归档库提供
 *
 */
public class ArchiveDatabaseApiImpl implements ArchiveDatabaseApi, ArchiveApiConstant {
    /**
     * Entity type for bos_cbs_archi_database, passed to every reader and writer call below; if the
     * lookup fails, the exception is wrapped and thrown, so the class fails to initialize.
     */
    public static final Object dataEntityType;

    static {
        try {
            dataEntityType = EntityCoreInvokeUtils.getDataEntityType.invoke(null, "bos_cbs_archi_database");
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    private static final ArchiveGroupService archiveGroupService = new ArchiveGroupService();
    private static final ORM orm = ORM.create();
    /**
     * Default group rule, fetched once when INSTANCE is built. This relies on archiveGroupService
     * being declared above INSTANCE: static fields initialize in text order, and otherwise this
     * initializer would see null.
     */
    private final DynamicObject groupRule = archiveGroupService.initAndGetGroupRule();
    private static final ArchiveDatabaseApiImpl INSTANCE = new ArchiveDatabaseApiImpl();

    @Override
    public ArchiveDatabase add(String name, String databaseKey) {
        return add(new LocaleString(name), databaseKey);
    }

    @Override
    public ArchiveDatabase add(LocaleString name, String databaseKey) {
        return add0(name, databaseKey, groupRule);
    }

    @Override
    public ArchiveDatabase add(String name, String databaseKey, String groupNumber) {
        return add(new LocaleString(name), databaseKey, groupNumber);
    }

    @Override
    public ArchiveDatabase add(LocaleString name, String databaseKey, String groupNumber) {
        // Looks up the group rule by its number; when no row matches, the default groupRule is
        // used instead of failing.
        final QFilter[] qFilters = new QFilter("number", "=", groupNumber).toArray();
        DynamicObject group = ORM.create().queryOne("bos_cbs_archi_group_rule", qFilters);
        group = Objects.isNull(group) ? this.groupRule : group;

        return add0(name, databaseKey, group);
    }

    private ArchiveDatabase add0(LocaleString name, String databaseKey, DynamicObject group) {
        if (!ArchiveDatabaseUtils.isArchiveRoute(databaseKey)) {
            throw ExceptionUtil.wrap(ResManager.loadKDString("物理库不存在。", "ArchiveDatabaseApiImpl_0", "bos-archive"));
        }
        // The lock name is fixed, so all adds run one at a time. getLogicSuffix reads the existing
        // routes before the save, and without the lock two concurrent adds could choose the same
        // route. The wait is 2 * 60 * 1000 = 120000 ms; if the lock is not taken by then, the add
        // fails.
        try (final DLock dLock = DLock.create("ArchiveDatabaseApiImpl#add")) {
            if (!dLock.tryLock(2 * 60 * 1000L)) {
                throw ExceptionUtil.wrap(ResManager.loadKDString("获取分布式锁失败。", "ArchiveDatabaseApiImpl_1", "bos-archive"));
            }

            // The same generated id is stored as both id and masterid.
            long id = ID.genLongId();
            long userId = RequestContext.get().getCurrUserId();
            String logicSuffix = getLogicSuffix(databaseKey);

            DynamicObject databaseObject = orm.newDynamicObject("bos_cbs_archi_database");
            databaseObject.set("id", id);
            databaseObject.set("masterid", id);
            // Example: databaseKey arch with suffix s gives number ARCH_S, archiveroute arch$s and
            // logicsuffix $s, so the stored suffix keeps its $ prefix.
            databaseObject.set("number", (databaseKey + '_' + logicSuffix).toUpperCase());
            databaseObject.set("name", name);
            databaseObject.set("database_type", ArchiveRouteType.DB.getKey());
            databaseObject.set("database", databaseKey);
            databaseObject.set("group", group);
            databaseObject.set("archiveroute", databaseKey + '$' + logicSuffix);
            databaseObject.set("logicsuffix", '$' + logicSuffix);
            databaseObject.set("status", "C");
            databaseObject.set("enable", "1");

            databaseObject.set("creator", userId);
            databaseObject.set("modifier", userId);

            EntityCoreInvokeUtils.businessDataWriter_save.invoke(null, dataEntityType, new Object[]{databaseObject});

            // Reloads the row through the reader rather than converting databaseObject, so the
            // result reflects what was saved.
            final DynamicObject queryObj = findDynamicObjectById(id);

            return convert2Pojo(queryObj);
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    @Override
    public List<ArchiveDatabase> findAll() {
        // A null query result is treated as an empty collection. Only the primary keys are kept,
        // and the objects are then loaded by those keys in one reader call.
        final DynamicObjectCollection queryCol = Optional.ofNullable(orm.query("bos_cbs_archi_database", null)).orElseGet(DynamicObjectCollection::new);
        final Object[] pkList = queryCol.stream().map(DataEntityBase::getPkValue).toArray();

        try {
            DynamicObject[] queryObjs = (DynamicObject[])EntityCoreInvokeUtils.businessDataReader_load.invoke(null,pkList, dataEntityType, true);
            return Arrays.stream(queryObjs)
                    .map(this::convert2Pojo)
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    @Override
    public ArchiveDatabase find(long id) {
        return convert2Pojo(findDynamicObjectById(id));
    }

    @Override
    public void delete(long id) {
        // Deletion is refused while any bos_cbs_archi_config row has a group field equal to this
        // id. This check runs before the archive-data check and before anything is written.
        int count = orm.count("ArchiveDatabaseApiImpl#delete", "bos_cbs_archi_config",
                new QFilter("group", "=", id).toArray());

        if (count > 0) {
            throw ExceptionUtil.wrap(ResManager.loadKDString("被归档规则引用，不可删除。", "ArchiveDatabaseApiImpl_4", "bos-archive"));
        }

        ArchiveDatabase archiveDatabase = find(id);
        // Deletion is also refused while the record's archive route still holds archive data, as
        // reported by ArchiveDatabaseUtils.
        if (ArchiveDatabaseUtils.hasArchiveData(archiveDatabase.getArchiveRouteKey())) {
            throw ExceptionUtil.wrap(ResManager.loadKDString("已存在归档数据，不可以删除。", "ArchiveDatabaseApiImpl_2", "bos-archive"));
        }
        try {
            EntityCoreInvokeUtils.businessDataWriter_delete.invoke(null,dataEntityType, new Object[]{id});
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    @Override
    public void updateName(long id, String name) {
        updateName(id, new LocaleString(name));
    }

    @Override
    public void updateName(long id, LocaleString name) {
        // Loads the record, changes only the name, then writes it back through the update writer;
        // all other fields keep their loaded values.
        DynamicObject queryObj = findDynamicObjectById(id);
        queryObj.set("name", name);
        try {
            EntityCoreInvokeUtils.businessDataWriter_update.invoke(null,dataEntityType, new Object[]{queryObj});
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    private DynamicObject findDynamicObjectById(long id) {
        try {
            return (DynamicObject)EntityCoreInvokeUtils.businessDataReader_loadSingle.invoke(null,id,dataEntityType);
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    private ArchiveDatabase convert2Pojo(DynamicObject dynamicObject) {
        final DynamicObject group = dynamicObject.getDynamicObject("group");

        // Uses the name in the current locale, and falls back to the GLang item when that value is
        // empty.
        String localeValue = dynamicObject.getLocaleString("name").getLocaleValue();

        if (StringUtils.isEmpty(localeValue)) {
            localeValue = dynamicObject.getLocaleString("name").getItem("GLang");
        }
        final ArchiveDatabase ret = new ArchiveDatabase();

        ret.setId(dynamicObject.getLong("id"));
        ret.setNumber(dynamicObject.getString("number"));
        ret.setName(localeValue);
        ret.setArchiveRouteKey(dynamicObject.getString("archiveroute"));
        ret.setDatabase(dynamicObject.getString("database"));
        ret.setLogicSuffix(dynamicObject.getString("logicsuffix"));
        // A missing group maps to 0; otherwise the group's primary key is cast to Long, so it must
        // be a Long.
        ret.setGroupId(Objects.isNull(group) ? 0L : (Long) group.getPkValue());
        ret.setStatus(dynamicObject.getString("status"));
        ret.setEnable(dynamicObject.getString("enable"));
        ret.setMasterId(dynamicObject.getLong("masterid"));

        return ret;
    }

    private String getLogicSuffix(String databaseKey) {
        // The number of stored routes that start with databaseKey is only where the search begins.
        QFilter qf = new QFilter("archiveroute", "like", databaseKey + '%');
        int count = orm.count(ArchiveDatabaseApiImpl.class.getSimpleName(), "bos_cbs_archi_database", qf.toArray());

        String logicSuffix = TwoSymbolSequence.toString(count);
        // Advances with TwoSymbolSequence.next until databaseKey$suffix is not stored yet, which
        // keeps routes unique. Example: with 3 matching routes, the search starts at
        // TwoSymbolSequence.toString(3) and moves on while that route exists.
        while (existArchiveRoute(databaseKey + '$' + logicSuffix)) {
            logicSuffix = TwoSymbolSequence.next(logicSuffix);
        }

        return logicSuffix;
    }

    private boolean existArchiveRoute(String archiveRouteKey) {
        return orm.exists("bos_cbs_archi_database",
                new QFilter("archiveroute", "=", archiveRouteKey).toArray());
    }

    /**
     * Private, so callers must go through get and its configuration check.
     */
    private ArchiveDatabaseApiImpl() {
    }

    /**
     * Returns the instance built at class load; the check only decides whether it is handed out,
     * and runs on every call.
     */
    public static ArchiveDatabaseApiImpl get() {
        // 每次调用都检查归档库是否已配置。
        if (!ArchiveDatabaseUtils.existsDBArchiveRoute()) {
            throw ExceptionUtil.wrap(ResManager.loadKDString("请先在MC配置归档库。", "ArchiveDatabaseApiImpl_3", "bos-archive"));
        }
        return INSTANCE;
    }
}
