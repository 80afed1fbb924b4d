/*
 * Serializable pair of a base data number and a time attribute, one row of a rule's base data
 * list, with a readable toString for logging.
 */
package kd.bos.archive.api.dto;

import java.io.Serializable;

/**
 * 归档规则的基础资料行：基础资料编码与时间属性
 */
public class ArchiveBasedata implements Serializable {

	private static final long serialVersionUID = 1L;

	private String number;
	private String timeAttr;

	public ArchiveBasedata() {
	}

	/**
	 * Both values are stored as given; neither is checked for null.
	 */
	public ArchiveBasedata(String number, String timeAttr) {
		this.number = number;
		this.timeAttr = timeAttr;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getTimeAttr() {
		return timeAttr;
	}

	public void setTimeAttr(String timeAttr) {
		this.timeAttr = timeAttr;
	}

	@Override
	public String toString() {
		return "ArchiveBasedata{number=" + number + ", timeAttr=" + timeAttr + "}";
	}
}
