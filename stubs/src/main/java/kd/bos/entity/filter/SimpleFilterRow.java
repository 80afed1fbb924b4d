// Stand-in for the host platform's filter row: one condition of a FilterCondition (field, compare type, value, brackets, logic to the next row).
package kd.bos.entity.filter;

import java.io.Serializable;

public class SimpleFilterRow implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fieldName;

	private String compareType;

	private Object value;

	private String leftBracket;

	private String rightBracket;

	private String logic;

	public SimpleFilterRow() {
	}

	/** Property name or path ("material.number"). */
	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/** Operator, see FilterBuilder. */
	public String getCompareType() {
		return compareType;
	}

	public void setCompareType(String compareType) {
		this.compareType = compareType;
	}

	/** A value, or a list for in / not in. */
	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/** Opening brackets before the condition, e.g. "((". */
	public String getLeftBracket() {
		return leftBracket;
	}

	public void setLeftBracket(String leftBracket) {
		this.leftBracket = leftBracket;
	}

	/** Closing brackets after the condition. */
	public String getRightBracket() {
		return rightBracket;
	}

	public void setRightBracket(String rightBracket) {
		this.rightBracket = rightBracket;
	}

	/** "and" / "or" joining this row to the next one (default and). */
	public String getLogic() {
		return logic;
	}

	public void setLogic(String logic) {
		this.logic = logic;
	}
}
