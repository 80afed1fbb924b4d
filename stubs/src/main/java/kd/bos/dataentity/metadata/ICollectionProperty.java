// Stand-in for the host platform's collection property: a list of rows of an item type (entries, multi-language rows).
package kd.bos.dataentity.metadata;

public interface ICollectionProperty extends IDataEntityProperty {

	IDataEntityType getItemType();
}
