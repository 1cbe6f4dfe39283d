/*
 * Builds the product contribution report's rows from expense account bills. The chosen
 * organizations, sales teams, salesmen, bill types, goods collections and period range become
 * query filters, and bills matching all of them are fetched. Those bills are grouped by period,
 * org, salesman, team, product, tag, tax rate and currency, with amounts summed, and tax-exclusive
 * amount, profit and profit-rate columns are derived. Goods collections are used twice: when
 * chosen, they narrow the bill query to their goods, and their trade and account codes are joined
 * onto each result row. The period range is turned into period ids by a separate query before the
 * bills are fetched.
 */
package yrpg.slm.exp.rpt;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 产品高级贡献度
 */
public class ProduceContributionReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {
    
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object arg) throws Throwable {
        DataSet ds = null;
        DataSet ds_collection = null;
        // Goods ids gathered from the chosen collections; it stays empty when no collection is
        // chosen.
        ArrayList<Long> product = new ArrayList<>();
        FilterInfo filter = reportQueryParam.getFilter();

        QFilter orgFilter = null;
        QFilter saleteamFilter = null;
        QFilter salerFilter = null;
        QFilter collectionFilter = null;
        QFilter productFilter = null;
        QFilter periodFilter = null;
        QFilter typeFilter = null;

        DynamicObjectCollection orgs = filter.getDynamicObjectCollection("yrpg_org");
        // A missing selection becomes the always-true filter 1=1, so the filter array passed to
        // the bill query holds no null. The same pattern is used for each dimension below.
        if (orgs == null) {
            orgFilter = QFilter.of("1=1");
        } else {
            // Matches bills by the primary key of each chosen organization.
            List<Object> orgIds = orgs.stream().map(item -> item.getPkValue()).collect(Collectors.toList());
            orgFilter = new QFilter("org.id", QCP.in, orgIds);
        }

        DynamicObjectCollection saleteams = filter.getDynamicObjectCollection("yrpg_saleteam");
        if (saleteams == null) {
            saleteamFilter = QFilter.of("1=1");
        } else {
            List<Object> saleteamIds = saleteams.stream().map(item -> item.getPkValue()).collect(Collectors.toList());
            saleteamFilter = new QFilter("yrpg_sale_team_code.id", QCP.in, saleteamIds);
        }

        DynamicObjectCollection salers = filter.getDynamicObjectCollection("yrpg_saler");
        if (salers == null) {
            salerFilter = QFilter.of("1=1");
        } else {
            List<Object> salerIds = salers.stream().map(item -> item.getPkValue()).collect(Collectors.toList());
            salerFilter = new QFilter("yrpg_salesman_code.id", QCP.in, salerIds);
        }

        DynamicObjectCollection billType = filter.getDynamicObjectCollection("yrpg_billtype");
        if (billType == null) {
            typeFilter = QFilter.of("1=1");
        } else {
            // Bill types match on their number, not their id as the other base-data filters do.
            List<Object> typeNums = billType.stream().map(item -> item.getString("number")).collect(Collectors.toList());
            typeFilter = new QFilter("yrpg_billtype.number", QCP.in, typeNums);
        }

        //处理物料按集合条件取数
        DynamicObjectCollection collections = filter.getDynamicObjectCollection("yrpg_product");
        if (collections == null) {
            productFilter = QFilter.of("1=1");
            // Even with no collection chosen, every collection row is loaded, because the rows
            // supply the trade and account codes joined at the end.
            ds_collection = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_goods_collection",
                    "yrpg_goods_coll_pro.yrpg_goods yrpg_goods,yrpg_goods_coll_pro.yrpg_trade_code yrpg_trade_code,yrpg_goods_coll_pro.yrpg_account_code yrpg_account_code",
                    null,null);
        } else {
            List<Object> collectionIds = collections.stream().map(item -> item.getString("number")).collect(Collectors.toList());

            // Collections are matched by number. Each collection row yields one goods id, so a
            // good listed in two chosen collections is added twice.
            collectionFilter = new QFilter("number",QCP.in,collectionIds);

            ds_collection = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_goods_collection",
                    "yrpg_goods_coll_pro.yrpg_goods yrpg_goods,yrpg_goods_coll_pro.yrpg_trade_code yrpg_trade_code,yrpg_goods_coll_pro.yrpg_account_code yrpg_account_code",
                    new QFilter[]{collectionFilter},null);

            // Iterates a copy, leaving ds_collection itself for the groupBy and join at the end.
            for (Row row : ds_collection.copy()) {
                product.add(row.getLong("yrpg_goods"));
            }
            productFilter = new QFilter("yrpg_material_code", QCP.in, product);
        }

        // Both period selections must be present. The begin period's start date and the end
        // period's end date bound the range.
        Date begindate = filter.getDynamicObject("yrpg_beginperiod").getDate("begindate");
        Date enddate = filter.getDynamicObject("yrpg_endperiod").getDate("enddate");
        QFilter beginFilter = new QFilter("begindate", QCP.large_equals, begindate);
        QFilter endFilter = new QFilter("enddate", QCP.less_equals, enddate);
        // Any bd_period whose begindate is on or after the lower bound and whose enddate is on or
        // before the upper bound counts, whatever its period type.
        DataSet periodDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "id", new QFilter[]{beginFilter,endFilter},null);
        ArrayList<Long> periodIds = new ArrayList<>();

        for (Row row : periodDs.copy()) {
            periodIds.add(row.getLong("id"));
        }

        // Bills match if their period is any id in the range.
        periodFilter = new QFilter("yrpg_period",QCP.in, periodIds);

        // Renames bill fields to report column names. yrpg_price1 and yrpg_amount1 keep their own
        // names; the price feeds the line amount below.
        String selectFields = 
        "yrpg_billtype.name yrpg_type,yrpg_period yrpg_periodvalue,yrpg_period.name yrpg_periodname,org yrpg_orgnum,yrpg_salesman_code yrpg_operator,yrpg_sale_team_code yrpg_saleteamnum,yrpg_material_code yrpg_productnum,yrpg_qty,yrpg_price1,yrpg_sale_revenue yrpg_saleamount,yrpg_amount1"+
        ",yrpg_market_expense1 yrpg_marketamount,yrpg_manage_expense yrpg_manageamount,yrpg_business_expense yrpg_businessamount,yrpg_cale_expense yrpg_saleexpense,yrpg_production_expense yrpg_producecost"+
        ",yrpg_main_business yrpg_maintaxandextra,yrpg_manage_expense1 yrpg_manageexpense,yrpg_incom_tax yrpg_companytax,yrpg_net_return yrpg_profit,yrpg_collecmark1 yrpg_tag,yrpg_taxrate,yrpg_currencyfield yrpg_currency";

        // All six filters must hold together, and a 1=1 entry leaves its dimension unrestricted.
        DataSet accountBillDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_accountbill",selectFields,
                new QFilter[]{orgFilter,saleteamFilter,salerFilter,productFilter,periodFilter,typeFilter}, null);

                // A null or empty result skips all reshaping.
                if(accountBillDs != null && !accountBillDs.isEmpty()){
                    // The line amount is computed per bill row before grouping, so the later sum
                    // adds qty × price products rather than multiplying summed qty by summed
                    // price.
                    accountBillDs = accountBillDs.select(new String[]{"yrpg_type","yrpg_periodvalue","yrpg_periodname","yrpg_orgnum","yrpg_operator","yrpg_saleteamnum","yrpg_productnum","yrpg_qty","yrpg_qty*yrpg_price1 yrpg_lineamount","yrpg_saleamount","yrpg_amount1",
                    "yrpg_marketamount","yrpg_manageamount","yrpg_businessamount","yrpg_saleexpense","yrpg_producecost","yrpg_maintaxandextra","yrpg_manageexpense","yrpg_companytax","yrpg_profit","yrpg_tag","yrpg_taxrate","yrpg_currency"});
                    // Tag, tax rate and currency are group keys, so one product in one period
                    // splits into separate rows when any of them differs.
                    accountBillDs = accountBillDs.groupBy(new String[]{"yrpg_type","yrpg_periodvalue","yrpg_periodname","yrpg_orgnum","yrpg_operator","yrpg_saleteamnum","yrpg_productnum","yrpg_tag","yrpg_taxrate","yrpg_currency"}).sum("yrpg_qty").sum("yrpg_lineamount")
                    .sum("yrpg_saleamount").sum("yrpg_amount1").sum("yrpg_marketamount").sum("yrpg_manageamount").sum("yrpg_businessamount").sum("yrpg_saleexpense").sum("yrpg_producecost").sum("yrpg_maintaxandextra")
                    .sum("yrpg_manageexpense").sum("yrpg_companytax").sum("yrpg_profit").finish();
                    // Amount is the sum of qty × price per bill row, and the tax-exclusive amount
                    // divides that by (1 + rate); for example qty 10, price 113, rate 0.13 gives
                    // amount 1130 and 1000 without tax. The summed yrpg_amount1 is not carried
                    // forward.
                    accountBillDs = accountBillDs.select(new String[]{"yrpg_type","yrpg_periodvalue","yrpg_periodname","yrpg_orgnum","yrpg_operator","yrpg_saleteamnum","yrpg_productnum","yrpg_qty","yrpg_saleamount","yrpg_lineamount yrpg_amount",
                    "yrpg_taxrate","yrpg_lineamount/(1+yrpg_taxrate) yrpg_amountnotax","yrpg_marketamount","yrpg_manageamount","yrpg_businessamount","yrpg_saleexpense","yrpg_producecost","yrpg_maintaxandextra","yrpg_manageexpense","yrpg_companytax",
                    "yrpg_lineamount/(1+yrpg_taxrate) - yrpg_marketamount - yrpg_manageamount yrpg_profit","case when yrpg_lineamount/(1+yrpg_taxrate)=0 then 0 else (yrpg_lineamount/(1+yrpg_taxrate) - yrpg_marketamount - yrpg_manageamount)/(yrpg_lineamount/(1+yrpg_taxrate))*100 end yrpg_profitrate",
                    "cast(yrpg_tag as string) yrpg_tag","case when yrpg_tag='1' then '国家集采' when yrpg_tag='2' then '非集采' else '省集采' end yrpg_tagexplain","yrpg_currency"});
                    // Removes every occurrence of the period name's first five characters, so
                    // "ABCDE-x" becomes "-x". Profit is the tax-exclusive amount minus the
                    // marketing and management amounts: 1000 − 100 − 50 gives 850 and a rate of
                    // 85. The rate text rounds that rate to two decimals and adds a percent sign.
                    // A zero rate, which includes the zero-amount case, gives null.
                    accountBillDs = accountBillDs.select(new String[]{"yrpg_type","yrpg_periodvalue","REPLACE(yrpg_periodname,LEFT(yrpg_periodname,5),'') yrpg_periodname","yrpg_orgnum","yrpg_operator","yrpg_saleteamnum","yrpg_productnum","yrpg_qty","yrpg_saleamount",
                    "yrpg_taxrate","yrpg_amount","yrpg_amountnotax","yrpg_marketamount","yrpg_manageamount","yrpg_businessamount","yrpg_saleexpense","yrpg_producecost","yrpg_maintaxandextra","yrpg_manageexpense",
                    "yrpg_companytax","yrpg_profit","case when yrpg_profitrate=0 then null else cast(round(yrpg_profitrate,2) as string)+'%' end yrpg_profitratetext","yrpg_tag","yrpg_tagexplain","yrpg_currency"});
                    // Sorts a copy by period, org, salesman, team and product before the
                    // collection codes are joined.
                    ds = accountBillDs.copy().orderBy(new String[]{"yrpg_periodvalue","yrpg_orgnum","yrpg_operator","yrpg_saleteamnum","yrpg_productnum"});//最终数据内容
                    // A good listed in several collection rows would multiply report rows, so the
                    // collection rows are first folded to one per good, keeping the highest trade
                    // and account codes. distinct also merges genuinely identical bill groups.
                    ds = ds.leftJoin(ds_collection.groupBy(new String[]{"yrpg_goods"}).max("yrpg_trade_code").max("yrpg_account_code").finish()).on("yrpg_productnum", "yrpg_goods")
                    .select(new String[]{"yrpg_type","yrpg_periodvalue","yrpg_periodname","yrpg_orgnum","yrpg_operator","yrpg_saleteamnum","yrpg_productnum","yrpg_qty","yrpg_saleamount","yrpg_taxrate",
                    "yrpg_amount","yrpg_amountnotax","yrpg_marketamount","yrpg_manageamount","yrpg_businessamount","yrpg_saleexpense","yrpg_producecost","yrpg_maintaxandextra","yrpg_manageexpense","yrpg_companytax",
                    "yrpg_profit","yrpg_profitratetext","yrpg_tag","yrpg_tagexplain","yrpg_currency"},new String[]{"yrpg_trade_code","yrpg_account_code"}).finish().distinct();
                    return ds;
                }
                // Reached only when the bill query returned null or no rows.
                return accountBillDs;
        
    }
}
