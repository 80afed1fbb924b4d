// Stand-in for the host platform's business data writer: saves, updates and deletes whole entity objects in their tables.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.EntityStore;

public final class BusinessDataWriter {

	private BusinessDataWriter() {
	}

	/** Inserts new objects (an empty pk gets a new id) and rewrites those that have rows. */
	public static void save(IDataEntityType dt, Object[] dataEntities) {
		EntityStore.save(EntityStore.dynamicType(dt), dataEntities);
	}

	/** Rewrites objects that have rows; one without a row fails. */
	public static void update(IDataEntityType dt, Object[] dataEntities) {
		EntityStore.update(EntityStore.dynamicType(dt), dataEntities);
	}

	/** Deletes the objects of the pks (with their group, locale and entry rows). */
	public static void delete(IDataEntityType dt, Object[] pks) {
		EntityStore.delete(EntityStore.dynamicType(dt), pks);
	}
}
