/*
 * Runs a sales detail report that refuses to query without a period, limits the period picker to
 * one period type, and opens sorting and filtering on eight columns. When the yrpg_save toolbar
 * item is clicked, it stores the displayed rows as a new yrpg_mxbbzd_data record. registerListener
 * wires the period field's F7 event and the toolbarap item clicks to this plugin, so
 * beforeF7Select and itemClick only fire after it has run. The save path takes header values from
 * the form model and rows from the report list control, so it stores whatever the grid currently
 * holds and does not run the query again.
 */
package yrpg.slm.exp.rpt.v2;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

public class PureSalesOperationV2ReportFormPlugin extends AbstractReportFormPlugin implements Plugin, BeforeF7SelectListener
{

	    /**
	     * Blocks the query with a tip when the period filter is empty; if the query carries no
	     * FilterInfo at all, the check is skipped and the base class alone decides.
	     */
	    public boolean verifyQuery(ReportQueryParam queryParam)
	    {
	        FilterInfo filterInfo = queryParam.getFilter();
	          if (filterInfo != null) {
	              Object period = filterInfo.getValue("yrpg_period");
	             if (period==null)
	             {
	                getView().showTipNotification("请选择期间!");
	               	return false;
	             }
	          }
	        return super.verifyQuery(queryParam);
	        

	      }

	     public void registerListener(EventObject e)
	     {
	        super.registerListener(e);
		    // The cast expects yrpg_period to be a base data field; registering this plugin as its
		    // listener is what routes the picker's open event to beforeF7Select.
		    BasedataEdit period = (BasedataEdit)this.getControl("yrpg_period");
		    period.addBeforeF7SelectListener(this);
		    
	        // Clicks on items of the toolbarap toolbar, including yrpg_save, are delivered to
	        // itemClick.
	        addItemClickListeners(new String[] { "toolbarap" });
	      }

	      
	    @Override
	    public void beforeF7Select(BeforeF7SelectEvent e) {
	        // Only the period field gets a restriction; pickers on other fields open with their
	        // normal list.
	        String fieldKey = e.getProperty().getName();
	        if (StringUtils.equals(fieldKey , "yrpg_period")) {

	            // Sets the picker's list filter so it shows only periods whose period type number
	            // equals YXQJ.
	            QFilter q = new QFilter("periodtype.number", "=", "YXQJ");
	            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
	        }


	    }
	    

