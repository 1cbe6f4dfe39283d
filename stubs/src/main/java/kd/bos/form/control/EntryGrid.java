// Stand-in for the kd.bos host: the grid showing an entry's rows.
package kd.bos.form.control;

import java.util.Arrays;

public class EntryGrid extends AbstractGrid {
	private int[] selectRows = new int[0];

	public int[] getSelectRows() {
		return selectRows;
	}

	public void selectRows(int[] rows) {
		this.selectRows = rows;
	}

	/**
	 * Only logs the colour here; the host grid colours these rows.
	 */
	public void setRowBackcolor(String color, int[] rows) {
		show("row colour " + getKey() + " rows " + Arrays.toString(rows) + ": " + color);
	}

	public void setColumnProperty(String fieldKey, String property, Object value) {
		show("column " + getKey() + "." + fieldKey + " " + property + ": " + value);
	}
}
