// Stand-in for the host platform's xdb ConcurrentHashSet: a thread-safe hash set.
package kd.bos.xdb.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentHashSet<E> extends AbstractSet<E> implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private final ConcurrentHashMap<E, Boolean> map = new ConcurrentHashMap<>();

	@Override
	public boolean add(E e) {
		return map.put(e, Boolean.TRUE) == null;
	}

	@Override
	public boolean remove(Object o) {
		return map.remove(o) != null;
	}

	@Override
	public boolean contains(Object o) {
		return map.containsKey(o);
	}

	@Override
	public Iterator<E> iterator() {
		return map.keySet().iterator();
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public void clear() {
		map.clear();
	}
}
