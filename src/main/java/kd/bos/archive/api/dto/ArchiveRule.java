/*
 * Serializable bean for one archive rule: which entity it archives and how rows are picked,
 * through a filter type and a condition with its description. It also records how the rows are
 * moved, its enable, status and base-data sync flags, and its group, bill set and master ids. It
 * carries no behaviour apart from accessors and a toString that prints every field.
 */
package kd.bos.archive.api.dto;

import java.io.Serializable;
import kd.bos.archive.enums.ArchiveConfigFilterTypeEnum;
import kd.bos.archive.enums.ArchiveConfigMovingTypeEnum;

/**
 * 归档规则
 */
public class ArchiveRule implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String number;
	private String name;
	private String entityNumber;
	private long billSetId;
	private long groupId;
	/**
	 * How rows are selected; ArchiveRuleApi offers rules built either from a custom plugin class
	 * or from a bill filter condition.
	 */
	private ArchiveConfigFilterTypeEnum filterType;
	/**
	 * Filter text of the rule; conditionDesc holds its readable description alongside it.
	 */
	private String condition;
	private String conditionDesc;
	/**
	 * Enable, syncBaseData and status are plain strings; this class does not check their allowed
	 * values.
	 */
	private String enable;
	private String mark;
	/**
	 * How the selected rows are moved, as an enum value; null until set.
	 */
	private ArchiveConfigMovingTypeEnum movingType;
	private String syncBaseData;
	private String status;
	/**
	 * Master id stored as given; nothing here ties it to id.
	 */
	private long masterId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public long getBillSetId() {
		return billSetId;
	}

	public void setBillSetId(long billSetId) {
		this.billSetId = billSetId;
	}

	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public ArchiveConfigFilterTypeEnum getFilterType() {
		return filterType;
	}

	public void setFilterType(ArchiveConfigFilterTypeEnum filterType) {
		this.filterType = filterType;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getConditionDesc() {
		return conditionDesc;
	}

	public void setConditionDesc(String conditionDesc) {
		this.conditionDesc = conditionDesc;
	}

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}

	public String getMark() {
		return mark;
	}

	public void setMark(String mark) {
		this.mark = mark;
	}

	public ArchiveConfigMovingTypeEnum getMovingType() {
		return movingType;
	}

	public void setMovingType(ArchiveConfigMovingTypeEnum movingType) {
		this.movingType = movingType;
	}

	public String getSyncBaseData() {
		return syncBaseData;
	}

	public void setSyncBaseData(String syncBaseData) {
		this.syncBaseData = syncBaseData;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getMasterId() {
		return masterId;
	}

	public void setMasterId(long masterId) {
		this.masterId = masterId;
	}

	@Override
	public String toString() {
		// Prints every field, the condition text included, so a logged rule shows its full filter.
		return "ArchiveRule{" + "id=" + id + ", " + "number=" + number + ", " + "name=" + name + ", " + "entityNumber=" + entityNumber + ", " + "billSetId=" + billSetId + ", " + "groupId=" + groupId + ", " + "filterType=" + filterType + ", " + "condition=" + condition + ", " + "conditionDesc=" + conditionDesc + ", " + "enable=" + enable + ", " + "mark=" + mark + ", " + "movingType=" + movingType + ", " + "syncBaseData=" + syncBaseData + ", " + "status=" + status + ", " + "masterId=" + masterId + "}";
	}
}
