/*
 * Runs a summary report that requires a period before querying and lets users filter the sales
 * team name column. On the yrpg_save toolbar item, it stores the displayed rows as a new
 * yrpg_hzbbzd_data record. itemClick only receives toolbarap clicks after registerListener has
 * added that listener. The save takes the period and the province and city selections from the
 * form model for the header, copies every grid row from the reportlistap control into the record's
 * entry collection, then saves it in one call.
 */
package yrpg.slm.exp.rpt.v2;

import java.util.EventObject;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

public class SumCxtotalBussiV2ReportFormPlugin  extends AbstractReportFormPlugin implements Plugin
{

	
	 @Override
	 public void registerListener(EventObject e) {
	        super.registerListener(e);

	        addItemClickListeners( new String[] { "toolbarap" });

	 }
	 
	 @Override
	    public boolean verifyQuery(ReportQueryParam queryParam)
	    {
	        // When the query carries no FilterInfo, the period check is skipped and only the base
	        // validation runs.
	        FilterInfo filterInfo = queryParam.getFilter();
	          if (filterInfo != null) {
	              Object period = filterInfo.getValue("yrpg_period");
		             if (period==null)
		             {
		                getView().showTipNotification("期间不能为空!");
		               	return false;
		             }

	          }
	        return super.verifyQuery(queryParam);
	        

	      }

	     public void setSortAndFilter(List<SortAndFilterEvent> colums) {
	  	  super.setSortAndFilter(colums);
	        for (SortAndFilterEvent event : colums) {
	            String name = event.getColumnName();

	            // Only filtering is turned on here, not sorting, and only for this column; others
	            // keep the base settings.
	            if ("yrpg_saleteamname".equals(name)) {
	                event.setFilter(true);
	            } 
	        }
	    }
		
