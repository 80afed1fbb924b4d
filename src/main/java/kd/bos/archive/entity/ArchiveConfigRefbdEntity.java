/*
 * Serializable bean for one basedata row of an archive rule: its entry id, its position seq in the
 * rule, the basedata number, a custom marker and a time attribute.
 */
package kd.bos.archive.entity;

import java.io.Serializable;

/**
 * One basedata row of an archive rule (t_cbs_archi_config_e); custom "1" marks rows added by hand.
 */
public class ArchiveConfigRefbdEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private long entryid;
	private int seq;
	private String bdnumber;
	/**
	 * Kept as a string, not a boolean: "1" marks rows added by hand, and the repository treats "0"
	 * as rows added automatically.
	 */
	private String custom;
	private String timeAttr;

	public long getEntryid() {
		return entryid;
	}

	public void setEntryid(long entryid) {
		this.entryid = entryid;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public String getBdnumber() {
		return bdnumber;
	}

	public void setBdnumber(String bdnumber) {
		this.bdnumber = bdnumber;
	}

	public String getCustom() {
		return custom;
	}

	public void setCustom(String custom) {
		this.custom = custom;
	}

	public String getTimeAttr() {
		return timeAttr;
	}

	public void setTimeAttr(String timeAttr) {
		this.timeAttr = timeAttr;
	}
}
