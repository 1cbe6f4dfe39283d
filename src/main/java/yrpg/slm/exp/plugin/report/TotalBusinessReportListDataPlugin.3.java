package yrpg.slm.exp.plugin.report;
import java.util.ArrayList;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * Report data plugin that builds revenue figures per sales team and provincial company from
 * accountbill records.
 */
public class TotalBusinessReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {

	/**
	 * The class name is passed to every queryDataSet call as the algo key, so all datasets from
	 * this plugin share one key.
	 */
	private final String algoKey = this.getClass().getName();
	/**
	 * Builds one row per sales team and provincial company pair. It holds the current period, the
	 * same period last year, the sum over lastAllMonthPeriod, the sum over lastYearAllMonthPeriod,
	 * and growth percentages. lastYearPeriodByDate must be non-null because its id is read
	 * directly.
	 */
	private DataSet getSalesRevenue(ArrayList saleteamlist,long periodid,DynamicObject lastYearPeriodByDate
			,ArrayList<Long> lastAllMonthPeriod,ArrayList<Long> lastYearAllMonthPeriod) {

		// 径向收入 毛利润 当月和上年同规划期间
		QFilter invoiceFilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
		invoiceFilter.and("yrpg_period","=" , periodid);
		// Only bills of this bill type and in status C are counted, in all four queries.
		invoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");
		invoiceFilter.and("billstatus", "=", "C");
		// Amounts are split by the sign of yrpg_qty and divided by 10000. For example, qty 5 at
		// price 4000 gives posgrossamount 2, and qty -5 gives neggrossamount -2.
		String invoiceField = "yrpg_price1,case when yrpg_qty>0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as posgrossamount, case when yrpg_qty<0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as neggrossamount,yrpg_sale_team_code.number yrpg_sales_team,yrpg_period,org yrpg_provincial_company";
		DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", invoiceField, new QFilter[] { invoiceFilter }, null);
		// The dataset is grouped by team number and company so each pair appears once. These two
		// columns are the join keys used below.
		invoiceDataSet=invoiceDataSet.select(new String[]{"posgrossamount","neggrossamount","posgrossamount+neggrossamount as nowmonthamount","yrpg_sales_team","yrpg_provincial_company"}).groupBy(new String[] {"yrpg_sales_team","yrpg_provincial_company"}).sum("posgrossamount").sum("neggrossamount")
				.sum("nowmonthamount").finish();
		//上年收入
		QFilter lastinvoiceFilter = new QFilter("yrpg_sale_team_code.id", "in", saleteamlist);
		lastinvoiceFilter.and("yrpg_period.id","=" , lastYearPeriodByDate.getLong("id"));
		lastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");
		lastinvoiceFilter.and("billstatus", "=", "C");
		String lastinvoiceField = "yrpg_price1,case when yrpg_qty>0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as lastposgrossamount, case when yrpg_qty<0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as lastneggrossamount,yrpg_sale_team_code.number yrpg_sales_team,yrpg_period,org yrpg_provincial_company";
		DataSet lastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lastinvoiceField, new QFilter[] { lastinvoiceFilter }, null);
		lastinvoiceDataSet=lastinvoiceDataSet.select(new String[]{"lastposgrossamount","lastneggrossamount","lastposgrossamount+lastneggrossamount as lastyearamount","yrpg_sales_team","yrpg_provincial_company"}).groupBy(new String[] {"yrpg_sales_team","yrpg_provincial_company"}).sum("lastposgrossamount").sum("lastneggrossamount")
				.sum("lastyearamount").finish();

		// A full join keeps pairs that exist on only one side. The right side's keys are renamed
		// org and saleteam so the next select can fill the keys from whichever side has them.
		invoiceDataSet=invoiceDataSet.fullJoin(lastinvoiceDataSet).on("yrpg_sales_team", "yrpg_sales_team").on("yrpg_provincial_company", "yrpg_provincial_company")
                .select(new String[]{"posgrossamount","neggrossamount","nowmonthamount","yrpg_sales_team","yrpg_provincial_company"}
                ,new String[]{"lastyearamount","yrpg_provincial_company org","yrpg_sales_team saleteam"}).finish();

		//table收入
		invoiceDataSet=invoiceDataSet.select(new String[]{"posgrossamount","neggrossamount","nowmonthamount","lastyearamount","case when lastyearamount=0 then 0 else (nowmonthamount-lastyearamount)/lastyearamount*100 end synaddamount"
				,"CASE " +
				" WHEN yrpg_provincial_company IS NULL THEN org " +
				" ELSE yrpg_provincial_company " +
				" END AS yrpg_provincial_company","CASE " +
				" WHEN yrpg_sales_team IS NULL THEN saleteam " +
				" ELSE yrpg_sales_team " +
				" END AS yrpg_sales_team"});

