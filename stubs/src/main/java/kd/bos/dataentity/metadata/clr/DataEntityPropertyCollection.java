// Stand-in for the host platform's property collection: the ordered properties of a type, also found by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

	private static final long serialVersionUID = 1L;

	private final Map<String, IDataEntityProperty> byName = new HashMap<>();

	@Override
	public boolean add(IDataEntityProperty p) {
		if (byName.containsKey(p.getName().toLowerCase())) {
			throw new IllegalArgumentException("duplicate property " + p.getName());
		}
		byName.put(p.getName().toLowerCase(), p);
		return super.add(p);
	}

	/** The property of that name (case-insensitive), or null. */
	public IDataEntityProperty get(String name) {
		return name == null ? null : byName.get(name.toLowerCase());
	}
}
