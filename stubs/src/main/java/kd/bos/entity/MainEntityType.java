// Stand-in for the host platform's main entity type: the metadata of a bill or basedata entity read from entity/<number>.json.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

	private final LocaleString displayName;

	public MainEntityType(String name, String alias, String dbRouteKey, LocaleString displayName) {
		super(name, alias, dbRouteKey);
		this.displayName = displayName == null ? new LocaleString(name) : displayName;
	}

	public LocaleString getDisplayName() {
		return displayName;
	}
}
