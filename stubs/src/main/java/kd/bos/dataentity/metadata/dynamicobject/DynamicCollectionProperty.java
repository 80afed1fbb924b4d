// Stand-in for the host platform's collection dynamic property: the rows of an entry (or multi-language) table.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {

	private final DynamicObjectType itemType;

	public DynamicCollectionProperty(String name, String kind, DynamicObjectType itemType) {
		super(name, itemType.getAlias(), kind, DynamicObjectCollection.class, "");
		this.itemType = itemType;
	}

	@Override
	public IDataEntityType getItemType() {
		return itemType;
	}

	public DynamicObjectType getDynamicItemType() {
		return itemType;
	}
}
