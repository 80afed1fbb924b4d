// Stand-in for the host platform's xdb StatementType: kinds of statements the sharding engine routes.
package kd.bos.xdb.sharding.sql;

public enum StatementType {
	insert
}
