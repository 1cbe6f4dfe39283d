/*
 * Opens the yrpg_exp_salepush form as a modal dialog when the yrpg_costsum item on the settlement
 * bill list is clicked; other items get only the base list handling.
 */
package yrpg.slm.exp.plugin.form;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sdk.plugin.Plugin;

/**
 * 结算单下推的监听类
 * */
public class SettlebillPushListPlugin extends AbstractListPlugin implements Plugin {
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		FormShowParameter ShowParameter = null;
		String itemKey = evt.getItemKey();
		// No close callback is set, so nothing the dialog returns comes back to this list.
		if("yrpg_costsum".equals(itemKey)) {
			ShowParameter = new FormShowParameter();
			ShowParameter.setFormId("yrpg_exp_salepush");
			ShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(ShowParameter);
		}
		
	}

}
