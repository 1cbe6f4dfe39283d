// Stand-in for the kd.bos host: what a mobile table hands its row supplier (its columns).
package kd.bos.form.mcontrol.mobtable.events;

import java.util.List;

import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class MobTablePackageDataHandlerArgs {
	private final List<MobTableColumn> mobTableColumns;

	public MobTablePackageDataHandlerArgs(List<MobTableColumn> mobTableColumns) {
		this.mobTableColumns = mobTableColumns;
	}

	public List<MobTableColumn> getMobTableColumns() {
		return mobTableColumns;
	}
}
