/*
 * Mutable description of one split task, filled in through setters: index, page number, page size
 * and a pk pair. The pk pair stays null when it is never set, as for ES splits by index.
 */
package kd.bos.archive.task.service.db.split.entity;

/**
 * 一个拆分任务：分片索引、页号、页条数与首尾主键（ES按索引拆分时无主键对）。
 */
public class SplitInfo {
	private long index;
	private int pageNum;
	private long pageSize;
	private PairPk pairPk;

	public long getIndex() {
		return index;
	}

	public void setIndex(long index) {
		this.index = index;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public long getPageSize() {
		return pageSize;
	}

	public void setPageSize(long pageSize) {
		this.pageSize = pageSize;
	}

	public PairPk getPairPk() {
		return pairPk;
	}

	public void setPairPk(PairPk pairPk) {
		this.pairPk = pairPk;
	}
}
