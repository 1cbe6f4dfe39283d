// Stand-in for the kd.bos host: a condition saved from a filter grid, one row per compared field.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON form (SerializationUtils):
 * <pre>
 * {"filterRows": [
 *   {"fieldName": "billstatus", "compareType": "=", "value": ["C"]},
 *   {"logic": "and", "leftBracket": "(", "fieldName": "yrpg_org.number", "compareType": "in", "value": ["01", "02"]},
 *   {"logic": "or", "fieldName": "yrpg_qty", "compareType": ">", "value": [10], "rightBracket": ")"}]}
 * </pre>
 * means billstatus = 'C' and (yrpg_org.number in ('01','02') or yrpg_qty > 10). See FilterRow.
 */
public class FilterCondition {
	private List<FilterRow> filterRows = new ArrayList<>();

	public List<FilterRow> getFilterRows() {
		return filterRows;
	}

	public void setFilterRows(List<FilterRow> filterRows) {
		this.filterRows = filterRows == null ? new ArrayList<FilterRow>() : filterRows;
	}

	/**
	 * One compared field.
	 * fieldName: a field key, a dotted path through references or entries ("yrpg_org.number",
	 * "entryentity.yrpg_qty"); a bare base data field compares its id.
	 * compareType: "=", "!=" ("<>"), ">", ">=", "<", "<=", "in", "not in", "like", "not like"
	 * (contains the value unless the value holds a "%"), "llike" (starts with), "rlike" (ends with),
	 * "is null", "is not null" (case ignored).
	 * value: the compared values; "in"/"not in" use all, the others the first, the null checks none.
	 * Dates as "yyyy-MM-dd[ HH:mm:ss]".
	 * logic: "and" (default) or "or", joining this row to the row before; ignored on the first row.
	 * leftBracket / rightBracket: "(" or ")" characters opened before / closed after this row.
	 */
	public static class FilterRow {
		private String fieldName;
		private String compareType;
		private List<Object> value = new ArrayList<>();
		private String logic;
		private String leftBracket;
		private String rightBracket;

		public String getFieldName() {
			return fieldName;
		}

		public void setFieldName(String fieldName) {
			this.fieldName = fieldName;
		}

		public String getCompareType() {
			return compareType;
		}

		public void setCompareType(String compareType) {
			this.compareType = compareType;
		}

		public List<Object> getValue() {
			return value;
		}

		public void setValue(List<Object> value) {
			this.value = value == null ? new ArrayList<Object>() : value;
		}

		public String getLogic() {
			return logic;
		}

		public void setLogic(String logic) {
			this.logic = logic;
		}

		public String getLeftBracket() {
			return leftBracket;
		}

		public void setLeftBracket(String leftBracket) {
			this.leftBracket = leftBracket;
		}

		public String getRightBracket() {
			return rightBracket;
		}

		public void setRightBracket(String rightBracket) {
			this.rightBracket = rightBracket;
		}
	}
}
