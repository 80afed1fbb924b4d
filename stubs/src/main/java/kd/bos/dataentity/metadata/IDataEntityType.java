// Stand-in for the host platform's data entity type: the metadata of one entity, entry or multi-language table.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

	/** Entity number (entries: the entry name). */
	String getName();

	/** Table name. */
	String getAlias();

	/** Database route key of the entity. */
	String getDBRouteKey();

	/** The primary key property ("id"). */
	ISimpleProperty getPrimaryKey();

	DataEntityPropertyCollection getProperties();
}
