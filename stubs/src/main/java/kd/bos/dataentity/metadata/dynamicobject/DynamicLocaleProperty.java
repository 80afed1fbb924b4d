// Stand-in for the host platform's multi-language collection property ("multilanguagetext"): the rows of <table>_l.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicLocaleProperty extends DynamicCollectionProperty {

	public static final String NAME = "multilanguagetext";

	public DynamicLocaleProperty(DynamicObjectType itemType) {
		super(NAME, "locale", itemType);
	}
}
