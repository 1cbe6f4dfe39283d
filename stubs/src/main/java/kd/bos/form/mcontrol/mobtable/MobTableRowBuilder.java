// Stand-in for the kd.bos host: builds an empty mobile table row with a cell for every column.
package kd.bos.form.mcontrol.mobtable;

import java.util.List;

import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class MobTableRowBuilder {
	public static MobTableRowData buildTemplateRowData(int index, List<MobTableColumn> columns) {
		MobTableRowData row = new MobTableRowData(index);
		for (MobTableColumn column : columns) {
			row.setValue(column.getKey(), null);
		}
		return row;
	}
}
