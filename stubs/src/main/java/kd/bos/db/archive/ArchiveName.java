// Stand-in for the host platform's archive naming: names of the helper tables and indexes derived from an original table or index name.
package kd.bos.db.archive;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Names are lower case, "{@code <original>$<kind>}", so cutting at the first '$' gives the
 * original back. A name longer than {@link #MAX_LENGTH} keeps a shortened original plus a hash
 * of the whole original, so names stay distinct and leave room for a prefix such as
 * "ix_fbillid_" within the 63/64 characters of PostgreSQL and MySQL.
 */
public final class ArchiveName {

	public static final int MAX_LENGTH = 50;

	private final String name;

	private ArchiveName(String name) {
		this.name = name.trim().toLowerCase();
	}

	public static ArchiveName of(String tableName) {
		if (tableName == null || tableName.trim().isEmpty()) {
			throw new IllegalArgumentException("table name is empty");
		}
		return new ArchiveName(tableName);
	}

	/** Pk middle table of a split/suffix: fid, findex (children also fbillid). */
	public String getArchivePkmTable(long suffix) {
		return derive("$pkm" + number(suffix));
	}

	/** Transfer table of a split in the same database. */
	public String getArchiveTranTable(long suffix) {
		return derive("$tr" + number(suffix));
	}

	/** Archive index table: fpk, farchiveroute and the index fields. */
	public String getArchivePkTable() {
		return derive("$apk");
	}

	/** Archive map table. */
	public String getArchiveMapTable() {
		return derive("$amap");
	}

	/**
	 * The name of an archived copy of this index or constraint: "{@code <index>$<strSuffix><logicSuffix>}",
	 * e.g. ("3", "") gives "pk_t_a$3" and ("g", "$aa") gives "pk_t_a$g$aa".
	 */
	public String getArchiveIndex(String strSuffix, String logicSuffix) {
		String s = strSuffix == null ? "" : strSuffix.toLowerCase();
		String l = logicSuffix == null ? "" : logicSuffix.toLowerCase();
		if (!l.isEmpty() && !l.startsWith("$")) {
			l = "$" + l;
		}
		return derive("$" + s + l);
	}

	/** Index-name suffix of a split sequence; a negative one (the global logic table) gives "g". */
	public static String getArchiveIndexSuffix(long suffix) {
		return suffix < 0 ? "g" : Long.toString(suffix);
	}

	private static String number(long n) {
		return n < 0 ? "m" + (-n) : Long.toString(n);
	}

	private String derive(String tail) {
		String base = name;
		if (base.length() + tail.length() <= MAX_LENGTH) {
			return base + tail;
		}
		String hash = hash(name);
		int keep = Math.max(1, MAX_LENGTH - tail.length() - hash.length() - 1);
		return base.substring(0, Math.min(keep, base.length())) + "_" + hash + tail;
	}

	private static String hash(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 4; i++) {
				sb.append(String.format("%02x", d[i]));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
