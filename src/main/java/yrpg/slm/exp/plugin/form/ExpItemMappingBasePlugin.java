/*
 * Lets the user pick one field path from each of two bill types and store it as readable text.
 * Clicking either text field reads the bill type chosen in the matching base-data field, builds
 * that type's field tree, and opens the common field picker modally. The picker's callback carries
 * the clicked control key as its action id, so closedCallBack knows which field to fill. The
 * returned path then becomes a dotted caption through buildPropCaption.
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
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.sdk.plugin.Plugin;

/*
 * 单据信息动态填单插件项目
 */

public class ExpItemMappingBasePlugin extends AbstractBasePlugIn implements Plugin{
		/**
		 * Both text fields act as buttons. A click on either opens the field picker for its bill
		 * type.
		 */
		@Override
	    public void registerListener(EventObject e){
            super.registerListener(e);	 
            List<String> listenerKeyList = new ArrayList<String>();
            listenerKeyList.add("yrpg_expbillfiled");     
            listenerKeyList.add("yrpg_otherbillfiled");     
            addClickListeners(listenerKeyList.toArray(new String[listenerKeyList.size()]));
	        
	       
	    }
	    
	     @Override
	    public void click(EventObject evt) {
	        super.click(evt);

	        Control source = (Control) evt.getSource();
	        String key = source.getKey();
	        // Base-data fields that hold the chosen expense bill type and the other bill type. The
	        // number of the chosen record is the metadata key.
	        String sourceId = "yrpg_expbill";
	        String targetId = "yrpg_otherbill";
	        //获取单据并选择	        
	        if ("yrpg_expbillfiled".equals(key)) {	        	
	        	String sourceCtlKey = "yrpg_expbillfiled";	        	
	            MainEntityType srcEntityType = getSrcEntityType(sourceId);	            
	            // With no bill type chosen there is no metadata to build a tree from, so the user
	            // is asked to choose one first.
	            if (srcEntityType == null) {
	            	 this.getView().showTipNotification("请先选择费用单据！");
	            	return;
	            }	            
	            BillTreeBuildParameter parameter = new 
	            		BillTreeBuildParameter(srcEntityType, (HashSet) null, (IDataEntityProperty) null);
	            // Builds the tree of the bill's fields with no field filter and no starting
	            // property. The picker displays this tree.
	            TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
	            showSelectFieldForm(srcBillNode, sourceCtlKey);
	        }
	        
	     //获取其他单据并选择	        
	        if ("yrpg_otherbillfiled".equals(key)) {	        	
	        	String sourceCtlKey = "yrpg_otherbillfiled";	        	
	            MainEntityType srcEntityType = getSrcEntityType(targetId);	            
	            if (srcEntityType == null) {
	            	 this.getView().showTipNotification("请先选择其他单据！");
	            	return;
	            }	            
	            BillTreeBuildParameter parameter = new 
	            		BillTreeBuildParameter(srcEntityType, (HashSet) null, (IDataEntityProperty) null);
	            TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
	            showSelectFieldForm(srcBillNode, sourceCtlKey);
	        }

	    }
	    
	  	    
	     @Override
		public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
	         super.closedCallBack(closedCallBackEvent);
	         //获得传递参数
	         String sourceFieldKey = (String) closedCallBackEvent.getActionId();
	         // The action id is the control key passed to CloseCallBack in showSelectFieldForm.
	         // The return data is the full property path chosen in the picker.
	         Object returnData = closedCallBackEvent.getReturnData();
	         String soureId = "yrpg_expbill";
	         String targetId = "yrpg_otherbill";
	         if ("yrpg_expbillfiled".equals(sourceFieldKey)) {
	         	MainEntityType mainType = getSrcEntityType(soureId);
	         // A blank return leaves the stored field unchanged.
	         if (!(StringUtils.isBlank(returnData))){
   	 	     //给dytext字段赋值
	            String fieldCaption1 = buildPropCaption(mainType,(String) returnData);
	            // The caption is the owning type name followed by the field path, joined by dots.
	            // Everything after the first segment is stored, e.g. "expbill.amount" stores "amount";
	            // a caption with one segment is stored whole.
	            String[] parts = fieldCaption1.split("\\.");
	            EntityParseHelper.buildPropFullCaption(mainType, (String) returnData);
	            this.getModel().setValue("yrpg_expbillfiled" , parts.length > 1 ? fieldCaption1.substring(fieldCaption1.indexOf('.') + 1) : fieldCaption1);
   	        }
	         }	         
	    
