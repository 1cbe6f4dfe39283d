/*
 * Builds the daily sales detail report for the accounting period that contains the chosen business
 * date. query reads bill lines from two sources, yrpg_exp_accountbill_copy (one bill type only)
 * and yrpg_exp_accountbill. It narrows both by the optional province, office, salesman, team,
 * goods and customer filters, sums quantity and amounts per grouping key, and stacks the results.
 * It then attaches the organisation name, the sales-plan month index and the office name, sorts by
 * that index and drops rows without positive amounts. getColumns appends the business date to the
 * report's title column group.
 */
package yrpg.slm.exp.plugin.report;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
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

public class DailySalesDetailReportListDataPlugin extends AbstractReportListDataPlugin  implements Plugin {


    /**
     * The class name serves as the algo key for every queryDataSet call in this plugin.
     */
    private final String algoKey = this.getClass().getName();
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");



    @Override
    public DataSet query( ReportQueryParam reportQueryParam, Object o ) throws Throwable {

        FilterInfo filterInfo = reportQueryParam.getFilter();

        // 业务日期
        Calendar calendar = Calendar.getInstance();
        // The yrpg_date filter value anchors both the period lookup and, in getColumns, the date
        // shown in the title.
        Date bizDate = filterInfo.getDate("yrpg_date");
        calendar.setTime(bizDate);//设置起时间
        // 会计年月
        DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type", // 会计日历
                "id,number", new QFilter[]{new QFilter("number", "=", "YXQJ")});
        // Only the first period type numbered YXQJ is used; if none exists, index 0 throws.
        long periodtypeid = periodtype[0].getLong("id");
        // The period that contains bizDate supplies the id that filters both bill sources and the
        // year used for yrpg_year and the plan filter.
        DynamicObject periodByDate = CommonUtils.getPeriodByDate(bizDate, null, periodtypeid);
        Date yxbegindate = periodByDate.getDate("begindate");
        int nowyear = periodByDate.getInt("periodyear");
        // The year is kept as text because it is spliced into the select list as a constant
        // expression: a period year of N yields the column "N yrpg_year".
        String year = String.valueOf(nowyear);//取进来的是int类型
        int periodnumber = periodByDate.getInt("periodnumber");
        String nowmonth = String.valueOf(periodnumber);
        //省区
        ArrayList<Long> provincelist = CommonUtils.getSumInfoIds(filterInfo, "yrpg_province");
        // Each call returns the ids chosen in one filter field; an empty list leaves that
        // dimension unrestricted below.
        ArrayList<Long> officelist = CommonUtils.getSumInfoIds(filterInfo, "yrpg_office");
        ArrayList<Long> personlist = CommonUtils.getSumInfoIds(filterInfo, "yrpg_person");
        ArrayList<Long> saleteamlist = CommonUtils.getSumInfoIds(filterInfo, "yrpg_xsdw");
        ArrayList<Long> goodslist = CommonUtils.getSumInfoIds(filterInfo, "yrpg_sp");
        ArrayList<Long> cxcustomerlist = CommonUtils.getSumInfoIds(filterInfo, "yrpg_cxcustomer");
        ArrayList<String> accountnumberlist = new ArrayList<String>();
        // Chosen goods ids are mapped to their collection numbers, because bill lines are matched
        // on the material's trade_code, not on the collection id.
        DynamicObject[] collections = BusinessDataServiceHelper.load("yrpg_goods_collection", "number", new QFilter[]{new QFilter("id", "in", goodslist)});
        for(DynamicObject collection:collections){
            accountnumberlist.add(collection.getString("number"));
        }


