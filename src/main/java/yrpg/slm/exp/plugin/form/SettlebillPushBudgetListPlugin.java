/*
 * Opens the yrpg_exp_pushbudget form as a modal dialog when the yrpg_budgetsum list item is
 * clicked; every other item gets only the base list handling.
 */
package yrpg.slm.exp.plugin.form;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sdk.plugin.Plugin;

/**
 * 生成预算单的监听类
 * */
public class SettlebillPushBudgetListPlugin extends AbstractListPlugin implements Plugin {
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		FormShowParameter showParameter = null;
		String itemKey = evt.getItemKey();
		// No close callback is set, so nothing the dialog returns comes back to this list.
		if("yrpg_budgetsum".equals(itemKey)) {
			 showParameter = new FormShowParameter();
			 showParameter.setFormId("yrpg_exp_pushbudget");
			 showParameter.getOpenStyle().setShowType(ShowType.Modal);
			 this.getView().showForm(showParameter);
		}
		
	}

}
