/*
 * Passes this form's initialize, click, close-callback and property-change events on to a single
 * MatchRuleConfigEventHandler from this package, created on first use with the view, this plugin
 * and the lock domain. The edit and lock domains ask getRuleIsv for the rule's ISV. That method
 * prefers a held ruleMetadata, then loads the write-back rule named by the ruleid custom
 * parameter, and falls back to an empty string.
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

public class ShowCaculateMatchRuleFormPlugin extends AbstractFormPlugin {

	private MatchRuleConfigEventHandler eventHandler;
	private WriteBackRuleMetadata ruleMetadata;
	private WBExtControlEditDomain extControlEditDomain = new WBExtControlEditDomain(this::getRuleIsv);
	/**
	 * Only the method reference is stored here; getRuleIsv runs each time a domain asks for the
	 * ISV.
	 */
	private WBExtControlLockDomain extControlLockDomain = new WBExtControlLockDomain(this::getRuleIsv);
	
	@Override
	public void initialize() {
		super.initialize();
		MatchRuleConfigEventHandler eventHandler = this.getEventHandler();
	    eventHandler.initialize();
	  }
	
	private MatchRuleConfigEventHandler getEventHandler() {
	    if (eventHandler == null) {
	    	// Created once and reused, so every later event reaches the same handler that
	    	// initialize set up.
	    	eventHandler = new MatchRuleConfigEventHandler(this.getView(), this, extControlLockDomain);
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
		      // The loaded metadata is not kept in ruleMetadata, so every call made while that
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
	    MatchRuleConfigEventHandler eventHandler = this.getEventHandler();
	    // The handler handles the click first; the extension-control edit domain then acts on the
	    // same button key.
	    eventHandler.click(evt);
		Control source = (Control) evt.getSource();
	    extControlEditDomain.clickExtControlButton(this, source.getKey());
	  }

	  @Override
	  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
	    super.closedCallBack(closedCallBackEvent);
	    MatchRuleConfigEventHandler eventHandler = this.getEventHandler();
	    eventHandler.closedCallBack(closedCallBackEvent);
	  }

	  @Override
	  public void propertyChanged(PropertyChangedArgs e) {
	    super.propertyChanged(e);
	    MatchRuleConfigEventHandler eventHandler = this.getEventHandler();
	    eventHandler.propertyChanged(e);
	  }
	  
}
