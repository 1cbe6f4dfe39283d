/*
 * Builds a drug sales report from confirmation bills, giving each core generic name its quantity
 * for the current period up to a business date, next to earlier sales figures. query finds the
 * period that holds the chosen date and joins four DataSets. These are this year's earlier periods
 * spread into twelve monthly columns, last year's monthly and fourth-quarter averages from
 * getLastYearMonthQty, the current period's quantity up to the date, and the three-period average
 * from getLastThreeMonthQty. It sums the rows over provinces and computes a growth percentage from
 * the totals. getColumns finds the same period on its own and writes the year and date into
 * placeholder column captions.
 */
package yrpg.slm.exp.plugin.report;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;

public class PharmsumReportListDataPlugin  extends AbstractReportListDataPlugin implements Plugin {
    /**
     * The class name, passed as the algo key to the DataSet queries here; the goods-collection
     * lookups pass the same name by calling getClass directly.
     */
    private final String algoKey = this.getClass().getName();
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Reads the business date, provinces and products from the filter. The sales teams are not
     * taken from the filter: they are fixed to the numbers 01, 03 and 04. Returns one row per core
     * generic name under a single team label, with the province column null.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        FilterInfo filter = reportQueryParam.getFilter();
        Calendar calendar = Calendar.getInstance();
        Date bizDate = filter.getDate("yrpg_date");//业务日期
        calendar.setTime(bizDate);

