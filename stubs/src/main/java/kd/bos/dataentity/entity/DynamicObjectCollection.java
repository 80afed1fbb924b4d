// Stand-in for the host platform's dynamic object collection: a list of DynamicObject (entry rows, query results).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private transient IDataEntityType itemType;

	private transient DynamicObject parent;

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(IDataEntityType itemType, DynamicObject parent) {
		this.itemType = itemType;
		this.parent = parent;
	}

	public DynamicObjectCollection(IDataEntityType itemType, DynamicObject parent, Collection<DynamicObject> items) {
		this(itemType, parent);
		addAll(items);
	}

	public IDataEntityType getDynamicObjectType() {
		return itemType;
	}

	public DynamicObject getParent() {
		return parent;
	}
}