        //省区
        QFilter provincefilter = null;
        // Each dimension filter is created only when its list is non-empty and otherwise stays
        // null.
        if(provincelist.size()>0){
            provincefilter = new QFilter("org", "in", provincelist);
        }
        //销售团队
        QFilter saleteamfilter = null;
        if(saleteamlist.size()>0){
            saleteamfilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        }
        //商品
        QFilter accountfilter = null;
        // This filter is gated on goodslist being non-empty, but it filters on the numbers
        // gathered from those ids.
        if(goodslist.size()>0){
            accountfilter = new QFilter("yrpg_material_code.trade_code", "in", accountnumberlist);
        }
        //销售人员
        QFilter personfilter = null;
        if(personlist.size()>0){
            personfilter = new QFilter("yrpg_salesman_code", "in", personlist);
        }
        //科室
        QFilter officefilter= null;
        if(officelist.size()>0){
            officefilter = new QFilter("yrpg_office_code", "in", officelist);
        }
        //大客户
        QFilter cxcustomerfilter= null;
        if(cxcustomerlist.size()>0){
            cxcustomerfilter = new QFilter("yrpg_ds_cust_name", "in", cxcustomerlist);
        }
        //期间
        QFilter bizfilter= new QFilter("yrpg_period", "=", periodByDate.getLong("id"));
        // The copy-bill source is limited to the period and to the bill type
        // yrpg_exp_accountbill_copy_LX; the history source below gets only the period condition.
        bizfilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_copy_LX");//单据类型-LX
        //单据
        String accountField = "yrpg_salesman_code,yrpg_sale_team_code,yrpg_office_code,yrpg_ds_cust_name,"+
                "yrpg_ds_cust_name.name yrpg_customername,org,"+
                "yrpg_period,yrpg_period.periodnumber,yrpg_material_code,yrpg_material_code.trade_code,yrpg_qty,"+
                "yrpg_price1,yrpg_sale_revenue"  ;
        DataSet accountDateSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_exp_accountbill_copy", accountField,
                new QFilter[]{cxcustomerfilter,
                        provincefilter, saleteamfilter, accountfilter,
                        personfilter,  officefilter, bizfilter},  null);
        //商品编码对应商品
        DataSet goodscollection = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_goods_collection",
                "number,id",  null, null);
        // copy() is joined here so that goodscollection itself can still be joined to the history
        // set below. The left join keeps bill lines with no matching collection number.
        // yrpg_amount is computed per line: quantity 3 at price 10 gives 30. yrpg_khamount carries
        // the line's sale revenue.
        accountDateSet = accountDateSet.leftJoin(goodscollection.copy()).on("yrpg_material_code.trade_code","number")
                .select(new String[]{year + " yrpg_year", "yrpg_period", "org yrpg_proorg","yrpg_office_code yrpg_officecode",
                        "yrpg_salesman_code yrpg_salesman","yrpg_ds_cust_name yrpg_customer","yrpg_customername","yrpg_sale_team_code yrpg_saleteam",
                        "yrpg_material_code.trade_code tradecode","yrpg_qty","yrpg_qty*yrpg_price1 yrpg_amount","yrpg_sale_revenue yrpg_khamount"},
                        new String[]{"id yrpg_gjm"}).finish();
        // yrpg_customer survives this select but is not a grouping key, so the grouped set keeps
        // only the eight keys and the three summed columns.
        accountDateSet = accountDateSet.select(new String[]{year + " yrpg_year", "yrpg_period", "yrpg_proorg","yrpg_officecode",
                                                    "yrpg_salesman","yrpg_customer","yrpg_customername","yrpg_saleteam", "yrpg_gjm","yrpg_qty","yrpg_amount","yrpg_khamount"
                                                });
        //分组
        accountDateSet = accountDateSet.groupBy(new String[]{"yrpg_year","yrpg_period","yrpg_proorg",
                        "yrpg_officecode","yrpg_salesman","yrpg_customername","yrpg_saleteam","yrpg_gjm"})

                .sum("yrpg_qty")
                .sum("yrpg_amount")
                .sum("yrpg_khamount")
                .finish();
        //省区
        QFilter wqprovincefilter = null;
        // The same dimension conditions are rebuilt as separate QFilter objects for the history
        // query.
        if(provincelist.size()>0){
            wqprovincefilter = new QFilter("org", "in", provincelist);
        }
        //销售团队
        QFilter wqsaleteamfilter = null;
        if(saleteamlist.size()>0){
            wqsaleteamfilter = new QFilter("yrpg_sale_team_code", "in", saleteamlist);
        }
        //商品
        QFilter wqaccountfilter = null;
        if(goodslist.size()>0){
            wqaccountfilter = new QFilter("yrpg_material_code.trade_code", "in", accountnumberlist);
        }
        //销售人员
        QFilter wqpersonfilter = null;
        if(personlist.size()>0){
            wqpersonfilter = new QFilter("yrpg_salesman_code", "in", personlist);
        }
        //科室
        QFilter wqofficefilter= null;
        if(officelist.size()>0){
            wqofficefilter = new QFilter("yrpg_office_code", "in", officelist);
        }
        //大客户
        QFilter wqcxcustomerfilter= null;
        if(cxcustomerlist.size()>0){
            wqcxcustomerfilter = new QFilter("yrpg_ds_cust_name", "in", cxcustomerlist);
        }
        //期间
        QFilter historyfilter= new QFilter("yrpg_period", "=", periodByDate.getLong("id"));
        //单据
        String historyField = "yrpg_salesman_code,yrpg_sale_team_code,yrpg_office_code,yrpg_ds_cust_name,"+
                "yrpg_ds_cust_name.name yrpg_customername,org,"+
                "yrpg_period,yrpg_period.periodnumber,yrpg_material_code,yrpg_material_code.trade_code,yrpg_qty,"+
                "yrpg_price1,yrpg_sale_revenue";

        // The history set is grouped on the same keys with the same sums, so its columns line up
        // with the copy-bill set for the union.
        DataSet historyDateSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_exp_accountbill", historyField,
                new QFilter[]{wqcxcustomerfilter,
                        wqprovincefilter, wqsaleteamfilter, wqaccountfilter,
                        wqpersonfilter,  historyfilter, wqofficefilter},  null);
        //商品编码对应商品
        historyDateSet = historyDateSet.leftJoin(goodscollection).on("yrpg_material_code.trade_code","number")
                .select(new String[]{year + " yrpg_year", "yrpg_period", "org yrpg_proorg","yrpg_office_code yrpg_officecode",
                                "yrpg_salesman_code yrpg_salesman","yrpg_ds_cust_name yrpg_customer","yrpg_customername","yrpg_sale_team_code yrpg_saleteam",
                                "yrpg_material_code.trade_code tradecode","yrpg_qty","yrpg_qty*yrpg_price1 yrpg_amount","yrpg_sale_revenue yrpg_khamount"},
                        new String[]{"id yrpg_gjm"}).finish();
        //分组
        historyDateSet = historyDateSet.groupBy(new String[]{"yrpg_year","yrpg_period","yrpg_proorg",
                        "yrpg_officecode","yrpg_salesman","yrpg_customername","yrpg_saleteam","yrpg_gjm"})

                .sum("yrpg_qty")
                .sum("yrpg_amount")
                .sum("yrpg_khamount")
                .finish();


        // The history rows are added after the copy-bill rows; the union is not grouped again
        // afterwards.
        accountDateSet = accountDateSet.union(historyDateSet);

        // This select fixes the column list that the joins below build on.
        accountDateSet = accountDateSet.select(new String[]{"yrpg_year", "yrpg_period", "yrpg_proorg","yrpg_officecode",
                                                    "yrpg_salesman","yrpg_customername","yrpg_saleteam", "yrpg_gjm","yrpg_qty","yrpg_amount","yrpg_khamount"});

        // 通过组织，获取组织人员名称，获取组织对应总经理名称
        DataSet totalyDateSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_exp_totalbusinessrpt","yrpg_org,name",
                null, null);
        // Grouping on org and name collapses repeated pairs. An org and name stored three times
        // becomes one row, so the join below does not triple the bill rows.
        totalyDateSet = totalyDateSet.groupBy(new String[]{"yrpg_org","name"}).finish();
        totalyDateSet = totalyDateSet.select(new String[]{"yrpg_org","name"});//确保没有重复
        // The plan year is the period year from periodByDate, not the calendar year of bizDate.
        QFilter yearFilter = new QFilter("year(yrpg_year)", "=", nowyear);
        // 获取总销售计划中同年的计划
        DataSet totalsaleDateSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_totalsale",
                "entryentity.yrpg_hoscode,entryentity.yrpg_monindex yrpg_monindex",
                new QFilter[]{ yearFilter},  null);
        totalsaleDateSet = totalsaleDateSet.select(new String[]{"entryentity.yrpg_hoscode","yrpg_monindex"});
        // Left join on province org: rows without a matching organisation are kept, with no name.
        accountDateSet = accountDateSet.leftJoin(totalyDateSet).on("yrpg_proorg","yrpg_org")
                .select(new String[]{"yrpg_year", "yrpg_period", "yrpg_proorg","yrpg_officecode",
                        "yrpg_salesman","yrpg_customername","yrpg_saleteam", "yrpg_gjm",
                        "yrpg_qty","yrpg_amount","yrpg_khamount","name"}).finish();

        // Plan entries are matched where the hospital code equals the province org; only
        // yrpg_monindex is taken from them, and it later drives the sort.
        accountDateSet = accountDateSet.leftJoin(totalsaleDateSet).on("yrpg_proorg","entryentity.yrpg_hoscode")
                .select(new String[]{"yrpg_year", "yrpg_period", "yrpg_proorg","yrpg_officecode",
                        "yrpg_salesman","yrpg_customername","yrpg_saleteam", "yrpg_gjm",
                        "yrpg_qty","yrpg_amount","yrpg_khamount","name"},
                        new String[]{"yrpg_monindex"}).finish();

        // name is renamed to yrpg_proorgname here, after both joins have run.
        accountDateSet = accountDateSet.select(new String[]{"yrpg_year", "yrpg_period", "yrpg_proorg","name yrpg_proorgname","yrpg_officecode",
                "yrpg_salesman","yrpg_customername","yrpg_saleteam", "yrpg_gjm",
                "yrpg_qty","yrpg_amount","yrpg_khamount","yrpg_monindex"});

        // 获取科室
        DataSet saledailyDateSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_exp_saledailyset",
                "yrpg_org,yrpg_officeorg,yrpg_officeperson,yrpg_number,yrpg_officename",
                null, null);
        // The office data has no filter, so every configured office row takes part in the join.
        saledailyDateSet = saledailyDateSet.select("yrpg_org,yrpg_officeorg,yrpg_officeperson,yrpg_number,yrpg_officename");
        // An office row matches only when both its org and its office org equal the row's province
        // and office code.
        accountDateSet = accountDateSet.leftJoin(saledailyDateSet).on("yrpg_proorg","yrpg_org").on("yrpg_officecode","yrpg_officeorg")
                .select(new String[]{"yrpg_year", "yrpg_period", "yrpg_proorg","yrpg_proorgname", "yrpg_officecode",
                            "yrpg_salesman","yrpg_customername","yrpg_saleteam", "yrpg_gjm",
                            "yrpg_qty","yrpg_amount","yrpg_khamount","yrpg_monindex"},
                        new String[]{"yrpg_officename","yrpg_number","yrpg_officeperson"}).finish();

        // yrpg_number and yrpg_officeperson are dropped again; the result is ordered by plan month
        // index, highest first.
        accountDateSet = accountDateSet.select(new String[]{"yrpg_year", "yrpg_period", "yrpg_proorg","yrpg_proorgname","yrpg_officecode",
                "yrpg_officename","yrpg_salesman","yrpg_customername","yrpg_saleteam", "yrpg_gjm",
                "yrpg_qty","yrpg_amount","yrpg_khamount","yrpg_monindex"}).orderBy(new String[]{"yrpg_monindex desc"});

        // A row is kept if either sum is positive. Amount 0 with revenue 2 stays; amount 0 with
        // revenue -5 is removed.
        accountDateSet = accountDateSet.filter("yrpg_amount>0 or yrpg_khamount>0");
        return accountDateSet;
    }

    @Override
    public List<AbstractReportColumn> getColumns( List<AbstractReportColumn> list ) throws Throwable {

        // The filter is read from the plugin's stored query parameters, not from the list
        // argument.
        FilterInfo filterInfo = this.getQueryParam().getFilter();

        // 业务日期
        Calendar calendar = Calendar.getInstance();
        Date bizDate = filterInfo.getDate("yrpg_date");
        calendar.setTime(bizDate);//设置起时间
        // 会计年月
        DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type", // 会计日历
                "id,number", new QFilter[]{new QFilter("number", "=", "YXQJ")});
        long periodtypeid = periodtype[0].getLong("id");
        DynamicObject periodByDate = CommonUtils.getPeriodByDate(bizDate, null, periodtypeid);
        Date yxbegindate = periodByDate.getDate("begindate");
        int nowyear = periodByDate.getInt("periodyear");
        // The title date is taken from bizDate's calendar fields, not from the accounting period.
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        int periodnumber = periodByDate.getInt("periodnumber");
        // Calendar.MONTH counts from zero, hence the +1. Neither month nor day is zero-padded, so
        // month index 2 and day 5 append "3/5" after the year.
        String nowmonth = String.valueOf(((calendar.get(Calendar.MONTH)) + 1));
        int datenumber = calendar.get(Calendar.DAY_OF_MONTH);
        String nowday = String.valueOf(datenumber);

        // 表头标题追加业务日期
        for (int i = 0; i < list.size(); ++i) {
            AbstractReportColumn col = list.get(i);
            LocaleString caption = col.getCaption();
            // The title group is found by exact caption equality, and the cast assumes that column
            // is a ReportColumnGroup.
            if(new LocaleString("每日销售分析明细(纯销)").equals(col.getCaption())){
                ReportColumnGroup reportColumnGroup = (ReportColumnGroup)col;
                reportColumnGroup.setCaption(new LocaleString("每日销售分析明细(纯销)"+year+"/"+nowmonth+"/"+nowday));
            }


        }

        // The renamed group sits in the same list that is handed on to the base implementation.
        return super.getColumns(list);

    }


}
