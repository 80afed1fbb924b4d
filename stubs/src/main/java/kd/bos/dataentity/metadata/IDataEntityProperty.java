// Stand-in for the host platform's data entity property: one property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

	String getName();

	/** Column name (collections: table name). */
	String getAlias();

	Class<?> getPropertyType();

	/** Non-empty when the column lives in the side table {@code <table>_<group>}. */
	String getTableGroup();
}
