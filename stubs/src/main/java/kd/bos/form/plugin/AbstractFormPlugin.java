// Stand-in for the kd.bos host: the base of form plug-ins; the host (here the launcher) raises its events.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.standin.FormView;

public abstract class AbstractFormPlugin {
	private IFormView view;

	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public IPageCache getPageCache() {
		return view.getPageCache();
	}

	public <T extends Control> T getControl(String key) {
		return view.getControl(key);
	}

	/** This plug-in hears click on the controls with these keys. */
	public void addClickListeners(String... keys) {
		((FormView) view).listen(this, FormView.CLICK, keys);
	}

	/** This plug-in hears itemClick on the toolbars (or items) with these keys. */
	public void addItemClickListeners(String... keys) {
		((FormView) view).listen(this, FormView.ITEM_CLICK, keys);
	}

	public void initialize() {
	}

	public void registerListener(EventObject e) {
	}

	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
	}

	public void getEntityType(GetEntityTypeEventArgs e) {
	}

	public void createNewData(BizDataEventArgs e) {
	}

	public void afterCreateNewData(EventObject e) {
	}

	public void loadData(LoadDataEventArgs e) {
	}

	public void afterLoadData(EventObject e) {
	}

	public void beforeBindData(EventObject e) {
	}

	public void afterBindData(EventObject e) {
	}

	public void onGetControl(OnGetControlArgs e) {
	}

	public void propertyChanged(PropertyChangedArgs e) {
	}

	public void click(EventObject evt) {
	}

	public void beforeItemClick(BeforeItemClickEvent evt) {
	}

	public void itemClick(ItemClickEvent evt) {
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	}

	public void afterDoOperation(AfterDoOperationEventArgs args) {
	}

	public void closedCallBack(ClosedCallBackEvent e) {
	}
}
