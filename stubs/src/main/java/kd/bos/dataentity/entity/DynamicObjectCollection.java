// Stand-in for the host platform's dynamic object collection: a list of DynamicObject (entry rows, query results).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	public DynamicObjectCollection() {
	}
}
