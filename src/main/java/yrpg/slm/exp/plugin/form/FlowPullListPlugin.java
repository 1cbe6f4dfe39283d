/*
 * List plugin whose toolbar button yrpg_flow_fetch opens the form yrpg_exp_flow_pull_period as a
 * modal dialog.
 */
package yrpg.slm.exp.plugin.form;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sdk.plugin.Plugin;

public class FlowPullListPlugin extends AbstractListPlugin implements Plugin{
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();//获得按钮标志
		// Other toolbar items fall through to the base list behaviour.
		if ("yrpg_flow_fetch".equals(itemKey))
	        {
			//按钮响应动作
	        	FormShowParameter ShowParameter = new FormShowParameter();
	        	ShowParameter.setFormId("yrpg_exp_flow_pull_period");
	        	ShowParameter.getOpenStyle().setShowType(ShowType.Modal);	            
	            this.getView().showForm(ShowParameter);
	                      
	        }
		
	}
	
	

	
}
