/*
 * Static helpers for archiving: wrapping and unquoting SQL, turning a stored filter JSON into a
 * QFilter, walking cascade configs and entity metadata, choosing primary key and field types,
 * building index definitions, and running a Callable either inline or on a one-thread pool.
 * Entity-layer classes and methods are reached only through reflection handles that the static
 * block resolves once when the class loads. Most failures from reflection or called code are
 * rethrown through ExceptionUtil.wrap rather than declared.
 */
package kd.bos.archive;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.archive.entity.ArchiveCascadeConfigEntity;
import kd.bos.archive.entity.ArchiveConfigEntity;
import kd.bos.archive.exception.ExceptionUtil;
import kd.bos.archive.repository.ArchiveCascadeConfigRepository;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.service.parallel.ArchiveThreadPool;
import kd.bos.archive.task.config.ArchiveFieldType;
import kd.bos.archive.task.config.ArchiveIndexDefine;
import kd.bos.bundle.BosRes;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.SqlBuilder;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.bos.xdb.hint.NoShardingHint;
import kd.bos.xdb.tablemanager.PkTypeEnum;
import kd.bos.xdb.temptable.pk.PKTempTableHint;
import kd.bos.xdb.util.Threads;

@SuppressWarnings({"unchecked", "rawtypes"})
public final class ArchiveUtil implements ArchiveConstant, ArchiveLogable {

    // Reflection handles for entity-layer types and methods. They are filled once by the static
    // block and then only read.
    private static Class<?> filterBuilder;

    private static Class<?> filterCondition;

    private static Class<?> mainEntityType;

    private static Class<?> basedataProp;

    private static Class<?> flexProp;

    private static Method getDataEntityType;

    private static Method getDisplayName;

    private static Method buildFilter;

    private static Method getQFilter;

    private static Method getComplexType;

