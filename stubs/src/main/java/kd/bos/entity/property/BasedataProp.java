// Stand-in for the host platform's basedata property: a column holding the pk of a referenced entity ("ref"), whose type is looked up by name.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty {

	private final String baseEntityId;

	public BasedataProp(String name, String alias, String kind, String tableGroup, String baseEntityId) {
		super(name, alias, kind, tableGroup, null);
		this.baseEntityId = baseEntityId;
	}

	@Override
	public IDataEntityType getComplexType() {
		return baseEntityId == null || baseEntityId.isEmpty() ? null : EntityMetadataCache.getDataEntityType(baseEntityId);
	}
}
