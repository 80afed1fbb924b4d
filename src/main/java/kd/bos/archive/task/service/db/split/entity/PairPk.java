/*
 * Mutable pair of the first and last pk of a split page; both are untyped Objects and start as
 * null.
 */
package kd.bos.archive.task.service.db.split.entity;

/**
 * 拆分页的首尾主键（含两端）。
 */
public class PairPk {
	private Object headPk;
	private Object tailPk;

	public Object getHeadPk() {
		return headPk;
	}

	public void setHeadPk(Object headPk) {
		this.headPk = headPk;
	}

	public Object getTailPk() {
		return tailPk;
	}

	public void setTailPk(Object tailPk) {
		this.tailPk = tailPk;
	}
}
