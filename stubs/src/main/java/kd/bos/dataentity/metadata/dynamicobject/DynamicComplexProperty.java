// Stand-in for the host platform's complex dynamic property: a column holding the pk of a referenced entity.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {

	private IDataEntityType complexType;

	public DynamicComplexProperty(String name, String alias, String kind, String tableGroup, IDataEntityType complexType) {
		super(name, alias, kind, DynamicObject.class, tableGroup);
		this.complexType = complexType;
	}

	@Override
	public IDataEntityType getComplexType() {
		return complexType;
	}
}
