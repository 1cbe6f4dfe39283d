// Stand-in for the kd.bos host: a mobile table is about to create its columns; listeners may change the list.
package kd.bos.form.mcontrol.mobtable.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class BeforeCreateMobTableColumnsEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final List<MobTableColumn> mobTableColumns;

	public BeforeCreateMobTableColumnsEvent(Object source, List<MobTableColumn> mobTableColumns) {
		super(source);
		this.mobTableColumns = mobTableColumns;
	}

	public List<MobTableColumn> getMobTableColumns() {
		return mobTableColumns;
	}
}
