// Stand-in for the host platform's DataSet implementation: rows already read from the database, kept in memory.
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public class MemoryDataSet implements DataSet {

	private final String[] fields;

	private final List<Object[]> rows;

	private boolean closed;

	private boolean iterated;

	public MemoryDataSet(String[] fields, List<Object[]> rows) {
		this.fields = fields.clone();
		this.rows = new ArrayList<>(rows);
	}

	@Override
	public Iterator<Row> iterator() {
		if (closed) {
			throw new IllegalStateException("DataSet is closed");
		}
		if (iterated) {
			throw new IllegalStateException("DataSet can be iterated only once");
		}
		iterated = true;
		final Iterator<Object[]> it = rows.iterator();
		return new Iterator<Row>() {
			@Override
			public boolean hasNext() {
				return !closed && it.hasNext();
			}

			@Override
			public Row next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return new ArrayRow(it.next());
			}
		};
	}

	@Override
	public void close() {
		closed = true;
		rows.clear();
	}

	private int index(String field) {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].equalsIgnoreCase(field)) {
				return i;
			}
		}
		throw new IllegalArgumentException("no field " + field + " in DataSet " + String.join(",", fields));
	}

	private final class ArrayRow implements Row {

		private final Object[] values;

		ArrayRow(Object[] values) {
			this.values = values;
		}

		@Override
		public Object get(String field) {
			return values[index(field)];
		}

		@Override
		public String getString(String field) {
			Object v = get(field);
			return v == null ? null : v.toString();
		}
	}
}
