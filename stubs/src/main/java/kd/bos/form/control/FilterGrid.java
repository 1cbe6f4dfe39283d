// Stand-in for the kd.bos host: a filter grid where the user builds a condition on an entity's fields.
package kd.bos.form.control;

import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
	private final FilterGridState state = new FilterGridState();

	public void setEntityNumber(String entityNumber) {
		show("filter grid " + getKey() + " entity: " + entityNumber);
	}

	public void setFilterFieldKeys(List<String> keys) {
		show("filter grid " + getKey() + " fields: " + keys);
	}

	/** Shows the given condition in the grid (what the user then edits). */
	public void SetValue(FilterCondition condition) {
		state.filterCondition = condition;
		show("filter grid " + getKey() + " condition: " + SerializationUtils.toJsonString(condition));
	}

	public FilterGridState getFilterGridState() {
		return state;
	}

	/** What the user entered in the grid. */
	public static class FilterGridState {
		private FilterCondition filterCondition = new FilterCondition();

		public FilterCondition getFilterCondition() {
			return filterCondition;
		}

		public void setFilterCondition(FilterCondition filterCondition) {
			this.filterCondition = filterCondition;
		}
	}
}
