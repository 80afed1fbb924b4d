// Stand-in for the host platform's data entity base: what every data entity (DynamicObject) answers.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DataEntityBase {

	/** The value of the primary key property. */
	public abstract Object getPkValue();

	public abstract IDataEntityType getDataEntityType();
}
