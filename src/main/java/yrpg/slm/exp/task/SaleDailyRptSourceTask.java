/*
 * Rebuilds the three entry tables of the one yrpg_exp_sale_dailybill record numbered XSRB001 each
 * time the scheduled task runs. execute empties the hospital-and-base, retail and office entries,
 * saves the bill if anything was removed, then refills each table from a DataSet and saves again.
 * Each DataSet is built in memory from status-C bills: targets for the period's year, and revenue,
 * commercial revenue and adjustments for the period id. These are summed per org and combined with
 * left or full joins. The three no-argument builders each look up the current period through
 * getPeriod, and every query uses the class-name algoKey.
 */
package yrpg.slm.exp.task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 营销中心-营销月报
 * 定时计算，更新子表数据
 *
 */

public class SaleDailyRptSourceTask extends AbstractTask implements Plugin {
    /**
     * Passed as the algo key to every QueryServiceHelper.queryDataSet call in the class. Because
     * it is the fully qualified class name, all queries of this task share one key.
     */
    private final String algoKey = this.getClass().getName();
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Holds the bill for both saves. It is emptied between them, so the second save receives
        // the bill only once.
        List<DynamicObject> listUpdate=new ArrayList<>();

        // Becomes true if any of the three entry collections held rows. Only then is the emptied
        // bill saved before the rebuild; a bill with no entries skips that first save.
        Boolean isClearEntry=false;
        // Picks the single daily-report bill this task refreshes. Every entry written below is
        // added to this one object.
        QFilter numQFilter = new QFilter("billno","=","XSRB001");
        //加载营销日报对象
        DynamicObject obj = BusinessDataServiceHelper.loadSingle("yrpg_exp_sale_dailybill",new QFilter[]{numQFilter});
        //先清空数据
        DynamicObjectCollection hbEntrys=obj.getDynamicObjectCollection("yrpg_entry_hosandbase");
        //检验是否存在 有的清空操作
        if(hbEntrys.size() > 0){
            // Empties the collection in place. The same collection object is refilled further
            // down, and its entry type is read from it after clearing, so it must not be replaced
            // by a new collection.
            hbEntrys.removeAll(hbEntrys);
            isClearEntry=true;
        }

        DynamicObjectCollection retailEntrys=obj.getDynamicObjectCollection("yrpg_entry_retail");
        //检验是否存在 有的清空操作
        if(retailEntrys.size() > 0){
            retailEntrys.removeAll(retailEntrys);
            isClearEntry=true;
        }

        DynamicObjectCollection officeEntrys=obj.getDynamicObjectCollection("yrpg_entry_office");
        //检验是否存在 有的清空操作
        if(officeEntrys.size() > 0){
            officeEntrys.removeAll(officeEntrys);
            isClearEntry=true;
        }

        //保存数据
        if(isClearEntry){
            listUpdate.add(obj);
            // Persists the emptied entries before any query runs. Rows from the previous run are
            // therefore removed in storage before the rebuilt rows are saved by the second call.
            SaveServiceHelper.save(listUpdate.toArray(new DynamicObject[listUpdate.size()]));
        }

        //1.处理医院与基层数据
        listUpdate.clear();  //清除待保存列表
        //获取医院基层数据对象
        DynamicObjectType dynamicObjectTypeByHB = hbEntrys.getDynamicObjectType();
        //获取医院基层数据
        DataSet ds_hospitalAndBase = getHospitalAndBaseDataSet();
        // Rows are read from a copy of the DataSet. The copy and its source are both closed once
        // the loop ends.
        DataSet ds_hospitalAndBaseCopy = ds_hospitalAndBase.copy();
        Iterator iterator_hb = ds_hospitalAndBaseCopy.iterator();
        while (iterator_hb.hasNext()) {
            // Each row yields one new entry built from the collection's own entry type, so the
            // fields set below must exist on that type.
            Row row = (Row) iterator_hb.next();
            //new数据对象
            DynamicObject entryObject = new DynamicObject(dynamicObjectTypeByHB);
            // The org id is stored as a long in the number field and as the company reference.
            entryObject.set("yrpg_orgnum",row.getLong("org"));
            entryObject.set("yrpg_org",row.getLong("org"));

            // The unsuffixed dataset columns feed the suffix-1 fields. They hold the combined
            // figures for 基层公立, 基层民营 and 医院 from the left side of the join in
            // getHospitalAndBaseDataSet.
            entryObject.set("yrpg_monthindex1",row.getBigDecimal("yrpg_monthindex"));
            entryObject.set("yrpg_assessamount1",row.getBigDecimal("yrpg_assessamount"));
            // The rate is already a percentage in the DataSet, e.g. 77.5 rather than 0.775,
            // because the builders multiply by 100.
            entryObject.set("yrpg_rate1",row.getBigDecimal("yrpg_completerate"));
            entryObject.set("yrpg_actualamount1",row.getBigDecimal("yrpg_realamount"));

            // The suffix-2 fields take the base-only figures, which come from the right side of
            // the same join and are renamed with a 2 suffix. For an org that has no base-only row,
            // the left join leaves these columns without a matched value.
            entryObject.set("yrpg_monthindex2",row.getBigDecimal("yrpg_monthindex2"));
            entryObject.set("yrpg_assessamount2",row.getBigDecimal("yrpg_assessamount2"));
            entryObject.set("yrpg_rate2",row.getBigDecimal("yrpg_completerate2"));
            entryObject.set("yrpg_actualamount2",row.getBigDecimal("yrpg_realamount2"));
            //向子表插入数据
            hbEntrys.add(entryObject);
        }
        // Closing both DataSets after the loop ends the iteration over the chained queries and
        // joins behind them.
        ds_hospitalAndBaseCopy.close();
        ds_hospitalAndBase.close();
        //2.处理零售数据
        //获取零售数据对象
        DynamicObjectType dynamicObjectTypeByRetail = retailEntrys.getDynamicObjectType();
        //获取零售数据
        DataSet ds_Retail = getRetailDataSet();
        DataSet ds_RetailCopy = ds_Retail.copy();
        Iterator iterator_Retail = ds_RetailCopy.iterator();
        // The retail loop reads from a copy of the DataSet, the same way as the hospital-and-base
        // loop.
        while (iterator_Retail.hasNext()) {
            Row row = (Row) iterator_Retail.next();
            //new数据对象
            DynamicObject entryObject = new DynamicObject(dynamicObjectTypeByRetail);
            // Unlike the other two tables, the retail org field gets the company name string
            // (yrpg_company, taken from yrpg_branchname), while the numeric org id goes into the
            // number field.
            entryObject.set("yrpg_orgnum_retail",row.getLong("org"));
            entryObject.set("yrpg_retail_org",row.getString("yrpg_company"));
            // The retail month index comes from yrpg_monindex, the per-org sum of the retail
            // target entries. The retail DataSet has no yrpg_monthindex column.
            entryObject.set("yrpg_monthindex_retail",row.getBigDecimal("yrpg_monindex"));
            // For retail, this assess amount already includes both non-actual adjustments, unlike
            // the hospital-and-base figures.
            entryObject.set("yrpg_assessamount_retail",row.getBigDecimal("yrpg_assessamount"));
            entryObject.set("yrpg_rate_retail",row.getBigDecimal("yrpg_completerate"));
            entryObject.set("yrpg_actualamount_retail",row.getBigDecimal("yrpg_realamount"));
            //向子表插入数据
            retailEntrys.add(entryObject);
        }
        // Closed here, before the office DataSet is opened.
        ds_RetailCopy.close();
        ds_Retail.close();
        //3.处理办公室数据
        //获取办公室数据对象
        DynamicObjectType dynamicObjectTypeByOffice = officeEntrys.getDynamicObjectType();
        //获取办公室数据
        DataSet ds_Office = getOfficeDataSet();
        DataSet ds_OfficeCopy = ds_Office.copy();
        Iterator iterator_Office = ds_OfficeCopy.iterator();
        while (iterator_Office.hasNext()) {
            Row row = (Row) iterator_Office.next();
            //new数据对象
            DynamicObject entryObject = new DynamicObject(dynamicObjectTypeByOffice);
            // Both office org fields get the office code id, which
            // getHospitalAndBaseDataSetByOffice exposes under the name org.
            entryObject.set("yrpg_orgnum_office",row.getLong("org"));
            entryObject.set("yrpg_office",row.getLong("org"));
            // The office DataSet carries no month index or rate column, so both are written as the
            // constant 0 instead of being computed.
            entryObject.set("yrpg_monthindex_office",0);
            entryObject.set("yrpg_assessamount_office",row.getBigDecimal("yrpg_assessamount"));
            entryObject.set("yrpg_rate_office",0);
            // After the grouping in getOfficeDataSet, this is the office's summed real amount
            // across all three non-retail teams.
            entryObject.set("yrpg_actualamount_office",row.getBigDecimal("yrpg_realamount"));
            //向子表插入数据
            officeEntrys.add(entryObject);
        }
        ds_OfficeCopy.close();
        ds_Office.close();

