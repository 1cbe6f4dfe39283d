/*
 * When the source bill field changes, points the yrpg_filtergridap filter grid at that bill's
 * entity, limits its selectable fields to the list from getEntityFieldKeyList, and refreshes the
 * grid. getEntityFieldKeyList reads the entity metadata and collects the field names of the entry
 * whose name matches, skipping id and seq.
 */
package yrpg.slm.exp.plugin.form;

import com.alibaba.nacos.shaded.com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

/**
 * 源单过滤条件表单插件
 * 选择源单单据后，按源单设置过滤控件的实体及可选字段
 *
 */
public class SourceFilterFormPlugin extends AbstractFormPlugin implements Plugin {

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();//源单单据类型属性
		if ("yrpg_sourcebill".equals(propertyName)) {
			FilterGrid fg = (FilterGrid) this.getView().getControl("yrpg_filtergridap");
			DynamicObject sourceBill = this.getModel().getDataEntity().getDynamicObject("yrpg_sourcebill");
			// Clearing the source bill leaves the grid's entity and field list as they were.
			if(sourceBill!=null) {
				String number = sourceBill.getString("number");
				fg.setEntityNumber(number);
				// Only fields of the entry named by the second argument are offered; the bill's
				// header fields never appear in this list.
				List <String> keys = getEntityFieldKeyList(number,"");
				fg.setFilterFieldKeys(keys);
				this.getView().updateView("yrpg_filtergridap");
			}
		}
	}

	/**
	 * 根据单据实体编码和分录名称 获取相应实体字段集合
	 * @param docEntityKey
	 * @param entryName
	 * @return
	 */
	public static List getEntityFieldKeyList(String docEntityKey,String entryName){
		List noUpFiles  = new ArrayList();		
		noUpFiles.add("id");	
		noUpFiles.add("seq");
		List resultList = Lists.newArrayList();	
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(docEntityKey);
		DataEntityPropertyCollection properties = mainType.getProperties();
		for (IDataEntityProperty property : properties){
			// Only entry properties are looked at, and only the one whose name equals entryName
			// contributes, so a name that matches no entry gives an empty list.
			if (property instanceof EntryProp){
				String entryName1 = property.getName();
				if(entryName.equals(entryName1)){
					DataEntityPropertyCollection entryProperties = ((EntryProp)property)._collectionItemPropertyType.getProperties();
					for(IDataEntityProperty entryProperty: entryProperties){
						String fileName = entryProperty.getName();
						// id and seq are dropped from the matching entry; an entry holding id, seq
						// and two other fields yields just those two.
						if(noUpFiles.contains(fileName)){
							continue;
						}
						resultList.add(fileName);
					}
				}
			}
		}
		return resultList;
	}
}
