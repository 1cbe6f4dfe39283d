/*
 * Edits a rule that pairs a source bill with a target bill. The filter grid yrpg_filtergridap
 * stays bound to the source bill's entity. Its condition is stored as JSON in yrpg_filtertext_tag
 * on save and read back after binding. Clicking one of four name fields builds the field tree of
 * the matching bill and opens botp_selectfield as a modal. The clicked key comes back as the
 * close-callback action id, which decides which tag and name fields receive the picked field.
 * Changing either bill clears the fields picked from it in both entries.
 */
package yrpg.slm.exp.plugin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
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
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;

public class MatchRewriteRuleBasePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

	/**
	 * Empty handler, so an F7 selection goes ahead unchanged.
	 */
	public void beforeF7Select(BeforeF7SelectEvent e) {
		
	}
	@Override
	public void registerListener(EventObject e) 
	{
		super.registerListener(e);
		// These four keys are checked again in click and, as action ids, in closedCallBack, so the
		// three lists have to stay in step.
		List<String> listenerKeyList = new ArrayList<>();
		listenerKeyList.add("yrpg_sourcebillname");
		listenerKeyList.add("yrpg_targetbillname");
		listenerKeyList.add("yrpg_targetname");
		listenerKeyList.add("yrpg_sourcename");	
		this.addClickListeners(listenerKeyList.toArray(new String[listenerKeyList.size()]));
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e)
	{
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		// A new source bill makes the old condition and the source-side field picks meaningless,
		// so both are cleared before the grid is rebound.
		if ("yrpg_sourcebill".equals(propertyName))
		{
			FilterGrid fg = (FilterGrid)this.getView().getControl("yrpg_filtergridap");
			fg.SetValue(new FilterCondition());
			
			DynamicObjectCollection yrpg_backwrite_ref = this.getModel().getEntryEntity("yrpg_backwrite_ref");
			this.ClearEntry(yrpg_backwrite_ref,"yrpg_sourcename","yrpg_sourcetag");
			
			DynamicObjectCollection yrpg_source_tar_ref = this.getModel().getEntryEntity("yrpg_source_tar_ref");
			this.ClearEntry(yrpg_source_tar_ref,"yrpg_sourcebillname","yrpg_sourcebilltag");
			
			DynamicObject sourceBill = this.getModel().getDataEntity().getDynamicObject("yrpg_sourcebill");
			// When the source bill is cleared, the grid keeps its previous entity number but holds
			// an empty condition.
			if (sourceBill != null)
			{
				String number = sourceBill.getString("number");
				
				fg.setEntityNumber(number);
				// updateView sends the new entity number to the client grid.
				this.getView().updateView("yrpg_filtergridap");
			}	
			    
		}
		
		// A target bill change clears only the target-side columns, because the filter grid
		// belongs to the source bill.
		if ("yrpg_targetbill".equals(propertyName))
		{			
			DynamicObjectCollection yrpg_backwrite_ref = this.getModel().getEntryEntity("yrpg_backwrite_ref");
			this.ClearEntry(yrpg_backwrite_ref,"yrpg_targetname","yrpg_targettag");
			
			DynamicObjectCollection yrpg_source_tar_ref = this.getModel().getEntryEntity("yrpg_source_tar_ref");
			this.ClearEntry(yrpg_source_tar_ref,"yrpg_targetbillname","yrpg_targetbilltag");		    
		}		
		
		
	}
	
	/**
	 * 清理分录
	 */
	private void ClearEntry(DynamicObjectCollection objectCollection,String name1, String name2)
	{
		// The collection supplies only the row count. Each row index gets both named fields set to
		// null, and the rows themselves stay.
		for(int index = 0;index < objectCollection.size();index++)
		{
			this.getModel().setValue(name1, null,index);
			this.getModel().setValue(name2, null,index);
		}
	}
	
	@Override
	public void beforeBindData(EventObject e)
	{
		super.beforeBindData(e);

		        
		//源单过滤字段按原单据类型动态过滤处理
		FilterGrid filterGrid = (FilterGrid)this.getView().getControl("yrpg_filtergridap");
		DynamicObject sourceBill = this.getModel().getDataEntity().getDynamicObject("yrpg_sourcebill");
		
		if (sourceBill != null)
		{		
			String number = sourceBill.getString("number");		
			filterGrid.setEntityNumber(number);
		}		
		filterGrid.SetValue(new FilterCondition());
        
	}
	@Override
	public void afterBindData(EventObject e)
	{
		super.afterBindData(e);
		
        // This holds the JSON written in beforeDoOperation on save. When it is blank, the grid
        // keeps the empty condition set in beforeBindData.
        String filter = (String)this.getModel().getDataEntity().get("yrpg_filtertext_tag");
        if(StringUtils.isNotBlank(filter))
        {
        	//给过滤条件控件赋值
	        FilterCondition filtercondition = (FilterCondition) SerializationUtils.fromJsonString(filter, FilterCondition.class); 
	        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("yrpg_filtergridap");
	        DynamicObject sourceBill = this.getModel().getDataEntity().getDynamicObject("yrpg_sourcebill");
	        if (sourceBill != null)
	        {		
	        	String number = sourceBill.getString("number");		
	        	filterGrid.setEntityNumber(number);
	        }				
	        // The entity number is set again before the condition is applied, so the condition's
	        // fields are read against the source bill.
	        filterGrid.SetValue(filtercondition);   
	        this.getView().updateView("yrpg_filtergridap");
        }
	}
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args)
	{
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate)args.getSource();
		// Only the save operation serializes the grid, and other operations leave the stored text
		// as it is.
		if (StringUtils.equals("save", formOperate.getOperateKey()))
		{
			FilterGrid filterGrid = (FilterGrid)this.getView().getControl("yrpg_filtergridap");
			//保存时
			FilterGrid.FilterGridState filterGridstate = filterGrid.getFilterGridState();
			// The grid's current condition is written to the data entity before the save goes on,
			// so the save carries it.
			String filterstring = SerializationUtils.toJsonString((filterGridstate).getFilterCondition());    
			this.getModel().getDataEntity().set("yrpg_filtertext_tag", filterstring);
		}
	}
	@Override
	public void click(EventObject evt)
	{
		super.click(evt);
		
		Control source = (Control)evt.getSource();
		String key = source.getKey();
		
		// These basedata field keys supply the bill whose number selects the metadata. Source-side
		// name fields use soureid, and target-side ones use targetid.
		String soureid = "yrpg_sourcebill";
		String targetid = "yrpg_targetbill";
		
		if ("yrpg_sourcebillname".equals(key))
		{
			String sourceCtlKey = "yrpg_sourcebillname";			
			MainEntityType srcEntityType = this.getsrcEntityType(soureid);
			// Null means no bill has been chosen yet, so a tip is shown and no picker opens.
			if (srcEntityType == null)
			{
				this.getView().showTipNotification("请先选择源单单据！");
				return;	
			}			
						
			// Builds the field tree from the chosen bill's metadata, and showSelectFieldForm
			// passes it to the picker.
			BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcEntityType, ((HashSet)null), ((IDataEntityProperty)null));
			TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
			showSelectFieldForm(srcBillNode, sourceCtlKey);
		}
		if ("yrpg_targetbillname".equals(key))
		{
			String sourceCtlKey = "yrpg_targetbillname";			
			MainEntityType srcEntityType = this.getsrcEntityType(targetid);
			if (srcEntityType == null)
			{
				this.getView().showTipNotification("请先选择单据！");
				return;	
			}					
			BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcEntityType, ((HashSet)null), ((IDataEntityProperty)null));
			TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
			this.showSelectFieldForm(srcBillNode, sourceCtlKey);
		}
		if ("yrpg_targetname".equals(key))
		{
			String sourceCtlKey = "yrpg_targetname";			
			MainEntityType srcEntityType = this.getsrcEntityType(targetid);
			if (srcEntityType == null)
			{
				this.getView().showTipNotification("请先选择单据！");
				return;	
			}					
			BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcEntityType, ((HashSet)null), ((IDataEntityProperty)null));
			TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
			this.showSelectFieldForm(srcBillNode, sourceCtlKey);
		}
		if ("yrpg_sourcename".equals(key))
		{
			String sourceCtlKey = "yrpg_sourcename";			
			MainEntityType srcEntityType = this.getsrcEntityType(soureid);
			if (srcEntityType == null)
			{
				this.getView().showTipNotification("请先选择单据！");
				return;	
			}						
			BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcEntityType, ((HashSet)null), ((IDataEntityProperty)null));
			TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
			this.showSelectFieldForm(srcBillNode, sourceCtlKey);
		}
		
	}
	
	   /**
	    * The tree goes to the picker as JSON under the custom parameter "treenodes". The clicked
	    * control key becomes the CloseCallBack action id, and that id tells closedCallBack which
	    * field pair to fill.
	    */
	   private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrlKey) {
           FormShowParameter showParameter = new FormShowParameter();
           //1. 传入参数标识
           showParameter.setFormId("botp_selectfield");
           //2. 构造数据
           String nodesJson = SerializationUtils.toJsonString(srcBillNode);
           showParameter.getCustomParams().put("treenodes", nodesJson);
           //3. 打开方式
           showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
           showParameter.getOpenStyle().setShowType(ShowType.Modal);
           this.getView().showForm(showParameter);

   }

   /**
    * 接受业务单据返回的字段信息
    *
    * @param closedCallBackEvent 窗口关闭事件对象
    */
   @Override
   public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
	   
       super.closedCallBack(closedCallBackEvent);
       // The action id is the sourceCtrlKey passed to showSelectFieldForm.
       String sourceFieldKey = closedCallBackEvent.getActionId();
       Object returnData = closedCallBackEvent.getReturnData();
       //1. 如果actionId='yrpg_sourcebillname'，代表是源单字段要源单标签字段赋值
       String soureid = "yrpg_sourcebill";
       String targetid = "yrpg_targetbill";
       
       if ("yrpg_sourcebillname".equals(sourceFieldKey)) 
       {
    	   MainEntityType mainType = this.getsrcEntityType(soureid);
    	   
		   // When the return data is blank, nothing is written and the fields keep their previous
		   // values. Otherwise the return data is used as a full property name of the bill.
		   if (!StringUtils.isBlank(returnData)) 
		   {	
		        this.SetFieldCaption(mainType,(String)returnData,"yrpg_sourcebilltag","yrpg_sourcebillname");			       	  
		   }
       }
       
       if ("yrpg_targetbillname".equals(sourceFieldKey)) 
       {
    	   MainEntityType mainType = this.getsrcEntityType(targetid);
		   if (!StringUtils.isBlank(returnData)) 
		   {

			    this.SetFieldCaption(mainType,(String)returnData,"yrpg_targetbilltag","yrpg_targetbillname");
		   }
       }
       if ("yrpg_targetname".equals(sourceFieldKey)) 
       {
    	   MainEntityType mainType = this.getsrcEntityType(targetid);
		   if (!StringUtils.isBlank(returnData)) 
		   {
			    this.SetFieldCaption(mainType,(String)returnData,"yrpg_targettag","yrpg_targetname");
		   }
       }
       if ("yrpg_sourcename".equals(sourceFieldKey)) 
       {
    	   MainEntityType mainType = this.getsrcEntityType(soureid);
		   if (!StringUtils.isBlank(returnData)) 
		   {
			    this.SetFieldCaption(mainType,(String)returnData,"yrpg_sourcetag","yrpg_sourcename");						       	  
		   }
       }       
   }
   /**
    * 设置字段
    * @param mainType
    * @param returnData
    * @param name1
    * @param name2
    */
   private void SetFieldCaption(MainEntityType mainType,String returnData,String name1,String name2)
   {
	   String fieldCaption1 = buildPropCaption(mainType, returnData);
       String fieldCaption = EntityParseHelper.buildPropFullCaption(mainType, returnData);
       this.getModel().setValue(name1, fieldCaption1);
       this.getModel().setValue(name2, fieldCaption);   	   
   }
   /**
    * 构造字段名称
    */
   private String buildPropCaption(MainEntityType mainType,String fullPropName) {
       List<String> captions = new ArrayList<String>();

       // Properties along fullPropName, keyed by name. The first entry from the map's iterator
       // decides whether an entity prefix is added.
       Map<String, IDataEntityProperty> props = EntityParseHelper.findPropertys(mainType, fullPropName);
       IDataEntityProperty firstProp = ((Map.Entry<String, IDataEntityProperty>)props.entrySet().iterator().next()).getValue();
       if (firstProp != null)
       {
           //处理单据头、分录或复杂属性的名称
           IDataEntityType parentType = null;
           // For an entry property, the prefix comes from the entry's item type, so the prefix
           // names the entry instead of its parent.
           if (firstProp instanceof EntryProp)
        	   
               //分录的父类型应该是分录元数据，所以需要转换一下
               parentType = ((EntryProp)firstProp).getItemType();
           else
               parentType = (IDataEntityType)firstProp.getParent();
           
           if (parentType instanceof EntityType)
           {
        	   
               String name = ((EntityType)parentType).getName();
               
               // A prefix is added only when the owning entity's name differs from the bill's own
               // name, so header fields get none.
               if (!mainType.getName().equals(name))
               {//不同实体添加实体名称

                   captions.add(name);
               }

           }

           for (Map.Entry<String, IDataEntityProperty> item : props.entrySet()) {
        	   
               if (item.getValue() != null) {
                   IDataEntityProperty property = item.getValue();
                   // A DynamicProperty adds its own name. A property that is neither a
                   // DynamicProperty nor an EntryProp adds its map key. Any other property and any
                   // null value add nothing.
                   if (property instanceof DynamicProperty) {
                       String name = ((DynamicProperty) property).getName();

                       captions.add(name);
                   } else if (!(property instanceof DynamicProperty ||
                           property instanceof EntryProp)) {

                       captions.add(item.getKey());
                   }
               }
           }
       }

       // Example: one DynamicProperty "material" whose owner is an entity named "entryentity"
       // inside a bill with another name gives "entryentity.material".
       return StringUtils.join(captions.toArray(), ".");
   }
   
   /**
    * 获取选择单据的元数据信息
    * @return 元数据信息
    */
   private MainEntityType getsrcEntityType(String entityid) {
	 
	   // The bill chosen in the basedata field entityid supplies its number as the entity number
	   // for EntityMetadataCache. The method returns null when that field is empty.
	   DynamicObject sourceBill = this.getModel().getDataEntity().getDynamicObject(entityid);
       if (sourceBill == null) {

           return null;
       }
       //选择单据的实体编码
       String srcEntityTypeNumber = sourceBill.getString("number");
       
       MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(srcEntityTypeNumber);
               
       return srcEntityType;
   }     

}
