/*
 * Passes this form's initialize, click, close-callback and property-change events on to a single
 * CheckRuleConfigEventHandler, created on first use with the view, this plugin and the lock
 * domain. The edit and lock domains get the rule's ISV through getRuleIsv. That method prefers a
 * held ruleMetadata, then the write-back rule named by the ruleid custom parameter, and otherwise
 * returns an empty string.
 */
package yrpg.slm.exp.plugin.form;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.extcontrol.domain.WBExtControlEditDomain;
import kd.bos.designer.botp.extcontrol.domain.WBExtControlLockDomain;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.botp.WriteBackRuleMetadata;
import kd.bos.metadata.botp.WriteBackRuleReader;

import yrpg.slm.exp.plugin.form.checkrule.CheckRuleConfigEventHandler;

public class ShowCaculateCheckRuleFormPlugin extends AbstractFormPlugin {

	private CheckRuleConfigEventHandler eventHandler;
	private WriteBackRuleMetadata ruleMetadata;
	/**
	 * Only the method reference is stored here; getRuleIsv runs each time a domain asks for the
	 * ISV, not when the plugin is built.
	 */
	private WBExtControlEditDomain extControlEditDomain = new WBExtControlEditDomain(this::getRuleIsv);
	private WBExtControlLockDomain extControlLockDomain = new WBExtControlLockDomain(this::getRuleIsv);
	
	@Override
	public void initialize() {
		super.initialize();
		CheckRuleConfigEventHandler eventHandler = this.getEventHandler();
	    eventHandler.initialize();
	  }
	
	private CheckRuleConfigEventHandler getEventHandler() {
	    // Lazy creation means whichever event comes first still finds the handler, and every later
	    // event reuses the same instance.
	    if (eventHandler == null) {
	      eventHandler = new CheckRuleConfigEventHandler(this.getView(), this, extControlLockDomain);
	    }
	    return eventHandler;
	  }
	  
	  private String getRuleIsv() {
		    if (ruleMetadata != null) {
		      return ruleMetadata.getIsv();
		    }
		    
		    String ruleId = (String) this.getView().getFormShowParameter().getCustomParam("ruleid");
		    if (StringUtils.isNotBlank(ruleId)) {

		      WriteBackRuleReader reader = new WriteBackRuleReader();
		      // The loaded metadata is not stored in ruleMetadata, so every call made while that
		      // field is unset reads the rule again.
		      WriteBackRuleMetadata ruleMetadataTmp = reader.loadMeta(ruleId, false);
		      if (ruleMetadataTmp != null) {
		        return ruleMetadataTmp.getIsv();
		      }
		    }
		    
		    // 兼容新建的目标单，先给一个默认值
		    return "";
		  }
	  
	  @Override
	  public void click(EventObject evt) {
	    super.click(evt);
	    CheckRuleConfigEventHandler eventHandler = this.getEventHandler();
	    // The handler sees the click before the extension-control edit domain handles the same
	    // button key.
	    eventHandler.click(evt);
		Control source = (Control) evt.getSource();
	    extControlEditDomain.clickExtControlButton(this, source.getKey());
	  }

	  @Override
	  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
	    super.closedCallBack(closedCallBackEvent);
	    CheckRuleConfigEventHandler eventHandler = this.getEventHandler();
	    eventHandler.closedCallBack(closedCallBackEvent);
	  }

	  @Override
	  public void propertyChanged(PropertyChangedArgs e) {
	    super.propertyChanged(e);
	    CheckRuleConfigEventHandler eventHandler = this.getEventHandler();
	    eventHandler.propertyChanged(e);
	  }
	  
}
