/*
 * Checks the report query, merges cells in one column, and on the toolbar save button copies the
 * displayed report into a new saved bill. registerListener hooks up the toolbar so that itemClick
 * receives its events. itemClick then reads the rows of the report list, plus the period and
 * sales-team values from the form model, and builds one header object with one entry per report
 * row. The bill number comes from the code rule before any other field is filled in, and the whole
 * bill is written by a single save call.
 */
package yrpg.slm.exp.plugin.report;

import java.util.EventObject;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class TotalBusinessReportFormPlugin extends AbstractReportFormPlugin {

    /**
     * Rejects the query when the filter lacks a sales team or a period. Only the first missing
     * value gets a tip, because sales team is checked first and each check returns at once. A null
     * filter skips both checks and leaves the decision to the parent.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo =  queryParam.getFilter();
        if(filterInfo!=null) {
            Object salesteam = filterInfo.getValue("yrpg_sales_team");
            Object period = filterInfo.getValue("yrpg_period");
            if(salesteam==null) {
                this.getView().showTipNotification("销售队伍不能为空!");
                return false;
            }
            if(period==null) {
                this.getView().showTipNotification("期间不能为空!");
                return false;
            }
        }
        return super.verifyQuery(queryParam);
    }

    /**
     * Adds yrpg_proorgname to the caller's own list before the parent sees it, so adjacent equal
     * values in that column are shown merged.
     */
    @Override
    public void setMergeColums(List<String> columns) {
        columns.add("yrpg_proorgname");
        super.setMergeColums(columns);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration on toolbarap, clicks on the save button would never reach
        // itemClick.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    /**
     * Acts only on the yrpg_save item; every other key does nothing beyond the parent's handling.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        if("yrpg_save".equals(itemKey)) {
            ReportList billList = (ReportList) this.getView().getControl("reportlistap");
            // This count, taken from the report model, bounds the entry loop below, so the bill
            // holds exactly the rows the report currently contains.
            int rowCount = billList.getReportModel().getRowCount();

            //获取当前操作人
            long userID = UserServiceHelper.getCurrentUserId();
            // The loaded user is used below as both creator and auditor of the new bill.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userID, "bos_user");

            //新增总业务保存单保存时，根据编码规则为billno赋值
            DynamicObject totalsavedata = BusinessDataServiceHelper.newDynamicObject("yrpg_totalbus_kpsavedata");
            // The code rule is looked up by the new object's own entity name. The number is drawn
            // before any field is set, so any part of the rule that reads the object sees it
            // without period, team or entries.
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(totalsavedata.getDataEntityType().getName(), totalsavedata, null);
            String billno = CodeRuleServiceHelper.getNumber(codeRule, totalsavedata);

            DynamicObject period = (DynamicObject) this.getModel().getValue("yrpg_period");
            totalsavedata.set("yrpg_period", period);
            DynamicObjectCollection sales = (DynamicObjectCollection) this.getModel().getValue("yrpg_sales_team");
            // Joins team names with commas and no trailing separator: teams A and B give "A,B",
            // one team gives "A", and an empty collection gives an empty string.
            StringBuilder sb = new StringBuilder();
            for(int i=0; i< sales.size(); i++) {
                if(i>0)
                    sb.append(",");
                sb.append(sales.get(i).getString("fbasedataid.name"));
            }
            totalsavedata.set("yrpg_salesteam", sb.toString());
            totalsavedata.set("billno", billno);
            // The header is stored with the fixed status C, the generated number and the same user
            // in both the creator and auditor fields.
            totalsavedata.set("billstatus", "C");
            totalsavedata.set("creator", user);
            totalsavedata.set("auditor", user);

            DynamicObjectCollection entryentity = totalsavedata.getDynamicObjectCollection("entryentity");
            // Rows are read with indices 1 through rowCount inclusive. Each row becomes a new
            // entry of the entryentity's type, so N report rows give N entries, and zero rows save
            // a header with no entries.
            for(int index = 1; index<=rowCount; index++) {
                DynamicObject rowData = billList.getReportModel().getRowData(index);
                DynamicObject entry = new DynamicObject(entryentity.getDynamicObjectType());
                // Each value is copied under the same key it has in the report row. The two name
                // columns and every key ending in 1 are read as strings; all other columns are
                // read as BigDecimal.
                entry.set("yrpg_proorgname", rowData.getString("yrpg_proorgname"));
                entry.set("yrpg_orgname", rowData.getString("yrpg_orgname"));
                entry.set("yrpg_sykpbysj", rowData.getBigDecimal("yrpg_sykpbysj"));
                entry.set("yrpg_sykptgtz", rowData.getBigDecimal("yrpg_sykptgtz"));
                entry.set("yrpg_sykphctz", rowData.getBigDecimal("yrpg_sykphctz"));
                entry.set("yrpg_sykpthtz", rowData.getBigDecimal("yrpg_sykpthtz"));
                entry.set("yrpg_sykphptz", rowData.getBigDecimal("yrpg_sykphptz"));
                entry.set("yrpg_sykpwnhctz", rowData.getBigDecimal("yrpg_sykpwnhctz"));
                entry.set("yrpg_sykpwnth", rowData.getBigDecimal("yrpg_sykpwnth"));
                entry.set("yrpg_sykpbyhj", rowData.getBigDecimal("yrpg_sykpbyhj"));
                entry.set("yrpg_sykpqntq", rowData.getBigDecimal("yrpg_sykpqntq"));
                entry.set("yrpg_sykptbzz1", rowData.getString("yrpg_sykptbzz1"));
                entry.set("yrpg_sykpsyljwnth", rowData.getBigDecimal("yrpg_sykpsyljwnth"));
                entry.set("yrpg_sykpsyljwnthcw", rowData.getBigDecimal("yrpg_sykpsyljwnthcw"));
                entry.set("yrpg_sykpljwn", rowData.getBigDecimal("yrpg_sykpljwn"));
                entry.set("yrpg_sykpljsjwnhpcw", rowData.getBigDecimal("yrpg_sykpljsjwnhpcw"));
                entry.set("yrpg_sykpsylj", rowData.getBigDecimal("yrpg_sykpsylj"));
                entry.set("yrpg_sykpljsj", rowData.getBigDecimal("yrpg_sykpljsj"));
                entry.set("yrpg_sykpqnljsj", rowData.getBigDecimal("yrpg_sykpqnljsj"));
                entry.set("yrpg_sykpqntbzz1", rowData.getString("yrpg_sykpqntbzz1"));
                entry.set("yrpg_monthindex", rowData.getBigDecimal("yrpg_monthindex"));
                entry.set("yrpg_sykpxssr", rowData.getBigDecimal("yrpg_sykpxssr"));
                entry.set("yrpg_sykpbywnth", rowData.getBigDecimal("yrpg_sykpbywnth"));
                entry.set("yrpg_sykpbyhp", rowData.getBigDecimal("yrpg_sykpbyhp"));
                entry.set("yrpg_sykpbyth", rowData.getBigDecimal("yrpg_sykpbyth"));
                entry.set("yrpg_sykpxssrtz", rowData.getBigDecimal("yrpg_sykpxssrtz"));
                entry.set("yrpg_sykpchtz", rowData.getBigDecimal("yrpg_sykpchtz"));
                entry.set("yrpg_bysykpbyhj", rowData.getBigDecimal("yrpg_bysykpbyhj"));
                entry.set("yrpg_sykpwcl1", rowData.getString("yrpg_sykpwcl1"));
                entry.set("yrpg_bysykpqntq", rowData.getBigDecimal("yrpg_bysykpqntq"));
                entry.set("yrpg_bysykptbzz1", rowData.getString("yrpg_bysykptbzz1"));
                entry.set("yrpg_sykpssysj", rowData.getBigDecimal("yrpg_sykpssysj"));
                entry.set("yrpg_sykpsywnth", rowData.getBigDecimal("yrpg_sykpsywnth"));
                entry.set("yrpg_sykpsyhp", rowData.getBigDecimal("yrpg_sykpsyhp"));
                entry.set("yrpg_sykpsyth", rowData.getBigDecimal("yrpg_sykpsyth"));
                entry.set("yrpg_sykptz", rowData.getBigDecimal("yrpg_sykptz"));
                entry.set("yrpg_sykpch", rowData.getBigDecimal("yrpg_sykpch"));
                entry.set("yrpg_sykpsysj", rowData.getBigDecimal("yrpg_sykpsysj"));
                entry.set("yrpg_ljsykpxssr", rowData.getBigDecimal("yrpg_ljsykpxssr"));
                entry.set("yrpg_sykpljwnth", rowData.getBigDecimal("yrpg_sykpljwnth"));
                entry.set("yrpg_sykpljhp", rowData.getBigDecimal("yrpg_sykpljhp"));
                entry.set("yrpg_sykpljth", rowData.getBigDecimal("yrpg_sykpljth"));
                entry.set("yrpg_ljsykptz", rowData.getBigDecimal("yrpg_ljsykptz"));
                entry.set("yrpg_ljsykpch", rowData.getBigDecimal("yrpg_ljsykpch"));
                entry.set("yrpg_ljsykpljsj", rowData.getBigDecimal("yrpg_ljsykpljsj"));
                entry.set("yrpg_ljsykpwcl1", rowData.getString("yrpg_ljsykpwcl1"));
                entry.set("yrpg_ljsykpqntq", rowData.getBigDecimal("yrpg_ljsykpqntq"));
                entry.set("yrpg_ljsykptbzz1", rowData.getString("yrpg_ljsykptbzz1"));
                // Entries are added to the header's own collection, which is how they are saved
                // together with it.
                entryentity.add(entry);
            }
            // One save call writes the header and all its entries. Afterwards the report is not
            // refreshed and no message is shown.
            SaveServiceHelper.save(new DynamicObject[]{totalsavedata});
        }
    }
}
