// Stand-in for the kd.bos host: one report filter item (field, compare type, value).
package kd.bos.entity.report;

public class FilterItemInfo {
	private final String propName;
	private Object value;
	private String compareType;

	/**
	 * compareType as the report grid's column header filter writes it: "=", "<>", ">", ">=", "<",
	 * "<=", "in", "LIKE" (contains), "lIKE" (starts with), "like" (ends with), "ISNULL", "NOTISNULL".
	 */
	public FilterItemInfo(String propName, Object value, String compareType) {
		this.propName = propName;
		this.value = value;
		this.compareType = compareType;
	}

	public String getPropName() {
		return propName;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getCompareType() {
		return compareType;
	}

	public void setCompareType(String compareType) {
		this.compareType = compareType;
	}
}