        //4.保存数据
        listUpdate.add(obj);
        // The second save writes the rebuilt rows of all three entry tables in one call.
        SaveServiceHelper.save(listUpdate.toArray(new DynamicObject[listUpdate.size()]));
    }
    //获取医院和基层营销月报数据
    public DataSet getHospitalAndBaseDataSet() {
        // Builds two per-org result sets for the same period: one for the two base teams and one
        // for base plus hospital. It then places them side by side, one row per org of the larger
        // set.
        DataSet ds  = null;
        // The period is looked up once here and passed to both builders, so the two sets always
        // refer to the same period.
        DynamicObject period = getPeriod();
        //==获取基层考核数据========================
        ArrayList<String> saleTeams = new ArrayList<>();
        saleTeams.add("基层公立");
        saleTeams.add("基层民营");
        // Built with the list still holding only the two base team names.
        DataSet BaseDs = getBaseDataSet(period,saleTeams);

        //==获取医院考核数据========================
        saleTeams.add("医院");
        // Appending 医院 makes this second call cover all three team names.
        DataSet hospitalAndBaseDs = getHospitalAndBaseDataSet(period,saleTeams);

        // The left join keeps every org of the three-team set. Right-side columns are renamed with
        // a 2 suffix so both sets fit in one row; yrpg_monthindex2 already has that name and is
        // taken as is. An org present only in the three-team set, such as a hospital-only branch,
        // has no matched base values.
        ds = hospitalAndBaseDs.leftJoin(BaseDs).on("org","org")
                .select(new String[]{"org","yrpg_company","yrpg_monthindex","yrpg_realamount","yrpg_assessamount","yrpg_completerate"},
                        new String[]{"yrpg_monthindex2","yrpg_realamount yrpg_realamount2","yrpg_assessamount yrpg_assessamount2","yrpg_completerate yrpg_completerate2"}).finish();
        // The columns returned here are exactly the ones execute reads for the suffix-1 and
        // suffix-2 fields.
        return ds;
    }

    //获取零售月报数据
    public DataSet getRetailDataSet() {
        //获取帐套期间
        DynamicObject period = getPeriod();
        //==获取零售考核数据========================
        ArrayList<String> saleTeams = new ArrayList<>();
        // The retail set is limited to the team named 零售.
        saleTeams.add("零售");
        DataSet RetailDs = getRetailDataSet(period,saleTeams);

        // Returned unchanged; execute closes it after reading.
        return RetailDs;
    }
    //获取办公室营销月报数据
    public DataSet getOfficeDataSet() {
        // Produces office-level figures for all three non-retail teams, summed per office.
        DataSet ds  = null;
        //获取帐套期间
        DynamicObject period = getPeriod();
        //==获取基层与医院考核数据========================
        ArrayList<String> saleTeams = new ArrayList<>();
        saleTeams.add("基层公立");
        saleTeams.add("基层民营");
        // The list has the same three team names as the combined hospital-and-base set, but here
        // the figures are keyed by office code instead of branch org.
        saleTeams.add("医院");
        ds = getHospitalAndBaseDataSetByOffice(period,saleTeams);
        // Grouping on org and company merges any rows that share both. For example, two rows for
        // one office with real amounts 3 and 4 become one row with 7. Only the summed real and
        // assess amounts are kept alongside the keys.
        ds = ds.groupBy(new String[]{"org","yrpg_company"}).sum("yrpg_realamount").sum("yrpg_assessamount").finish();
        return ds;
    }
    /**
     * 获取基层数据
     * @param period
     * @param saleTeams
     * @return
     */
    public DataSet getBaseDataSet(DynamicObject period,ArrayList<String> saleTeams){
        // Produces one row per branch org of the given teams. Each row holds its yearly base
        // index, real amount, assess amount and completion rate for the period.
        DataSet ds  = null;
        // The period id filters every revenue, adjustment and commercial query, while periodyear
        // below filters the target bills.
        long periodId = period.getLong("id");

        //==基层资料=========================
        DataSet orgDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_totalbusinessrpt", "yrpg_number,yrpg_branchorg,yrpg_branchname", new QFilter[] {
                new QFilter("yrpg_view_salesteam.name", "in", saleTeams) }, null);
        // Collapses the report rows to one per branch org and name, keeping the largest
        // yrpg_number and ordering by it. For example, rows (A, 3) and (A, 7) give one row for A
        // with number 7. This list drives the left joins below, so an org missing here never
        // appears in the result.
        orgDataSet = orgDataSet.groupBy(new String[] { "yrpg_branchorg", "yrpg_branchname" })
                .max("yrpg_number").finish().orderBy(new String[] { "yrpg_number" })
                .select(new String[] { "yrpg_number number", "yrpg_branchorg org", "yrpg_branchname orgname" });

        //==基层月指标=====================================
        int year = period.getInt("periodyear"); //年
        //医院筛选条件
        QFilter hospitalFilter  = new QFilter("entryentity.yrpg_hosindex", ">", 0);//医院指标>0
        // Only this base-index filter is passed to the query below. An entry therefore counts
        // toward the base set only when its base index is above zero.
        QFilter baseFilter = new QFilter("entryentity.yrpg_baseindex", ">", 0);
        QFilter statusFilter = new QFilter("billstatus","=","C");//已审核
        QFilter typeFilter = new QFilter("yrpg_billtypefield.number","=","yrpg_totalsale_BT");//医院基层单据类型
        //筛选字段
        String totalsaleField = "entryentity.yrpg_hosindex hosindex,entryentity.yrpg_baseindex baseindex,entryentity.yrpg_hoscode yrpg_hoscode,yrpg_year";
        // The query returns entry-level rows carrying both indexes, the hospital code and the bill
        // year.
        DataSet totalsaleDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_totalsale", totalsaleField,
                new QFilter[] {baseFilter,statusFilter,typeFilter}, null);
        // The year test runs on the fetched rows: yrpg_year is formatted as yyyy and compared as
        // text with periodyear, so bills from any other year drop out. The base index is then
        // summed per hospital code and the code is renamed org to match the branch list.
        totalsaleDataSet = totalsaleDataSet.filter("TO_CHAR(yrpg_year,'yyyy')='" + String.valueOf(year) + "'")
                .groupBy(new String[] { "yrpg_hoscode" }).sum("baseindex").finish()
                .select(new String[] { "yrpg_hoscode org", "baseindex"});

        // The left join keeps every branch org, and the summed base index becomes
        // yrpg_monthindex2. The chain that follows joins revenue on yrpg_provincial_company and
        // adjustments on org. It then adds the two actual-adjustment columns to revenue for
        // yrpg_realamount; e.g. revenue 20, lxactadjustamount 1.5 and lxactlastadjustamount -0.5
        // give 21.
        ds = orgDataSet.leftJoin(totalsaleDataSet).on("org","org")
                .select(new String[] {"org","orgname"},new String[]{"baseindex"})
                .finish().select(new String[]{"org","orgname","baseindex yrpg_monthindex2"});

        //将基层数据当前月营业收入 到 月报
        DataSet saleRevenueDs = getSalesRevenue(saleTeams,periodId);
        //获取实际销售调整额和当月调整额
        DataSet lxajust = getAjustInvoicing(saleTeams,periodId);
        //增加实际需考核额
        ds = ds.leftJoin(saleRevenueDs).on("org","yrpg_provincial_company")
                .select(new String[]{"org","orgname","yrpg_monthindex2"},new String[]{"revnowmonthamount"})
                .finish().leftJoin(lxajust).on("org","org")
                .select(new String[]{"org","orgname","yrpg_monthindex2","revnowmonthamount"}
                        ,new String[]{"lxactadjustamount","lxactlastadjustamount","lxadjustamount","lxlastadjustamount"})
                .finish().select(new String[]{"org","orgname yrpg_company",
                        "yrpg_monthindex2","revnowmonthamount+lxactadjustamount+lxactlastadjustamount yrpg_realamount",
                        "lxadjustamount","lxlastadjustamount"});
        //增加商业公司销售收入
        DataSet cxxssr = getCommercialInvoicing(saleTeams,periodId);
        //增加商业公司销售收入到应考核额里（保存数据）
        ds = ds.leftJoin(cxxssr).on("org","org")
                .select(new String[]{"org","yrpg_company",
                        "yrpg_monthindex2",
                        "yrpg_realamount","lxadjustamount","lxlastadjustamount"}
                        ,new String[]{"lxsalerevenueamount"})
                .finish().select(new String[]{"org","yrpg_company",
                        "yrpg_monthindex2",
                        "yrpg_realamount",
                        "lxsalerevenueamount yrpg_assessamount",
                        "case when yrpg_monthindex2=0 then 0 else (lxsalerevenueamount+lxadjustamount+lxlastadjustamount)/yrpg_monthindex2*100 end yrpg_completerate"});

        //取指定字段
        ds = ds.select(new String[]{"org","yrpg_company","yrpg_monthindex2",
                "yrpg_realamount","yrpg_assessamount","yrpg_completerate"});
        // yrpg_assessamount is the commercial revenue alone, while the rate also adds both
        // non-actual adjustments. With revenue 30, adjustments 2 and -1 and index 40, the rate is
        // (30+2-1)/40*100 = 77.5. An index of 0 yields rate 0 instead of a division.
        return ds;
    }

    /**
     * 获取医院基层数据
     * @param period
     * @param saleTeams
     * @return
     */
    public DataSet getHospitalAndBaseDataSet(DynamicObject period,ArrayList<String> saleTeams){
        // Follows the same pipeline as getBaseDataSet, except that the target is the sum of the
        // hospital and base indexes and is named yrpg_monthindex without a suffix.
        DataSet ds  = null;
        //帐套期间
        long periodId = period.getLong("id");
        //==基层资料=========================
          DataSet orgDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_totalbusinessrpt", "yrpg_number,yrpg_branchorg,yrpg_branchname", new QFilter[] {
                new QFilter("yrpg_view_salesteam.name", "in", saleTeams) }, null);
        // Gives one row per branch org across every team in the list, ordered by the largest
        // yrpg_number. The left joins below keep exactly these orgs.
        orgDataSet = orgDataSet.groupBy(new String[] { "yrpg_branchorg", "yrpg_branchname" })
                .max("yrpg_number").finish().orderBy(new String[] { "yrpg_number" })
                .select(new String[] { "yrpg_number number", "yrpg_branchorg org", "yrpg_branchname orgname" });

        //==月指标==================================获取医院总指标，基层总指标以及商业公司销售收入
        int year = period.getInt("periodyear"); //年

        //基层，医院指标
        //医院筛选条件
        QFilter hospitalFilter  = new QFilter("entryentity.yrpg_hosindex", ">", 0);//医院指标>0
        QFilter baseFilter = new QFilter("entryentity.yrpg_baseindex", ">", 0);
        QFilter statusFilter = new QFilter("billstatus","=","C");//已审核
        // The same bill type as the base set, so the base targets are a subset of these rows.
        QFilter typeFilter = new QFilter("yrpg_billtypefield.number","=","yrpg_totalsale_BT");//医院基层单据类型
        //筛选字段
        String totalsaleField = "entryentity.yrpg_hosindex hosindex,entryentity.yrpg_baseindex baseindex,entryentity.yrpg_hoscode yrpg_hoscode,yrpg_year";
        // An entry qualifies when either its hospital or its base index is above zero, so a
        // hospital-only entry still counts here.
        DataSet totalsaleDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_totalsale", totalsaleField,
                new QFilter[] {hospitalFilter.or(baseFilter),statusFilter,typeFilter}, null);
        // After the in-memory year match, both indexes are summed per hospital code and then
        // added; e.g. a hospital sum of 30 and a base sum of 10 give totalindex 40.
        totalsaleDataSet = totalsaleDataSet.filter("TO_CHAR(yrpg_year,'yyyy')='" + String.valueOf(year) + "'")
                .groupBy(new String[] { "yrpg_hoscode" }).sum("hosindex").sum("baseindex").finish()
                .select(new String[] { "yrpg_hoscode org", "hosindex+baseindex totalindex"});

        // The joins that follow compute yrpg_realamount as revenue plus the two actual-adjustment
        // columns, and the assess amount as commercial revenue alone, as in the base path.
        ds = orgDataSet.leftJoin(totalsaleDataSet).on("org","org")
                .select(new String[] {"org","orgname"},new String[]{"totalindex"})
                .finish().select(new String[]{"org","orgname","totalindex yrpg_monthindex"});
        //将医院基层数据当前月营业收入 到 月报
        DataSet saleRevenueDs = getSalesRevenue(saleTeams,periodId);
        //获取实际销售调整额和当月调整额
        DataSet lxajust = getAjustInvoicing(saleTeams,periodId);
        //增加实际需考核额
        ds = ds.leftJoin(saleRevenueDs).on("org","yrpg_provincial_company")
                .select(new String[]{"org","orgname","yrpg_monthindex"},new String[]{"revnowmonthamount"})
                .finish().leftJoin(lxajust).on("org","org")
                .select(new String[]{"org","orgname","yrpg_monthindex","revnowmonthamount"}
                        ,new String[]{"lxactadjustamount","lxactlastadjustamount","lxadjustamount","lxlastadjustamount"})
                .finish().select(new String[]{"org","orgname yrpg_company",
                        "yrpg_monthindex","revnowmonthamount+lxactadjustamount+lxactlastadjustamount yrpg_realamount",
                        "lxadjustamount","lxlastadjustamount"});
        //增加商业公司销售收入
        DataSet cxxssr = getCommercialInvoicing(saleTeams,periodId);
        //增加商业公司销售收入到应考核额里（保存数据）
        ds = ds.leftJoin(cxxssr).on("org","org")
                .select(new String[]{"org","yrpg_company",
                        "yrpg_monthindex",
                        "yrpg_realamount","lxadjustamount","lxlastadjustamount"}
                        ,new String[]{"lxsalerevenueamount"})
                .finish().select(new String[]{"org","yrpg_company",
                        "yrpg_monthindex",
                        "yrpg_realamount",
                        "lxsalerevenueamount yrpg_assessamount",
                        "case when yrpg_monthindex=0 then 0 else (lxsalerevenueamount+lxadjustamount+lxlastadjustamount)/yrpg_monthindex*100 end yrpg_completerate"});
        //取指定字段
        ds = ds.select(new String[]{"org","yrpg_company",
                "yrpg_monthindex",
                "yrpg_realamount","yrpg_assessamount","yrpg_completerate"});
        // The rate divides by yrpg_monthindex and returns 0 when the index is 0. The six columns
        // match what execute reads for the suffix-1 fields.
        return ds;
    }

    /**
     * 获取零售数据集
     * @param period
     * @param saleTeams
     * @return
     */
    public DataSet getRetailDataSet(DynamicObject period,ArrayList<String> saleTeams){
        // Retail variant of the same pipeline. It uses retail target bills for the monthly index,
        // FP bills for revenue and commercial revenue, and adjust types 04, 08, 05 and 06 for the
        // adjustments.
        DataSet ds  = null;
        //帐套期间
        long periodId = period.getLong("id");

        //==零售资料=========================
        DataSet orgDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_totalbusinessrpt", "yrpg_number,yrpg_branchorg,yrpg_branchname", new QFilter[] {
                new QFilter("yrpg_view_salesteam.name", "in", saleTeams) }, null);
        // Applies the same one-row-per-branch reduction as the other paths, which fixes the set of
        // orgs that appear in the retail table.
        orgDataSet = orgDataSet.groupBy(new String[] { "yrpg_branchorg", "yrpg_branchname" })
                .max("yrpg_number").finish().orderBy(new String[] { "yrpg_number" })
                .select(new String[] { "yrpg_number number", "yrpg_branchorg org", "yrpg_branchname orgname" });

        //==月指标=================================
        int year = period.getInt("periodyear"); //年
        //零售筛选条件
        QFilter monthFilter  = new QFilter("entryentity.yrpg_monindex", ">", 0);//月指标>0
        QFilter statusFilter = new QFilter("billstatus","=","C");//已审核
        // Retail targets use a different bill type from the hospital-and-base targets, so the two
        // target sets do not mix.
        QFilter typeFilter = new QFilter("yrpg_billtypefield.number","=","yrpg_totalsale_sale_BT");//零售单据类型
        //筛选字段
        String totalsaleField = "entryentity.yrpg_monindex yrpg_monindex,entryentity.yrpg_hoscode yrpg_hoscode,yrpg_year";
        DataSet totalsaleDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_totalsale", totalsaleField,
                new QFilter[] {monthFilter,statusFilter,typeFilter}, null);
        // yrpg_monindex is summed per hospital code for bills whose year text matches periodyear,
        // and the code is then renamed org for the join.
        totalsaleDataSet = totalsaleDataSet.filter("TO_CHAR(yrpg_year,'yyyy')='" + String.valueOf(year) + "'")
                .groupBy(new String[] { "yrpg_hoscode" }).sum("yrpg_monindex").finish()
                .select(new String[] { "yrpg_hoscode org", "yrpg_monindex"});

        // The left join keeps every retail branch. Revenue is joined on yrpg_org, the name
        // getActualRevenueByRetail gives its org column. yrpg_realamount then becomes
        // nowmonthamount plus actadjustamount and actlastadjustamount.
        ds = orgDataSet.leftJoin(totalsaleDataSet).on("org","org")
                .select(new String[] {"org","orgname"},new String[]{"yrpg_monindex"})
                .finish();
        //将零售数据当前月营业收入 到 月报
        DataSet saleRevenueDs = getActualRevenueByRetail(saleTeams,periodId);
        //获取零售调整额和当月调整额
        DataSet lxajust = getAjustInvoicingByRetail(saleTeams,periodId);
        //增加实际需考核额
        ds = ds.leftJoin(saleRevenueDs).on("org","yrpg_org")
                .select(new String[]{"org","orgname","yrpg_monindex"},new String[]{"nowmonthamount"})
                .finish().leftJoin(lxajust).on("org","org")
                .select(new String[]{"org","orgname","yrpg_monindex","nowmonthamount"}
                        ,new String[]{"adjustamount","lastadjustamount","actadjustamount","actlastadjustamount"})
                .finish().select(new String[]{"org","orgname yrpg_company",
                        "yrpg_monindex","nowmonthamount+actadjustamount+actlastadjustamount yrpg_realamount",
                        "adjustamount","lastadjustamount"});
        //增加商业公司销售收入
        DataSet cxxssr = getCommercialInvoicingByRetail(saleTeams,periodId);
        //增加商业公司销售收入到应考核额里（保存数据）
        ds = ds.leftJoin(cxxssr).on("org","org")
                .select(new String[]{"org","yrpg_company",
                        "yrpg_monindex",
                        "yrpg_realamount","adjustamount","lastadjustamount"}
                        ,new String[]{"salerevenueamount"})
                .finish().select(new String[]{"org","yrpg_company",
                        "yrpg_monindex",
                        "yrpg_realamount",
                        "salerevenueamount+adjustamount+lastadjustamount yrpg_assessamount",
                        "case when yrpg_monindex=0 then 0 else (salerevenueamount+adjustamount+lastadjustamount)/yrpg_monindex*100 end yrpg_completerate"});
        // Here the two non-actual adjustments go into yrpg_assessamount as well as into the rate.
        // For example, commercial revenue 12 with adjustments 1 and 0.5 gives an assess amount of
        // 13.5, and with index 27 a rate of 13.5/27*100 = 50.
        return ds;
    }
    /**
     * 获取办公室医院基层据
     * @param period
     * @param saleTeams
     * @return
     */
    public DataSet getHospitalAndBaseDataSetByOffice(DynamicObject period,ArrayList<String> saleTeams){
        // Office figures are keyed by yrpg_office_code and start from the revenue and adjustment
        // sets themselves, with no branch list. An office therefore appears when it has revenue,
        // an adjustment or commercial revenue. After each full join, a CASE takes the left key and
        // falls back to the right one (borg), and does the same for the company name.
        DataSet ds  = null;
        //帐套期间
        long periodId = period.getLong("id");

        //办公室月营业收入和调整额 到 月报
        DataSet saleRevenueDs = getSalesRevenueByOffice(saleTeams,periodId);
        //获取办公室实际销售调整额和当月调整额
        DataSet lxajust = getAjustInvoicingByOffice(saleTeams,periodId);
        //增加实际需考核额
        ds = saleRevenueDs.fullJoin(lxajust).on("org","org")
                .select(new String[]{"org","orgname","revnowmonthamount"}
                        ,new String[]{"org borg","orgname borgname","lxactadjustamount","lxactlastadjustamount","lxadjustamount","lxlastadjustamount"})
                .finish().select(new String[]{"CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org",
                        "CASE  WHEN orgname IS NULL THEN borgname  ELSE orgname  END AS yrpg_company",
                        "revnowmonthamount+lxactadjustamount+lxactlastadjustamount yrpg_realamount","lxadjustamount","lxlastadjustamount"});

        //增加商业公司销售收入
        DataSet cxxssr = getCommercialInvoicingByOffice(saleTeams,periodId);
        //增加商业公司销售收入到应考核额里（保存数据）
        ds = ds.fullJoin(cxxssr).on("org","org")
                .select(new String[]{"org","yrpg_company",
                        "yrpg_realamount","lxadjustamount","lxlastadjustamount"}
                        ,new String[]{"org borg","orgname","lxsalerevenueamount"})
                .finish().select(new String[]{"CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org",
                        "CASE  WHEN yrpg_company IS NULL THEN orgname  ELSE yrpg_company END AS yrpg_company",
                        "yrpg_realamount","lxsalerevenueamount yrpg_assessamount"});

        //取指定字段
        ds = ds.select(new String[]{"org","yrpg_company",
                "yrpg_realamount","yrpg_assessamount"});
        // Rows carry org, company name, real amount (revenue plus the two actual adjustments) and
        // assess amount (commercial revenue). getOfficeDataSet then sums these per org and
        // company.
        return ds;
    }
    /**
     * 获取商业公司销售收入
     * @param saleteamlist
     * @param periodid
     * @return
     */
    private DataSet getCommercialInvoicing(ArrayList saleteamlist, long periodid) {
        //获取销售金额
        QFilter lxinvoiceFilter = new QFilter("yrpg_sale_team_code.name", "in", saleteamlist);
        lxinvoiceFilter.and("yrpg_period", "=", Long.valueOf(periodid));
        lxinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");
        lxinvoiceFilter.and("billstatus", "=", "C");
        //获取单据及关联数据包
        String lxinvoiceField = "yrpg_sale_revenue/10000 salerevenueamount ,yrpg_period,org";
        // Revenue is divided by 10000 in the query, e.g. 250000 becomes 25. The revenue and
        // adjustment sets are scaled the same way, so the amounts can be added together.
        DataSet lxinvoiceDataSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_exp_accountbill", lxinvoiceField,
                new QFilter[] { lxinvoiceFilter }, null);
        // Summed per org and renamed lxsalerevenueamount, the column name the hospital-and-base
        // joins select.
        lxinvoiceDataSet = lxinvoiceDataSet.groupBy(new String[] { "org" })
                .sum("salerevenueamount").finish().select("org,salerevenueamount lxsalerevenueamount");

        return lxinvoiceDataSet;
    }
    /**
     * 获取办公室销售收入
     * @param saleteamlist
     * @param periodid
     * @return
     */
    private DataSet getCommercialInvoicingByOffice(ArrayList saleteamlist, long periodid) {
        //获取销售金额
        QFilter lxinvoiceFilter = new QFilter("yrpg_sale_team_code.name", "in", saleteamlist);
        lxinvoiceFilter.and("yrpg_period", "=", Long.valueOf(periodid));
        lxinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");
        lxinvoiceFilter.and("billstatus", "=", "C");
        //获取单据及关联数据包
        String lxinvoiceField = "yrpg_sale_revenue/10000 salerevenueamount ,yrpg_period,yrpg_office_code org,yrpg_office_code.name orgname";
        // Uses the same LX revenue as getCommercialInvoicing, but keyed by office code and
        // carrying the office name. That lets the full join supply a company name for offices
        // found only here.
        DataSet lxinvoiceDataSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_exp_accountbill", lxinvoiceField,
                new QFilter[] { lxinvoiceFilter }, null);
        // Grouping on both code and name gives one row per office.
        lxinvoiceDataSet = lxinvoiceDataSet.groupBy(new String[] { "org","orgname" })
                .sum("salerevenueamount").finish().select(new String[] { "org", "orgname", "salerevenueamount lxsalerevenueamount" });

        // The columns org, orgname and lxsalerevenueamount are the right-side names the office
        // full join selects.
        return lxinvoiceDataSet;
    }

    /**
     * 零售商业公司销售收入
     *
     * @param saleteamlist
     * @param periodid
     * @return
     */
    private DataSet getCommercialInvoicingByRetail(ArrayList saleteamlist, long periodid) {
        QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.name", "in", saleteamlist);
        invoiceFilter.and("yrpg_period", "=", Long.valueOf(periodid));
        // Retail commercial revenue reads FP bills rather than the LX bills used by the other two
        // paths.
        invoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_FP");
        invoiceFilter.and("billstatus", "=", "C");
        String invoiceField = "yrpg_sale_revenue/10000 salerevenueamount,yrpg_period,org";
        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_exp_accountbill", invoiceField,
                new QFilter[] { invoiceFilter }, null);
        // The summed column keeps the name salerevenueamount, which getRetailDataSet selects
        // directly.
        invoiceDataSet = invoiceDataSet.groupBy(new String[] { "org" }).sum("salerevenueamount").finish();

        return invoiceDataSet;
    }

    /**
     * 获取营业收入-基层
     *
     * @param saleteamlist
     * @param periodid
     * @return
     */
    private DataSet getSalesRevenue(ArrayList saleteamlist, long periodid) {
        QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.name", "in", saleteamlist);
        invoiceFilter.and("yrpg_period.id", "=", Long.valueOf(periodid));
        invoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");
        invoiceFilter.and("billstatus", "=", "C");
        // Each bill line is split by the sign of yrpg_qty: positive lines go to posgrossamount and
        // negative ones to neggrossamount, both as qty*price/10000. For example, qty 5 at price
        // 2000 gives 1, and qty -2 at price 2000 gives -0.4.
        String invoiceField = "yrpg_price1,case when yrpg_qty>0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as posgrossamount, case when yrpg_qty<0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as neggrossamount,yrpg_sale_team_code.number yrpg_sales_team,yrpg_period,org yrpg_provincial_company";

        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_exp_accountbill", invoiceField,
                new QFilter[] { invoiceFilter }, null);
        // nowmonthamount is the signed sum for each line; in that example the per-org total comes
        // to 1 + (-0.4) = 0.6.
        invoiceDataSet = invoiceDataSet.select(new String[] { "posgrossamount", "neggrossamount",
                "posgrossamount+neggrossamount as nowmonthamount", "yrpg_sales_team", "yrpg_provincial_company" });

        // Sums per provincial company (the bill org) and prefixes the columns with rev. Callers
        // join on yrpg_provincial_company and read only revnowmonthamount.
        invoiceDataSet = invoiceDataSet.groupBy(new String[] { "yrpg_provincial_company" }).sum("posgrossamount")
                .sum("neggrossamount").sum("nowmonthamount").finish()
                .select(new String[] { "posgrossamount revposgrossamount", "neggrossamount revneggrossamount",
                        "nowmonthamount revnowmonthamount", "yrpg_provincial_company" });

        return invoiceDataSet;
    }

    /**
     * 获取营业收入-办公室
     *
     * @param saleteamlist
     * @param periodid
     * @return
     */
    private DataSet getSalesRevenueByOffice(ArrayList saleteamlist, long periodid) {
        QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.name", "in", saleteamlist);
        invoiceFilter.and("yrpg_period.id", "=", Long.valueOf(periodid));
        invoiceFilter.and("billstatus", "=", "C");
        invoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_LX");
        // Uses the same sign split as getSalesRevenue, but the key is the office code and the
        // office name is carried along.
        String invoiceField = "yrpg_price1,case when yrpg_qty>0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as posgrossamount, case when yrpg_qty<0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as neggrossamount,yrpg_sale_team_code.number yrpg_sales_team,yrpg_period,yrpg_office_code yrpg_provincial_company,yrpg_office_code.name orgname";

        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_exp_accountbill", invoiceField,
                new QFilter[] { invoiceFilter }, null);
        invoiceDataSet = invoiceDataSet.select(new String[] { "posgrossamount", "neggrossamount",
                "posgrossamount+neggrossamount as nowmonthamount", "orgname", "yrpg_provincial_company" });

        // Renamed so the office key is called org, ready for the full join with
        // getAjustInvoicingByOffice.
        invoiceDataSet = invoiceDataSet.groupBy(new String[] { "yrpg_provincial_company", "orgname" })
                .sum("posgrossamount").sum("neggrossamount").sum("nowmonthamount").finish()
                .select(new String[] { "posgrossamount revposgrossamount", "neggrossamount revneggrossamount",
                        "nowmonthamount revnowmonthamount", "yrpg_provincial_company org", "orgname" });

        return invoiceDataSet;
    }

    /**
     * 获取零售营业收入
     *
     * @param saleteamlist
     * @param periodid
     * @return
     */
    private DataSet getActualRevenueByRetail(ArrayList saleteamlist, long periodid) {
        QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.name", "in", saleteamlist);
        invoiceFilter.and("yrpg_period", "=", Long.valueOf(periodid));
        invoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_FP");
        invoiceFilter.and("billstatus", "=", "C");
        // Lines are split by order type instead of sign: SO and YB go to posgrossamount and any
        // other type goes to neggrossamount, each as yrpg_amount1/10000 with its stored sign. For
        // example, an SO line of 50000 and another line of -10000 give 5 and -1, so nowmonthamount
        // is 4.
        String invoiceField = "case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_amount1/10000 else 0 end as posgrossamount, case when yrpg_ordertype!='SO' and  yrpg_ordertype!='YB' then yrpg_amount1/10000 else 0 end as neggrossamount,yrpg_period,org yrpg_org";

        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_exp_accountbill", invoiceField,
                new QFilter[] { invoiceFilter }, null);

        // Grouped per yrpg_org without renaming; getRetailDataSet joins on yrpg_org and reads
        // nowmonthamount.
        invoiceDataSet = invoiceDataSet
                .select(new String[] { "posgrossamount", "neggrossamount",
                        "posgrossamount+neggrossamount nowmonthamount", "yrpg_org" })
                .groupBy(new String[] { "yrpg_org" })
                .sum("posgrossamount").sum("neggrossamount").sum("nowmonthamount").finish();

        return invoiceDataSet;
    }

    /**
     * 获取实际销售调整额和当月调整额
     * @param saleteamlist
     * @param periodid
     * @return
     */
    private DataSet getAjustInvoicing(ArrayList saleteamlist, long periodid) {
        //返利
        QFilter lxinvoiceFilter = new QFilter("yrpg_sale_team_code.name", "in", saleteamlist);
        lxinvoiceFilter.and("yrpg_period", "=", Long.valueOf(periodid));
        lxinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        // The four queries in this method differ only in adjust type and output column. Types 01
        // and 07 feed lxadjustamount and lxlastadjustamount; types 02 and 03 feed
        // lxactadjustamount and lxactlastadjustamount.
        lxinvoiceFilter.and("yrpg_adjust_type", "=", "01");
        lxinvoiceFilter.and("billstatus", "=", "C");
        //获取单据及关联数据包
        String lxinvoiceField = "yrpg_adjust_amount/10000 lxadjustamount,yrpg_period,org";
        // Adjustment amounts are divided by 10000, the same scale as the revenue figures.
        DataSet lxinvoiceDataSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_exp_accountbill", lxinvoiceField,
                new QFilter[] { lxinvoiceFilter }, null);
        // Each leg is summed per org, so every join below matches at most one row on each side.
        lxinvoiceDataSet = lxinvoiceDataSet.groupBy(new String[] { "org" }).sum("lxadjustamount").finish();
        //折让
        QFilter lxlastinvoiceFilter = new QFilter("yrpg_sale_team_code.name", "in", saleteamlist);
        lxlastinvoiceFilter.and("yrpg_period", "=", Long.valueOf(periodid));
        lxlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxlastinvoiceFilter.and("yrpg_adjust_type", "=", "07");
        lxlastinvoiceFilter.and("billstatus", "=", "C");
        //获取单据及关联数据包
        String lxlastinvoiceField = "yrpg_adjust_amount/10000 lxlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxlastinvoiceDataSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_exp_accountbill", lxlastinvoiceField,
                new QFilter[] { lxlastinvoiceFilter }, null);
        lxlastinvoiceDataSet = lxlastinvoiceDataSet.groupBy(new String[] { "org" }).sum("lxlastadjustamount").finish();
        //返利折让合并
        lxinvoiceDataSet = lxinvoiceDataSet.fullJoin(lxlastinvoiceDataSet).on("org", "org")
                .select(new String[] { "lxadjustamount", "org" }, new String[] { "lxlastadjustamount", "org borg" }).finish();
        // The full join keeps orgs present in only one leg, and the CASE takes the left key,
        // falling back to the right one. For example, an org with a 07 row but no 01 row has org
        // null and borg set, so lxorg takes borg.
        lxinvoiceDataSet = lxinvoiceDataSet.select(new String[] { "lxadjustamount", "lxlastadjustamount",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS lxorg" });
        //实际返利
        QFilter lxactinvoiceFilter = new QFilter("yrpg_sale_team_code.name", "in", saleteamlist);
        lxactinvoiceFilter.and("yrpg_period", "=", Long.valueOf(periodid));
        lxactinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxactinvoiceFilter.and("yrpg_adjust_type", "=", "02");
        lxactinvoiceFilter.and("billstatus", "=", "C");
        //获取单据及关联数据包
        String lxactinvoiceField = "yrpg_adjust_amount/10000 lxactadjustamount ,yrpg_period,org";
        DataSet lxactinvoiceDataSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_exp_accountbill", lxactinvoiceField,
                new QFilter[] { lxactinvoiceFilter }, null);
        lxactinvoiceDataSet = lxactinvoiceDataSet.groupBy(new String[] { "org" }).sum("lxactadjustamount").finish();
        //实际折让
        QFilter lxactlastinvoiceFilter = new QFilter("yrpg_sale_team_code.name", "in", saleteamlist);
        lxactlastinvoiceFilter.and("yrpg_period", "=", Long.valueOf(periodid));
        lxactlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxactlastinvoiceFilter.and("yrpg_adjust_type", "=", "03");
        lxactlastinvoiceFilter.and("billstatus", "=", "C");
        //获取单据及关联数据包
        String lxactlastinvoiceField = "yrpg_adjust_amount/10000 lxactlastadjustamount ,yrpg_period,org";
        DataSet lxactlastinvoiceDataSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_exp_accountbill", lxactlastinvoiceField,
                new QFilter[] { lxactlastinvoiceFilter }, null);
        lxactlastinvoiceDataSet = lxactlastinvoiceDataSet.groupBy(new String[] { "org" }).sum("lxactlastadjustamount").finish();
        //实际返利和折让
        lxactinvoiceDataSet = lxactinvoiceDataSet.fullJoin(lxactlastinvoiceDataSet).on("org", "org")
                .select(new String[] { "lxactadjustamount", "org" }, new String[] { "lxactlastadjustamount", "org borg" }).finish();
        // Merges the two actual legs the same way, under the key lxactorg.
        lxactinvoiceDataSet = lxactinvoiceDataSet.select(new String[] { "lxactadjustamount", "lxactlastadjustamount",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS lxactorg" });
        //合并后增加字段
        lxactinvoiceDataSet = lxactinvoiceDataSet.fullJoin(lxinvoiceDataSet).on("lxactorg", "lxorg")
                .select(new String[] { "lxactadjustamount", "lxactlastadjustamount", "lxactorg" }, new String[] { "lxadjustamount", "lxlastadjustamount", "lxorg" }).finish();
        // The final full join combines both pairs, so an org with any of the four adjustment types
        // gets one row. The key prefers lxorg and falls back to lxactorg; it is named org for the
        // callers' left join.
        lxactinvoiceDataSet = lxactinvoiceDataSet.select(new String[] { "lxactadjustamount", "lxactlastadjustamount", "lxadjustamount", "lxlastadjustamount",
                "CASE  WHEN lxorg IS NULL THEN lxactorg  ELSE lxorg  END AS org" });

        return lxactinvoiceDataSet;
    }
    /**
     * 获取零售调整额和当月调整额
     * @param saleteamlist
     * @param periodid
     * @return
     */
    private DataSet getAjustInvoicingByRetail(ArrayList saleteamlist, long periodid) {
        //返利
        QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.name", "in", saleteamlist);
        invoiceFilter.and("yrpg_period", "=", Long.valueOf(periodid));
        invoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        // Retail uses types 04 and 08 for adjustamount and lastadjustamount, and types 05 and 06
        // for the two actual columns.
        invoiceFilter.and("yrpg_adjust_type", "=", "04");
        invoiceFilter.and("billstatus", "=", "C");
        String invoiceField = "yrpg_adjust_amount/10000 adjustamount ,yrpg_period,org";
        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_exp_accountbill", invoiceField,
                new QFilter[] { invoiceFilter }, null);
        // Summed per org, like every leg here, so each full join pairs at most one row per side.
        invoiceDataSet = invoiceDataSet.groupBy(new String[] { "org" }).sum("adjustamount").finish();
        //折让
        QFilter lastinvoiceFilter = new QFilter("yrpg_sale_team_code.name", "in", saleteamlist);
        lastinvoiceFilter.and("yrpg_period", "=", Long.valueOf(periodid));
        lastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lastinvoiceFilter.and("yrpg_adjust_type", "=", "08");
        lastinvoiceFilter.and("billstatus", "=", "C");
        String lastinvoiceField = "yrpg_adjust_amount/10000 lastadjustamount,yrpg_period,org";
        DataSet lastinvoiceDataSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_exp_accountbill", lastinvoiceField,
                new QFilter[] { lastinvoiceFilter }, null);
        lastinvoiceDataSet = lastinvoiceDataSet.groupBy(new String[] { "org" }).sum("lastadjustamount").finish();
        //返利折让合并
        invoiceDataSet = invoiceDataSet.fullJoin(lastinvoiceDataSet).on("org", "org")
                .select(new String[] { "adjustamount", "org" }, new String[] { "lastadjustamount", "org borg" }).finish();
        // The merged key keeps the name org, so the next full join can match on org directly.
        invoiceDataSet = invoiceDataSet.select(new String[] { "adjustamount", "lastadjustamount",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org" });
        //实际返利
        QFilter actinvoiceFilter = new QFilter("yrpg_sale_team_code.name", "in", saleteamlist);
        actinvoiceFilter.and("yrpg_period", "=", Long.valueOf(periodid));
        actinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        actinvoiceFilter.and("yrpg_adjust_type", "=", "05");
        actinvoiceFilter.and("billstatus", "=", "C");
        String actinvoiceField = "yrpg_adjust_amount/10000 actadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet actinvoiceDataSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_exp_accountbill", actinvoiceField,
                new QFilter[] { actinvoiceFilter }, null);
        // The actual rebate leg is summed per org, like the other legs, so each org yields one row.
        actinvoiceDataSet = actinvoiceDataSet.groupBy(new String[] { "org" }).sum("actadjustamount").finish();
        //实际折让
        QFilter actlastinvoiceFilter = new QFilter("yrpg_sale_team_code.name", "in", saleteamlist);
        actlastinvoiceFilter.and("yrpg_period", "=", Long.valueOf(periodid));
        actlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        actlastinvoiceFilter.and("yrpg_adjust_type", "=", "06");
        actlastinvoiceFilter.and("billstatus", "=", "C");
        String actlastinvoiceField = "yrpg_adjust_amount/10000 actlastadjustamount,yrpg_period,org";
        DataSet actlastinvoiceDataSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_exp_accountbill", actlastinvoiceField,
                new QFilter[] { actlastinvoiceFilter }, null);
        actlastinvoiceDataSet = actlastinvoiceDataSet.groupBy(new String[] { "org" }).sum("actlastadjustamount").finish();
        //实际返利折让
        actinvoiceDataSet = actinvoiceDataSet.fullJoin(actlastinvoiceDataSet).on("org", "org")
                .select(new String[] { "actadjustamount", "org" }, new String[] { "actlastadjustamount", "org borg" }).finish();
        // Merges the two actual legs with the same key fallback.
        actinvoiceDataSet = actinvoiceDataSet.select(new String[] { "actadjustamount", "actlastadjustamount",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org" });
        //返利与实际返利合并
        invoiceDataSet = invoiceDataSet.fullJoin(actinvoiceDataSet).on("org", "org")
                .select(new String[] { "adjustamount", "lastadjustamount", "org" }, new String[] { "actadjustamount", "actlastadjustamount", "org borg" }).finish();
        // Final rows hold all four amounts per org. An org missing from one leg still appears,
        // with nothing in that leg's columns.
        invoiceDataSet = invoiceDataSet.select(new String[] { "adjustamount", "lastadjustamount", "actadjustamount", "actlastadjustamount",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org" });
        return invoiceDataSet;
    }
    /**
     * 获取办公室实际销售调整额和当月调整额
     * @param saleteamlist
     * @param periodid
     * @return
     */
    private DataSet getAjustInvoicingByOffice(ArrayList saleteamlist, long periodid) {
        //返利
        QFilter lxinvoiceFilter = new QFilter("yrpg_sale_team_code.name", "in", saleteamlist);
        lxinvoiceFilter.and("yrpg_period", "=", Long.valueOf(periodid));
        lxinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        // Uses the same adjust types as getAjustInvoicing (01, 07, 02 and 03), but keyed by office
        // code, with the office name carried through each join.
        lxinvoiceFilter.and("yrpg_adjust_type", "=", "01");
        lxinvoiceFilter.and("billstatus", "=", "C");
        //获取单据及关联数据包
        String lxinvoiceField = "yrpg_adjust_amount/10000 lxadjustamount,yrpg_period,yrpg_office_code org,yrpg_office_code.name orgname";
        DataSet lxinvoiceDataSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_exp_accountbill", lxinvoiceField,
                new QFilter[] { lxinvoiceFilter }, null);
        // Grouped by code and name, so each office yields one row per leg.
        lxinvoiceDataSet = lxinvoiceDataSet.groupBy(new String[] { "org","orgname" }).sum("lxadjustamount").finish();
        //折让
        QFilter lxlastinvoiceFilter = new QFilter("yrpg_sale_team_code.name", "in", saleteamlist);
        lxlastinvoiceFilter.and("yrpg_period", "=", Long.valueOf(periodid));
        lxlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxlastinvoiceFilter.and("yrpg_adjust_type", "=", "07");
        lxlastinvoiceFilter.and("billstatus", "=", "C");
        //获取单据及关联数据包
        String lxlastinvoiceField = "yrpg_adjust_amount/10000 lxlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,yrpg_office_code org,yrpg_office_code.name orgname";
        DataSet lxlastinvoiceDataSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_exp_accountbill", lxlastinvoiceField,
                new QFilter[] { lxlastinvoiceFilter }, null);
        lxlastinvoiceDataSet = lxlastinvoiceDataSet.groupBy(new String[] { "org","orgname"}).sum("lxlastadjustamount").finish();
        //返利折让合并
        lxinvoiceDataSet = lxinvoiceDataSet.fullJoin(lxlastinvoiceDataSet).on("org", "org")
                .select(new String[] { "lxadjustamount", "org","orgname" }, new String[] { "lxlastadjustamount", "org borg","orgname borgname" }).finish();
        // Both the key and the name fall back to the right side when the left side is missing.
        lxinvoiceDataSet = lxinvoiceDataSet.select(new String[] { "lxadjustamount", "lxlastadjustamount",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS lxorg","CASE  WHEN orgname IS NULL THEN borgname  ELSE orgname  END AS lxorgname" });
        //实际返利
        QFilter lxactinvoiceFilter = new QFilter("yrpg_sale_team_code.name", "in", saleteamlist);
        lxactinvoiceFilter.and("yrpg_period", "=", Long.valueOf(periodid));
        lxactinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxactinvoiceFilter.and("yrpg_adjust_type", "=", "02");
        lxactinvoiceFilter.and("billstatus", "=", "C");
        //获取单据及关联数据包
        String lxactinvoiceField = "yrpg_adjust_amount/10000 lxactadjustamount ,yrpg_period,yrpg_office_code org,yrpg_office_code.name orgname";
        DataSet lxactinvoiceDataSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_exp_accountbill", lxactinvoiceField,
                new QFilter[] { lxactinvoiceFilter }, null);
        lxactinvoiceDataSet = lxactinvoiceDataSet.groupBy(new String[] { "org","orgname"  }).sum("lxactadjustamount").finish();
        //实际折让
        QFilter lxactlastinvoiceFilter = new QFilter("yrpg_sale_team_code.name", "in", saleteamlist);
        lxactlastinvoiceFilter.and("yrpg_period", "=", Long.valueOf(periodid));
        lxactlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
        lxactlastinvoiceFilter.and("yrpg_adjust_type", "=", "03");
        lxactlastinvoiceFilter.and("billstatus", "=", "C");
        //获取单据及关联数据包
        String lxactlastinvoiceField = "yrpg_adjust_amount/10000 lxactlastadjustamount ,yrpg_period,yrpg_office_code org,yrpg_office_code.name orgname";
        DataSet lxactlastinvoiceDataSet = QueryServiceHelper.queryDataSet(this.algoKey, "yrpg_exp_accountbill", lxactlastinvoiceField,
                new QFilter[] { lxactlastinvoiceFilter }, null);
        lxactlastinvoiceDataSet = lxactlastinvoiceDataSet.groupBy(new String[] { "org","orgname"  }).sum("lxactlastadjustamount").finish();
        //实际返利和折让
        lxactinvoiceDataSet = lxactinvoiceDataSet.fullJoin(lxactlastinvoiceDataSet).on("org", "org")
                .select(new String[] { "lxactadjustamount", "org","orgname" }, new String[] { "lxactlastadjustamount", "org borg","orgname borgname" }).finish();
        // The actual legs are merged with the same key-and-name fallback, named lxactorg and
        // lxactorgname.
        lxactinvoiceDataSet = lxactinvoiceDataSet.select(new String[] { "lxactadjustamount", "lxactlastadjustamount",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS lxactorg","CASE  WHEN orgname IS NULL THEN borgname  ELSE orgname  END AS lxactorgname" });
        //合并后增加字段
        lxactinvoiceDataSet = lxactinvoiceDataSet.fullJoin(lxinvoiceDataSet).on("lxactorg", "lxorg")
                .select(new String[] { "lxactadjustamount", "lxactlastadjustamount", "lxactorg","lxactorgname" }
                        , new String[] { "lxadjustamount", "lxlastadjustamount", "lxorg","lxorgname" }).finish();
        // Names the merged key and name org and orgname, the right-side columns
        // getHospitalAndBaseDataSetByOffice selects.
        lxactinvoiceDataSet = lxactinvoiceDataSet.select(new String[] { "lxactadjustamount", "lxactlastadjustamount", "lxadjustamount", "lxlastadjustamount",
                "CASE  WHEN lxorg IS NULL THEN lxactorg  ELSE lxorg  END AS org","CASE  WHEN lxorgname IS NULL THEN lxactorgname  ELSE lxorgname  END AS orgname" });

        return lxactinvoiceDataSet;
    }

    /**
     * 获取实时期间
     * @return
     */
    public DynamicObject getPeriod() {

        // 通过当前日期获取期间：
        // 1.开始日期<=date<=结束日期 2.非调整期间 3.期间类型为营销期间
        Calendar calendar = Calendar.getInstance();//日历类
        // Takes the current moment, which the returned period must contain.
        calendar.setTime(new Date());
        // begindate must be on or before now and enddate on or after it, so the period spans the
        // moment the task runs.
        QFilter startQf = new QFilter("begindate", "<=", calendar.getTime());
        QFilter endQf = new QFilter("enddate", ">=", calendar.getTime());
        // Only periods whose type is named 营销期间 and whose adjustment flag is '0' qualify.
        QFilter typeQf = new QFilter("periodtype.name", "=", "营销期间");
        QFilter isadjustQf = new QFilter("isadjustperiod", "=", '0');

        // 只取id,periodyear两个字段
        DynamicObject period = BusinessDataServiceHelper.loadSingle("bd_period",
                "id,periodyear",
                new QFilter[] { startQf, endQf, typeQf, isadjustQf });
        // Only id and periodyear are loaded, and these are the two fields the callers read.
        return period;
    }
}
