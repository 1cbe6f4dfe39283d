/*
 * Saves a snapshot of the report on screen when the toolbar item yrpg_save is clicked. It builds a
 * new yrpg_exp_totalsavedata bill with a generated number, the selected period, the sales team
 * names, status C and the current user as creator. Each report row is then copied field by field
 * into the bill's entryentity, and the bill is written with a single save call. itemClick only
 * fires for toolbar clicks because registerListener registers "toolbarap" first.
 */
package yrpg.slm.exp.plugin.form;

import java.util.EventObject;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class TotalbusinessreportSaveReportFormPlugin extends AbstractReportFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, clicks on toolbar items never reach itemClick.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Other toolbar items get only the superclass handling.
        if ("yrpg_save".equals(itemKey)) {
            ReportList billList = this.getView().getControl("reportlistap");
            // The row count is read once, before the loop; rows are then fetched one at a time
            // from the same report model.
            int rowCount = billList.getReportModel().getRowCount();
            // 获取当前用户ID
            long userID = UserServiceHelper.getCurrentUserId();
            // The full user object is loaded because creator is set as a reference to it rather
            // than as an ID.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userID, "bos_user");
            DynamicObject totalsavedata = BusinessDataServiceHelper.newDynamicObject("yrpg_exp_totalsavedata");
            // The code rule and number are taken while the new bill still has only its default
            // values, since period and the other fields are set afterward.
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(totalsavedata.getDataEntityType().getName(), totalsavedata, null);
            String billno = CodeRuleServiceHelper.getNumber(codeRule, totalsavedata);
            DynamicObject period = (DynamicObject) this.getModel().getValue("yrpg_period");
            totalsavedata.set("yrpg_period", period);
            // yrpg_sales_team holds a multi-select of base data; each item's name is read through
            // fbasedataid.name.
            DynamicObjectCollection sales = (DynamicObjectCollection) this.getModel().getValue("yrpg_sales_team");
            StringBuilder sb = new StringBuilder();
            // The names are joined with commas and no spaces, so teams A and B give "A,B", and an
            // empty selection gives "".
            for (int i = 0; i < sales.size(); i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(sales.get(i).getString("fbasedataid.name"));
            }
            totalsavedata.set("yrpg_salesteam", sb.toString());
            totalsavedata.set("billno", billno);
            // The status is written directly as "C"; saving through SaveServiceHelper runs no
            // submit or audit operation.
            totalsavedata.set("billstatus", "C");
            totalsavedata.set("creator", user);
            // Entries are appended to the new bill's own entry collection, so they are saved
            // together with the header.
            DynamicObjectCollection entryentity = totalsavedata.getDynamicObjectCollection("entryentity");
            // Report rows are read with indexes 1 through rowCount inclusive; for example, 4 rows
            // means getRowData(1) through getRowData(4).
            for (int index = 1; index <= rowCount; ++index) {

                //行数据
                DynamicObject rowData = billList.getReportModel().getRowData(index);
                // Each entry is built from the collection's own type so that it has every field
                // the entryentity declares.
                DynamicObject entry = new DynamicObject(entryentity.getDynamicObjectType());
                //数据填充
                entry.set("yrpg_proorgname", rowData.getString("yrpg_proorgname"));
                entry.set("yrpg_orgname", rowData.getString("yrpg_orgname"));
                entry.set("yrpg_sykpbysj", rowData.getBigDecimal("yrpg_sykpbysj"));
                entry.set("yrpg_sykptgtz", rowData.getBigDecimal("yrpg_sykptgtz"));
                entry.set("yrpg_sykpbyhj", rowData.getBigDecimal("yrpg_sykpbyhj"));
                entry.set("yrpg_sykpqntq", rowData.getBigDecimal("yrpg_sykpqntq"));
                entry.set("yrpg_sykptbzz1", rowData.getString("yrpg_sykptbzz1"));
                entry.set("yrpg_sykpsylj", rowData.getBigDecimal("yrpg_sykpsylj"));
                entry.set("yrpg_sykpljsj", rowData.getBigDecimal("yrpg_sykpljsj"));
                entry.set("yrpg_sykpqnljsj", rowData.getBigDecimal("yrpg_sykpqnljsj"));
                entry.set("yrpg_sykpqntbzz1", rowData.getString("yrpg_sykpqntbzz1"));
                entry.set("yrpg_xsebysj", rowData.getBigDecimal("yrpg_xsebysj"));
                entry.set("yrpg_xsethzg", rowData.getBigDecimal("yrpg_xsethzg"));
                entry.set("yrpg_xsebyhj", rowData.getBigDecimal("yrpg_xsebyhj"));
                entry.set("yrpg_sxeqntq", rowData.getBigDecimal("yrpg_sxeqntq"));
                entry.set("yrpg_sxetbzz1", rowData.getString("yrpg_sxetbzz1"));
                entry.set("yrpg_sxesylj", rowData.getBigDecimal("yrpg_sxesylj"));
                entry.set("yrpg_sxeljsj", rowData.getBigDecimal("yrpg_sxeljsj"));
                entry.set("yrpg_sxeqnljsj", rowData.getBigDecimal("yrpg_sxeqnljsj"));
                entry.set("yrpg_sxeqqntbzz1", rowData.getString("yrpg_sxeqqntbzz1"));
                entry.set("yrpg_monthindex", rowData.getBigDecimal("yrpg_monthindex"));
                entry.set("yrpg_sykpxssr", rowData.getBigDecimal("yrpg_sykpxssr"));
                entry.set("yrpg_sykpxssrtz", rowData.getBigDecimal("yrpg_sykpxssrtz"));
                entry.set("yrpg_sykpchtz", rowData.getBigDecimal("yrpg_sykpchtz"));
                entry.set("yrpg_bysykpbyhj", rowData.getBigDecimal("yrpg_bysykpbyhj"));
                entry.set("yrpg_sykpwcl1", rowData.getString("yrpg_sykpwcl1"));
                entry.set("yrpg_bysykpqntq", rowData.getBigDecimal("yrpg_bysykpqntq"));
                entry.set("yrpg_bysykptbzz1", rowData.getString("yrpg_bysykptbzz1"));
                entry.set("yrpg_cxxssr", rowData.getBigDecimal("yrpg_cxxssr"));
                entry.set("yrpg_cxxssrtz", rowData.getBigDecimal("yrpg_cxxssrtz"));
                entry.set("yrpg_cxchtz", rowData.getBigDecimal("yrpg_cxchtz"));
                entry.set("yrpg_cxbyhj", rowData.getBigDecimal("yrpg_cxbyhj"));
                entry.set("yrpg_cxwcl1", rowData.getString("yrpg_cxwcl1"));
                entry.set("yrpg_cxqntq", rowData.getBigDecimal("yrpg_cxqntq"));
                entry.set("yrpg_cxtbzz1", rowData.getString("yrpg_cxtbzz1"));
                entry.set("yrpg_sykpssysj", rowData.getBigDecimal("yrpg_sykpssysj"));
                entry.set("yrpg_sykptz", rowData.getBigDecimal("yrpg_sykptz"));
                entry.set("yrpg_sykpch", rowData.getBigDecimal("yrpg_sykpch"));
                entry.set("yrpg_sykpsysj", rowData.getBigDecimal("yrpg_sykpsysj"));
                entry.set("yrpg_ljsykpxssr", rowData.getBigDecimal("yrpg_ljsykpxssr"));
                entry.set("yrpg_ljsykptz", rowData.getBigDecimal("yrpg_ljsykptz"));
                entry.set("yrpg_ljsykpch", rowData.getBigDecimal("yrpg_ljsykpch"));
                entry.set("yrpg_ljsykpljsj", rowData.getBigDecimal("yrpg_ljsykpljsj"));
                entry.set("yrpg_ljsykpwcl1", rowData.getString("yrpg_ljsykpwcl1"));
                entry.set("yrpg_ljsykpqntq", rowData.getBigDecimal("yrpg_ljsykpqntq"));
                entry.set("yrpg_ljsykptbzz1", rowData.getString("yrpg_ljsykptbzz1"));
                entry.set("yrpg_cxkpxssr", rowData.getBigDecimal("yrpg_cxkpxssr"));
                entry.set("yrpg_cxkptz", rowData.getBigDecimal("yrpg_cxkptz"));
                entry.set("yrpg_cxkpch", rowData.getBigDecimal("yrpg_cxkpch"));
                entry.set("yrpg_cxkpsysj", rowData.getBigDecimal("yrpg_cxkpsysj"));
                entry.set("yrpg_cxkptxssr", rowData.getBigDecimal("yrpg_cxkptxssr"));
                entry.set("yrpg_cxkptxtz", rowData.getBigDecimal("yrpg_cxkptxtz"));
                entry.set("yrpg_cxkptch", rowData.getBigDecimal("yrpg_cxkptch"));
                entry.set("yrpg_cxkplj", rowData.getBigDecimal("yrpg_cxkplj"));
                entry.set("yrpg_cxkpwcl1", rowData.getString("yrpg_cxkpwcl1"));
                entry.set("yrpg_cxkpqntq", rowData.getBigDecimal("yrpg_cxkpqntq"));
                entry.set("yrpg_cxkptbzz1", rowData.getString("yrpg_cxkptbzz1"));

                // Entries are added in report row order.
                entryentity.add(entry);
            }

            // A single save call writes the header and all of its entries together.
            SaveServiceHelper.save(new DynamicObject[]{totalsavedata});

        }
    }
}