	         // Same steps for the other bill type, written into yrpg_otherbillfiled.
	         if ("yrpg_otherbillfiled".equals(sourceFieldKey)) {
	          	MainEntityType mainType = getSrcEntityType(targetId);
	          if (!(StringUtils.isBlank(returnData))){
	    	 	     //给dytext字段赋值
	    	        String fieldCaption1 = buildPropCaption(mainType,(String) returnData);
		            String[] parts = fieldCaption1.split("\\.");
		            EntityParseHelper.buildPropFullCaption(mainType, (String) returnData);
		            this.getModel().setValue("yrpg_otherbillfiled" , parts.length > 1 ? fieldCaption1.substring(fieldCaption1.indexOf('.') + 1) : fieldCaption1);
	   	        }
	          }	
	    }
	    
	    
	 //根据单据ID获取单据类型   
	    private MainEntityType getSrcEntityType(String entityid) {
	        // Reads the base-data record held in field entityid and loads metadata by the record's
	        // number. An empty field returns null, which the click handler reports to the user.
	        DynamicObject sourceBill = this.getModel().getDataEntity().getDynamicObject(entityid);
	        if (sourceBill == null) return null;
	        String srcEntityTypeNumber = sourceBill.getString("number");
	        MainEntityType srcEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(srcEntityTypeNumber);
	        return srcEntityType;
	    }
	    
	/**
	 * Opens botp_selectfield modally and passes the tree as JSON in the custom parameter
	 * treenodes. sourceCtrlKey becomes the callback's action id.
	 */
	private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrlKey) {
	        FormShowParameter showParameter = new FormShowParameter();
	        showParameter.setFormId("botp_selectfield");//公共选择器
	       
	        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
	        showParameter.getCustomParams().put("treenodes", nodesJson);
	       
	        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
	        showParameter.getOpenStyle().setShowType(ShowType.Modal);
	        this.getView().showForm(showParameter);
	    }
	  
	/**
	 * findPropertys gives one entry per segment of the path. The first entry decides the leading
	 * name: an entry property contributes its row type, any other property its parent, and that
	 * type's name is added only when it is an EntityType. props must not be empty, because next()
	 * is called without a check.
	 */
	private String buildPropCaption(MainEntityType mainType,String fullPropName){
    ArrayList<String> captions = new ArrayList<String>();    
    Map<String, IDataEntityProperty> props = EntityParseHelper.findPropertys(mainType, fullPropName);
    IDataEntityProperty firstProp = props.entrySet().iterator().next().getValue();
    if(firstProp!=null){
        IDataEntityType parentType = null;
        if(firstProp instanceof EntryProp){
        	parentType = ((EntryProp)firstProp).getItemType();        	
        }else{
        	parentType = firstProp.getParent();
        }        
        if (parentType instanceof EntityType) {
           String name = parentType.getName();            
           captions.add(name);
        }           
        Iterator<Map.Entry<String,IDataEntityProperty>> prop = props.entrySet().iterator();
        // Each non-null segment adds its property name when it is a DynamicProperty. Otherwise it
        // adds its map key, unless it is an EntryProp.
        while(prop.hasNext()){
            Map.Entry<String,IDataEntityProperty> entry = prop.next();
            if (entry.getValue() != null) {
                IDataEntityProperty property = entry.getValue();
                if (property instanceof DynamicProperty) {
            		String	name = property.getName();
            	  //文本字段	                  
            	  captions.add(name);
                }else if (!(property instanceof DynamicProperty) && !(property instanceof EntryProp)) { 
             	  //其他字段
                	captions.add(entry.getKey());                 
                	}
               }
            }
        }       
         return StringUtils.join(captions.toArray(), ".");
       }
	
}