	    public void itemClick(ItemClickEvent evt)
	    {
	        super.itemClick(evt);

	        String itemKey = evt.getItemKey();
	        if ("yrpg_save".equals(itemKey)) {
	        	
	          ReportList billList = (ReportList)this.getView().getControl("reportlistap");
	          // Rows are fetched below with indexes 1 through this count, so the record mirrors
	          // what the grid shows at click time.
	          int rowCount = billList.getReportModel().getRowCount();

	         //获取用户
	         long userID = UserServiceHelper.getCurrentUserId();
	         DynamicObject user = BusinessDataServiceHelper.loadSingle(userID, "bos_user");

	         // The bill number comes from the code rule bound to this new object's entity type and
	         // is resolved before any fields are set.
	         DynamicObject totalsavedata = BusinessDataServiceHelper.newDynamicObject("yrpg_hzbbzd_data");
	         CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(totalsavedata.getDataEntityType().getName(), totalsavedata, null);
	         String billno = CodeRuleServiceHelper.getNumber(codeRule, totalsavedata);

	         //设置报表抬头数据
	         DynamicObject period = (DynamicObject)getModel().getValue("yrpg_period");
	         totalsavedata.set("yrpg_period", period);
	         
	         // Province and city selections are joined by display name with commas; an empty
	         // selection yields an empty string.
	         DynamicObjectCollection orgs = (DynamicObjectCollection)getModel().getValue("yrpg_province");
	         StringBuilder sb1 = new StringBuilder();
	         for(int i=0;i<orgs.size();i++) {
	        	 if(i>0) sb1.append(",");
	        	 sb1.append(orgs.get(i).getString("fbasedataid.name"));
	         }
	         
	         DynamicObjectCollection citys = (DynamicObjectCollection)getModel().getValue("yrpg_cxcity");
	         StringBuilder sb2 = new StringBuilder();
	         for(int i=0;i<citys.size();i++) {
	        	 if(i>0) sb2.append(",");
	        	 sb2.append(citys.get(i).getString("fbasedataid.name"));
	         }
	         
	         // The header reuses the filter keys: the _tag field holds the full list, and
	         // yrpg_province or yrpg_cxcity holds a version cut to 50 characters plus "...", so 70
	         // characters become 53.
	         totalsavedata.set("yrpg_province_tag", sb1);
	  	     totalsavedata.set("yrpg_province", sb1.length() > 50 ? sb1.substring(0, 50) + "..." :sb1);
	  	    
	  	     totalsavedata.set("yrpg_cxcity_tag", sb2);
	  	     totalsavedata.set("yrpg_cxcity", sb2.length() > 50 ? sb2.substring(0, 50) + "..." :sb2);
	         
	         totalsavedata.set("billno", billno);
	         // Saved directly with status C and the current user as both creator and auditor.
	         totalsavedata.set("billstatus", "C");
			 totalsavedata.set("creator", user);
			 totalsavedata.set("auditor", user);

			 DynamicObjectCollection entryentity = totalsavedata.getDynamicObjectCollection("entryentity");


	         // Zero rows skip the loop, so a header with no entries is still saved.
	         for (int index = 1; index <= rowCount; index++ ) {

	           DynamicObject rowData = billList.getReportModel().getRowData(index);

	           DynamicObject entry = new DynamicObject(entryentity.getDynamicObjectType());
	           
	            // Some columns are read with getString and others with getBigDecimal; each key is
	            // written to the entry under the same name it has in the row, so a new column
	            // needs the same key and kind on both sides.
	            entry.set("yrpg_proorgname",rowData.getString("yrpg_proorgname"));
	            entry.set("yrpg_cityname",rowData.getString("yrpg_cityname"));
	            entry.set("yrpg_saleteamname",rowData.getString("yrpg_saleteamname"));
				entry.set("yrpg_summonindex",rowData.getBigDecimal("yrpg_summonindex"));
				entry.set("yrpg_xl",rowData.getBigDecimal("yrpg_xl"));
				entry.set("yrpg_byxsz",rowData.getString("yrpg_byxsz"));
				entry.set("yrpg_cxxssr",rowData.getBigDecimal("yrpg_cxxssr"));
                entry.set("yrpg_cxwcl1",rowData.getString("yrpg_cxwcl1"));
				entry.set("yrpg_cxqntq",rowData.getBigDecimal("yrpg_cxqntq"));
                entry.set("yrpg_cxtbzz1",rowData.getString("yrpg_cxtbzz1"));
				entry.set("yrpg_syxl",rowData.getBigDecimal("yrpg_syxl"));
                entry.set("yrpg_syxsz",rowData.getBigDecimal("yrpg_syxsz"));
                entry.set("yrpg_cxkpxssr",rowData.getBigDecimal("yrpg_cxkpxssr"));
				entry.set("yrpg_sycxwcl",rowData.getString("yrpg_sycxwcl"));
			    entry.set("yrpg_sycxtbzz",rowData.getString("yrpg_sycxtbzz"));
				entry.set("yrpg_sycxqntq",rowData.getBigDecimal("yrpg_sycxqntq"));
				entry.set("yrpg_ljsyxl",rowData.getBigDecimal("yrpg_ljsyxl"));
				entry.set("yrpg_ljsyxsz",rowData.getBigDecimal("yrpg_ljsyxsz"));
                entry.set("yrpg_cxkptxssr",rowData.getBigDecimal("yrpg_cxkptxssr"));
				entry.set("yrpg_cxkpwcl1",rowData.getString("yrpg_cxkpwcl1"));
			    entry.set("yrpg_cxkpqntq",rowData.getBigDecimal("yrpg_cxkpqntq"));
				entry.set("yrpg_cxkptbzz1",rowData.getString("yrpg_cxkptbzz1"));
				entryentity.add(entry);
	         }
	        // The success tip follows the save call without any check of its result.
	        SaveServiceHelper.save(new DynamicObject[]{totalsavedata} );
			getView().showSuccessNotification("保存成功。");
	       }
	    }


}
