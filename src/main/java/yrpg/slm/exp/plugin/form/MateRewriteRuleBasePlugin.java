/*
 * Lets a user pick fields from two chosen bills and records the picks on two entries. Clicking one
 * of five name controls resolves the bill in yrpg_sourcebill or yrpg_targetbill, builds that
 * bill's field tree and opens the botp_selectfield dialog modally, using the clicked key as the
 * callback action id. closedCallBack matches that id, turns the returned property path into a
 * short caption and a full caption, and writes them to the matching tag and name fields. Changing
 * either bill blanks, on every row, the picks that belong to that bill, so no caption keeps
 * pointing at a field of the previous bill.
 */
package yrpg.slm.exp.plugin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class MateRewriteRuleBasePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		
	}

    @Override
    public void registerListener(EventObject e) {
        // Each of these five keys is both a clickable control and a field whose caption
        // closedCallBack later fills. A click on a key not listed here never reaches click.
        super.registerListener(e);
        List<String> listenerKeyList = new ArrayList<String>();
        listenerKeyList.add("yrpg_sourcebillname");
        listenerKeyList.add("yrpg_targetbillname");
        listenerKeyList.add("yrpg_sourceamountname");
        listenerKeyList.add("yrpg_sourceqtyname");
        listenerKeyList.add("yrpg_targetamountname");
        this.addClickListeners(listenerKeyList.toArray(new String[listenerKeyList.size()]));
    }
    
    @Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		// A new source bill clears the source-side picks: the source bill name and tag in
		// yrpg_sumentryentity, and both the amount and quantity name/tag pairs in
		// yrpg_amountentryentity.
		if ("yrpg_sourcebill".equals(propertyName)) {
			DynamicObjectCollection sumentryentity = this.getModel().getEntryEntity("yrpg_sumentryentity");
			ClearEntry(sumentryentity,"yrpg_sourcebillname", "yrpg_sourcebilltag");
			DynamicObjectCollection amountentryentity = this.getModel().getEntryEntity("yrpg_amountentryentity");
			ClearEntry(amountentryentity,"yrpg_sourceamountname", "yrpg_sourceamounttag");
			ClearEntry(amountentryentity,"yrpg_sourceqtyname", "yrpg_sourceqtytag");
		}
		
		// A new target bill clears only the target-side pairs; source picks stay as they are.
		if ("yrpg_targetbill".equals(propertyName)) {
			DynamicObjectCollection sumentryentity = this.getModel().getEntryEntity("yrpg_sumentryentity");
			ClearEntry(sumentryentity,"yrpg_targetbillname","yrpg_targetbilltag");
			DynamicObjectCollection amountentryentity = this.getModel().getEntryEntity("yrpg_amountentryentity");
			ClearEntry(amountentryentity,"yrpg_targetamountname", "yrpg_targetamounttag");
		}
		
	}
    
    /**
     * Sets both fields to null on every row while keeping the rows themselves; an empty collection
     * does nothing. The collection is used only for its size, so it must be the entry that holds
     * name1 and name2.
     */
    private void ClearEntry(DynamicObjectCollection objectCollection,String name1,String name2) {
        for (int index = 0; index < objectCollection.size(); index++) {
			this.getModel().setValue(name1,null,index);
			this.getModel().setValue(name2,null,index);
		}	
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
		// yrpg_sourcebill backs the source keys (bill name, quantity and amount), and
		// yrpg_targetbill backs the two target keys.
		String soureid = "yrpg_sourcebill";
        String targetid = "yrpg_targetbill";
	
        // Every branch follows the same steps: resolve the bill, stop with a tip if none is
        // chosen, build its field tree and open the selector keyed by the clicked control.
        if ("yrpg_sourceqtyname".equals(key)) {
	    	//取到点击分录的key,赋值给sourceCtlKey后回调findPropertys使用
         	String sourceCtlKey= "yrpg_sourceqtyname";
            MainEntityType srcEntityType=getsrcEntityType(soureid);
			if(srcEntityType==null) {
	 			this.getView().showTipNotification("请先选择源单单据！");
	 			return;
	 		}
			// Unlike the match-rule condition editor, no field types are excluded from this tree.
			BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcEntityType,(HashSet)null,(IDataEntityProperty)null);
			TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
			//回调entityType给selectForm渲染页面
			showSelectFieldForm(srcBillNode,sourceCtlKey);
	    }
        
        if ("yrpg_sourcebillname".equals(key)) {
	    	//取到点击分录的key,赋值给sourceCtlKey后回调findPropertys使用
         	String sourceCtlKey= "yrpg_sourcebillname";
            MainEntityType srcEntityType=getsrcEntityType(soureid);
			if(srcEntityType==null) {
	 			this.getView().showTipNotification("请先选择源单单据！");
	 			return;
	 		}
			BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcEntityType,(HashSet)null,(IDataEntityProperty)null);
			TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
			//回调entityType给selectForm渲染页面
			showSelectFieldForm(srcBillNode,sourceCtlKey);
	    }
	    
	    
	    
	    if ("yrpg_targetbillname".equals(key)) {
	    	//取到点击分录的key,赋值给sourceCtlKey后回调findPropertys使用
	     	String sourceCtlKey= "yrpg_targetbillname";
            MainEntityType srcEntityType=getsrcEntityType(targetid);
			if(srcEntityType==null) {
	 			this.getView().showTipNotification("请先选择单据！");
	 			return;
	 		}
			BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcEntityType,(HashSet)null,(IDataEntityProperty)null);
			TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
			//回调entityType给selectForm渲染页面
			showSelectFieldForm(srcBillNode,sourceCtlKey);
	    }
	    
	    
	  if ("yrpg_targetamountname".equals(key)) {
	    	//取到点击分录的key,赋值给sourceCtlKey后回调findPropertys使用
         	String sourceCtlKey= "yrpg_targetamountname";
            MainEntityType srcEntityType=getsrcEntityType(targetid);
			if(srcEntityType==null) {
	 			this.getView().showTipNotification("请先选择单据！");
	 			return;
	 		}
			BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcEntityType,(HashSet)null,(IDataEntityProperty)null);
			TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
			//回调entityType给selectForm渲染页面
			showSelectFieldForm(srcBillNode,sourceCtlKey);
	    }
        
	   if ("yrpg_sourceamountname".equals(key)) {
	    	//取到点击分录的key,赋值给sourceCtlKey后回调findPropertys使用
         	String sourceCtlKey= "yrpg_sourceamountname";
            MainEntityType srcEntityType=getsrcEntityType(soureid);
			if(srcEntityType==null) {
	 			this.getView().showTipNotification("请先选择单据！");
	 			return;
	 		}
			BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcEntityType,(HashSet)null,(IDataEntityProperty)null);
			TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
			//回调entityType给selectForm渲染页面
			showSelectFieldForm(srcBillNode,sourceCtlKey);
	    }
        
    }
    
    	/**
	 * 弹出字段选择窗体
	 * 
	 * @param srcBillNode 源单据的树节点（描述源单据字段的树结构）
	 */
	private void showSelectFieldForm(TreeNode srcBillNode,String sourceCtrlKey) {
		// The tree is passed as JSON under treenodes. The close callback carries sourceCtrlKey as
		// its action id, which is how closedCallBack knows which field pair to fill.
		FormShowParameter showParameter = new FormShowParameter();
		// 字段选择窗体
		showParameter.setFormId("botp_selectfield");
		String nodesJson = SerializationUtils.toJsonString(srcBillNode);
		// 将源单据字段树传入子form
		showParameter.getCustomParams().put("treenodes", nodesJson);
		// 设置返回事件
		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		// 模态打开，当前窗口不能操作
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		 String sourceFieldKey = closedCallBackEvent.getActionId();
	     Object returnData = closedCallBackEvent.getReturnData();
	     String soureid = "yrpg_sourcebill";
         String targetid = "yrpg_targetbill";
         // The bill type is resolved again at close time from the current field value, so captions
         // are built against the bill chosen now. A blank return, such as a dialog closed without
         // a choice, writes nothing.
         if ("yrpg_sourcebillname".equals(sourceFieldKey)) {
        	 MainEntityType mainType =getsrcEntityType(soureid);
             if (!StringUtils.isBlank(returnData)) {
            	 SetFieldCaption(mainType,(String)returnData,"yrpg_sourcebilltag","yrpg_sourcebillname");
             }
         } 
         
         if ("yrpg_targetbillname".equals(sourceFieldKey)) {
        	 MainEntityType mainType =getsrcEntityType(targetid);
             if (!StringUtils.isBlank(returnData)) {
            	 SetFieldCaption(mainType,(String)returnData,"yrpg_targetbilltag","yrpg_targetbillname");
             }
         }
         
         if ("yrpg_targetamountname".equals(sourceFieldKey)) {
        	 MainEntityType mainType =getsrcEntityType(targetid);
             if (!StringUtils.isBlank(returnData)) {
            	 SetFieldCaption(mainType,(String)returnData,"yrpg_targetamounttag","yrpg_targetamountname");
             }
         }
         
         if ("yrpg_sourceamountname".equals(sourceFieldKey)) {
        	 MainEntityType mainType =getsrcEntityType(soureid);
             if (!StringUtils.isBlank(returnData)) {
            	 SetFieldCaption(mainType,(String)returnData,"yrpg_sourceamounttag","yrpg_sourceamountname");
             }
         } 
         
         if ("yrpg_sourceqtyname".equals(sourceFieldKey)) {
        	 MainEntityType mainType =getsrcEntityType(soureid);
             if (!StringUtils.isBlank(returnData)) {
            	 SetFieldCaption(mainType,(String)returnData,"yrpg_sourceqtytag","yrpg_sourceqtyname");
             }
         } 
         
          
	}
	
	/**
	 * name1 receives the short caption from buildPropCaption, and name2 receives the full caption
	 * from EntityParseHelper. Both values are set without a row index.
	 */
	private void SetFieldCaption(MainEntityType mainType,String returnData,String name1,String name2) {
    	 String fieldCaption1 = buildPropCaption(mainType, returnData);
    	 String fieldCaption = EntityParseHelper.buildPropFullCaption(mainType, returnData);
         this.getModel().setValue(name1, fieldCaption1);
         this.getModel().setValue(name2, fieldCaption);
     }
	
	
	/**
	 * Builds a dot-joined path from the property map that findPropertys returns for fullPropName.
	 * The first entry decides a prefix: the entity owning that property is added by name when it
	 * differs from the main bill's name. For an entry property the owner is its item type;
	 * otherwise it is the parent. Next, each non-null entry adds either the property's own name,
	 * when it passes the DynamicProperty test, or its map key. For example, prefix "entry"
	 * followed by one DynamicProperty named "qty" gives "entry.qty".
	 */
	private String buildPropCaption(MainEntityType mainType, String fullPropName) {
		List captions = new ArrayList();
		Map props = EntityParseHelper.findPropertys(mainType, fullPropName);
		
		// The map must hold at least one entry, since next() on an empty map throws
		// NoSuchElementException.
		Map.Entry firstProp = (Map.Entry) props.entrySet().iterator().next();
		IDataEntityProperty prop = (IDataEntityProperty) firstProp.getValue();
		if (prop != null) {
			IDataEntityType parentType = null;
			if (prop instanceof EntryProp)
				parentType = ((EntryProp) prop).getItemType();
			else {
				parentType = prop.getParent();
			}
			if ((parentType instanceof EntityType)) {
				String name = ((EntityType) parentType).getName();
				if (!(mainType.getName().equals(name))) {
					captions.add(name);
				}
			}
			Iterator parentType1 = props.entrySet().iterator();
			while (parentType1.hasNext()) {
				Map.Entry item1 = (Map.Entry) parentType1.next();
				if (item1.getValue() != null) {
					IDataEntityProperty property = (IDataEntityProperty) item1.getValue();
					if (property instanceof DynamicProperty) {
						String name = property.getName();
						captions.add(name);
					} else if ((property instanceof DynamicProperty) || (property instanceof EntryProp)) {
						continue;
					} else {
						captions.add((String) item1.getKey());
					}
				}
			}
		}
		return StringUtils.join(captions.toArray(), ".");
	}
	
	
	private MainEntityType getsrcEntityType(String entityid) {
        // The field holds a reference object, and its number string is used as the entity number.
        // An empty field gives null, which lets callers show a tip instead.
        DynamicObject sourceBill = this.getModel().getDataEntity().getDynamicObject(entityid);
        if(sourceBill==null){
            return null;
        }
        String srcEntityTypeNumber = sourceBill.getString("number");
        MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(srcEntityTypeNumber);
        return srcEntityType;
	}
}
