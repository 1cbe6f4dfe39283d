/*
 * Lets the user pick one field of the fixed entity yrpg_exp_accountbill and records it in two
 * readable forms. Clicking yrpg_accountbillentity builds that entity's field tree and opens the
 * common field picker modally, with the control key as the callback action id. closedCallBack
 * turns the returned path into a short dotted caption through buildPropCaption and into the
 * platform's full caption, and writes each to its own field.
 */
package yrpg.slm.exp.plugin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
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

/*
 * 选择可报销项目-单据实体平台表单插件
 */

public class ExpenseItemSelectEntityBasePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		
	}
	
	@Override
    public void registerListener(EventObject e){
        super.registerListener(e);	 
        List<String> listenerKeyList = new ArrayList<String>();
        // Only this text field is wired for clicks, and it acts as the picker button.
        listenerKeyList.add("yrpg_accountbillentity");  
        addClickListeners(listenerKeyList.toArray(new String[listenerKeyList.size()]));   
       
    }
	
	private void ClearEntry( DynamicObjectCollection  objectCollection ,String name1,String name2){
		 for (int i = 0; i < objectCollection.size(); i++) {
			 		this.getModel().setValue(name1, null, i);
			 		this.getModel().setValue(name2, null, i);
	            }
	 }
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);	
		e.getProperty().getName();		
		
	}
	
	 @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String key = source.getKey();
       //获取单据并选择	        
        if ("yrpg_accountbillentity".equals(key)) {	        	
        	String sourceCtlKey = "yrpg_accountbillentity";	        	
            // The metadata comes from a fixed entity number, not from a record the user chose, so
            // the tree is built without an empty check.
            MainEntityType srcEntityType = getsrcEntityType("yrpg_exp_accountbill");	            
                      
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
         Object returnData = closedCallBackEvent.getReturnData();
         String soureid = "yrpg_sourcebill";
         String targetid = "yrpg_targetbill";
         // Only results from the yrpg_accountbillentity picker are handled, and a blank return
         // changes nothing.
         if ("yrpg_accountbillentity".equals(sourceFieldKey)) {
         	MainEntityType mainType =  getsrcEntityType("yrpg_exp_accountbill");
         if (!(StringUtils.isBlank(returnData))){
         	SetFieldCaption(mainType, (String) returnData);
   	        }
        }                 
    
    }
    
	//给dytext字段赋值
	   private void  SetFieldCaption(MainEntityType mainType, String returnData)
	   {
		   // The short caption goes to yrpg_accountbill, and the full caption from
		   // buildPropFullCaption replaces the text in the field the user clicked.
		   String fieldCaption1 = buildPropCaption(mainType,returnData);
           String fieldCaption = EntityParseHelper.buildPropFullCaption(mainType, returnData);
           this.getModel().setValue("yrpg_accountbill" , fieldCaption1);
           this.getModel().setValue("yrpg_accountbillentity" , fieldCaption);  	 	      
  	 
	   }
	   
	/**
	 * Follows the same path-to-caption steps as the expense mapping form, except that the main
	 * entity's own name is never the leading segment.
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
           
           // Header fields have the main type as parent, so they give just their field name. A
           // field inside entry rows is prefixed by the entry type's name.
           if(!mainType.getName().equals(name)) {
               captions.add(name);
           }
        }           
        Iterator<Map.Entry<String,IDataEntityProperty>> prop = props.entrySet().iterator();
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
	
	private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");//公共选择器
       
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
       
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
	//根据单据标识获取单据类型   
    private MainEntityType getsrcEntityType(String entityid) {
        
      
    	MainEntityType srcEntityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityid);
        return srcEntityType;
    }

    
  
}
