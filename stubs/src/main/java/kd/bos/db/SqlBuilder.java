// Stand-in for the host platform's SqlBuilder: SQL text plus its ? parameters, built piece by piece.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

public class SqlBuilder {
	private final StringBuilder sql = new StringBuilder(128);
	private final List<Object> params = new ArrayList<>();

	public SqlBuilder append(String text) {
		sql.append(text);
		return this;
	}

	/** Appends " column IN (?,?,...)" with the values as parameters; an empty list matches nothing. */
	public SqlBuilder appendIn(String column, List<?> values) {
		if (values == null || values.isEmpty()) {
			sql.append(" 1 = 0 ");
			return this;
		}
		sql.append(' ').append(column).append(" IN (");
		for (int i = 0; i < values.size(); i++) {
			sql.append(i == 0 ? "?" : ",?");
			params.add(values.get(i));
		}
		sql.append(") ");
		return this;
	}

	public String getSQL() {
		return sql.toString();
	}

	public Object[] getParams() {
		return params.toArray();
	}

	@Override
	public String toString() {
		return sql.toString();
	}
}
