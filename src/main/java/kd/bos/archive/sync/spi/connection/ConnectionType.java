/*
 * Maps a destination JDBC URL to a supported database kind, along with its driver class and the
 * platform DBType that matches it.
 */
package kd.bos.archive.sync.spi.connection;

import java.util.Locale;

import kd.bos.bundle.BosRes;
import kd.bos.db.DBType;

/**
 * 同步目标库的连接类型：由目标地址的jdbcUrl确定。编码用于按类型取Destination扩展（extension/kd.bos.archive.sync.spi.destination.Destination.properties）。
 */
public enum ConnectionType {
	MYSQL("mysql", DBType.MySQL, "org.mariadb.jdbc.Driver", "jdbc:mysql:", "jdbc:mariadb:"),
	POSTGRESQL("postgresql", DBType.PostgreSQL, "org.postgresql.Driver", "jdbc:postgresql:"),
	ORACLE("oracle", DBType.Oracle, "oracle.jdbc.OracleDriver", "jdbc:oracle:"),
	/** 平台无Hana的DBType，源库与之永不相同 */
	HANA("hana", null, "com.sap.db.jdbc.Driver", "jdbc:sap:");

	/**
	 * The code that picks this type's Destination extension.
	 */
	private final String connectionTypeCode;
	private final DBType dbType;
	private final String driverClass;
	/**
	 * Matched as lower-case prefixes of the trimmed URL; MYSQL accepts both the mysql and the
	 * mariadb schemes.
	 */
	private final String[] urlPrefixes;

	ConnectionType(String connectionTypeCode, DBType dbType, String driverClass, String... urlPrefixes) {
		this.connectionTypeCode = connectionTypeCode;
		this.dbType = dbType;
		this.driverClass = driverClass;
		this.urlPrefixes = urlPrefixes;
	}

	public String getConnectionTypeCode() {
		return connectionTypeCode;
	}

	/** 同类型的平台数据库；null表示平台无此类型 */
	public DBType getDbType() {
		return dbType;
	}

	public String getDriverClass() {
		return driverClass;
	}

	public static ConnectionType fromJdbcUrl(String jdbcUrl) {
		String url = jdbcUrl == null ? "" : jdbcUrl.trim().toLowerCase(Locale.ENGLISH);
		// Types are checked in declaration order and the first prefix that matches wins.
		for (ConnectionType type : values()) {
			for (String prefix : type.urlPrefixes) {
				if (url.startsWith(prefix)) {
					return type;
				}
			}
		}
		// The message shows the URL as it was given, not the trimmed, lower-cased form.
		throw new RuntimeException(BosRes.get("bos-archive", "ConnectionType_0", "不支持[%s]类型的目标地址同步。", new Object[] { jdbcUrl }));
	}
}
