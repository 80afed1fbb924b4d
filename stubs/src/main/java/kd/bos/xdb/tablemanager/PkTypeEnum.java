// Stand-in for the host platform's xdb PkTypeEnum: primary key kinds with their KSQL column type.
package kd.bos.xdb.tablemanager;

public enum PkTypeEnum {
	pk_string("varchar(36)"), pk_long("bigint");

	private final String value;

	PkTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
