// Stand-in for the host platform's business data reader: loads whole entity objects (main, group, locale and entry rows) by pk.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.EntityStore;

public final class BusinessDataReader {

	private BusinessDataReader() {
	}

	/**
	 * The objects of the pks that have rows, in pk order. With loadReferenceData the basedata
	 * references are read now; otherwise on first get.
	 */
	public static DynamicObject[] load(Object[] pks, IDataEntityType dt, Boolean loadReferenceData) {
		DynamicObjectType type = EntityStore.dynamicType(dt);
		List<DynamicObject> list = EntityStore.load(type, pks);
		if (Boolean.TRUE.equals(loadReferenceData)) {
			for (DynamicObject o : list) {
				resolveReferences(o);
			}
		}
		return list.toArray(new DynamicObject[list.size()]);
	}

	/** The object of the pk, or null when no row has it. */
	public static DynamicObject loadSingle(Object pk, IDataEntityType dt) {
		DynamicObject[] objs = load(new Object[] { pk }, dt, Boolean.TRUE);
		return objs.length == 0 ? null : objs[0];
	}

	private static void resolveReferences(DynamicObject o) {
		for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
			if (p instanceof DynamicComplexProperty && ((DynamicComplexProperty) p).getComplexType() != null) {
				o.get(p.getName());
			}
		}
	}
}
