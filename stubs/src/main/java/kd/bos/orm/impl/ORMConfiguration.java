// Stand-in for the host platform's ORM configuration: the entity type lookup the ORM uses.
package kd.bos.orm.impl;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;

public final class ORMConfiguration {

	private ORMConfiguration() {
	}

	/** The type of an entity; known types (may be null) are looked up first. */
	public static IDataEntityType innerGetDataEntityType(String entityName, Map<String, IDataEntityType> knownTypes) {
		if (knownTypes != null && knownTypes.get(entityName) != null) {
			return knownTypes.get(entityName);
		}
		return EntityMetadataCache.getDataEntityType(entityName);
	}
}
