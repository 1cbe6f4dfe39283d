// Stand-in for the kd.bos host: the base of list plug-ins.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.standin.FormView;

public abstract class AbstractListPlugin extends AbstractFormPlugin {

	public void setFilter(SetFilterEvent e) {
	}

	public ListSelectedRowCollection getSelectedRows() {
		BillList list = getView().getControl(FormView.BILL_LIST);
		return list.getSelectedRows();
	}
}
