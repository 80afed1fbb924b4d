// Stand-in for the host platform's complex property: a reference to another entity type.
package kd.bos.dataentity.metadata;

public interface IComplexProperty extends IDataEntityProperty {

	IDataEntityType getComplexType();
}
