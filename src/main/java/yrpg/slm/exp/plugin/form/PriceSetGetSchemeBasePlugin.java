/*
 * Form plug-in shared by two forms and switched on the form id: the strategy form
 * ("yrpg_exp_pricegetstrategy") and the plan form ("yrpg_exp_pricetgetplan"). On the plan form,
 * two filter grids are bound to the entity types of the chosen target and source bills. Their
 * conditions are stored as JSON in text fields before save and restored after data binding.
 * Clicking any of four mapping name fields opens a modal field picker built from the chosen bill's
 * metadata. Its close callback, keyed by the clicked field, writes a full caption and a dotted tag
 * back into the model. Changing a bill clears that side's grid condition and mappings. On the
 * strategy form, the strategy lookup is narrowed by source bill and expense type.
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
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class PriceSetGetSchemeBasePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {
    @Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		// Only the yrpg_strategy lookup is narrowed, and this listener is only attached on the
		// strategy form.
		String fieldKey = e.getProperty().getName();
		if (StringUtils.equals(fieldKey, "yrpg_strategy")) {
			DynamicObject yrpg_expense_type  = (DynamicObject)this.getModel().getValue("yrpg_expense_type");;		//费用类型
            DynamicObject srcBillEntity = (DynamicObject)this.getModel().getValue("yrpg_sourcebill");//来源单据
            // The always-true base filter lets the optional conditions below be and-ed on without
            // checking whether a filter exists yet.
            QFilter qf = QFilter.of("1 = 1", new Object[0]);
            //根据来源单据取策略集并过滤
            if (srcBillEntity != null) {
            	// The source bill is matched by its number, while the expense type below is
            	// matched by its id.
            	String entityNumber = srcBillEntity.getString("number");
                qf.and(new QFilter("yrpg_sourcebill", "=", entityNumber));
            }
            //根据费用类型取策略并过滤
            if (yrpg_expense_type != null) {
                Long actgroupId = yrpg_expense_type.getLong("id");
                qf.and(new QFilter("yrpg_expense_type", "=", actgroupId));
            }
            // When either field is empty, the filter built above is discarded and replaced by id =
            // 0. The lookup then lists only records with that id instead of every strategy.
            if (srcBillEntity == null || yrpg_expense_type == null) {
                qf = new QFilter("id", "=", 0L);
            }
            // The cast assumes the lookup opens as a list form; its list filter replaces whatever
            // filter it had.
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qf);
		}
	}

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //分录添加点击事件监听
        List<String> listenerKeyList = new ArrayList<String>();
        listenerKeyList.add("yrpg_con_sourcename");
        listenerKeyList.add("yrpg_con_targetname");
        listenerKeyList.add("yrpg_result_sourcename");
        listenerKeyList.add("yrpg_result_targetname");
        String formId = this.getView().getFormShowParameter().getFormId();
        // The F7 listener is tied to the strategy form only, but the click listeners below are
        // added on every form this plug-in serves.
        if(formId.equals("yrpg_exp_pricegetstrategy")) {
        	BasedataEdit  activityitem = this.getControl("yrpg_strategy");
        	activityitem.addBeforeF7SelectListener(this);
        }
        
        addClickListeners(listenerKeyList.toArray(new String[listenerKeyList.size()]));
    }

    @Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// 与过滤器相关的逻辑
        super.beforeDoOperation(args);        
        String formId = this.getView().getFormShowParameter().getFormId();
        // Filter conditions are only persisted on the plan form, and only for the "save" operation
        // key.
        if(formId.equals("yrpg_exp_pricetgetplan")) {
        	FormOperate formOperate = (FormOperate)args.getSource();
            if(StringUtils.equals("save", formOperate.getOperateKey())) {
            	//保存，把过滤器条件赋给字段
            	FilterGrid filterGrid = this.getView().getControl("yrpg_filtergridap");	        
    	        FilterGrid.FilterGridState filterGridstate = filterGrid.getFilterGridState();       
    	        // The grid condition is serialized to JSON; afterBindData parses these strings
    	        // back with the same serializer.
    	        String filterstring =SerializationUtils.toJsonString(filterGridstate.getFilterCondition());	 
    	        
    	        FilterGrid srcFilterGrid = this.getView().getControl("yrpg_filtergridap_src");	        
    	        FilterGrid.FilterGridState srcFilterGridstate = srcFilterGrid.getFilterGridState();       
    	        String srcFilterString =SerializationUtils.toJsonString(srcFilterGridstate.getFilterCondition());   
    	        
                // The JSON is written into the data entity before the save proceeds, so the
                // conditions are stored with the record.
                this.getModel().getDataEntity().set("yrpg_filtertext_tag",filterstring);
                this.getModel().getDataEntity().set("yrpg_filtertext_src_tag",srcFilterString);
            }
        }
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Before binding, each grid gets the entity number of its bill so it offers that bill's
		// fields, and its condition is reset. afterBindData then restores any saved condition on
		// top.
		String formId = this.getView().getFormShowParameter().getFormId();
        if(formId.equals("yrpg_exp_pricetgetplan")) {
        	FilterGrid filterGrid = this.getView().getControl("yrpg_filtergridap");
	        DynamicObject targetBill = this.getModel().getDataEntity().getDynamicObject("yrpg_targetbill");
	        // With no target bill chosen, the grid's entity number is left as it was.
	        if (targetBill != null) {
	        	String number = targetBill.getString("number");
	        	filterGrid.setEntityNumber(number);
	        }
	        filterGrid.SetValue(new FilterCondition());

            FilterGrid srcFilterGrid = this.getView().getControl("yrpg_filtergridap_src");
	        DynamicObject sourceBill = this.getModel().getDataEntity().getDynamicObject("yrpg_sourcebill");
	        if (sourceBill != null) {
	        	String number = sourceBill.getString("number");
	        	srcFilterGrid.setEntityNumber(number);
	        }
	        filterGrid.SetValue(new FilterCondition());
	        srcFilterGrid.SetValue(new FilterCondition());
        }
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);    
		String formId = this.getView().getFormShowParameter().getFormId();
        if(formId.equals("yrpg_exp_pricetgetplan")) {
        	// A blank value means no condition was saved, so the grid keeps the empty condition
        	// set in beforeBindData.
        	String filter = (String)this.getModel().getDataEntity().get("yrpg_filtertext_tag");
            
            if(StringUtils.isNotBlank(filter)) {
            	FilterCondition filtercondition = (FilterCondition) SerializationUtils.fromJsonString(filter, FilterCondition.class);
            	FilterGrid filterGrid =  this.getView().getControl("yrpg_filtergridap");	
            	filterGrid.SetValue(filtercondition);
            	 // updateView pushes the restored condition to the client grid; without it the
            	 // grid would still show the empty condition.
            	 this.getView().updateView("yrpg_filtergridap");
            }
            
            String srcFilter = (String)this.getModel().getDataEntity().get("yrpg_filtertext_src_tag");
            
            if(StringUtils.isNotBlank(srcFilter)) {
            	FilterCondition filtercondition = (FilterCondition) SerializationUtils.fromJsonString(srcFilter, FilterCondition.class);
            	FilterGrid filterGrid =  this.getView().getControl("yrpg_filtergridap_src");	
            	filterGrid.SetValue(filtercondition);
            	 this.getView().updateView("yrpg_filtergridap_src");
            }
        }   
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		String formId = this.getView().getFormShowParameter().getFormId();
		if(formId.equals("yrpg_exp_pricetgetplan")) {
			// A new target bill makes the old target-side field paths meaningless. The grid
			// condition and the target name and tag in every row of both mapping entries are
			// cleared. The rows themselves are kept.
			if ("yrpg_targetbill".equals(propertyName)) {
    	        FilterGrid fg = this.getView().getControl("yrpg_filtergridap");
    	        fg.SetValue(new FilterCondition());
                DynamicObjectCollection yrpg_psconditionmap = this.getModel().getEntryEntity("yrpg_psconditionmap");
                for(int index = 0;index < yrpg_psconditionmap.size(); index++)
                {
                	this.getModel().setValue("yrpg_con_targetname",null, index);
                	this.getModel().setValue("yrpg_con_targettag",null, index);
                }
                DynamicObjectCollection yrpg_psacquireresultmap = this.getModel().getEntryEntity("yrpg_psacquireresultmap");
                for(int index = 0;index < yrpg_psacquireresultmap.size(); index++)
                {
                	this.getModel().setValue("yrpg_result_targetname",null, index);
                	this.getModel().setValue("yrpg_result_targettag",null, index);
                }
    	        DynamicObject targetBill = this.getModel().getDataEntity().getDynamicObject("yrpg_targetbill");
    	        // If the target bill was cleared, the grid keeps its previous entity number and no
    	        // view refresh is sent, though its condition is already reset.
    	        if (targetBill != null) {
    	        	String number = targetBill.getString("number");
    	        	fg.setEntityNumber(number);
    	        	this.getView().updateView("yrpg_filtergridap");
    	        }    	      
            }
			
			// This mirrors the target-bill case for the source side, clearing source names and
			// tags in every row of both mapping entries.
			if ("yrpg_sourcebill".equals(propertyName)) {
    	        FilterGrid fg = this.getView().getControl("yrpg_filtergridap_src");
    	        fg.SetValue(new FilterCondition());
    	        DynamicObject srcBill = this.getModel().getDataEntity().getDynamicObject("yrpg_sourcebill");
    	        if (srcBill != null) {
    	        	String number = srcBill.getString("number");
    	        	fg.setEntityNumber(number);
    	        	this.getView().updateView("yrpg_filtergridap_src");
    	        }
    	        DynamicObjectCollection yrpg_psconditionmap = this.getModel().getEntryEntity("yrpg_psconditionmap");
                for(int index = 0;index < yrpg_psconditionmap.size(); index++)
                {
                	this.getModel().setValue("yrpg_con_sourcename",null, index);
                	this.getModel().setValue("yrpg_con_sourcetag",null, index);
                }
                DynamicObjectCollection yrpg_psacquireresultmap = this.getModel().getEntryEntity("yrpg_psacquireresultmap");
                for(int index = 0;index < yrpg_psacquireresultmap.size(); index++)
                {
                	this.getModel().setValue("yrpg_result_sourcename",null, index);
                	this.getModel().setValue("yrpg_result_sourcetag",null, index);
                }
            }   
		}
		else if(formId.equals("yrpg_exp_pricegetstrategy")) {
			if ("yrpg_sourcebill".equals(propertyName)) {
				
				// On the strategy form, a change of source bill removes every row of the priority
				// entry.
				this.getModel().deleteEntryData("yrpg_priority_entryentity");
				
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// These hold the keys of the header bill fields, not bill ids; getsrcEntityType resolves
		// them to entity types.
		String soureid = "";
		String targetid = "";
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		soureid = "yrpg_sourcebill";
		targetid = "yrpg_targetbill";
		// All four branches follow one path. Resolve the entity type of the bill for that side,
		// warn and stop if no bill is chosen, build the bill's field tree, and open the picker.
		// The clicked key becomes the callback action id.
		if ("yrpg_con_sourcename".equals(key)) {
			String sourceCtlKey = key;
			MainEntityType srcEntityType = getsrcEntityType(soureid);
			if (srcEntityType == null) {
				this.getView().showTipNotification("请先选择源单单据！");
				return;
			}

			BillTreeBuildParameter parameter = new BillTreeBuildParameter(
					srcEntityType, (HashSet) null, (IDataEntityProperty) null);
			TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
			showSelectFieldForm(srcBillNode, sourceCtlKey);
		}
		// Target-side keys resolve against the target bill field; source-side keys resolve against
		// the source bill field.
		if ("yrpg_con_targetname".equals(key)) {
			String sourceCtlKey = key;
			MainEntityType srcEntityType = getsrcEntityType(targetid);
			if (srcEntityType == null) {
				this.getView().showTipNotification("请先选择目标单据！");
				return;
			}

			BillTreeBuildParameter parameter = new BillTreeBuildParameter(
					srcEntityType, (HashSet) null, (IDataEntityProperty) null);
			TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
			showSelectFieldForm(srcBillNode, sourceCtlKey);
		}
		if ("yrpg_result_sourcename".equals(key)) {
			String sourceCtlKey = key;
			MainEntityType srcEntityType = getsrcEntityType(soureid);
			if (srcEntityType == null) {
				this.getView().showTipNotification("请先选择源单单据！");
				return;
			}

			BillTreeBuildParameter parameter = new BillTreeBuildParameter(
					srcEntityType, (HashSet) null, (IDataEntityProperty) null);
			TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
			showSelectFieldForm(srcBillNode, sourceCtlKey);
		}
		if ("yrpg_result_targetname".equals(key)) {
			String sourceCtlKey = key;
			MainEntityType srcEntityType = getsrcEntityType(targetid);
			if (srcEntityType == null) {
				this.getView().showTipNotification("请先选择目标单据！");
				return;
			}

			BillTreeBuildParameter parameter = new BillTreeBuildParameter(
					srcEntityType, (HashSet) null, (IDataEntityProperty) null);
			TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
			showSelectFieldForm(srcBillNode, sourceCtlKey);
		}
	}

	/**
	 * The tree travels to the picker form as JSON under the "treenodes" custom parameter.
	 */
	private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrlKey) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("botp_selectfield");
		String nodesJson = SerializationUtils.toJsonString(srcBillNode);
		showParameter.getCustomParams().put("treenodes", nodesJson);
		// The clicked control key is the callback action id, which is how closedCallBack knows
		// which name and tag fields to fill.
		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// The action id is the control key passed in showSelectFieldForm.
		String sourceFieldKey = closedCallBackEvent.getActionId();
		// The picker's return data is treated as a full property name string; a blank value leaves
		// the fields unchanged.
		Object returnData = closedCallBackEvent.getReturnData();
		String soureid = "";
		String targetid = "";
		soureid = "yrpg_sourcebill";
		targetid = "yrpg_targetbill";
		if ("yrpg_con_sourcename".equals(sourceFieldKey)) {
			// The entity type is looked up again from the bill currently chosen on the form.
			MainEntityType mainType = getsrcEntityType(soureid);
			if (!StringUtils.isBlank(returnData)) {
				String fieldCaption1 = buildPropCaption(mainType,(String) returnData);
				String fieldCaption = EntityParseHelper.buildPropFullCaption(
						mainType, (String) returnData);
				// No row index is passed, unlike the clearing loops in propertyChanged. The name
				// field gets the helper's full caption, and the tag field gets the dotted path
				// from buildPropCaption.
				this.getModel().setValue("yrpg_con_sourcename", fieldCaption);
				this.getModel().setValue("yrpg_con_sourcetag", fieldCaption1);
			}
		}
		if ("yrpg_con_targetname".equals(sourceFieldKey)) {
			MainEntityType mainType = getsrcEntityType(targetid);
			if (!StringUtils.isBlank(returnData)) {
				String fieldCaption1 = buildPropCaption(mainType,(String) returnData);
				String fieldCaption = EntityParseHelper.buildPropFullCaption(
						mainType, (String) returnData);
				this.getModel().setValue("yrpg_con_targetname", fieldCaption);
				this.getModel().setValue("yrpg_con_targettag", fieldCaption1);
			}
		}
		if ("yrpg_result_sourcename".equals(sourceFieldKey)) {
			MainEntityType mainType = getsrcEntityType(soureid);
			if (!StringUtils.isBlank(returnData)) {
				String fieldCaption1 = buildPropCaption(mainType,(String) returnData);
				String fieldCaption = EntityParseHelper.buildPropFullCaption(
						mainType, (String) returnData);
				this.getModel().setValue("yrpg_result_sourcename", fieldCaption);
				this.getModel().setValue("yrpg_result_sourcetag", fieldCaption1);
			}
		}
		if ("yrpg_result_targetname".equals(sourceFieldKey)) {
			MainEntityType mainType = getsrcEntityType(targetid);
			if (!StringUtils.isBlank(returnData)) {
				String fieldCaption1 = buildPropCaption(mainType,(String) returnData);
				String fieldCaption = EntityParseHelper.buildPropFullCaption(
						mainType, (String) returnData);
				this.getModel().setValue("yrpg_result_targetname", fieldCaption);
				this.getModel().setValue("yrpg_result_targettag", fieldCaption1);
			}
		}
	}
	
	 /**
	  * Builds a dotted path for a full property name. The parent type's name comes first when that
	  * type is an EntityType, followed by the property names. For example, parent type A and
	  * properties b and c give "A.b.c".
	  */
	 private String buildPropCaption(MainEntityType mainType,
				String fullPropName) {
			ArrayList captions = new ArrayList();
			Map props = EntityParseHelper.findPropertys(mainType, fullPropName);
			// Calling next() on an empty map throws NoSuchElementException, so the lookup must
			// return at least one entry.
			Map.Entry item = (Map.Entry) props.entrySet()
					.iterator().next();
			IDataEntityProperty firstProp = (IDataEntityProperty) item
					.getValue();
			// If the first property is null, nothing is collected and an empty list is joined.
			if (firstProp != null) {
				IDataEntityType parentType = null;
				// For an entry property, the parent part is the entry's item type; otherwise it is
				// the type that owns the property.
				if (firstProp instanceof EntryProp) {
					parentType = ((EntryProp) firstProp).getItemType();
				} else {
					parentType = firstProp.getParent();
				}
				if (parentType instanceof EntityType) {
					String name = parentType.getName();
					captions.add(name);
				}
				// Every entry is visited again, including the first, and in the map's own
				// iteration order.
				for (Iterator parentType1 = props
						.entrySet().iterator(); parentType1.hasNext();) {
					Map.Entry item1 = (Map.Entry) parentType1.next();
					if (item1.getValue() != null) {
						IDataEntityProperty property = (IDataEntityProperty) item1
								.getValue();
						// A DynamicProperty contributes its own name. Anything that is neither a
						// DynamicProperty nor an EntryProp contributes its map key, and null
						// values add nothing.
						if (property instanceof DynamicProperty) {
							String name = property.getName();
							captions.add(name);
						} else if (!(property instanceof DynamicProperty)
								&& !(property instanceof EntryProp)) {
							captions.add(item1.getKey());
						}
					}
				}
			}

			return StringUtils.join(captions.toArray(), ".");
		}

	/**
	 * Used for both the source and target bill fields. Returns null when the field is empty;
	 * otherwise the bill's "number" is used as the entity number to fetch its metadata from the
	 * cache.
	 */
	private MainEntityType getsrcEntityType(String entityid) {
		DynamicObject sourceBill = this.getModel().getDataEntity()
				.getDynamicObject(entityid);
		if (sourceBill == null) {
			return null;
		}
		String srcEntityTypeNumber = sourceBill.getString("number");
		MainEntityType srcEntityType = EntityMetadataCache
				.getDataEntityType(srcEntityTypeNumber);
		return srcEntityType;
	}
}
