/*
 * Looks up reflective handles for the entity metadata cache and the business data reader and
 * writer once, at class load. Callers can then invoke them without a compile-time dependency on
 * those classes. The handles are public static fields used through Method.invoke, and getMethod
 * finds only public methods.
 */
package kd.bos.archive.api.util;

import java.lang.reflect.Method;

import kd.bos.archive.exception.ExceptionUtil;

/**
 * 实体元数据与业务数据读写的方法句柄，按类名反射获取，无需编译期依赖实体核心类。
 */
public final class EntityCoreInvokeUtils {

	/** EntityMetadataCache.getDataEntityType(String) */
	public static final Method getDataEntityType;
	/** BusinessDataWriter.save(IDataEntityType, Object[]) */
	public static final Method businessDataWriter_save;
	/** BusinessDataWriter.update(IDataEntityType, Object[]) */
	public static final Method businessDataWriter_update;
	/** BusinessDataWriter.delete(IDataEntityType, Object[] pks) */
	public static final Method businessDataWriter_delete;
	/** BusinessDataReader.load(Object[] pks, IDataEntityType, Boolean loadReferenceData) */
	public static final Method businessDataReader_load;
	/** BusinessDataReader.loadSingle(Object pk, IDataEntityType) */
	public static final Method businessDataReader_loadSingle;

	static {
		try {
			Class<?> entityMetadataCache = Class.forName("kd.bos.entity.EntityMetadataCache");
			// The metadata type is also loaded by name, because it is the parameter type that the
			// reader and writer lookups must match exactly.
			Class<?> dataEntityType = Class.forName("kd.bos.dataentity.metadata.IDataEntityType");
			Class<?> writer = Class.forName("kd.bos.entity.datamodel.BusinessDataWriter");
			Class<?> reader = Class.forName("kd.bos.entity.datamodel.BusinessDataReader");
			getDataEntityType = entityMetadataCache.getMethod("getDataEntityType", String.class);
			businessDataWriter_save = writer.getMethod("save", dataEntityType, Object[].class);
			businessDataWriter_update = writer.getMethod("update", dataEntityType, Object[].class);
			businessDataWriter_delete = writer.getMethod("delete", dataEntityType, Object[].class);
			businessDataReader_load = reader.getMethod("load", Object[].class, dataEntityType, Boolean.class);
			businessDataReader_loadSingle = reader.getMethod("loadSingle", Object.class, dataEntityType);
		} catch (Exception e) {
			// A missing class or method fails class initialisation, so the first use of this class
			// throws instead of leaving a field null.
			throw ExceptionUtil.wrap(e);
		}
	}

	private EntityCoreInvokeUtils() {
	}
}
