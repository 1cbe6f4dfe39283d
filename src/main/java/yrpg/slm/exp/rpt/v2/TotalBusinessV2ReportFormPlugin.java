/*
 * Runs a business summary report that needs both a sales team and a period before it queries,
 * merges cells down the province column, and lets users filter the sales team column. A yrpg_save
 * click on toolbarap, wired in registerListener, copies the rows currently shown in reportlistap
 * into a new yrpg_zgsbbzd_data record. The header of that record takes the period and the selected
 * sales team names, and the record is saved in one call.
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

public class TotalBusinessV2ReportFormPlugin  extends AbstractReportFormPlugin implements Plugin{
    
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();
		if (filterInfo != null)
        {
            // Sales team is checked first, so with both values empty only the sales team tip
            // appears; with no FilterInfo neither check runs.
            Object salesteam = filterInfo.getValue("yrpg_sales_team");
            Object period = filterInfo.getValue("yrpg_period");
            if(salesteam==null) {
             	getView().showTipNotification("销售队伍不能为空!");
            	return false;
            }
            if(period==null) {
             	getView().showTipNotification("期间不能为空!");
            	return false;
            }
           
        }
		return super.verifyQuery(queryParam);
	}
	     
	@Override
    public void setMergeColums(List<String> mergeCols) {
		// The column is added before delegating, so the list the base class receives already
		// includes it.
		mergeCols.add("yrpg_proorgname");//按省份列合并单元格
		
        super.setMergeColums(mergeCols);
	}
	
	@Override
	public void registerListener(EventObject eventObject) {
		super.registerListener(eventObject);
		addItemClickListeners(new String[] { "toolbarap" });
	}
	
	@Override
	public void itemClick(ItemClickEvent evt)
    {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        if ("yrpg_save".equals(itemKey)) {

          ReportList billList = (ReportList)this.getView().getControl("reportlistap");
          // Rows are read below with indexes 1 through this count, from the grid as displayed at
          // click time.
          int rowCount = billList.getReportModel().getRowCount();

         
         //获取用户
         long userID = UserServiceHelper.getCurrentUserId();
         DynamicObject user = BusinessDataServiceHelper.loadSingle(userID, "bos_user");

         DynamicObject totalsavedata = BusinessDataServiceHelper.newDynamicObject("yrpg_zgsbbzd_data");
         // The bill number comes from the code rule for this new object's entity type.
         CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(totalsavedata.getDataEntityType().getName(), totalsavedata, null);
         String billno = CodeRuleServiceHelper.getNumber(codeRule, totalsavedata);

         //设置报表抬头数据
         DynamicObject period = (DynamicObject)getModel().getValue("yrpg_period");
         totalsavedata.set("yrpg_period", period);
         
         // Selected team names are joined with commas: two teams A and B give A,B, and no
         // selection gives an empty string.
         DynamicObjectCollection sales = (DynamicObjectCollection)getModel().getValue("yrpg_sales_team");
         StringBuilder sb = new StringBuilder();
         for(int i=0;i<sales.size();i++) {
        	 if(i>0) sb.append(",");
        	 sb.append(sales.get(i).getString("fbasedataid.name"));
         }
         
         // Unlike the filter texts in the other two reports, this text is stored whole, with no
         // 50-character cut and no separate _tag copy.
         totalsavedata.set("yrpg_salesteam", sb.toString());
         
         totalsavedata.set("billno", billno);
         // Status C and the current user as creator and auditor are set directly on the record.
         totalsavedata.set("billstatus", "C");
		 totalsavedata.set("creator", user);
		 totalsavedata.set("auditor", user);

		 DynamicObjectCollection entryentity = totalsavedata.getDynamicObjectCollection("entryentity");


         // With no rows the loop is skipped, and a header with an empty entry collection is still
         // saved.
         for (int index = 1; index <= rowCount; index++ ) {

           DynamicObject rowData = billList.getReportModel().getRowData(index);

           DynamicObject entry = new DynamicObject(entryentity.getDynamicObjectType());

            // Each key is copied unchanged from row to entry, text columns through getString and
            // amounts through getBigDecimal, so a new column needs the same key and kind on both
            // sides.
            entry.set("yrpg_proorgname",rowData.getString("yrpg_proorgname"));
            entry.set("yrpg_orgname",rowData.getString("yrpg_orgname"));
            entry.set("yrpg_viewsalesteam",rowData.getString("yrpg_viewsalesteam"));
			entry.set("yrpg_xsebyhj",rowData.getBigDecimal("yrpg_xsebyhj"));
			entry.set("yrpg_sxeqntq",rowData.getBigDecimal("yrpg_sxeqntq"));
			entry.set("yrpg_sxetbzz1",rowData.getString("yrpg_sxetbzz1"));
			entry.set("yrpg_sxesylj",rowData.getBigDecimal("yrpg_sxesylj"));
			entry.set("yrpg_sxeljsj",rowData.getBigDecimal("yrpg_sxeljsj"));
			
	        entry.set("yrpg_sxeqnljsj",rowData.getBigDecimal("yrpg_sxeqnljsj"));
			entry.set("yrpg_sxeqqntbzz1",rowData.getString("yrpg_sxeqqntbzz1"));
			entry.set("yrpg_monthindex",rowData.getBigDecimal("yrpg_monthindex"));
			entry.set("yrpg_cxxssr",rowData.getBigDecimal("yrpg_cxxssr"));
			
			entry.set("yrpg_cxxssrtz",rowData.getBigDecimal("yrpg_cxxssrtz"));
			entry.set("yrpg_cxbyhj",rowData.getBigDecimal("yrpg_cxbyhj"));
			entry.set("yrpg_cxwcl1",rowData.getString("yrpg_cxwcl1"));
			entry.set("yrpg_cxqntq",rowData.getBigDecimal("yrpg_cxqntq"));
			entry.set("yrpg_cxtbzz1",rowData.getString("yrpg_cxtbzz1"));
			entry.set("yrpg_cxkpxssr",rowData.getBigDecimal("yrpg_cxkpxssr"));
			
			entry.set("yrpg_cxkptz",rowData.getBigDecimal("yrpg_cxkptz"));
			entry.set("yrpg_cxkpsysj",rowData.getString("yrpg_cxkpsysj"));
			entry.set("yrpg_cxkptxssr",rowData.getBigDecimal("yrpg_cxkptxssr"));
			entry.set("yrpg_cxkptxtz",rowData.getBigDecimal("yrpg_cxkptxtz"));
			entry.set("yrpg_cxkplj",rowData.getBigDecimal("yrpg_cxkplj"));
			entry.set("yrpg_cxkpwcl1",rowData.getString("yrpg_cxkpwcl1"));
			entry.set("yrpg_cxkpqntq",rowData.getBigDecimal("yrpg_cxkpqntq"));
			entry.set("yrpg_cxkptbzz1",rowData.getString("yrpg_cxkptbzz1"));
			
			entryentity.add(entry);
         }
         // One save call covers the header and all entries, and the success tip is shown once it
         // returns.
         SaveServiceHelper.save(new DynamicObject[]{totalsavedata} );
		 getView().showSuccessNotification("保存成功。");
       }
    }
	
    
	@Override
    public void setSortAndFilter(List<SortAndFilterEvent> colums) {
  	  super.setSortAndFilter(colums);
        for (SortAndFilterEvent event : colums) {
            String name = event.getColumnName();

            // Only filtering, not sorting, is enabled, and only for the yrpg_viewsalesteam column;
            // others keep the base settings.
            if ("yrpg_viewsalesteam".equals(name)) {
                event.setFilter(true);
            }
            
        }
    }

}
