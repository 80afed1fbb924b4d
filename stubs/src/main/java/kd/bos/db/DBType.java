// Stand-in for the host platform's DBType: the database engines, known here from the route's JDBC URL.
package kd.bos.db;

public enum DBType {
	MSSQL(1), Oracle(2), PostgreSQL(3), MySQL(5), DM(6), YasDB(8), TiDB(9), Unknown(0);

	private final int value;

	DBType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static DBType valueOf(int value) {
		for (DBType t : values()) {
			if (t.value == value) {
				return t;
			}
		}
		return Unknown;
	}

	/** The engine a JDBC URL talks to (a MariaDB URL counts as MySQL). */
	public static DBType fromJdbcUrl(String url) {
		String u = url == null ? "" : url.toLowerCase(java.util.Locale.ENGLISH);
		if (u.startsWith("jdbc:postgresql:")) {
			return PostgreSQL;
		}
		if (u.startsWith("jdbc:mariadb:") || u.startsWith("jdbc:mysql:")) {
			return MySQL;
		}
		if (u.startsWith("jdbc:oracle:")) {
			return Oracle;
		}
		if (u.startsWith("jdbc:dm:")) {
			return DM;
		}
		if (u.startsWith("jdbc:sqlserver:")) {
			return MSSQL;
		}
		return Unknown;
	}
}
