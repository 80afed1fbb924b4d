// Stand-in for the host platform's dynamic object type: table, route, pk and properties of an entity, entry or multi-language table.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

	private final String name;

	private final String alias;

	private final String dbRouteKey;

	private DynamicSimpleProperty primaryKey;

	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	private DynamicObjectType parent;

	private String joinColumn;

	private String seqColumn;

	public DynamicObjectType(String name, String alias, String dbRouteKey) {
		this.name = name;
		this.alias = alias;
		this.dbRouteKey = dbRouteKey;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public String getDBRouteKey() {
		return dbRouteKey;
	}

	@Override
	public ISimpleProperty getPrimaryKey() {
		return primaryKey;
	}

	public DynamicSimpleProperty getPrimaryKeyProperty() {
		return primaryKey;
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	public void setPrimaryKey(DynamicSimpleProperty pk) {
		this.primaryKey = pk;
		properties.add(pk);
	}

	public void addProperty(IDataEntityProperty p) {
		properties.add(p);
	}

	/** The owning type of an entry or multi-language table, null for a main entity. */
	public DynamicObjectType getParent() {
		return parent;
	}

	/** Column of this table holding the owner's pk (entries: parentKey; multi-language rows: fid). */
	public String getJoinColumn() {
		return joinColumn;
	}

	/** Sequence column of an entry table, or null. */
	public String getSeqColumn() {
		return seqColumn;
	}

	public void setParent(DynamicObjectType parent, String joinColumn, String seqColumn) {
		this.parent = parent;
		this.joinColumn = joinColumn;
		this.seqColumn = seqColumn;
	}

	public boolean isPkString() {
		return primaryKey != null && primaryKey.getPropertyType() == String.class;
	}

	public DynamicLocaleProperty getLocaleProperty() {
		IDataEntityProperty p = properties.get(DynamicLocaleProperty.NAME);
		return p instanceof DynamicLocaleProperty ? (DynamicLocaleProperty) p : null;
	}

	/** Entry collections (multi-language rows not included). */
	public List<DynamicCollectionProperty> getEntryProperties() {
		List<DynamicCollectionProperty> ret = new ArrayList<>();
		for (IDataEntityProperty p : properties) {
			if (p instanceof DynamicCollectionProperty && !(p instanceof DynamicLocaleProperty)) {
				ret.add((DynamicCollectionProperty) p);
			}
		}
		return ret;
	}

	/** Properties stored in a column of this table or of a table-group side table (pk included). */
	public List<DynamicProperty> getColumnProperties() {
		List<DynamicProperty> ret = new ArrayList<>();
		for (IDataEntityProperty p : properties) {
			if (!(p instanceof DynamicCollectionProperty)) {
				ret.add((DynamicProperty) p);
			}
		}
		return ret;
	}

	@Override
	public String toString() {
		return name + "(" + alias + "@" + dbRouteKey + ")";
	}
}
