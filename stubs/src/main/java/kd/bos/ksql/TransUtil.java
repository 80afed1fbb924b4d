// Stand-in for the host platform's KSQL TransUtil: translates KSQL (DDL column types) to the SQL of a database type.
package kd.bos.ksql;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.DBType;

public final class TransUtil {

	private static final Map<String, String> PG = new LinkedHashMap<>();
	private static final Map<String, String> MYSQL = new LinkedHashMap<>();
	private static final Map<String, String> ORACLE = new LinkedHashMap<>();

	static {
		PG.put("datetime", "timestamp");
		PG.put("nvarchar", "varchar");
		PG.put("nchar", "char");
		PG.put("ntext", "text");
		PG.put("image", "bytea");
		PG.put("blob", "bytea");
		PG.put("clob", "text");
		PG.put("tinyint", "smallint");

		MYSQL.put("nvarchar", "varchar");
		MYSQL.put("nchar", "char");
		MYSQL.put("ntext", "longtext");
		MYSQL.put("image", "longblob");
		MYSQL.put("clob", "longtext");

		ORACLE.put("datetime", "timestamp");
		ORACLE.put("nvarchar", "nvarchar2");
		ORACLE.put("varchar", "varchar2");
		ORACLE.put("bigint", "number(19)");
		ORACLE.put("int", "number(10)");
		ORACLE.put("smallint", "number(5)");
		ORACLE.put("ntext", "nclob");
		ORACLE.put("image", "blob");
	}

	private static final Pattern WORD = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	private TransUtil() {
	}

	/** Translates the type words of the KSQL text (outside quotes) for the database type whose value is given. */
	public static String translate(String ksql, int dbType) {
		Map<String, String> types;
		switch (DBType.valueOf(dbType)) {
		case PostgreSQL:
			types = PG;
			break;
		case MySQL:
		case TiDB:
			types = MYSQL;
			break;
		case Oracle:
		case DM:
		case YasDB:
			types = ORACLE;
			break;
		default:
			return ksql;
		}
		StringBuilder out = new StringBuilder(ksql.length() + 16);
		int i = 0;
		while (i < ksql.length()) {
			int quote = ksql.indexOf('\'', i);
			int end = quote < 0 ? ksql.length() : quote;
			out.append(replaceWords(ksql.substring(i, end), types));
			if (quote < 0) {
				break;
			}
			// copy the quoted literal as it is ('' is an escaped quote)
			int close = quote + 1;
			while (close < ksql.length()) {
				if (ksql.charAt(close) == '\'') {
					if (close + 1 < ksql.length() && ksql.charAt(close + 1) == '\'') {
						close += 2;
						continue;
					}
					break;
				}
				close++;
			}
			int stop = Math.min(close + 1, ksql.length());
			out.append(ksql, quote, stop);
			i = stop;
		}
		return out.toString();
	}

	private static String replaceWords(String text, Map<String, String> types) {
		Matcher m = WORD.matcher(text);
		StringBuffer sb = new StringBuffer(text.length() + 16);
		while (m.find()) {
			String mapped = types.get(m.group().toLowerCase(java.util.Locale.ENGLISH));
			m.appendReplacement(sb, Matcher.quoteReplacement(mapped == null ? m.group() : mapped));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
