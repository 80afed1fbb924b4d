// Stand-in for the host platform's simple property: a property held in one column.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
