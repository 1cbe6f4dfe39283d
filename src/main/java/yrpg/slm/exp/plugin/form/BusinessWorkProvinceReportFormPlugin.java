/*
 * Adds behaviour to a provincial business report. The organization picker is limited to the
 * organizations the current user has permission for. A query cannot run until an organization, a
 * sales team and a period are set. A save toolbar item copies every report row into a new
 * yrpg_subkp_bussavedata bill. The F7 listener and the toolbar listener must be registered in
 * registerListener; otherwise neither beforeF7Select nor itemClick is called.
 */
package yrpg.slm.exp.plugin.form;

import java.util.EventObject;
import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import yrpg.slm.exp.common.PermissionHelper;

/**
 * Acts as both the report form plugin and the before-F7 listener, so it passes itself to
 * addF7Listener.
 */
public class BusinessWorkProvinceReportFormPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addF7Listener(this, "yrpg_orgfield");
        // This registration is what routes the yrpg_save toolbar click to itemClick.
        addItemClickListeners("toolbarap");
    }

    /**
     * Attaches the given listener to each named base-data control. A name with no matching control
     * is skipped without error, so a wrong key leaves that picker unfiltered.
     */
    public void addF7Listener(BeforeF7SelectListener form, String... f7Name){
        BasedataEdit f7 = null;
        for(int i=0, len=f7Name.length;i<len;++i){
            f7 = this.getControl(f7Name[i]);
            if(f7!=null){
                f7.addBeforeF7SelectListener(form);
            }
        }
    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The key is the property name of the field whose picker is opening; only yrpg_orgfield
        // gets special handling.
        String key = e.getProperty().getName();
        if("yrpg_orgfield".equals(key)){
            beforeF7SelectOrg(e);
        }
    }

    private void beforeF7SelectOrg(BeforeF7SelectEvent e){
        // Looks up the organizations the current user may use for this report in the yrpg_exp app
        // and for the given permission item.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String appId = AppMetadataCache.getAppInfo("yrpg_exp").getId();
        List<Long> list = PermissionHelper.getUserPermOrgs(userId, appId, "yrpg_sub_businessreport", "47150e89000000ac");
        // When the helper returns null, no filter is set and the picker shows its default list.
        if(list!=null){
            // The filter keeps only organizations whose id is in the permitted list. The cast
            // assumes the picker opens as a list form.
            QFilter q = new QFilter("id", "in", list);
            ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter().setFilter(q);
        }
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // If the filter info is null, all checks are skipped and the base verification decides.
        FilterInfo filterInfo = queryParam.getFilter();
        if (filterInfo!=null){
            Object salesteam = filterInfo.getValue("yrpg_sales_multeam");
            Object period = filterInfo.getValue("yrpg_period");
            Object org = filterInfo.getValue("yrpg_orgfield");
            // The fields are checked in a fixed order: organization, sales team, then period. Only
            // the first missing one is reported, and returning false stops the query.
            if (org==null){
                this.getView().showTipNotification("省公司不能为空!");
                return false;
            }
            if (salesteam==null){
                this.getView().showTipNotification("销售队伍不能为空!");
                return false;
            }
            if (period==null){
                this.getView().showTipNotification("期间不能为空!");
                return false;
            }
        }
        return super.verifyQuery(queryParam);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("yrpg_save".equals(itemKey)){
            ReportList billList = (ReportList) this.getView().getControl("reportlistap");
            // The row count is read once; the loop below copies exactly this many rows.
            int rowCount = billList.getReportModel().getRowCount();
            long userID = UserServiceHelper.getCurrentUserId();
            // The current user is loaded as a bos_user record and set as both creator and auditor
            // of the saved bill.
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userID, "bos_user");
            DynamicObject totalsavedata = BusinessDataServiceHelper.newDynamicObject("yrpg_subkp_bussavedata");
            String name = totalsavedata.getDataEntityType().getName();
            // The code rule is looked up by the new bill's entity name and applied to that bill to
            // produce the billno set below.
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(name, totalsavedata, null);
            String billno = CodeRuleServiceHelper.getNumber(codeRule, totalsavedata);
            DynamicObject org = (DynamicObject) getModel().getValue("yrpg_orgfield");
            totalsavedata.set("yrpg_orgfield",org);
            DynamicObject period = (DynamicObject) getModel().getValue("yrpg_period");
            totalsavedata.set("yrpg_period",period);
            DynamicObjectCollection sales = (DynamicObjectCollection) getModel().getValue("yrpg_sales_multeam");
            // Sales team names are joined with commas and no trailing separator. For example,
            // teams A, B and C give "A,B,C", and an empty selection gives "".
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < sales.size(); i++) {
                if (i>0){
                    sb.append(",");
                }
                DynamicObject objectdata = sales.get(i);
                sb.append(objectdata.getString("fbasedataid.name"));
            }
            totalsavedata.set("yrpg_salesteam",sb.toString());
            totalsavedata.set("billno",billno);
            // The bill is stored directly with status C instead of going through a separate audit
            // step.
            totalsavedata.set("billstatus","C");
            totalsavedata.set("creator",user);
            totalsavedata.set("auditor",user);
            DynamicObjectCollection entryentity = totalsavedata.getDynamicObjectCollection("entryentity");
            // Report rows are read by index from 1 up to and including rowCount, so a report with
            // 3 rows yields getRowData(1), (2) and (3).
            for (int index = 1;index<=rowCount;index++){
                DynamicObject rowData = (DynamicObject) billList.getReportModel().getRowData(index);
                // Each entry is built from the entry collection's own type, and fields are copied
                // by the same key names. Growth and completion values are copied as strings;
                // amounts are copied as BigDecimal.
                DynamicObject entry = new DynamicObject(entryentity.getDynamicObjectType());
                entry.set("yrpg_operatornum",rowData.getString("yrpg_operatornum"));
                entry.set("yrpg_operator",rowData.getString("yrpg_operator"));
                entry.set("yrpg_posgrossamount",rowData.getBigDecimal("yrpg_posgrossamount"));
                entry.set("yrpg_redadjustment",rowData.getBigDecimal("yrpg_redadjustment"));
                entry.set("yrpg_returnadjustment",rowData.getBigDecimal("yrpg_returnadjustment"));
                entry.set("yrpg_exchangeadjustment",rowData.getBigDecimal("yrpg_exchangeadjustment"));
                entry.set("yrpg_preredadjustment",rowData.getBigDecimal("yrpg_preredadjustment"));
                entry.set("yrpg_prereturnexchange",rowData.getBigDecimal("yrpg_prereturnexchange"));
                entry.set("yrpg_thisamountsum",rowData.getBigDecimal("yrpg_thisamountsum"));
                entry.set("yrpg_thislastamountsum",rowData.getBigDecimal("yrpg_thislastamountsum"));
                entry.set("yrpg_thisgrowth",rowData.getString("yrpg_thisgrowth"));
                entry.set("yrpg_lastexchangesum",rowData.getBigDecimal("yrpg_lastexchangesum"));
                entry.set("yrpg_lastnoexchangesum",rowData.getBigDecimal("yrpg_lastnoexchangesum"));
                entry.set("yrpg_ljexchangesum",rowData.getBigDecimal("yrpg_ljexchangesum"));
                entry.set("yrpg_ljnoexchangesum",rowData.getBigDecimal("yrpg_ljnoexchangesum"));
                entry.set("yrpg_thisljsum",rowData.getBigDecimal("yrpg_thisljsum"));
                entry.set("yrpg_lastlastamountsum",rowData.getBigDecimal("yrpg_lastlastamountsum"));
                entry.set("yrpg_lastgrowth",rowData.getString("yrpg_lastgrowth"));
                entry.set("yrpg_sale",rowData.getBigDecimal("yrpg_sale"));
                entry.set("yrpg_amount",rowData.getBigDecimal("yrpg_amount"));
                entry.set("yrpg_byreexamount",rowData.getBigDecimal("yrpg_byreexamount"));
                entry.set("yrpg_byexchangeamount",rowData.getBigDecimal("yrpg_byexchangeamount"));
                entry.set("yrpg_byreturnamount",rowData.getBigDecimal("yrpg_byreturnamount"));
                entry.set("yrpg_amountadjust",rowData.getBigDecimal("yrpg_amountadjust"));
                entry.set("yrpg_amountchadjust",rowData.getBigDecimal("yrpg_amountchadjust"));
                entry.set("yrpg_monthtotal",rowData.getBigDecimal("yrpg_monthtotal"));
                entry.set("yrpg_sales_completion",rowData.getString("yrpg_sales_completion"));
                entry.set("yrpg_last_period_amount",rowData.getBigDecimal("yrpg_last_period_amount"));
                entry.set("yrpg_growth_amount",rowData.getString("yrpg_growth_amount"));
                entry.set("yrpg_amount_lastmonth",rowData.getBigDecimal("yrpg_amount_lastmonth"));
                entry.set("yrpg_syreexamount",rowData.getBigDecimal("yrpg_syreexamount"));
                entry.set("yrpg_syexchangeamount",rowData.getBigDecimal("yrpg_syexchangeamount"));
                entry.set("yrpg_syreturnamount",rowData.getBigDecimal("yrpg_syreturnamount"));
                entry.set("yrpg_adjust_lastmonth",rowData.getBigDecimal("yrpg_adjust_lastmonth"));
                entry.set("yrpg_chadjust_lastmonth",rowData.getBigDecimal("yrpg_chadjust_lastmonth"));
                entry.set("yrpg_last_year_real_sales",rowData.getBigDecimal("yrpg_last_year_real_sales"));
                entry.set("yrpg_amount_acc",rowData.getBigDecimal("yrpg_amount_acc"));
                entry.set("yrpg_ljreexamount",rowData.getBigDecimal("yrpg_ljreexamount"));
                entry.set("yrpg_ljexchangeamount",rowData.getBigDecimal("yrpg_ljexchangeamount"));
                entry.set("yrpg_ljreturnamount",rowData.getBigDecimal("yrpg_ljreturnamount"));
                entry.set("yrpg_adjust_acc",rowData.getBigDecimal("yrpg_adjust_acc"));
                entry.set("yrpg_chadjust_acc",rowData.getBigDecimal("yrpg_chadjust_acc"));
                entry.set("yrpg_cumulative_sales",rowData.getBigDecimal("yrpg_cumulative_sales"));
                entry.set("yrpg_completion_rate",rowData.getString("yrpg_completion_rate"));
                entry.set("yrpg_last_period_sales",rowData.getBigDecimal("yrpg_last_period_sales"));
                entry.set("yrpg_growth_sales",rowData.getString("yrpg_growth_sales"));
                entryentity.add(entry);
            }
            // The header and all its entries are saved in one call. With zero rows, the bill is
            // still saved with an empty entry collection.
            SaveServiceHelper.save(new DynamicObject[]{totalsavedata});
        }
    }
}
