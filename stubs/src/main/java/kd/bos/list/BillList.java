// Stand-in for the kd.bos host: the grid of a bill list, with the rows the user selected.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;
import kd.bos.standin.FormView;

public class BillList extends AbstractGrid {
	private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

	public ListSelectedRowCollection getSelectedRows() {
		return selectedRows;
	}

	public void setSelectedRows(ListSelectedRowCollection selectedRows) {
		this.selectedRows = selectedRows;
	}

	public void refresh() {
		((FormView) getView()).refresh();
	}
}
