/*
 * Builds the single-hospital pure-sales report: one row per company and hospital, with actual
 * sales (quantity times price) and reviewed sales summed over the current period up to today.
 * query narrows a fixed bill type and sales team by the user's permitted orgs, the selected
 * companies and hospitals, and the date window from getDateFilter. It then groups the rows and
 * left-joins an org-name lookup and the sales-quota entries, ordering by month index descending.
 * getColumns separately stamps today's date into the report's title column group.
 */
package yrpg.slm.exp.rpt;

import java.time.LocalDate;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;
import yrpg.slm.exp.common.DateUtils;
import yrpg.slm.exp.common.PermissionHelper;

public class SingleHospitalPureSalesReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {

	private static final String ENTITY_KEY = "yrpg_exp_accountbill_copy";
	/**
	 * The aliases company, hospital, qty, amount and sales are what the select and groupBy strings
	 * in query read, so renaming one here means changing those strings too.
	 */
	private static final String NO_VARIETY_SELECT_FIELD = "org company,yrpg_ds_cust_name hospital,yrpg_qty qty,yrpg_price1 amount,yrpg_sale_revenue sales";

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object arg1) throws Throwable {

		// 获取前端的过滤 条件
		FilterInfo filter = reportQueryParam.getFilter();

		// Bill type and sales team "01" are always applied; every other condition below is
		// attached to this filter with and.
		QFilter qFilter = new QFilter("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_LX");
		qFilter.and(new QFilter("yrpg_sale_team_code.number", "=", "01"));

		////////////// 开放的公司组织 /////////////////////
		// 放开的公司
		DynamicObjectCollection company = filter.getDynamicObjectCollection("yrpg_company");

		// 身份识别
		Long userId = Long.valueOf(RequestContext.get().getUserId());

		// 根据编码获取app标识ID
		String appId = (AppMetadataCache.getAppInfo("yrpg_exp")).getId();

		// 使用自定义PermissionHelper获取用户有权限的组织
		List<Long> list = PermissionHelper.getUserPermOrgs(userId, appId, "yrpg_exp_hossalereport", "47150e89000000ac");

		// 只开放给用户有权限的组织
		if (list != null) {
			// With a permission list, selected companies are intersected with it: permitted {1,2}
			// and selected {2,3} give org.id in {2}, and a selection with no permitted org gives
			// an empty in-list.
			Set<Long> permOrgIds = new HashSet<>(list);
			if (company != null) {
				List<Long> companyIds = company.stream().filter(d -> permOrgIds.contains(d.getLong("id")))
						.map(d -> d.getLong("id")).collect(Collectors.toList());
				qFilter.and("org.id", "in", companyIds);
			} else {
				qFilter.and("org.id", "in", list);
			}
			// 放开给前端选择的组织
		} else if (company != null) {
			// Without a permission list, the selected companies are used unchecked; with neither a
			// list nor a selection, no org condition is added.
			List<Long> companyIds = company.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
			qFilter.and("org.id", "in", companyIds);
		}

		////////// 放开的医院 ////////////////////
		// 获取前端的 [医院] 过滤 条件
		DynamicObjectCollection hospital = filter.getDynamicObjectCollection("yrpg_hospital");
		if (hospital != null) {

			List<Long> hospitalIds = hospital.stream().map(d -> d.getLong("id")).collect(Collectors.toList());

			qFilter.and(new QFilter("yrpg_ds_cust_name", "in", hospitalIds));
		}

		/////////// 放开的时间 ///////////////////////
		QFilter dateFilter = getDateFilter();
		// A null filter means no period was found for today, and the report then has no date
		// limit.
		if (dateFilter != null) {
			qFilter.and(dateFilter);
		}

		DataSet finish = null;

		// 查询单据体基础数据
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), ENTITY_KEY,
				NO_VARIETY_SELECT_FIELD, qFilter.toArray(), null)) {

			// The grouping pipeline reads from this copy so that dataSet can still be iterated
			// below to collect org ids.
			DataSet copy = dataSet.copy();

			// 根据 组织+医院 维度汇总实际销售和审核后销售
			DataSet groupDataSet = copy.select(
					new String[] { "company yrpg_proorg", "hospital yrpg_dscustname", "qty yrpg_qty",
							"qty * amount yrpg_actual_sales", "sales yrpg_examine_sales" })
					.groupBy(new String[] { "yrpg_proorg", "yrpg_dscustname" }).sum("yrpg_qty")
					.sum("yrpg_actual_sales").sum("yrpg_examine_sales").finish().select(new String[] { "yrpg_proorg",
							"yrpg_dscustname", "yrpg_actual_sales", "yrpg_examine_sales" });

			// 获取组织 ID,用于查询 组织名称
			Set<Long> orgIds = new HashSet<>();
			// The org ids come from the raw query rows, not the grouped ones, and are used only to
			// limit the name lookup.
			dataSet.forEach(r -> orgIds.add(r.getLong("company")));

			DataSet orgDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
					"yrpg_exp_totalbusinessrpt", "name simplename,yrpg_org",
					new QFilter[] { new QFilter("yrpg_org", "in", orgIds),
							new QFilter("yrpg_col_salesteam.number", "=", "01") },
					null);

			// 左连获取字段 simplename, 得到 组织名称
			finish = groupDataSet.leftJoin(orgDataSet).on("yrpg_proorg", "yrpg_org")
					.select(new String[] { "yrpg_proorg", "yrpg_dscustname", "yrpg_actual_sales",
							"yrpg_examine_sales", "simplename yrpg_proorgname" })
					.finish();

			// 查询 销售指标 单据数据
			DataSet quotaDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_totalsale",
					"entryentity.yrpg_hoscode hoscode,entryentity.yrpg_monindex monindex",
					new QFilter[] { new QFilter("yrpg_billtypefield.number", "=", "yrpg_totalsale_BT") }, null);

			// 左连接获取 yrpg_monindex
			// 得到 月份
			finish = finish.leftJoin(quotaDataSet).on("yrpg_proorg", "hoscode")
					.select(new String[] { "yrpg_proorg", "yrpg_dscustname", "yrpg_actual_sales", "yrpg_examine_sales",
							"yrpg_proorgname", "monindex" })
					.finish().orderBy(new String[] { "monindex desc" });

		}

		return finish;
	}

	/*
	 * 获取列
	 */
	@Override
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {

		for (AbstractReportColumn column : columns) {
			// Only the column group whose caption equals the report title gets the date appended,
			// as year/month/day without zero padding inside full-width parentheses.
			if (new LocaleString("单家医院纯销报表").equals(column.getCaption())) {

				LocalDate today = LocalDate.now(); // 获取当前日期

				int year = today.getYear();
				int month = today.getMonthValue();
				int day = today.getDayOfMonth();

				ReportColumnGroup reportColumnGroup = (ReportColumnGroup) column;

				String dateStr = String.format("（%s/%s/%s）", year, month, day);
				reportColumnGroup.setCaption(new LocaleString("单家医院纯销报表" + dateStr));
			}
		}

		return super.getColumns(columns);
	}

	/*
	 * 获取日期过滤条件
	 */
	private QFilter getDateFilter() {

		DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type", "id,number",
				new QFilter[] { new QFilter("number", "=", "YXQJ") });
		// The id of the first period type loaded with number YXQJ selects which period calendar is
		// used.
		long periodtypeid = periodtype[0].getLong("id");
		Date now = new Date();

		// 获取当前日期所在的期间
		DynamicObject periodByDate = CommonUtils.getPeriodByDate(now, null, periodtypeid);
		if (periodByDate == null) {
			return null;
		}
		Date beginDate = periodByDate.getDate("beginDate");

		// The window runs from the day start of the current period's begin date to the day end of
		// now, so a period beginning on the 1st viewed on the 15th covers the 1st through the
		// 15th.
		Date dayStartTime = DateUtils.getDayStartTime(beginDate);
		Date dayEndTime = DateUtils.getDayEndTime(now);
		QFilter dateFilter = new QFilter("yrpg_bizdate", ">=", dayStartTime)
				.and(new QFilter("yrpg_bizdate", "<=", dayEndTime));
		return dateFilter;
	}
}
