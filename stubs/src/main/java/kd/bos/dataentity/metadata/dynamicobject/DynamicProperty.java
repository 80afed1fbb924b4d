// Stand-in for the host platform's dynamic property: name, column, value class and kind of one property read from an entity definition.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public abstract class DynamicProperty implements IDataEntityProperty {

	private final String name;

	private final String alias;

	private final String kind;

	private final Class<?> propertyType;

	private final String tableGroup;

	protected DynamicProperty(String name, String alias, String kind, Class<?> propertyType, String tableGroup) {
		this.name = name;
		this.alias = alias;
		this.kind = kind;
		this.propertyType = propertyType;
		this.tableGroup = tableGroup == null ? "" : tableGroup;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	/** The definition's type word: string, long, int, decimal, boolean, datetime, localestring, basedata, flex, entry, locale. */
	public String getKind() {
		return kind;
	}

	@Override
	public Class<?> getPropertyType() {
		return propertyType;
	}

	@Override
	public String getTableGroup() {
		return tableGroup;
	}

	@Override
	public String toString() {
		return name + "(" + alias + ":" + kind + ")";
	}
}
