// Stand-in for the host platform's flex property: a basedata-like column holding the pk of a flex-field row.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {

	public FlexProp(String name, String alias, String tableGroup, String baseEntityId) {
		super(name, alias, "flex", tableGroup, baseEntityId);
	}
}
