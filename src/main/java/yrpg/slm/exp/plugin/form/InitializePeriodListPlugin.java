/*
 * List plugin with two jobs. The toolbar item yrpg_initialize opens the form
 * yrpg_exp_initperiodselect as a modal dialog. After the closeacct operation finishes, the list
 * reloads itself.
 */
package yrpg.slm.exp.plugin.form;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sdk.plugin.Plugin;

/**
 * 初始化列表插件
 */
public class InitializePeriodListPlugin extends AbstractListPlugin implements Plugin
{	
	@Override
	public void itemClick(ItemClickEvent evt)
	{
		super.itemClick(evt);		
	
		String itemKey = evt.getItemKey();
		
		// Item keys other than yrpg_initialize are left to the base class. Opening the form as a
		// modal keeps the user in that form until it closes.
		if ("yrpg_initialize".equals(itemKey))
		{	
			FormShowParameter ShowParameter = new FormShowParameter(); 
	        ShowParameter.setFormId("yrpg_exp_initperiodselect");
	        ShowParameter.getOpenStyle().setShowType(ShowType.Modal);
	        this.getView().showForm(ShowParameter);		
		}		
		
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

	    super.afterDoOperation(afterDoOperationEventArgs);
	    String operateKey = afterDoOperationEventArgs.getOperateKey();
	    

	    // A refresh runs only after closeacct, so the list shows the rows as they stand after that
	    // operation.
	    if ("closeacct".equals(operateKey))
	    {
	    	this.getView().invokeOperation("refresh");
	    }
	                        
	}

		
}
