/*
 * Turns an AND-only createtime filter into a list of (operator, day) pairs once, then tests index
 * dates against all of them.
 */
package kd.bos.archive.task.service.elasticsearch;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 判断某天的索引是否落在归档条件内。索引按天整体迁移，条件按天比较：
 * 索引日期与每个比较值的日期逐一比较（如 createtime &lt;= 2024-01-02 10:00 含 20240102 当天），全部成立才算匹配。
 * 条件须先经 {@link LogEntityQFilterUtil#verify(QFilter)} 校验。
 */
public class LogEntityQFilterMatch {

	/**
	 * Each entry is {operator code, day as a yyyymmdd int}; comparing these ints orders days
	 * correctly.
	 */
	private final List<int[]> compares = new ArrayList<>();

	private static final int EQ = 0, GT = 1, GE = 2, LT = 3, LE = 4;

	public LogEntityQFilterMatch(QFilter filter) {
		List<QFilter> leaves = new ArrayList<>();
		LogEntityQFilterUtil.collectAnd(filter, leaves);
		for (QFilter leaf : leaves) {
			String cp = LogEntityQFilterUtil.normalizeCP(leaf.getCP());
			int op;
			switch (cp) {
				case "=":
					op = EQ;
					break;
				case ">":
					op = GT;
					break;
				case ">=":
					op = GE;
					break;
				case "<":
					op = LT;
					break;
				case "<=":
					op = LE;
					break;
				default:
					// Any other operator throws here at construction; verify is not called by this
					// class.
					throw new IllegalArgumentException("log entity filter compare not supported: " + cp);
			}
			compares.add(new int[] { op, LogEntityQFilterUtil.toDay(leaf.getValue()) });
		}
	}

	/**
	 * @param yyyymmdd 索引名末尾的8位日期
	 */
	public boolean isMatch(String yyyymmdd) {
		// Only exactly eight digits can match. Example: createtime >= 2024-01-01 AND createtime <
		// 2024-02-01 gives {GE,20240101} and {LT,20240201}, so "20240115" matches and "20240201"
		// fails LT.
		if (yyyymmdd == null || !yyyymmdd.matches("\\d{8}")) {
			return false;
		}
		int day = Integer.parseInt(yyyymmdd);
		for (int[] c : compares) {
			int v = c[1];
			boolean ok;
			switch (c[0]) {
				case EQ:
					ok = day == v;
					break;
				case GT:
					ok = day > v;
					break;
				case GE:
					ok = day >= v;
					break;
				case LT:
					ok = day < v;
					break;
				default:
					// The default branch covers LE, the only code left.
					ok = day <= v;
					break;
			}
			if (!ok) {
				return false;
			}
		}
		return true;
	}
}
