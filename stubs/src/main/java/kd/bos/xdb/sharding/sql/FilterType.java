// Stand-in for the host platform's xdb FilterType: comparison kinds of sharding filters.
package kd.bos.xdb.sharding.sql;

public enum FilterType {
	eq
}