		//当月上月收入
		QFilter lastmonthinvoiceFilter = new QFilter("yrpg_sale_team_code.id", "in", saleteamlist);
		lastmonthinvoiceFilter.and("yrpg_period.id","in" , lastAllMonthPeriod);
		lastmonthinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");
		lastmonthinvoiceFilter.and("billstatus", "=", "C");
		String lastmonthinvoiceField = "yrpg_price1,case when yrpg_qty>0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as lastmonthposgrossamount, case when yrpg_qty<0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as lastmonthneggrossamount,yrpg_sale_team_code.number yrpg_sales_team,yrpg_period,org yrpg_provincial_company";
		DataSet lastmonthinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lastmonthinvoiceField, new QFilter[] { lastmonthinvoiceFilter }, null);
		lastmonthinvoiceDataSet=lastmonthinvoiceDataSet.select(new String[]{"lastmonthposgrossamount","lastmonthneggrossamount","lastmonthposgrossamount+lastmonthneggrossamount as lastmonthamount","yrpg_sales_team","yrpg_provincial_company"}).groupBy(new String[] {"yrpg_sales_team","yrpg_provincial_company"}).sum("lastmonthposgrossamount").sum("lastmonthneggrossamount")
				.sum("lastmonthamount").finish();

		//上年当月收入
		QFilter lastmonthyearinvoiceFilter = new QFilter("yrpg_sale_team_code.id", "in", saleteamlist);
		lastmonthyearinvoiceFilter.and("yrpg_period.id","in" , lastYearAllMonthPeriod);
		lastmonthyearinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");
		lastmonthyearinvoiceFilter.and("billstatus", "=", "C");
		String lastmonthyearinvoiceField = "yrpg_price1,case when yrpg_qty>0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as lastmonthyearposgrossamount, case when yrpg_qty<0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as lastmonthyearneggrossamount,yrpg_sale_team_code.number yrpg_sales_team,yrpg_period,org yrpg_provincial_company";
		DataSet lastmonthyearinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", lastmonthyearinvoiceField, new QFilter[] { lastmonthyearinvoiceFilter }, null);
		lastmonthyearinvoiceDataSet=lastmonthyearinvoiceDataSet.select(new String[]{"lastmonthyearposgrossamount","lastmonthyearneggrossamount","lastmonthyearposgrossamount+lastmonthyearneggrossamount as lastmonthyearamount","yrpg_sales_team","yrpg_provincial_company"}).groupBy(new String[] {"yrpg_sales_team","yrpg_provincial_company"}).sum("lastmonthyearposgrossamount").sum("lastmonthyearneggrossamount")
				.sum("lastmonthyearamount").finish();


		// This uses the same full join and key fallback as above, adding the sum over
		// lastAllMonthPeriod.
		invoiceDataSet=invoiceDataSet.fullJoin(lastmonthinvoiceDataSet).on("yrpg_sales_team", "yrpg_sales_team").on("yrpg_provincial_company", "yrpg_provincial_company")
				.select(new String[]{"posgrossamount","neggrossamount","nowmonthamount","lastyearamount","synaddamount","yrpg_provincial_company","yrpg_sales_team"}
						,new String[]{"lastmonthamount","yrpg_provincial_company org","yrpg_sales_team saleteam"}).finish();

		// actualamount is the current period plus the lastAllMonthPeriod sum. For example, 120 +
		// 300 gives 420.
		invoiceDataSet=invoiceDataSet.select(new String[]{"posgrossamount","neggrossamount","nowmonthamount","lastyearamount","synaddamount","lastmonthamount","nowmonthamount+lastmonthamount actualamount"
			,"CASE " +
				" WHEN yrpg_provincial_company IS NULL THEN org " +
				" ELSE yrpg_provincial_company " +
				" END AS yrpg_provincial_company","CASE " +
				" WHEN yrpg_sales_team IS NULL THEN saleteam " +
				" ELSE yrpg_sales_team " +
				" END AS yrpg_sales_team"});

		// This third full join adds lastmonthyearamount with the same key fallback.
		invoiceDataSet=invoiceDataSet.fullJoin(lastmonthyearinvoiceDataSet).on("yrpg_sales_team", "yrpg_sales_team").on("yrpg_provincial_company", "yrpg_provincial_company")
				.select(new String[]{"posgrossamount","neggrossamount","nowmonthamount","lastyearamount","synaddamount","lastmonthamount","actualamount","yrpg_sales_team","yrpg_provincial_company"},
						new String[]{"lastmonthyearamount","yrpg_provincial_company org","yrpg_sales_team saleteam"}).finish();

		// The output columns take a rev prefix. revlastactualamount is the last-year period plus
		// the lastYearAllMonthPeriod sum. revlastsynaddamount compares actualamount against it in
		// percent and gives 0 when that base is 0. For example, 420 against 400 gives 5.
		invoiceDataSet=invoiceDataSet.select(new String[]{"posgrossamount revposgrossamount","neggrossamount revneggrossamount","nowmonthamount revnowmonthamount","lastyearamount revlastyearamount","synaddamount revsynaddamount","lastmonthamount revlastmonthamount","actualamount revactualamount","lastyearamount+lastmonthyearamount revlastactualamount"
				,"case when lastyearamount+lastmonthyearamount=0 then 0 else (actualamount-(lastyearamount+lastmonthyearamount))/(lastyearamount+lastmonthyearamount)*100 end revlastsynaddamount"
				,"CASE " +
						" WHEN yrpg_provincial_company IS NULL THEN org " +
						" ELSE yrpg_provincial_company " +
						" END AS yrpg_provincial_company","CASE " +
						" WHEN yrpg_sales_team IS NULL THEN saleteam " +
						" ELSE yrpg_sales_team " +
						" END AS yrpg_sales_team"});
		// Keys are filled from either side of each join, so every returned row carries a team and
		// company whenever one side had them.
		return invoiceDataSet;
	}

}
