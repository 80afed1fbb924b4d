/*
 * Plain mutable holder of the same three values DBUtil.getConnection takes: JDBC URL, user name
 * and password.
 */
package kd.bos.archive.sync;

/**
 * 同步目标地址：jdbcUrl必填，用户名和密码可空。
 */
public class DestinationConfig {
	private String jdbcUrl;
	private String username;
	private String password;

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
