/*
 * Mobile form that, once data is bound, groups the rows of the entry rm_rc_policyrecord_dtl by the
 * name of their yrpg_rebate_expense reference. Each group fills one tab, yrpg_tabpageap{i}, and
 * adds one row per record to the matching entry yrpg_entryentity{i}. Tabs left unused up to the
 * fourth are disabled. The other event overrides are empty or only call the base class, so all the
 * work happens in afterBindData.
 */
package yrpg.slm.exp.plugin.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.form.container.TabPage;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;

public class LoadNewEntryMobFormPlugin extends AbstractMobFormPlugin {
	
	/**
	 * Set in loadData and set again from the model at the start of afterBindData, so grouping does
	 * not depend on loadData having run.
	 */
	DynamicObject data = null;
	@Override
	public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
		super.loadCustomControlMetas(e);
	}

	public void getEntityType(GetEntityTypeEventArgs e) {
		
	}

	public void createNewData(BizDataEventArgs e) {
		
	}

	public void beforeBindData(EventObject e) {
		
	}

	public void onGetControl(OnGetControlArgs e) {
		
	}

	public void loadData(LoadDataEventArgs e) {
		data = e.getDataEntity();
	}
	
	@Override
	public void click(EventObject evt)
	{
		super.click(evt);		
		
	}


	public void afterBindData(EventObject e) {
	
		// All three maps are built in one pass over the entry. The first two are keyed by expense
		// name, and innerEntry is keyed by the row's id.
		Map<String, List<DynamicObject>> expenseItem = new HashMap<String, List<DynamicObject>>();//费用项目和对应页签的映射关系
		Map<String, Integer> itemAndQty = new HashMap<String, Integer>(); //费用项目对应的产品条目数
		Map<Long, DynamicObject> innerEntry = new HashMap<Long, DynamicObject>();//内部表
		
		data = this.getModel().getDataEntity();
		DynamicObjectCollection entry = data.getDynamicObjectCollection("rm_rc_policyrecord_dtl");
		for(DynamicObject obj : entry)
		{
			// Only the first sub-entry row is kept, and only its coefficient is used later. A row
			// with an empty sub-entry maps to null.
			DynamicObject inner = obj.getDynamicObjectCollection("rm_rc_policy_dtl_dtl").size() == 0 ? null : obj.getDynamicObjectCollection("rm_rc_policy_dtl_dtl").get(0);
			// The grouping key is the display name, so two expense items that share a name end up
			// in the same tab.
			String item = obj.getDynamicObject("yrpg_rebate_expense").getString("name");
			// The first time a name is seen, its count starts at 1 and a new list is created;
			// later rows add 1 and append. For example, rows A, B, A give A→2 and B→1.
			if(!expenseItem.containsKey(item))
			{
				itemAndQty.put(item, 1);
				List<DynamicObject> dataList = new ArrayList<DynamicObject>();
				dataList.add(obj);
				expenseItem.put(item, dataList);
				innerEntry.put(obj.getLong("id"), inner);
			}
			else
			{
				itemAndQty.put(item, itemAndQty.get(item) + 1);
				expenseItem.get(item).add(obj);
				innerEntry.put(obj.getLong("id"), inner);
			}
		}		
		//创建页签（费用项目）		
		Set<String> items = expenseItem.keySet();
		int itemCount = items.size();
		Iterator iterator = items.iterator();
		int i = 1;
		while(iterator.hasNext()){
			String itemName = iterator.next().toString();
			//对应页签设置(费用项目名称,数量)
			TabPage tabpage = (TabPage)this.getView().getControl("yrpg_tabpageap"+i);
			// The tab caption is the item name followed by its row count, for example "name(3)".
			tabpage.setMessage(itemName + "(" + itemAndQty.get(itemName) + ")");//设置标签页名称
			//获取当前费用项目对应的条目，赋值操作
			List<DynamicObject> entryLines = expenseItem.get(itemName);
			// Product numbering restarts at 1 for each tab.
			int productId = 1;
			//加载每个产品对应的条目
			for(DynamicObject entryLine:entryLines)
			{	
				
				// createNewEntryRow returns the index of the new row, and each setValue below uses
				// it to write into that row.
				int yrpgEntryentity = this.getModel().createNewEntryRow("yrpg_entryentity"+i);//新建分录行的行号
				this.getModel().setValue("yrpg_entry"+ i +"_text1", "产品" + productId, yrpgEntryentity);//产品一、产品二、、产品n
				// A row with no material gets empty strings for both the name and the
				// specification.
				this.getModel().setValue("yrpg_entry"+ i +"_text2", entryLine.getDynamicObject("rm_material") == null ? "" : entryLine.getDynamicObject("rm_material").getString("name"), yrpgEntryentity);
				this.getModel().setValue("yrpg_entry"+ i +"_text8", entryLine.getDynamicObject("rm_material") == null ? "" : entryLine.getDynamicObject("rm_material").getString("goods_specs"), yrpgEntryentity);
				this.getModel().setValue("yrpg_entry"+ i +"_text3", (entryLine.getDynamicObject("yrpg_calculate_rule") == null) ? "" : entryLine.getDynamicObject("yrpg_calculate_rule").getString("name") , yrpgEntryentity);
				this.getModel().setValue("yrpg_entry"+ i +"_text4", (entryLine.getDynamicObject("yrpg_calculate_rule") == null) ? "" :  entryLine.getDynamicObject("yrpg_calculate_rule").getString("rm_formula"), yrpgEntryentity);
				this.getModel().setValue("yrpg_entry"+ i +"_text5", "系数：", yrpgEntryentity);
				// The coefficient is rounded half-up to four decimals, so 1.23456 becomes 1.2346.
				// The field is empty when the row had no sub-entry row.
				this.getModel().setValue("yrpg_entry"+ i +"_text6", (innerEntry.get(entryLine.getLong("id")) == null) ? "" :  innerEntry.get(entryLine.getLong("id")).getBigDecimal("rm_rc_coefficient").setScale(4,BigDecimal.ROUND_HALF_UP), yrpgEntryentity);//保留四位小数
				productId ++;
			}
			i++;
		}
		
		// Tabs from itemCount+1 through 4 are disabled. For example, 2 items disable tabs 3 and 4.
		if(itemCount < 4){
			for(int count = itemCount + 1;count<5;count ++){
				this.getView().setEnable(false, "yrpg_tabpageap"+count);
			}
		}	
		
	}

	
}
