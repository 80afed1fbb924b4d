// Stand-in for the host platform's xdb KSQL: marks SQL as native dialect SQL.
package kd.bos.xdb.ext;

public final class KSQL {

	public static final String DIALECT_HINT = "/*dialect*/";

	private KSQL() {
	}

	public static String dialect(String sql) {
		return sql.startsWith(DIALECT_HINT) ? sql : DIALECT_HINT + sql;
	}
}