	    public void setSortAndFilter(List<SortAndFilterEvent> colums) {
	  	  super.setSortAndFilter(colums);
	        // Columns outside this list keep whatever sort and filter settings the base class gave
	        // them.
	        List<String> needFilter = Arrays.asList("yrpg_org","yrpg_city","yrpg_personnumber","yrpg_personname","yrpg_saleteam","yrpg_custom","yrpg_goodcolnumber","yrpg_goodcolname");
	        for (SortAndFilterEvent event : colums)
	        {
	            if (needFilter.contains(event.getColumnName())) {
	                event.setSort(true);
	                event.setFilter(true);
	            }
	        }
	    }
		
	    
	    public void itemClick(ItemClickEvent evt)
	    {
	        super.itemClick(evt);

	        String itemKey = evt.getItemKey();
	        // Any other toolbar item gets only the base handling above.
	        if ("yrpg_save".equals(itemKey)) {

	          ReportList billList = (ReportList)this.getView().getControl("reportlistap");
	          // Row count of the grid as currently displayed; rows are fetched below with indexes
	          // 1 through this count.
	          int rowCount = billList.getReportModel().getRowCount();

	          //获取用户
	         long userID = UserServiceHelper.getCurrentUserId();
	         DynamicObject user = BusinessDataServiceHelper.loadSingle(userID, "bos_user");

	         // A new, unsaved header; the code rule is resolved against this object, so the bill
	         // number follows the rule configured for its entity type.
	         DynamicObject totalsavedata = BusinessDataServiceHelper.newDynamicObject("yrpg_mxbbzd_data");
	         CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(totalsavedata.getDataEntityType().getName(), totalsavedata, null);
	         String billno = CodeRuleServiceHelper.getNumber(codeRule, totalsavedata);
				  
	         //设置报表抬头数据
	         DynamicObject period = (DynamicObject)getModel().getValue("yrpg_period");
	         totalsavedata.set("yrpg_period", period);
	         
	         // Each multi-select entry holds its display name under fbasedataid.name, and the
	         // names are joined with commas: two orgs A and B give A,B, and an empty selection
	         // gives an empty string.
	         DynamicObjectCollection orgs = (DynamicObjectCollection)getModel().getValue("yrpg_orgfilter");
	         StringBuilder sb1 = new StringBuilder();
	         for(int i=0;i<orgs.size();i++) {
	        	 if(i>0) sb1.append(",");
	        	 sb1.append(orgs.get(i).getString("fbasedataid.name"));
	         }
	         
	         DynamicObjectCollection citys = (DynamicObjectCollection)getModel().getValue("yrpg_cityfilter");
	         StringBuilder sb2 = new StringBuilder();
	         for(int i=0;i<citys.size();i++) {
	        	 if(i>0) sb2.append(",");
	        	 sb2.append(citys.get(i).getString("fbasedataid.name"));
	         }
	         
	         DynamicObjectCollection saleTeams = (DynamicObjectCollection)getModel().getValue("yrpg_saleteamfilter");
	         StringBuilder sb3 = new StringBuilder();
	         for(int i=0;i<saleTeams.size();i++) {
	        	 if(i>0) sb3.append(",");
	        	 sb3.append(saleTeams.get(i).getString("fbasedataid.name"));
	         }
	         
	         DynamicObjectCollection goods = (DynamicObjectCollection)getModel().getValue("yrpg_goodcolfilter");
	         StringBuilder sb4 = new StringBuilder();
	         for(int i=0;i<goods.size();i++) {
	        	 if(i>0) sb4.append(",");
	        	 sb4.append(goods.get(i).getString("fbasedataid.name"));
	         }
	  	    
	  	    // Each filter is stored twice: the _tag field gets the full joined text and the plain
	  	    // field a copy cut to 50 characters plus "...", so a 60-character list becomes 53
	  	    // characters while one of 50 or fewer is kept whole.
	  	    totalsavedata.set("yrpg_orgfilter_text_tag", sb1);
	  	    totalsavedata.set("yrpg_orgfilter_text", sb1.length() > 50 ? sb1.substring(0, 50) + "..." :sb1);
	  	    
	  	    totalsavedata.set("yrpg_cityfilter_text_tag", sb2);
	  	    totalsavedata.set("yrpg_cityfilter_text", sb2.length() > 50 ? sb2.substring(0, 50) + "..." :sb2);
	  	    
	  	    totalsavedata.set("yrpg_saleteamfilter_text_tag", sb3);
	  	    totalsavedata.set("yrpg_saleteamfilter_text", sb3.length() > 50 ? sb3.substring(0, 50) + "..." :sb3);
	  	    
	  	    totalsavedata.set("yrpg_goodcolfilter_text_tag", sb4);
	  	    totalsavedata.set("yrpg_goodcolfilter_text", sb4.length() > 50 ? sb4.substring(0, 50) + "..." :sb4);
	         
	  	     totalsavedata.set("billno", billno);
	         // The record is written with status C and the current user as both creator and
	         // auditor, with no separate submit or audit step in this code.
	         totalsavedata.set("billstatus", "C");
			 totalsavedata.set("creator", user);
			 totalsavedata.set("auditor", user);

			 DynamicObjectCollection entryentity = totalsavedata.getDynamicObjectCollection("entryentity");

	         // With zero rows the loop is skipped, and a header with an empty entry collection is
	         // still saved.
	         for(int index=1;index<=rowCount;index++) {

	           DynamicObject rowData = billList.getReportModel().getRowData(index);

	           DynamicObject entry = new DynamicObject(entryentity.getDynamicObjectType());

	            // Each key is read from the row and written to the entry under the same name, text
	            // columns through getString and quantities and amounts through getBigDecimal, so a
	            // new column needs the same key and kind on both sides.
	            entry.set("yrpg_org",rowData.getString("yrpg_org"));
	            entry.set("yrpg_city",rowData.getString("yrpg_city"));
	            entry.set("yrpg_personnumber",rowData.getString("yrpg_personnumber"));
				entry.set("yrpg_personname",rowData.getString("yrpg_personname"));
				entry.set("yrpg_saleteam",rowData.getString("yrpg_saleteam"));
				entry.set("yrpg_ds_cust_name",rowData.getString("yrpg_ds_cust_name"));
				entry.set("yrpg_custom",rowData.getString("yrpg_custom"));
                entry.set("yrpg_goodcolnumber",rowData.getString("yrpg_goodcolnumber"));
				entry.set("yrpg_goodcolname",rowData.getString("yrpg_goodcolname"));
				entry.set("yrpg_spec",rowData.getString("yrpg_spec"));
				entry.set("yrpg_spec_name",rowData.getString("yrpg_spec_name"));
				entry.set("yrpg_qty",rowData.getBigDecimal("yrpg_qty"));
				entry.set("yrpg_amount1",rowData.getBigDecimal("yrpg_amount1"));
				entry.set("yrpg_sale_revenue",rowData.getBigDecimal("yrpg_sale_revenue"));
				entry.set("yrpg_befmonthqty",rowData.getBigDecimal("yrpg_befmonthqty"));
				entry.set("yrpg_befmonthamount",rowData.getBigDecimal("yrpg_befmonthamount"));
				entry.set("yrpg_befmonthsales",rowData.getBigDecimal("yrpg_befmonthsales"));
				entry.set("yrpg_sumqty",rowData.getBigDecimal("yrpg_sumqty"));
				entry.set("yrpg_sumamount",rowData.getBigDecimal("yrpg_sumamount"));
				entry.set("yrpg_sumsales",rowData.getBigDecimal("yrpg_sumsales"));
				entryentity.add(entry);
	        }
	         // Header and all entries go out in one save call, and the success tip is shown after
	         // it returns.
	         SaveServiceHelper.save(new DynamicObject[]{totalsavedata} );
			 getView().showSuccessNotification("保存成功。");
	       }
	    }
}