    static {

        // If any class or method lookup fails, the wrapped exception escapes the static
        // initializer. Class initialization then fails, so no helper in this class can be used.
        try {

            filterBuilder = Class.forName("kd.bos.entity.filter.FilterBuilder");

            buildFilter = filterBuilder.getMethod("buildFilter");
            getQFilter = filterBuilder.getMethod("getQFilter");

            filterCondition = Class.forName("kd.bos.entity.filter.FilterCondition");

            mainEntityType = Class.forName("kd.bos.entity.MainEntityType");

            // This resolves a static method that takes an entity number, which is why the later
            // invoke calls pass null as the receiver.
            getDataEntityType = Class.forName("kd.bos.entity.EntityMetadataCache").getMethod("getDataEntityType", new Class[] {String.class});

            getDisplayName = Class.forName("kd.bos.entity.MainEntityType").getMethod("getDisplayName");

            basedataProp = Class.forName("kd.bos.entity.property.BasedataProp");
            getComplexType = basedataProp.getMethod("getComplexType");

            flexProp = Class.forName("kd.bos.entity.property.FlexProp");

        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    public static String wrapSQL(String sql, boolean dialect, boolean noSharding) {
        if(noSharding) {
            sql = NoShardingHint.genNoShardingSQL(sql);
        }
        if(dialect) {
            sql = "/*dialect*/" + sql;
        }
        return sql;
    }

    // For example, {"a","b","c"} with "," gives "a,b,c". An empty array gives "".
    public static String joinArray(String[] array, String delim)
    {
        StringBuilder sb = new StringBuilder();
        for(int i = 0, n = array.length; i < n; i++) {
            if(i > 0) {
                sb.append(delim);
            }
            sb.append(array[i]);
        }
        return sb.toString();
    }

    // The first character picks the quote kind, and the last character must match it. For example,
    // `t_x` becomes t_x, while 't_x" throws IllegalArgumentException. An empty name throws from
    // charAt(0).
    public static String unWrapSQLTableName(String name)
    {
        char ch = name.charAt(0);
        if (ch != '\'' && ch != '"' && ch != '`') {
            return name; // with out quote
        }
        if (name.charAt(name.length() - 1) != ch) {
            throw new IllegalArgumentException(BosRes.get("bos-archive", "ArchiveName_0", "名称不规范:{0}", new Object[] {name}));
        }
        return name.substring(1, name.length() - 1);
    }

    // The condition JSON holds one entry per filter type. This returns the string stored under the
    // configured type's key, or null if that key is absent.
    public static String getCondition(ArchiveConfigEntity configEntity) {

        String filterType = configEntity.getFilterType().getKey();
        String conditionJson = configEntity.getCondition();
        JSONObject jsonObject = JSONObject.parseObject(conditionJson);
        return jsonObject.getString(filterType);
    }

    public static QFilter parse2QFilter(ArchiveConfigEntity configEntity) {
        return parse2QFilter(configEntity.getEntitynumber(), ArchiveUtil.getCondition(configEntity));
    }

    // A FilterBuilder is built from the entity's metadata and the deserialized FilterCondition.
    // buildFilter must be invoked before getQFilter can return the result. Any reflective or
    // parsing failure is wrapped and rethrown.
    public static QFilter parse2QFilter(String entityNumber, String filter) {
        try {
            Constructor<?> constructor = filterBuilder.getConstructor(new Class[] {mainEntityType, filterCondition});

            Object filterBuilderObj = constructor.newInstance(getDataEntityType.invoke(null, entityNumber), SerializationUtils.fromJsonString(filter, filterCondition));
            buildFilter.invoke(filterBuilderObj);
            return (QFilter)getQFilter.invoke(filterBuilderObj);
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }

    }


    // A bill is a root only when a cascade row with this number exists and has no parent. If no
    // row exists, the result is false.
    public static boolean isCascadeRootBill(String number){
        QFilter numberFilter = new QFilter("number","=",number);
        DynamicObject dynamicObject = ORM.create().queryOne("bos_cbs_archi_cascade", new QFilter[] { numberFilter });

        return Objects.nonNull(dynamicObject) && Objects.isNull(dynamicObject.getDynamicObject("parent"));
    }


    // Child status comes from the cascade config repository: a config must exist and have a
    // non-empty parent number.
    public static boolean isCascadeChildBill(String number) {
        ArchiveCascadeConfigEntity archiveCascadeConfigEntity =
            ArchiveCascadeConfigRepository.get().loadCascadeConfig(number);
        return Objects.nonNull(archiveCascadeConfigEntity) && !StringUtils.isEmpty(archiveCascadeConfigEntity.getParentnumber());
    }


    // Appends to the caller's list the entity type of every cascade row whose longnumber starts
    // with entityNumber. This includes the entity itself and the bills below it in the cascade
    // tree.
    public static void collectDataEntityType(String entityNumber, List<IDataEntityType> dataEntityTypes) {

        QFilter numberFilter = new QFilter("longnumber", "like", entityNumber+"%");
        ORM orm = ORM.create();
        DynamicObjectCollection dynamicObjects = orm.query("bos_cbs_archi_cascade", new QFilter[] { numberFilter });
        for (DynamicObject dynamicObject : dynamicObjects) {
            IDataEntityType dt = orm.getDataEntityType((String)dynamicObject.get("number"));
            dataEntityTypes.add(dt);
        }

    }



    // This recurses into entry collections, skipping locale collections, so base data fields on
    // entries are found too. Flex properties are excluded even though they match the base data
    // type. The Set collapses duplicates when several fields point at the same base data.
    public static void collectBaseDataName(IDataEntityType dt, Set<String> baseSet, DBRoute entityDB) {
        DataEntityPropertyCollection properties = dt.getProperties();
        for (IDataEntityProperty dp : properties) {
            if (basedataProp.isAssignableFrom(dp.getClass()) && !flexProp.isAssignableFrom(dp.getClass())) {
                try {
                    IDataEntityType entityType = (IDataEntityType)getComplexType.invoke(dp);
                    DBRoute baseDataDB = DBRoute.of(entityType.getDBRouteKey());
                    // 只收集与实体同库且不在基础库中的基础资料
                    if (baseDataDB.equals(entityDB) && !baseDataDB.equals(DBRoute.base)) {
                        String baseName = entityType.getName();
                        baseSet.add(baseName);
                    }
                } catch (Exception e) {
                    throw ExceptionUtil.wrap(e);
                }
            } else if (dp instanceof ICollectionProperty && !(dp instanceof DynamicLocaleProperty)) {
                IDataEntityType itemType = ((ICollectionProperty)dp).getItemType();
                collectBaseDataName(itemType, baseSet, entityDB);
            }
        }
    }

    // The display name object is turned into text with toString, so it throws if the entity has no
    // display name.
    public static String getDisplayName(String entityNumber){
        try {
            Object entityType = getDataEntityType.invoke(null, entityNumber);
            return getDisplayName.invoke(entityType).toString();
        } catch (Exception e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    // Tc-table configs use FID and Wb-table configs use FEntryId. Any other config falls back to
    // the alias of the entity's primary key.
    @Deprecated
    public static String getPkField(ArchiveConfig key) {
        String pkField = null;
        if (ArchiveConfigUtil.isTcTableDBConfig(key)) {
            pkField = "FID";
        } else if (ArchiveConfigUtil.isWbTableDBConfig(key)) {
            pkField = "FEntryId";
        } else {
            pkField = ORM.create().getDataEntityType(key.getName()).getPrimaryKey().getAlias();
        }

        return pkField;
    }

    public static void logInfo(String msg) {
        // The archive service log switch lets messages through even when info logging is disabled
        // on the logger check.
        if (log.isInfoEnabled() || ArchiveServiceConfig.isEnableLog()) { // 输出日志
            log.info(msg);
        }
    }

    public static void logError(String error, Throwable e)
    {
        log.error(error, e);
    }

    // On MySQL, the hint is held only while the statement runs and is closed by
    // try-with-resources. Other database types run the builder unchanged.
    public static void wrapSqlBuilderExecute(DBRoute dbRoute, SqlBuilder sqlBuilder) {
        DBType dbType = DB.getDBType(dbRoute);
        if(dbType == DBType.MySQL) {
            // 不使用临时表
            try(PKTempTableHint hint= PKTempTableHint.skip()) {
                DB.execute(dbRoute, sqlBuilder);
            }
        } else {
            DB.execute(dbRoute, sqlBuilder);
        }
    }

    // Only a String primary key maps to pk_string. Every other key type, such as Long, maps to
    // pk_long.
    public static PkTypeEnum getPkTypeEnum(String entitynumber){
        ISimpleProperty property = ORM.create().getDataEntityType(entitynumber).getPrimaryKey();
        PkTypeEnum type = null;
        if(property.getPropertyType() == String.class){
            type = PkTypeEnum.pk_string;
        }else{
            type = PkTypeEnum.pk_long;
        }
        return type;
    }

    // With isNew set, the call runs on a fresh pool with one thread, and the caller blocks until
    // it finishes. When isNew is false, it runs directly on the caller's thread.
    public static void newThreadAndCall(boolean isNew, Callable call){
        if(isNew) {
            try (ArchiveThreadPool archiveThreadPool = new ArchiveThreadPool(1, 1)) {
                    archiveThreadPool.start();

                    // 填充任务
                    Future<Object> future = archiveThreadPool.submit(Threads.wrapCallable(call));

                    // 等待任务结束
                    try {
                        // On failure, the pool is shut down and polled every 200 ms until it
                        // terminates, and only then is the error rethrown. The outer catch wraps
                        // whatever escapes once more.
                        future.get();
                    } catch (Throwable e) {
                        archiveThreadPool.shutdown();

                        while(!archiveThreadPool.isTerminated()){
                            Thread.sleep(200);
                        }
                        throw ExceptionUtil.wrap(e);
                    }
                } catch (Throwable e) {
                    throw ExceptionUtil.wrap(e);
            }
        }else{
            try {
                call.call();
            } catch (Exception e) {
                throw ExceptionUtil.wrap(e);
            }
        }
    }

    // Indices is a comma-separated list of property names that are not trimmed, so "a, b" looks up
    // " b". Names that match no property are dropped. Empty or null input returns null rather than
    // an empty array.
    public static ArchiveIndexDefine[] buildIndexDefines(IDataEntityType dt, String indices) {
        if(StringUtils.isNotEmpty(indices)) {
            String[] indexArray = indices.split(",");
            List<ArchiveIndexDefine> ret = new ArrayList<>(indexArray.length);
            for(String property : indexArray) {
                ArchiveIndexDefine def = createIndexDefine(property, dt);
                if(def != null) {
                    ret.add(def);
                }
            }
            return ret.toArray(new ArchiveIndexDefine[ret.size()]);
        }
        return null;
    }

    // A complex property is indexed by the type of its referenced entity's primary key. The column
    // lives in the entity table, or in the split table named alias + '_' + group; for example,
    // alias t_x with group a gives t_x_a.
    public static ArchiveIndexDefine createIndexDefine(String property, IDataEntityType dt) {
        IDataEntityProperty dp = dt.getProperties().get(property);
        if(dp == null) {
            return null;
        }
        Class<?> propertyType;
        if (dp instanceof IComplexProperty) {
            propertyType = ((IComplexProperty)dp).getComplexType().getPrimaryKey().getPropertyType();
        } else {
            propertyType = dp.getPropertyType();
        }
        ArchiveFieldType archiveFieldType = findFieldType(propertyType);
        String table = dt.getAlias();
        String group = dp.getTableGroup();
        if(group != null && group.length() > 0) {
            table = table + '_' + group;
        }
        return new ArchiveIndexDefine(table, dp.getAlias(), archiveFieldType);
    }

    // Only an exact class match counts. Integer, String and Date map to their own types, and
    // anything else, including Long and primitive classes such as int.class, maps to LONG.
    public static ArchiveFieldType findFieldType(Class<?> propertyType) {
        if(propertyType == Integer.class) {
            return ArchiveFieldType.INTEGER;
        }
        else if(propertyType == String.class) {
            return ArchiveFieldType.STRING;
        }
        else if(propertyType == Date.class) {
            return ArchiveFieldType.DATE;
        }
        else {
            return ArchiveFieldType.LONG;
        }
    }
}
