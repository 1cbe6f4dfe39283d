/*
 * Builds a sales-quantity report from outbound account bills, with one row per organization and
 * collection code (归集码) carrying last year's monthly and Q4 monthly averages, this year's quantity
 * for each earlier period, the current period's quantity up to the report date, and a
 * period-over-period ratio. query resolves the period for the filter date, then builds three
 * result sets from yrpg_exp_accountbill through the same pipeline: flow-type and sale-team
 * filtering, remapping each row to an organization via yrpg_exp_orgrelprovin by sale team and
 * province, and swapping trade codes for collection ids. Current-period quantities come from
 * yrpg_exp_accountbill_copy. Full and left joins on organization and collection id then merge
 * everything into one set. getColumns runs separately and rewrites placeholder column captions
 * with the year and date taken from the same filter.
 */
package yrpg.slm.exp.rpt.v2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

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

/**
 * Report data plugin: query supplies the rows and getColumns adjusts captions; both read the
 * yrpg_date filter and both look up the period the same way, so the year in the captions matches
 * the data.
 */
public class PharmcomV2ReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {
    /**
     * Used as the algo key for the bill and collection queries below, so those DataSets are tagged
     * with this class name.
     */
    private final String algoKey = this.getClass().getName();
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Every step works on lazy DataSets; joins and groupBy calls end with finish() to produce a
     * new DataSet, and the returned set is the merged and grouped result of all sources.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object data) throws Throwable {
        FilterInfo filter = reportQueryParam.getFilter();
        //获取查询条件
        Calendar calendar = Calendar.getInstance();
        // The report date drives everything: the period lookup, the current-period date range, and
        // the day count used to scale to 30 days.
        Date bizDate = filter.getDate("yrpg_date");
        calendar.setTime(bizDate);
        //根据当前日期判断期间月
        DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type","id,number",new QFilter[]{new QFilter("number","=","YXQJ")});
        // Indexing [0] needs at least one period type with this number; if none exists the load
        // returns no rows and this line throws.
        long periodtypeid = periodtype[0].getLong("id");
        DynamicObject periodByDate = CommonUtils.getPeriodByDate(bizDate, null, periodtypeid);
        Date startDate = periodByDate.getDate("begindate");
        long betweenday = bizDate.getTime()-startDate.getTime();
        // Millisecond difference divided down to whole days; partial days are cut off. For
        // example, bizDate 20 days 23 hours after begindate gives 21, counting the report date
        // itself. This value is used below as the day count for scaling the current period's
        // quantity to 30 days.
        long dayOfMonth = betweenday/1000/60/60/24 + 1;
        // Period number and year come from the period record, not the calendar, so a period that
        // crosses a month boundary is still handled by its own number.
        int periodnumber = periodByDate.getInt("periodnumber");
        int nowyear = periodByDate.getInt("periodyear");
        int lastyear = nowyear-1;
        //季度期间
        ArrayList<Long> threePeriods = CommonUtils.getThreePeriod(periodByDate.get("id"));
        // An empty list means no organization was chosen; every organization filter below is then
        // skipped.
        ArrayList<Long> provincelist = CommonUtils.getSumInfoIds(filter,"yrpg_province");
        //需要对查询条件处理,转换为各自的值
        //先对业务数据进行销售团队的筛选
        ArrayList<String> salenumbers = new ArrayList<>();
        //销售团队
        ArrayList<Long> saleteamlist = new ArrayList<>();
        // Only sale teams with these three numbers take part; if none of them exist, saleteamlist
        // stays empty and no sale-team filter is built.
        salenumbers.add("01");
        salenumbers.add("03");
        salenumbers.add("04");
        //查询销售团队
        DynamicObject[] sales = BusinessDataServiceHelper.load("yrpg_sales_team","id", new QFilter[]{new QFilter("number","in",salenumbers)});
        for (DynamicObject sale : sales) {
            saleteamlist.add((Long) sale.getLong("id"));
        }
        //归集码,物料代码判断归集码
        ArrayList<Long> accountlist = CommonUtils.getSumInfoIds(filter,"yrpg_account");
        //物料代码集合
        ArrayList<String> accountnumberlist = new ArrayList<>();
        //先查询出所有归集码,供后面使用
        DynamicObject[] collections = BusinessDataServiceHelper.load("yrpg_goods_collection","number",new QFilter[]{new QFilter("id","in",accountlist)});
        for (DynamicObject collection : collections) {
            accountnumberlist.add(collection.getString("number"));
        }
        //过滤出所有的数据
        QFilter provincefilter = null;
        QFilter saleteamfilter = null;
        // Each bill-level filter is left null when its input list is empty, so no condition is
        // built for that dimension.
        if (saleteamlist.size()>0){
            saleteamfilter = new QFilter("yrpg_sale_team_code","in",saleteamlist);
        }
        QFilter accountfilter = null;
        // The check is on the selected collection ids, but the filter uses their numbers, because
        // bills carry a trade code on the material that matches the collection number.
        if (accountlist.size()>0){
            //按物料代码的交易码过滤
            accountfilter = new QFilter("yrpg_material_code.trade_code","in",accountnumberlist);
        }
        // Takes this year's periods strictly before the current one; the current period is read
        // from the copy bill by date range further down, so the two sources do not overlap.
        QFilter historyfilter = new QFilter("yrpg_period.periodnumber","<",periodnumber);
        historyfilter.and(new QFilter("yrpg_period.periodyear","=",nowyear));
        //历史出库数据
        String historyField = "org yrpg_proorg,yrpg_period,yrpg_period.periodnumber,yrpg_material_code.trade_code account,yrpg_qty,yrpg_sale_team_code,yrpg_sale_team_code.number saleteam,org.name orgname," +
                "yrpg_ds_cust_name.province dsprovince,yrpg_us_cust_name,yrpg_us_cust_name.province usprovince,yrpg_flow_type";
        
        DataSet historyDateSet = QueryServiceHelper.queryDataSet(algoKey,"yrpg_exp_accountbill",historyField,new QFilter[]{provincefilter,saleteamfilter, accountfilter,historyfilter},null);
        
        // Keeps flow types 1 and 2 with a nonzero sale team, and derives a province: when the
        // downstream customer's province is '中国' or the org name matches one of the three retail
        // patterns, the upstream customer's province is used; otherwise the downstream one.
        historyDateSet = historyDateSet.where("(yrpg_flow_type = '1' or yrpg_flow_type = '2') and (yrpg_sale_team_code is not null and yrpg_sale_team_code != 0)").select("yrpg_proorg,yrpg_period,yrpg_period.periodnumber,account,yrpg_qty,yrpg_sale_team_code,saleteam,orgname,dsprovince," +
                "yrpg_us_cust_name,usprovince,yrpg_flow_type,case when (dsprovince = '中国' or orgname like '%京津零售%' or orgname like '%闽赣零售%' or orgname like '%江苏零售%') then usprovince else dsprovince end province");
        
        // Collects the distinct provinces and sale-team numbers so the relation table is queried
        // only for pairs that occur; iterating a copy leaves historyDateSet usable for the join.
        Set<String> province = new HashSet<>();
        Set<String> saleTeamNumber = new HashSet<>();
        historyDateSet.copy().forEach(r -> {
        	province.add(r.getString("province"));
        	saleTeamNumber.add(r.getString("saleteam"));
        });
        
        // Relation rows map a (sale team number, province name) pair to the organization that the
        // report groups by.
        DataSet orgRelDataSet = QueryServiceHelper.queryDataSet(super.getClass().toString(), "yrpg_exp_orgrelprovin", 
        		"yrpg_org rorg,yrpg_org.name rorgname,yrpg_saleteam.number rsaleteamnumber,yrpg_province.name rprovince",
        		new QFilter[]{new QFilter("yrpg_saleteam.number", "in", saleTeamNumber),new QFilter("yrpg_province.name", "in", province)},
        		null);
        
        // After this left join yrpg_proorg is the mapped organization; a bill whose sale team and
        // province match no relation row keeps its quantity but gets a null organization.
        historyDateSet = historyDateSet.leftJoin(orgRelDataSet).on("saleteam", "rsaleteamnumber").on("province", "rprovince")
        		.select(new String[]{"rorg yrpg_proorg", "rorgname orgname", "yrpg_period", "yrpg_period.periodnumber", "account" , "yrpg_qty"}).finish();
        
        // The organization filter is applied only here, after remapping, as a where expression
        // built from the ids, e.g. ids 11 and 12 give "yrpg_proorg in (11,12)".
        if (!provincelist.isEmpty())
        	historyDateSet = historyDateSet.where(String.format("yrpg_proorg in (%s)", provincelist.stream().map(Object::toString).collect(Collectors.joining(","))));
        
        //关联归集码取出归集码id
        Set<String> collectionNumber = new HashSet<>();
        // Gathers the trade codes still present, so only the matching collection records are
        // loaded for the id lookup.
        historyDateSet.copy().forEach(r -> {
        	collectionNumber.add(r.getString("account"));
        });
        DataSet collectionData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_goods_collection", "id,number", new QFilter[]{new QFilter("number", "in", collectionNumber)}, null);
        // Replaces the trade code with the collection id as yrpg_account; a trade code with no
        // collection of that number gets a null id.
        historyDateSet = historyDateSet.leftJoin(collectionData).on("account", "number")
        		.select(new String[]{"yrpg_proorg", "orgname", "yrpg_period", "yrpg_period.periodnumber", "id yrpg_account", "number yrpg_account.number", "yrpg_qty"}).finish();
        
        //将历史会计期间单据的数据按期间查询
        DataSet copyhistoryDateSet = historyDateSet.copy().select(new String[]{"yrpg_proorg","orgname","yrpg_account","yrpg_account.number accountnumber","yrpg_period","yrpg_period.periodnumber periodnumber","yrpg_qty"});
        //先group+sum得到本年每个期间记录的数量
        DataSet grouphistoryDateSet = copyhistoryDateSet.groupBy(new String[]{"yrpg_proorg","yrpg_account","accountnumber","yrpg_period","periodnumber"}).sum("yrpg_qty").finish();
        //对每个期间进行match+if，保证每个期间的数据在所在列
        DataSet monthhistoryDateSet = grouphistoryDateSet.select(new String[]{"yrpg_proorg","yrpg_account","accountnumber","case when periodnumber=1 then yrpg_qty else 0 end yrpg_onesl","case when periodnumber=2 then yrpg_qty else 0 end yrpg_twosl","case when periodnumber=3 then yrpg_qty else 0 end yrpg_threesl","case when periodnumber=4 then yrpg_qty else 0 end yrpg_foursl","case when periodnumber=5 then yrpg_qty else 0 end yrpg_fivesl","case when periodnumber=6 then yrpg_qty else 0 end yrpg_sixsl","case when periodnumber=7 then yrpg_qty else 0 end yrpg_sevensl","case when periodnumber=8 then yrpg_qty else 0 end yrpg_eightsl","case when periodnumber=9 then yrpg_qty else 0 end yrpg_ninesl","case when periodnumber=10 then yrpg_qty else 0 end yrpg_tensl","case when periodnumber=11 then yrpg_qty else 0 end yrpg_elevensl","case when periodnumber=12 then yrpg_qty else 0 end yrpg_twelvesl"});
        //根据归集码和物料代码分组求期间数量总和
        monthhistoryDateSet = monthhistoryDateSet.groupBy(new String[]{"yrpg_proorg","yrpg_account","accountnumber"}).sum("yrpg_onesl").sum("yrpg_twosl").sum("yrpg_threesl").sum("yrpg_foursl").sum("yrpg_fivesl").sum("yrpg_sixsl").sum("yrpg_sevensl").sum("yrpg_eightsl").sum("yrpg_ninesl").sum("yrpg_tensl").sum("yrpg_elevensl").sum("yrpg_twelvesl").finish();
        // Each period's sum was put into its own column (periodnumber 3 goes only to
        // yrpg_threesl), and the second groupBy collapses these into one row per organization and
        // collection; e.g. period 1 totalling 50 and period 2 totalling 70 give yrpg_onesl 50,
        // yrpg_twosl 70 and 0 in the other ten columns.
        monthhistoryDateSet = monthhistoryDateSet.select(new String[]{"yrpg_proorg","yrpg_account","accountnumber","yrpg_onesl","yrpg_twosl","yrpg_threesl","yrpg_foursl","yrpg_fivesl","yrpg_sixsl","yrpg_sevensl","yrpg_eightsl","yrpg_ninesl","yrpg_tensl","yrpg_elevensl","yrpg_twelvesl"});

        //取上一年的历史会计期间出库数量
        DataSet  lastYearMonthQty= getLastYearMonthQty(provincelist,accountnumberlist,saleteamlist,lastyear);
        
        //全关联上一年的数据
        monthhistoryDateSet = monthhistoryDateSet.fullJoin(lastYearMonthQty).on("yrpg_proorg","yrpg_proorg").on("yrpg_account","yrpg_account")
        		.select(new String[]{"yrpg_proorg", "yrpg_account", "yrpg_onesl", "yrpg_twosl", "yrpg_threesl", "yrpg_foursl", "yrpg_fivesl", "yrpg_sixsl", "yrpg_sevensl", "yrpg_eightsl", "yrpg_ninesl", "yrpg_tensl", "yrpg_elevensl", "yrpg_twelvesl"}, 
        				new String[]{"yrpg_proorg proorg",  "yrpg_account account", "monthqty", "quarterqty"}).finish();
        // After the full join a key sits on the left only if this year had data and on the right
        // only if last year did; the case expressions take whichever side is present, so
        // last-year-only rows keep their organization and collection.
        monthhistoryDateSet = monthhistoryDateSet.select(new String[] {"case when yrpg_proorg is null then proorg else yrpg_proorg end yrpg_proorg",
        		"case when yrpg_account is null then account else yrpg_account end yrpg_account", "monthqty", "quarterqty", "yrpg_onesl", "yrpg_twosl", "yrpg_threesl", "yrpg_foursl", "yrpg_fivesl", "yrpg_sixsl", 
        		"yrpg_sevensl", "yrpg_eightsl", "yrpg_ninesl", "yrpg_tensl", "yrpg_elevensl", "yrpg_twelvesl"});
        
        monthhistoryDateSet.iterator();
        QFilter bizprovincefilter = null;
        // Unlike the history queries, the current-period query filters directly on the bill's org,
        // because copy bills are not remapped through the relation table.
        if (provincelist.size()>0){
            bizprovincefilter = new QFilter("org","in",provincelist);
        }
        QFilter bizsaleteamfilter = null;
        if (saleteamlist.size()>0){
            bizsaleteamfilter = new QFilter("yrpg_sale_team_code","in",saleteamlist);
        }
        QFilter bizaccountfilter = null;
        if (accountlist.size()>0){
            //按物料代码的交易码过滤
            bizaccountfilter = new QFilter("yrpg_material_code.trade_code","in",accountnumberlist);
        }
        // Current-period data comes from the copy bill of the given bill type, from the period's
        // begin date up to and including bizDate.
        QFilter bizfilter = new QFilter("yrpg_bizdate","<=",bizDate);
        // Both bounds are inclusive, matching the +1 in the day count: a report date equal to
        // begindate gives one day and includes that day's bills.
        bizfilter.and("yrpg_bizdate",">=",startDate);
        // Only copy bills of this bill type are counted.
        bizfilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_copy_LX");
        String accountField = "org,yrpg_period,yrpg_period.periodnumber,yrpg_material_code,yrpg_material_code.trade_code,yrpg_qty";
        //当前会计期的出库数据
        DataSet accountDateSet = QueryServiceHelper.queryDataSet(algoKey,"yrpg_exp_accountbill_copy",accountField,new QFilter[]{bizaccountfilter,bizsaleteamfilter,bizprovincefilter,bizfilter},null);
        //先group+sum查询出每个交易码唯一的出库数据
        DataSet copyaccountDateSet = accountDateSet.copy().select(new String[]{"org","yrpg_material_code","yrpg_material_code.trade_code tradecode","yrpg_period","yrpg_period.periodnumber periodnumber","yrpg_qty"});
        // First sums quantity per organization, material and trade code so each trade code appears
        // once before the collection lookup.
        DataSet groupaccountDateSet = copyaccountDateSet.groupBy(new String[]{"org","yrpg_material_code","tradecode"}).sum("yrpg_qty").finish();
        DataSet finalDataSet = groupaccountDateSet.select(new String[]{"org","yrpg_material_code","tradecode","yrpg_qty sumqty"});
        //与归集码关联得到归集码id
        DataSet goodsDateSet = QueryServiceHelper.queryDataSet(algoKey,"yrpg_goods_collection","id,number",new QFilter[]{new QFilter("enable","=","1").and(new QFilter("status","=", "C"))},null);
        // The lookup is limited to collections with enable 1 and status C; trade codes with no
        // such collection get a null accountid.
        finalDataSet = finalDataSet.leftJoin(goodsDateSet).on("tradecode","number").select(new String[]{"org","yrpg_material_code","tradecode","sumqty"},new String[]{"id accountid"}).finish();
        // Regrouping by organization and collection id adds together materials that share a
        // collection, and puts all unmatched trade codes of one organization into a single null-id
        // row.
        finalDataSet = finalDataSet.groupBy(new String[]{"org","accountid"}).sum("sumqty").finish();
        // 将各种数据关联起来，先关联本年数据和历史数据
        finalDataSet = finalDataSet.fullJoin(monthhistoryDateSet).on("org","yrpg_proorg").on("accountid","yrpg_account")
        		.select(new String[]{"org", "accountid", "sumqty"}, 
        				new String[]{"yrpg_proorg", "yrpg_account", "monthqty", "quarterqty", "yrpg_onesl","yrpg_twosl","yrpg_threesl","yrpg_foursl","yrpg_fivesl","yrpg_sixsl"
        						,"yrpg_sevensl","yrpg_eightsl","yrpg_ninesl","yrpg_tensl","yrpg_elevensl","yrpg_twelvesl"}).finish();
        // The same coalescing as the earlier full join takes the key from whichever side is
        // present; every row gets the fixed sale-team label '医院/基层', and last year's averages are
        // renamed to the report fields yrpg_yearsl and yrpg_yjsl.
        finalDataSet = finalDataSet.select(new String[]{"case when org is null then yrpg_proorg else org end yrpg_proorg", "case when accountid is null then yrpg_account else accountid end yrpg_gjm",
        		"'医院/基层' yrpg_saleteam", "monthqty yrpg_yearsl", "quarterqty yrpg_yjsl", "yrpg_onesl", "yrpg_twosl", "yrpg_threesl","yrpg_foursl","yrpg_fivesl","yrpg_sixsl","yrpg_sevensl",
        		"yrpg_eightsl","yrpg_ninesl","yrpg_tensl","yrpg_elevensl","yrpg_twelvesl", "sumqty yrpg_nowsl"});
        //group+sum最终得到除了上上季度出库数量外的所有列
        finalDataSet = finalDataSet.groupBy(new String[]{"yrpg_proorg","yrpg_gjm","yrpg_saleteam"}).sum("yrpg_yearsl").sum("yrpg_yjsl").sum("yrpg_onesl").sum("yrpg_twosl").sum("yrpg_threesl").sum("yrpg_foursl").sum("yrpg_fivesl").sum("yrpg_sixsl").sum("yrpg_sevensl").sum("yrpg_eightsl").sum("yrpg_ninesl").sum("yrpg_tensl").sum("yrpg_elevensl").sum("yrpg_twelvesl").sum("yrpg_nowsl").finish();

        //四、获取当月期间的上三个期间的出库数据，并且只保留要用的数据：省份/归集码/总数

        DataSet lastThreeMonthQty = getLastThreeMonthQty(provincelist,accountnumberlist,saleteamlist,threePeriods);
        // A left join: the previous-three-period average only fills rows that already exist, so a
        // combination sold only in those periods does not appear; rows with no match get a null
        // yrpg_qsysl.
        finalDataSet = finalDataSet.leftJoin(lastThreeMonthQty).on("yrpg_proorg","yrpg_proorg").on("yrpg_gjm","yrpg_account")
        		.select(new String[]{"yrpg_proorg", "yrpg_gjm", "yrpg_saleteam", "yrpg_yearsl", "yrpg_yjsl", "yrpg_onesl","yrpg_twosl","yrpg_threesl","yrpg_foursl","yrpg_fivesl","yrpg_sixsl",
        				"yrpg_sevensl","yrpg_eightsl","yrpg_ninesl","yrpg_tensl","yrpg_elevensl","yrpg_twelvesl", "yrpg_nowsl"},
        				new String[]{"yrpg_qsysl"}).finish();
        //环比：(本期出库数量按30天折算 - 上三期月均数量)/上三期月均数量*100%
        finalDataSet = finalDataSet.select(new String[]{"yrpg_proorg", "yrpg_gjm", "yrpg_saleteam", "yrpg_yearsl", "yrpg_yjsl", "yrpg_onesl","yrpg_twosl","yrpg_threesl","yrpg_foursl","yrpg_fivesl","yrpg_sixsl",
        		"yrpg_sevensl","yrpg_eightsl","yrpg_ninesl","yrpg_tensl","yrpg_elevensl","yrpg_twelvesl", "yrpg_nowsl", "yrpg_qsysl","case when yrpg_qsysl is null or yrpg_qsysl=0 then null else round((yrpg_nowsl*30/"+dayOfMonth+"-yrpg_qsysl)/yrpg_qsysl*100,2)+'%' end yrpg_bypc"});
        
        // The ratio scales the current quantity to 30 days, e.g. yrpg_nowsl 210 over 21 days is
        // 300, and with yrpg_qsysl 250 gives (300-250)/250*100 = 20, rounded to 2 places with '%'
        // appended; a null or zero average yields null rather than a division by zero.
        return finalDataSet;
    }

    /**
     * Returns one row per organization and collection id with yrpg_qsysl, the quantity summed over
     * the given periods divided by 3; the flow-type, province-remapping and collection steps are
     * the same as in query, so keys line up for the join there.
     */
    private DataSet getLastThreeMonthQty(ArrayList provincelist, ArrayList accountlist, ArrayList saleteamlist,ArrayList<Long> threePeriods) {
        QFilter provincefilter = null;
        QFilter saleteamfilter = null;
        if (saleteamlist.size()>0){
            saleteamfilter = new QFilter("yrpg_sale_team_code","in",saleteamlist);
        }
        QFilter accountfilter = null;
        if (accountlist.size()>0){
            accountfilter = new QFilter("yrpg_material_code.trade_code","in",accountlist);
        }
        // The periods are chosen only by id, with no year condition, so they may fall in the
        // previous year.
        QFilter historyfilter = new QFilter("yrpg_period","in",threePeriods);
        String historyField = "org yrpg_proorg,yrpg_period,yrpg_period.periodnumber,yrpg_material_code.trade_code account,yrpg_qty,yrpg_sale_team_code,yrpg_sale_team_code.number saleteam,org.name orgname," +
                "yrpg_ds_cust_name.province dsprovince,yrpg_us_cust_name,yrpg_us_cust_name.province usprovince,yrpg_flow_type";
        //历史出库数据
        DataSet historyDateSet = QueryServiceHelper.queryDataSet(algoKey,"yrpg_exp_accountbill",historyField,new QFilter[]{saleteamfilter,accountfilter,historyfilter},null);
        // Same flow-type, sale-team and province derivation as in query; the derived province
        // feeds the relation lookup below.
        historyDateSet = historyDateSet.where("(yrpg_flow_type = '1' or yrpg_flow_type = '2') and (yrpg_sale_team_code is not null and yrpg_sale_team_code != 0)").select("yrpg_proorg,yrpg_period,yrpg_period.periodnumber,account,yrpg_qty,yrpg_sale_team_code,saleteam,orgname,dsprovince," +
                "yrpg_us_cust_name,usprovince,yrpg_flow_type,case when (dsprovince = '中国' or orgname like '%京津零售%' or orgname like '%闽赣零售%' or orgname like '%江苏零售%') then usprovince else dsprovince end province");
        
        Set<String> province = new HashSet<>();
        Set<String> saleTeamNumber = new HashSet<>();
        historyDateSet.copy().forEach(r -> {
        	province.add(r.getString("province"));
        	saleTeamNumber.add(r.getString("saleteam"));
        });
        
        DataSet orgRelDataSet = QueryServiceHelper.queryDataSet(super.getClass().toString(), "yrpg_exp_orgrelprovin", 
        		"yrpg_org rorg,yrpg_org.name rorgname,yrpg_saleteam.number rsaleteamnumber,yrpg_province.name rprovince",
        		new QFilter[]{new QFilter("yrpg_saleteam.number", "in", saleTeamNumber),new QFilter("yrpg_province.name", "in", province)},
        		null);
        
        historyDateSet = historyDateSet.leftJoin(orgRelDataSet).on("saleteam", "rsaleteamnumber").on("province", "rprovince")
        		.select(new String[]{"rorg yrpg_proorg", "rorgname orgname", "yrpg_period", "yrpg_period.periodnumber", "account" , "yrpg_qty"}).finish();
        
        // The organization filter is applied after remapping, as in query.
        if (!provincelist.isEmpty())
        	historyDateSet = historyDateSet.where(String.format("yrpg_proorg in (%s)", provincelist.stream().map(Object::toString).collect(Collectors.joining(","))));
        
        //关联归集码取出归集码id
        Set<String> collectionNumber = new HashSet<>();
        historyDateSet.copy().forEach(r -> {
        	collectionNumber.add(r.getString("account"));
        });
        DataSet collectionData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_goods_collection", "id,number", new QFilter[]{new QFilter("number", "in", collectionNumber)}, null);
        historyDateSet = historyDateSet.leftJoin(collectionData).on("account", "number")
        		.select(new String[]{"yrpg_proorg", "yrpg_period", "yrpg_period.periodnumber", "id yrpg_account", "number yrpg_account.number", "yrpg_qty"}).finish();
        
        //取省份/归集码/总数
        DataSet copyhistoryDateSet = historyDateSet.copy().select(new String[]{"yrpg_proorg","yrpg_account","yrpg_qty"});
        //按省份和归集码汇总三个期间的数量
        DataSet grouphistoryDateSet = copyhistoryDateSet.groupBy(new String[]{"yrpg_proorg","yrpg_account"}).sum("yrpg_qty").finish();
        //上三期月均数量
        DataSet  monthhistoryDateSet= grouphistoryDateSet.select(new String[]{"yrpg_proorg","yrpg_account","yrpg_qty/3 yrpg_qsysl"});
        // E.g. 90, 120 and 150 over the three periods sum to 360 and give yrpg_qsysl 120.
        return monthhistoryDateSet;
    }

    /**
     * Returns, per organization and collection, the year's total divided by 12 as monthqty and the
     * total for periods 10 to 12 divided by 3 as quarterqty, for the whole previous year.
     */
    private DataSet getLastYearMonthQty(ArrayList provincelist,ArrayList accountlist,ArrayList saleteamlist,int lastyear){
        QFilter provincefilter = null;
        QFilter saleteamfilter = null;
        if (saleteamlist.size()>0){
            saleteamfilter = new QFilter("yrpg_sale_team_code","in",saleteamlist);
        }
        QFilter accountfilter = null;
        if (accountlist.size()>0){
            accountfilter = new QFilter("yrpg_material_code.trade_code","in",accountlist);
        }
        // Unlike query, which takes only periods before the current one, this selects every period
        // of the given year.
        QFilter historyfilter = new QFilter("yrpg_period.periodyear","=",lastyear);
        String historyField = "org yrpg_proorg,yrpg_period,yrpg_period.periodnumber,yrpg_material_code.trade_code account,yrpg_qty,yrpg_sale_team_code,yrpg_sale_team_code.number saleteam,org.name orgname," +
                "yrpg_ds_cust_name.province dsprovince,yrpg_us_cust_name,yrpg_us_cust_name.province usprovince,yrpg_flow_type";
        //历史出库数据
        DataSet historyDateSet = QueryServiceHelper.queryDataSet(algoKey,"yrpg_exp_accountbill",historyField,new QFilter[]{saleteamfilter,accountfilter,historyfilter},null);
        historyDateSet = historyDateSet.where("(yrpg_flow_type = '1' or yrpg_flow_type = '2') and (yrpg_sale_team_code is not null and yrpg_sale_team_code != 0)").select("yrpg_proorg,yrpg_period,yrpg_period.periodnumber,account,yrpg_qty,yrpg_sale_team_code,saleteam,orgname,dsprovince," +
                "yrpg_us_cust_name,usprovince,yrpg_flow_type,case when (dsprovince = '中国' or orgname like '%京津零售%' or orgname like '%闽赣零售%' or orgname like '%江苏零售%') then usprovince else dsprovince end province");
        
        Set<String> province = new HashSet<>();
        Set<String> saleTeamNumber = new HashSet<>();
        historyDateSet.copy().forEach(r -> {
        	province.add(r.getString("province"));
        	saleTeamNumber.add(r.getString("saleteam"));
        });
        
        DataSet orgRelDataSet = QueryServiceHelper.queryDataSet(super.getClass().toString(), "yrpg_exp_orgrelprovin", 
        		"yrpg_org rorg,yrpg_org.name rorgname,yrpg_saleteam.number rsaleteamnumber,yrpg_province.name rprovince",
        		new QFilter[]{new QFilter("yrpg_saleteam.number", "in", saleTeamNumber),new QFilter("yrpg_province.name", "in", province)},
        		null);
        
        historyDateSet = historyDateSet.leftJoin(orgRelDataSet).on("saleteam", "rsaleteamnumber").on("province", "rprovince")
        		.select(new String[]{"rorg yrpg_proorg", "rorgname orgname", "yrpg_period", "yrpg_period.periodnumber", "account" , "yrpg_qty"}).finish();
        
        if (!provincelist.isEmpty())
        	historyDateSet = historyDateSet.where(String.format("yrpg_proorg in (%s)", provincelist.stream().map(Object::toString).collect(Collectors.joining(","))));
        
        //关联归集码取出归集码id
        Set<String> collectionNumber = new HashSet<>();
        historyDateSet.copy().forEach(r -> {
        	collectionNumber.add(r.getString("account"));
        });
        DataSet collectionData = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_goods_collection", "id,number", new QFilter[]{new QFilter("number", "in", collectionNumber)}, null);
        historyDateSet = historyDateSet.leftJoin(collectionData).on("account", "number")
        		.select(new String[]{"yrpg_proorg", "yrpg_period", "yrpg_period.periodnumber", "id yrpg_account", "number yrpg_account.number", "yrpg_qty"}).finish();
        //将历史会计期间单据的数据按期间查询
        DataSet copyhistoryDateSet = historyDateSet.copy().select(new String[]{"yrpg_proorg","yrpg_account","yrpg_account.number accountnumber","yrpg_period","yrpg_period.periodnumber periodnumber","yrpg_qty"});
        //先group+sum得到上一年的数量，再计算月均数量
        DataSet grouphistoryDateSet = copyhistoryDateSet.copy().groupBy(new String[]{"yrpg_proorg","yrpg_account","accountnumber"}).sum("yrpg_qty").finish();
        // The divisor is always 12 whatever the number of periods with data, e.g. 600 sold only in
        // periods 1 to 6 still gives monthqty 50.
        DataSet finalDataSet = grouphistoryDateSet.select(new String[]{"yrpg_proorg","yrpg_account","accountnumber","yrpg_qty/12 monthqty"});
        //计算上一年Q4月均数量
        DataSet filterDateSet = copyhistoryDateSet.copy().filter("periodnumber in (10,11,12)");
        filterDateSet = filterDateSet.groupBy(new String[]{"yrpg_proorg","yrpg_account","accountnumber"}).sum("yrpg_qty").finish();
        // E.g. Q4 totals of 100, 110 and 150 give quarterqty 120; rows with no Q4 sales get null
        // from the left join below.
        filterDateSet = filterDateSet.select(new String[]{"yrpg_proorg","yrpg_account","accountnumber","yrpg_qty/3 quarterqty"});
        //左外关联Q4数据
        finalDataSet= finalDataSet.leftJoin(filterDateSet).on("yrpg_proorg","yrpg_proorg").on("yrpg_account","yrpg_account").
                select(new String[]{"yrpg_proorg","yrpg_account","accountnumber","monthqty"},new String[]{"quarterqty"}).finish();
        // The two sets share a key, so each yearly row gets at most one Q4 value.
        finalDataSet = finalDataSet.select(new String[]{"yrpg_proorg","yrpg_account","accountnumber","monthqty","quarterqty"});
        return finalDataSet;
    }

    /**
     * The captions use the year of the period that contains the filter date minus one, matching
     * the year getLastYearMonthQty reads, while the month and day come from the calendar date
     * itself.
     */
    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        //获取查询条件
        FilterInfo filter = this.getQueryParam().getFilter();
        Date bizDate = filter.getDate("yrpg_date");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(bizDate);
        // Calendar.MONTH is zero-based, hence +1 to get the month number shown in the caption.
        int nowmonth = calendar.get(Calendar.MONTH)+1;
        int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type","id,number",new QFilter[]{new QFilter("number","=","YXQJ")});
        long periodtypeid = periodtype[0].getLong("id");
        DynamicObject periodByDate = CommonUtils.getPeriodByDate(bizDate, null, periodtypeid);
        int nowyear = periodByDate.getInt("periodyear");
        int lastyear = nowyear-1;
        //先取出所有列
        ReportColumnGroup rcg = ((ReportColumnGroup) columns.get(0));
        List<AbstractReportColumn> columnList = rcg.getChildren();
        //设置动态的年月名称
        filter.getDynamicObject("yrpg_period");
        for(int i=0;i<columnList.size();i++){
            AbstractReportColumn reportColumn = columnList.get(i);
            reportColumn.getCaption();
            // A caption is replaced only on an exact match with the placeholder text; e.g. a
            // period year Y turns it into (Y-1)年月均数量.
            if(new LocaleString("*年月均数量").equals(reportColumn.getCaption())){
                ReportColumn column = (ReportColumn)reportColumn;
                column.setCaption(new LocaleString(String.valueOf(lastyear)+"年月均数量"));
            }
            // Same replacement for the Q4 average column, using the same previous year.
            if(new LocaleString("*年Q4月均数量").equals(reportColumn.getCaption())){
                ReportColumn column = (ReportColumn)reportColumn;
                column.setCaption(new LocaleString(String.valueOf(lastyear)+"年Q4月均数量"));
            }
            // The current-quantity column shows month.day of the report date, e.g. month 6, day 12
            // gives 6.12月均数量.
            if(new LocaleString("*数量").equals(reportColumn.getCaption())){
                ReportColumn column = (ReportColumn)reportColumn;
                column.setCaption(new LocaleString(String.valueOf(nowmonth)+"."+String.valueOf(dayOfMonth)+"月均数量"));
            }
        }

        // The captions were changed in place on the column objects, so the list handed to the
        // superclass already carries them.
        return super.getColumns(columns);
    }
}