        //获取有效期间类型
        DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type", "id,number",
                new QFilter[]{new QFilter("number", "=", "YXQJ")});
        // Takes the first period type numbered YXQJ; if no such type exists the array is empty and
        // this index throws, so the report cannot run.
        long periodtypeid = periodtype[0].getLong("id");

        //获取业务日期所在期间
        DynamicObject periodByDate = CommonUtils.getPeriodByDate(bizDate, null, periodtypeid);
        Date startDate = periodByDate.getDate("begindate");//当期开始日期
        // Days from the start of the period to the business date, both days counted, using 86400000
        // ms per day; a business date 9 days and some hours after begindate gives 10. It is the divisor of the
        // growth expressions further down.
        long betweenday = bizDate.getTime() - startDate.getTime();
        long dayOfMonth = betweenday / 86400000 + 1;//已经过去的天数
        int periodnumber = periodByDate.getInt("periodnumber");//当前第几期
        int nowyear = periodByDate.getInt("periodyear");//当前年度
        int lastyear = nowyear - 1;//去年

        // These period ids go only to getLastThreeMonthQty, which uses them as an "in" filter on
        // the bill period.
        ArrayList<Long> threePeriods = CommonUtils.getThreePeriod(periodByDate.get("id"));//往前取三期期间


        ArrayList<Long> provincelist = CommonUtils.getSumInfoIds(filter, "yrpg_province");//省份

        //取-相应的销售团队
        ArrayList<String> salenumbers = new ArrayList<>();
        // Team ids for the numbers 01, 03 and 04; they restrict every bill query below, and the
        // output later labels all of them with one fixed team caption.
        ArrayList<Long> saleteamlist = new ArrayList<Long>();
        salenumbers.add("01");
        salenumbers.add("03");
        salenumbers.add("04");
        DynamicObject[] sales = BusinessDataServiceHelper.load("yrpg_sales_team", "id",
                new QFilter[]{new QFilter("number", "in", salenumbers)});
        for (DynamicObject sale : sales) {
            saleteamlist.add(sale.getLong("id"));
        }

        //药品代码
        ArrayList<Long> accountlist = CommonUtils.getSumInfoIds(filter, "yrpg_account");
        //查询所选药品对应的核心通用名编码
        ArrayList<String> accountnumberlist = new ArrayList<>();
        // Turns the selected product ids into collection numbers, because bills reach a product
        // through the material's trade_code, which is compared with these numbers and not with
        // ids.
        DynamicObject[] collections = BusinessDataServiceHelper.load("yrpg_goods_collection", "number",
                new QFilter[]{new QFilter("id", "in", accountlist)});
        for (DynamicObject collection : collections) {
            accountnumberlist.add(collection.getString("number"));
        }


        // 省区
        QFilter provincefilter = null;
        // Each dimension filter stays null when its selection list is empty, and it is still
        // placed in the filter array passed to the query.
        if (provincelist.size() > 0) {
            provincefilter = new QFilter("org", "in", provincelist);
        }
        //销售团队
        QFilter saleteamfilter = null;
        if (saleteamlist.size() > 0) {
            saleteamfilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        }
        //核心通用名
        QFilter accountfilter = null;
        if (accountlist.size() > 0) {
            accountfilter = new QFilter("yrpg_material_code.trade_code", "in", accountnumberlist);
        }

        //取-历史每月的销量
        //本年度当期之前的期间
        QFilter historyfilter = new QFilter("yrpg_period.periodnumber", "<", periodnumber);
        // Current-year periods before the current period number; with the business date in period
        // 4, periods 1 to 3 are read. The current period's quantity comes later from the copy bill
        // table instead.
        historyfilter.and(new QFilter("yrpg_period.periodyear", "=", nowyear));
        String historyField = "org yrpg_proorg,yrpg_period,yrpg_period.periodnumber,yrpg_material_code.trade_code account," + "yrpg_account.number,yrpg_qty";
        DataSet historyDateSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", historyField, new QFilter[]{provincefilter, saleteamfilter, accountfilter, historyfilter}, null);
        Set<String> collectionNumber = new HashSet<>();
        //基础确认单分录数据循环
        historyDateSet.copy().forEach(r -> {
            collectionNumber.add(r.getString("account"));
        });
        //查询对应的核心通用名
        DataSet collectionData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_goods_collection", "id,number", new QFilter[]{new QFilter("number", "in", collectionNumber)}, null);
        // The left join swaps each trade code for the core generic name id and number; a bill
        // whose trade code matches no collection keeps a null id and is grouped under a null
        // product.
        historyDateSet = historyDateSet.leftJoin(collectionData).on("account", "number")
                .select(new String[]{"yrpg_proorg","yrpg_period","yrpg_period.periodnumber","id yrpg_account",
                        "number yrpg_account.number","yrpg_qty"}).finish();
        DataSet copyhistoryDateSet = historyDateSet.copy().select(new String[]{"yrpg_proorg", "yrpg_account", "yrpg_account.number accountnumber",
                "yrpg_period", "yrpg_period.periodnumber periodnumber", "yrpg_qty"});
        // Gives one row per province, product and period before the quantities are spread into
        // columns.
        DataSet grouphistoryDateSet = copyhistoryDateSet.groupBy(new String[]{"yrpg_proorg", "yrpg_account", "accountnumber", "yrpg_period", "periodnumber"}).sum("yrpg_qty").finish();
        // Spreads the quantity by period number: each row puts its quantity in the column for its
        // period and 0 in the other eleven, so a period-3 row of 40 gives yrpg_threesl 40. Summing
        // these rows per province and product gives one row holding every month's quantity; the
        // current and later months stay 0.
        DataSet monthhistoryDateSet = grouphistoryDateSet.select(new String[]{"yrpg_proorg", "yrpg_account", "accountnumber","case when periodnumber=1 then yrpg_qty else 0 end yrpg_onesl",
                "case when periodnumber=2 then yrpg_qty else 0 end yrpg_twosl", "case when periodnumber=3 then yrpg_qty else 0 end yrpg_threesl",
                "case when periodnumber=4 then yrpg_qty else 0 end yrpg_foursl", "case when periodnumber=5 then yrpg_qty else 0 end yrpg_fivesl",
                "case when periodnumber=6 then yrpg_qty else 0 end yrpg_sixsl", "case when periodnumber=7 then yrpg_qty else 0 end yrpg_sevensl",
                "case when periodnumber=8 then yrpg_qty else 0 end yrpg_eightsl", "case when periodnumber=9 then yrpg_qty else 0 end yrpg_ninesl",
                "case when periodnumber=10 then yrpg_qty else 0 end yrpg_tensl", "case when periodnumber=11 then yrpg_qty else 0 end yrpg_elevensl","case when periodnumber=12 then yrpg_qty else 0 end yrpg_twelvesl"});
        //计算每个月的数量
        monthhistoryDateSet=monthhistoryDateSet.groupBy(new String[]{"yrpg_proorg","yrpg_account","accountnumber"})
                .sum("yrpg_onesl").sum("yrpg_twosl").sum("yrpg_threesl").sum("yrpg_foursl")
                .sum("yrpg_fivesl").sum("yrpg_sixsl").sum("yrpg_sevensl").sum("yrpg_eightsl")
                .sum("yrpg_ninesl").sum("yrpg_tensl").sum("yrpg_elevensl").sum("yrpg_twelvesl").finish();
        //过滤掉gourp过程中的无效字段
        monthhistoryDateSet = monthhistoryDateSet.select(new String[]{"yrpg_proorg", "yrpg_account",
                "accountnumber","yrpg_onesl","yrpg_twosl", "yrpg_threesl","yrpg_foursl", "yrpg_fivesl",
                "yrpg_sixsl", "yrpg_sevensl", "yrpg_eightsl", "yrpg_ninesl", "yrpg_tensl","yrpg_elevensl",  "yrpg_twelvesl"});

        //计算去年的月均数
        DataSet lastYearMonthQty = getLastYearMonthQty(provincelist, accountnumberlist, saleteamlist, lastyear);

        //合并去年的月均数
        monthhistoryDateSet=monthhistoryDateSet.fullJoin(lastYearMonthQty).on("yrpg_proorg","yrpg_proorg")
                .on("yrpg_account","yrpg_account")
               .select(new String[]{"yrpg_proorg", "yrpg_account","yrpg_onesl","yrpg_twosl", "yrpg_threesl","yrpg_foursl", "yrpg_fivesl",
               "yrpg_sixsl", "yrpg_sevensl", "yrpg_eightsl", "yrpg_ninesl", "yrpg_tensl","yrpg_elevensl",  "yrpg_twelvesl"},
               new String[]{"yrpg_proorg proorg", "yrpg_account account","monthqty", "quarterqty"}).finish();
        // The full join keeps pairs found on only one side. When a row came only from last year,
        // its keys sit in proorg and account, so these case expressions fill yrpg_proorg and
        // yrpg_account from them.
        monthhistoryDateSet =monthhistoryDateSet.select(new String[]{"case when yrpg_proorg is null then proorg else yrpg_proorg end yrpg_proorg",
       "case when yrpg_account is null then account else yrpg_account end yrpg_account",
                "monthqty","quarterqty","yrpg_onesl","yrpg_twosl", "yrpg_threesl","yrpg_foursl", "yrpg_fivesl",
                "yrpg_sixsl", "yrpg_sevensl", "yrpg_eightsl", "yrpg_ninesl", "yrpg_tensl","yrpg_elevensl",  "yrpg_twelvesl"});

        monthhistoryDateSet.iterator();

        //取-截至到业务日期的所有的基础确认单
        QFilter bizprovincefilter = null;
        if (provincelist.size() > 0) {
            bizprovincefilter = new QFilter("org", "in", provincelist);
        }
        //销售团队
        QFilter bizsaleteamfilter = null;
        if (saleteamlist.size() > 0) {
            bizsaleteamfilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        }
        //核心通用名
        QFilter bizaccountfilter = null;
        if (accountlist.size() > 0) {
            bizaccountfilter = new QFilter("yrpg_material_code.trade_code", "in", accountnumberlist);
        }
        // Takes only current-period confirmation bills of the LX bill type, dated from the start of
        // the period up to the business date.
        QFilter bizfilter = new QFilter("yrpg_bizdate", "<=", bizDate);
        bizfilter.and("yrpg_bizdate", ">=", startDate);
        bizfilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_LX");
        String accountField = "org,yrpg_period,yrpg_period.periodnumber,yrpg_material_code,yrpg_material_code.trade_code,yrpg_qty";

        // Reads the copy bill table; the filters above keep only LX-type bills dated within the
        // current period.
        DataSet accountDateSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill_copy", accountField, new QFilter[]{bizaccountfilter, bizsaleteamfilter, bizprovincefilter, bizfilter}, null);
        //分析求和取值
        DataSet copyaccountDateSet = accountDateSet.copy().select(new String[]{"org", "yrpg_material_code", "yrpg_material_code.trade_code tradecode", "yrpg_period", "yrpg_period.periodnumber periodnumber", "yrpg_qty"});
        // Grouping drops the period, so sumqty is the period's quantity up to the business date
        // for each province and material.
        DataSet groupaccountDateSet = copyaccountDateSet.groupBy(new String[]{"org", "yrpg_material_code", "tradecode"}).sum("yrpg_qty").finish();
        DataSet finalDataSet = groupaccountDateSet.select(new String[]{"org", "yrpg_material_code","tradecode", "yrpg_qty sumqty"});

        //查询所有已启用、已审核的核心通用名
        DataSet goodsDateSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_goods_collection", "id,number",
                new QFilter[]{new QFilter("enable", "=", "1").and(new QFilter("status", "=", "C"))}, null);
        //按编码关联核心通用名id
        finalDataSet = finalDataSet.leftJoin(goodsDateSet).on("tradecode", "number")
                .select(new String[]{"org", "yrpg_material_code","tradecode","sumqty"},
                        new String[]{"id accountid"}).finish();
        //保留需要的字段
        finalDataSet=finalDataSet.groupBy(new String[] {"org", "accountid"}).sum("sumqty").finish();

        //全连接当期数量与历史每月数量
        finalDataSet = finalDataSet.fullJoin(monthhistoryDateSet).on("org", "yrpg_proorg").on("accountid", "yrpg_account")
                .select(new String[]{"org","accountid","sumqty"}
                        , new String[]{"yrpg_proorg", "yrpg_account", "monthqty", "quarterqty",
                        "yrpg_onesl","yrpg_twosl", "yrpg_threesl","yrpg_foursl", "yrpg_fivesl",
                        "yrpg_sixsl", "yrpg_sevensl", "yrpg_eightsl", "yrpg_ninesl", "yrpg_tensl","yrpg_elevensl", "yrpg_twelvesl"}).finish();

        // After the full join, the keys come from the current side or, when that side is missing,
        // from the history side. Every row gets the constant team label, so the later grouping by
        // team keeps one label. yrpg_nowsl stays null for pairs with no sales in this period.
        finalDataSet = finalDataSet.select(new String[]{
               "case when org is null then yrpg_proorg else org end yrpg_proorg", //省区
                "case when accountid is null then yrpg_account else accountid end yrpg_gjm", //核心通用名
                "'医院/基层' yrpg_saleteam", //销售团队
                "monthqty yrpg_yearsl", //*年月均数量
                "quarterqty yrpg_yjsl", //*年Q4月均数量
                "yrpg_onesl","yrpg_twosl","yrpg_threesl","yrpg_foursl","yrpg_fivesl",
                "yrpg_sixsl","yrpg_sevensl","yrpg_eightsl","yrpg_ninesl","yrpg_tensl","yrpg_elevensl","yrpg_twelvesl",
                "sumqty yrpg_nowsl", //*数量
        });

        // Merges rows from the full join that share the same province and product after the keys
        // are filled in; a pair can otherwise show up more than once.
        finalDataSet = finalDataSet.groupBy(new String[]{"yrpg_proorg", "yrpg_gjm", "yrpg_saleteam"}).sum("yrpg_yearsl").sum("yrpg_yjsl")
                .sum("yrpg_onesl").sum("yrpg_twosl").sum("yrpg_threesl").sum("yrpg_foursl").sum("yrpg_fivesl")
                .sum("yrpg_sixsl").sum("yrpg_sevensl").sum("yrpg_eightsl").sum("yrpg_ninesl").sum("yrpg_tensl").sum("yrpg_elevensl").sum("yrpg_twelvesl").sum("yrpg_nowsl").finish();//合并


        //前三个月的月均数量
        DataSet lastThreeMonthQty  = getLastThreeMonthQty(provincelist, accountnumberlist, saleteamlist, threePeriods);


        //左连接前三期月均数量
        finalDataSet=finalDataSet.leftJoin(lastThreeMonthQty).on("yrpg_proorg","yrpg_proorg").on("yrpg_gjm","yrpg_account")
                .select(new String[]{"yrpg_proorg", "yrpg_gjm","yrpg_saleteam",
                        "yrpg_yearsl", "yrpg_yjsl", "yrpg_onesl", "yrpg_twosl", "yrpg_threesl", "yrpg_foursl", "yrpg_fivesl",
                        "yrpg_sixsl", "yrpg_sevensl", "yrpg_eightsl", "yrpg_ninesl", "yrpg_tensl", "yrpg_elevensl", "yrpg_twelvesl","yrpg_nowsl"},
                        new String[]{"yrpg_qsysl"}).finish();

        // yrpg_nowsl*30/dayOfMonth scales the quantity to date up to a 30-day month before
        // comparing it with the three-period monthly average; for example, 150 sold after 10 days
        // gives 450, and against an average of 300 that is (450-300)/300*100 = 50.00%. dayOfMonth
        // is spliced into the expression text and counts the first day of a period as 1.
        finalDataSet = finalDataSet.select(new String[]{"yrpg_proorg", "yrpg_gjm","yrpg_saleteam",
                "yrpg_yearsl", "yrpg_yjsl","yrpg_onesl", "yrpg_twosl", "yrpg_threesl", "yrpg_foursl",
                "yrpg_fivesl", "yrpg_sixsl", "yrpg_sevensl", "yrpg_eightsl", "yrpg_ninesl", "yrpg_tensl",
                "yrpg_elevensl", "yrpg_twelvesl","yrpg_nowsl", "yrpg_qsysl",
                "case when yrpg_qsysl=0 then null when yrpg_qsysl=null then null  else round((yrpg_nowsl*30/" + dayOfMonth +"-yrpg_qsysl)/yrpg_qsysl*100,2)+'%' end yrpg_bypc"});//计算同比增长

        //同比增长在统计时不能直接加-需要计算后在同比（注意到除零）
        finalDataSet = finalDataSet.groupBy(new String[]{ "yrpg_gjm","yrpg_saleteam"}).sum("yrpg_yearsl").sum("yrpg_yjsl")
                .sum("yrpg_onesl").sum("yrpg_twosl").sum("yrpg_threesl").sum("yrpg_foursl").sum("yrpg_fivesl")
                .sum("yrpg_sixsl").sum("yrpg_sevensl").sum("yrpg_eightsl").sum("yrpg_ninesl").sum("yrpg_tensl").sum("yrpg_elevensl").sum("yrpg_twelvesl").sum("yrpg_nowsl").sum("yrpg_qsysl").finish();//合并

        // Grouping dropped the province and the yrpg_bypc computed before it, so the percentage is
        // worked out again here from the summed quantity and the summed three-period average; the
        // province is written as null.
        finalDataSet = finalDataSet.select(new String[]{"null yrpg_proorg", "yrpg_gjm","yrpg_saleteam", "yrpg_yearsl", "yrpg_yjsl",
                "yrpg_onesl", "yrpg_twosl", "yrpg_threesl", "yrpg_foursl", "yrpg_fivesl",
                "yrpg_sixsl", "yrpg_sevensl", "yrpg_eightsl", "yrpg_ninesl", "yrpg_tensl", "yrpg_elevensl", "yrpg_twelvesl","yrpg_nowsl", "yrpg_qsysl",
                "case when yrpg_qsysl=0 then null when yrpg_qsysl=null then null  else round((yrpg_nowsl*30/" + dayOfMonth +"-yrpg_qsysl)/yrpg_qsysl*100,2)+'%' end yrpg_bypc"});//计算同比增长
        return finalDataSet;
    }

    /**
     * Monthly average over the periods in threePeriods, always divided by 3 even when fewer
     * periods have data.
     */
    private DataSet getLastThreeMonthQty(ArrayList provincelist, ArrayList accountlist, ArrayList saleteamlist, ArrayList<Long> threePeriods) {
        // 省区
        QFilter provincefilter = null;
        // The same dimension filters as in query, except that accountlist already holds trade-code
        // numbers, so it is compared with trade_code directly.
        if (provincelist.size() > 0) {
            provincefilter = new QFilter("org", "in", provincelist);
        }
        //销售团队
        QFilter saleteamfilter = null;
        if (saleteamlist.size() > 0) {
            saleteamfilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        }
        //核心通用名
        QFilter accountfilter = null;
        if (accountlist.size() > 0) {
            accountfilter = new QFilter("yrpg_material_code.trade_code", "in", accountlist);
        }

        //取-本期往前的连续三期的每期的Period 查找获得-取数据
        QFilter historyfilter = new QFilter("yrpg_period", "in", threePeriods);
        String historyField = "org yrpg_proorg,yrpg_period,yrpg_period.periodnumber,yrpg_material_code.trade_code account," + "yrpg_account.number,yrpg_qty";
        // Reads bills whose period is one of threePeriods, with no bill-type or date condition,
        // from the same bill table as the history in query.
        DataSet historyDateSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", historyField, new QFilter[]{provincefilter, saleteamfilter, accountfilter, historyfilter}, null);
        Set<String> collectionNumber = new HashSet<>();
        //基础确认单分录数据循环
        historyDateSet.copy().forEach(r -> {
            collectionNumber.add(r.getString("account"));
        });
        //查询对应的核心通用名
        DataSet collectionData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_goods_collection", "id,number", new QFilter[]{new QFilter("number", "in", collectionNumber)}, null);
        // The same trade-code-to-collection lookup as in query, so yrpg_account here holds the id
        // that query's left join compares with yrpg_gjm.
        historyDateSet = historyDateSet.leftJoin(collectionData).on("account", "number").select(new String[]{"yrpg_proorg","yrpg_period","yrpg_period.periodnumber","id yrpg_account",
                "number yrpg_account.number","yrpg_qty"}).finish();
        DataSet copyhistoryDateSet = historyDateSet.copy().select(new String[]{"yrpg_proorg", "yrpg_account",  "yrpg_qty"});
        DataSet grouphistoryDateSet = copyhistoryDateSet.groupBy(new String[]{"yrpg_proorg", "yrpg_account"}).sum("yrpg_qty").finish();
        // Sums each province and product over the three periods and then divides: quantities of
        // 90, 120 and none give 210/3 = 70 in yrpg_qsysl.
        DataSet monthhistoryDateSet = grouphistoryDateSet.select(new String[]{"yrpg_proorg", "yrpg_account",  "yrpg_qty/3 yrpg_qsysl"});




        return monthhistoryDateSet;
    }

    /**
     * Returns last year's monthly average (monthqty) and fourth-quarter monthly average
     * (quarterqty) per province and product, keyed like query's history so the two can be
     * full-joined on yrpg_proorg and yrpg_account.
     */
    private DataSet getLastYearMonthQty(ArrayList provincelist, ArrayList accountlist, ArrayList saleteamlist, int lastyear) {
        // 省区
        QFilter provincefilter = null;
        if (provincelist.size() > 0) {
            provincefilter = new QFilter("org", "in", provincelist);
        }
        //销售团队
        QFilter saleteamfilter = null;
        if (saleteamlist.size() > 0) {
            saleteamfilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        }
        //核心通用名
        QFilter accountfilter = null;
        if (accountlist.size() > 0) {
            accountfilter = new QFilter("yrpg_material_code.trade_code", "in", accountlist);
        }

        //取去年整年的数据,按12个月计算月均数

        //取去年整年基础确认单

        QFilter historyfilter = new QFilter("yrpg_period.periodyear", "=", lastyear);//去年的年度
        String historyField = "org yrpg_proorg,yrpg_period,yrpg_period.periodnumber,yrpg_material_code.trade_code account," + "yrpg_account.number,yrpg_qty";
        // Filters only on the period year, so every period of lastyear and every bill type counts,
        // within the province, team and product filters.
        DataSet historyDateSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_accountbill", historyField, new QFilter[]{provincefilter, saleteamfilter, accountfilter, historyfilter}, null);
        Set<String> collectionNumber = new HashSet<>();
        //基础确认单分录数据循环
        historyDateSet.copy().forEach(r -> {
            collectionNumber.add(r.getString("account"));
        });
        //查询对应的核心通用名
        DataSet collectionData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_goods_collection", "id,number", new QFilter[]{new QFilter("number", "in", collectionNumber)}, null);
        historyDateSet = historyDateSet.leftJoin(collectionData).on("account", "number")
        .select(new String[]{"yrpg_proorg","yrpg_period","yrpg_period.periodnumber","id yrpg_account",
                "number yrpg_account.number","yrpg_qty"}).finish();
        //月均数计算
        DataSet copyhistoryDateSet = historyDateSet.copy().select(new String[]{"yrpg_proorg", "yrpg_account", "yrpg_account.number accountnumber",
                "yrpg_period", "yrpg_period.periodnumber periodnumber", "yrpg_qty"});
        DataSet grouphistoryDateSet = copyhistoryDateSet.copy().groupBy(new String[]{"yrpg_proorg","yrpg_account","accountnumber"}).sum("yrpg_qty").finish();
        // The year's total is always divided by 12, however many periods had sales: 2400 for the
        // year gives a monthqty of 200.
        DataSet finalDataSet = grouphistoryDateSet.select(new String[]{"yrpg_proorg", "yrpg_account", "accountnumber","yrpg_qty/12 monthqty"});

        //第四季度月均数计算
        DataSet filterDateSet = copyhistoryDateSet.copy().filter("periodnumber in (10,11,12)");
        // Only rows from periods 10, 11 and 12 are summed; 300, 330 and 270 give 900/3 = 300 in
        // quarterqty.
        filterDateSet =filterDateSet.groupBy(new String[]{"yrpg_proorg","yrpg_account","accountnumber"}).sum("yrpg_qty").finish();
        filterDateSet =filterDateSet.select(new String[]{"yrpg_proorg","yrpg_account","accountnumber","yrpg_qty/3 quarterqty"});

        //左连接
        finalDataSet=finalDataSet.leftJoin(filterDateSet).on("yrpg_proorg","yrpg_proorg").on("yrpg_account","yrpg_account")
                .select(new String[]{"yrpg_proorg", "yrpg_account", "accountnumber","monthqty"},new String[]{"quarterqty"}).finish();

        // The left join keeps pairs with no fourth-quarter sales, and their quarterqty is null.
        finalDataSet = finalDataSet.select(new String[]{"yrpg_proorg","yrpg_account","accountnumber","monthqty",
                        "quarterqty"});


        return finalDataSet;
    }

    /**
     * Rewrites placeholder captions under the first column. That column must be a
     * ReportColumnGroup, and each column whose caption matches must be a ReportColumn, or the
     * casts throw.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        FilterInfo filter = this.getQueryParam().getFilter();
        Date bizDate = filter.getDate("yrpg_date");//业务日期
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(bizDate);
        // Calendar.MONTH counts from zero, hence the +1; the month and day come from the calendar
        // date, not from the period.
        int nowmonth = calendar.get(Calendar.MONTH) + 1;
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

        //获取有效期间类型
        DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type", "id,number",
                new QFilter[]{new QFilter("number", "=", "YXQJ")});
        long periodtypeid = periodtype[0].getLong("id");

        //获取业务日期所在期间
        DynamicObject periodByDate = CommonUtils.getPeriodByDate(bizDate, null, periodtypeid);
        // The period year is found the same way as in query, so the caption year matches the year
        // that getLastYearMonthQty reads.
        int nowyear = periodByDate.getInt("periodyear");//当前年度
        int lastyear = nowyear - 1;//去年


        ReportColumnGroup reportColumns = (ReportColumnGroup) columns.get(0);//取出第一列
        List<AbstractReportColumn> columnList = reportColumns.getChildren();//取出所有列

        filter.getDynamicObject("yrpg_period");

        //按表头标题替换动态标题
        for (int i = 0; i < columnList.size(); i++) {

            AbstractReportColumn reportColumn = columnList.get(i);
            reportColumn.getCaption();
            // Matches a caption equal to the placeholder text; with a period year of N, the new
            // caption is N-1 followed by 年月均数量.
            if (new LocaleString("*年月均数量").equals(reportColumn.getCaption())) {
                ReportColumn column = (ReportColumn) reportColumn;
                column.setCaption(new LocaleString(String.valueOf(lastyear)+"年月均数量"));
            }
            if (new LocaleString("*年Q4月均数量").equals(reportColumn.getCaption())) {
                ReportColumn column = (ReportColumn) reportColumn;
                column.setCaption(new LocaleString(String.valueOf(lastyear)+"年Q4月均数量"));
            }
            if (new LocaleString("*数量").equals(reportColumn.getCaption())) {
                ReportColumn column = (ReportColumn)reportColumn;
                // Writes month, a dot and day before the suffix; a business date on day 9 of month
                // 5 gives 5.9月均数量.
                column.setCaption(new LocaleString(String.valueOf(nowmonth)+"."+String.valueOf(dayOfMonth)+"月均数量"));
            }
        }

        return super.getColumns(columns);
    }

}
