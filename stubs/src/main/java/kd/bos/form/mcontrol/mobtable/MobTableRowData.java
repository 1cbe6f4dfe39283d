// Stand-in for the kd.bos host: one row of a mobile table, values by column key.
package kd.bos.form.mcontrol.mobtable;

import java.util.LinkedHashMap;
import java.util.Map;

public class MobTableRowData {
	private final int index;
	private final Map<String, Object> values = new LinkedHashMap<>();

	public MobTableRowData(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public void setValue(String key, Object value) {
		values.put(key, value);
	}

	public Map<String, Object> getValues() {
		return values;
	}
}
