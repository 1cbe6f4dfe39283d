/*
 * Drives the province business-work report form: it limits the org picker to the user's permitted
 * orgs, refuses to query without an org, sales team and period, and saves the visible report rows
 * as a new bill. registerListener wires the org field's picker listener and the toolbar's click
 * listener, which route to beforeF7Select and itemClick. On the save button, the form's filter
 * values become the bill header and every report row becomes one entry. The new bill gets a
 * code-rule number and the current user as creator and auditor. setSortAndFilter turns on column
 * filtering for the sales-team column.
 */
package yrpg.slm.exp.rpt.v2;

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
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.PermissionHelper;

public class BusinessWorkProvinceV2ReportFormPlugin extends AbstractReportFormPlugin implements Plugin, BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);

		// Registering here, in registerListener, is what makes beforeF7Select fire for the org
		// field; without it the picker shows every org.
		addF7Listener(this, "yrpg_orgfield");

		addItemClickListeners("toolbarap");

	}

	/**
	 * Attaches the listener to each named control; names that do not resolve to a control are
	 * skipped.
	 */
	public void addF7Listener(BeforeF7SelectListener listener, String... f7Name) {

		BasedataEdit f7 = null;

		int len = f7Name.length;

		for (int i = 0; i < len; i++) {
			f7 = this.getControl(f7Name[i]);
			if (f7 != null) {
				f7.addBeforeF7SelectListener(listener);
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {

		String key = e.getProperty().getName();

		if ("yrpg_orgfield".equals(key)) {
			beforeF7SelectOrg(e);
		}
	}

	private void beforeF7SelectOrg(BeforeF7SelectEvent e) {

		// 身份识别
		Long userId = Long.valueOf(RequestContext.get().getUserId());

		// 根据编码获取app标识ID
		String appId = (AppMetadataCache.getAppInfo("yrpg_exp")).getId();

		// 使用自定义PermissionHelper获取用户有权限的组织
		List<Long> list = PermissionHelper.getUserPermOrgs(userId, appId, "yrpg_sub_businessreport", "47150e89000000ac");

		// 只开放给用户有权限的组织
		if (list != null) {
			// When the permission helper returns null, no restriction is applied and the picker
			// lists all orgs.
			QFilter q = new QFilter("id", "in", list);
			ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
			((ListShowParameter) formShowParameter).getListFilterParameter().setFilter(q);
		}
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {

		FilterInfo filterInfo = queryParam.getFilter();

		if (filterInfo != null) {

			Object salesteam = filterInfo.getValue("yrpg_sales_multeam");
			Object period = filterInfo.getValue("yrpg_period");
			Object org = filterInfo.getValue("yrpg_orgfield");

			// Checks run in the order org, sales team, period, so only the first missing value is
			// reported and the query stops there.
			if (org == null) {
				this.getView().showTipNotification("省公司不能为空!");
				return false;
			}

			if (salesteam == null) {
				this.getView().showTipNotification("销售队伍不能为空!");
				return false;
			}

			if (period == null) {
				this.getView().showTipNotification("期间不能为空!");
				return false;
			}

		}

		// When the filter is null, none of the required-field checks run and the base verification
		// alone decides.
		return super.verifyQuery(queryParam);

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);

		String itemKey = evt.getItemKey();
		// Other toolbar items fall through with only the base handling.
		if ("yrpg_save".equals(itemKey)) {

			// 将报表数据保存到新建单据 yrpg_sgsbbzd_data
			ReportList billList = (ReportList) this.getView().getControl("reportlistap");

			// rowCount is read once, so rows added to the report after this point are not saved.
			int rowCount = billList.getReportModel().getRowCount();

			// 当前操作人
			long userID = UserServiceHelper.getCurrentUserId();
			DynamicObject user = BusinessDataServiceHelper.loadSingle(userID, "bos_user");

			DynamicObject totalsavedata = BusinessDataServiceHelper.newDynamicObject("yrpg_sgsbbzd_data");

			CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(totalsavedata.getDataEntityType().getName(),
					totalsavedata, null);

			// The number is drawn from the bill type's code rule before any fields are set; it is
			// stored below as billno.
			String billno = CodeRuleServiceHelper.getNumber(codeRule, totalsavedata);

			// 组织
			DynamicObject org = (DynamicObject) this.getModel().getValue("yrpg_orgfield");
			totalsavedata.set("yrpg_orgfield", org);

			// 期间
			DynamicObject period = (DynamicObject) this.getModel().getValue("yrpg_period");
			totalsavedata.set("yrpg_period", period);

			// 销售队伍
			DynamicObjectCollection sales = (DynamicObjectCollection) this.getModel().getValue("yrpg_sales_multeam");
			StringBuilder sb = new StringBuilder();
			// An empty team collection leaves the joined string empty.
			for (int i = 0; i < sales.size(); i++) {
				if (i > 0) {
					sb.append(",");
				}
				// 获取销售队伍名称并添加到字符串中
				String name = sales.get(i).getString("fbasedataid.name");
				sb.append(name);
			}

			// Team names are joined with commas, e.g. "A,B"; the resulting string is what gets
			// set.
			totalsavedata.set("yrpg_salesteam", sb.toString());

			totalsavedata.set("billno", billno);
			// The bill is written directly with status C, and the current user is recorded as both
			// creator and auditor.
			totalsavedata.set("billstatus", "C");
			totalsavedata.set("creator", user);
			totalsavedata.set("auditor", user);

			DynamicObjectCollection entryentity = totalsavedata.getDynamicObjectCollection("entryentity");

			// Rows are read with indices 1 through rowCount, so the report model's row index is
			// taken as starting at one.
			for (int index = 1; index <= rowCount; index++) {

				DynamicObject rowData = billList.getReportModel().getRowData(index);

				// Each entry is built from the entry collection's own type so that add accepts it.
				DynamicObject entry = new DynamicObject(entryentity.getDynamicObjectType());

				entry.set("yrpg_saleteam", rowData.getString("yrpg_saleteam"));

				entry.set("yrpg_operatornum", rowData.getString("yrpg_operatornum"));

				entry.set("yrpg_operator", rowData.getString("yrpg_operator"));

				entry.set("yrpg_sale", rowData.getBigDecimal("yrpg_sale"));

				entry.set("yrpg_amount", rowData.getBigDecimal("yrpg_amount"));

				entry.set("yrpg_amountadjust", rowData.getBigDecimal("yrpg_amountadjust"));

				entry.set("yrpg_amountchadjust", rowData.getBigDecimal("yrpg_amountchadjust"));

				entry.set("yrpg_monthtotal", rowData.getBigDecimal("yrpg_monthtotal"));

				entry.set("yrpg_sales_completion", rowData.getString("yrpg_sales_completion"));

				entry.set("yrpg_last_period_amount", rowData.getBigDecimal("yrpg_last_period_amount"));

				entry.set("yrpg_growth_amount", rowData.getString("yrpg_growth_amount"));

				entry.set("yrpg_amount_lastmonth", rowData.getBigDecimal("yrpg_amount_lastmonth"));

				entry.set("yrpg_adjust_lastmonth", rowData.getBigDecimal("yrpg_adjust_lastmonth"));

				entry.set("yrpg_chadjust_lastmonth", rowData.getBigDecimal("yrpg_chadjust_lastmonth"));

				entry.set("yrpg_last_year_real_sales", rowData.getBigDecimal("yrpg_last_year_real_sales"));

				entry.set("yrpg_amount_acc", rowData.getBigDecimal("yrpg_amount_acc"));

				entry.set("yrpg_adjust_acc", rowData.getBigDecimal("yrpg_adjust_acc"));

				entry.set("yrpg_chadjust_acc", rowData.getString("yrpg_chadjust_acc"));

				entry.set("yrpg_cumulative_sales", rowData.getBigDecimal("yrpg_cumulative_sales"));

				entry.set("yrpg_completion_rate", rowData.getString("yrpg_completion_rate"));

				entry.set("yrpg_last_period_sales", rowData.getBigDecimal("yrpg_last_period_sales"));

				entry.set("yrpg_growth_sales", rowData.getString("yrpg_growth_sales"));

				entryentity.add(entry);

			}

			// All entries are saved in one call with the header; the success notice follows only
			// if save returns without throwing.
			SaveServiceHelper.save(new DynamicObject[] { totalsavedata });
			
			this.getView().showSuccessNotification("保存成功。");

		}

	}

	@Override
	public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {

		super.setSortAndFilter(allColumns);

		for (SortAndFilterEvent event : allColumns) {
			// Only the sales-team column is made filterable; every other column keeps the settings
			// from the base call above.
			if ("yrpg_saleteam".equals(event.getColumnName())) {
				event.setFilter(true);
			}
		}

	}

}
