/*
 * Builds one sales daily report bill (yrpg_exp_sale_kpdailybill) per clock hour and fills its
 * hospital-and-base, retail and office grids from target, invoice, revenue and adjustment data.
 * execute works out the run moment and the current marketing period, collects this year's closed
 * period ids into periodHistory, and sums opening amounts per org into data sets held in fields
 * before any grid is built. dealBill then fills the grids in that order, each through a chain of a
 * get...DataSet builder, the day and month comparison lookups and a compare...DataSet method. The
 * office chain empties periodHistory and leaves only the current period, so it has to run last. A
 * bill is created and saved only when none exists yet for the current clock hour.
 */
package yrpg.slm.exp.task.saleDailyTasks;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;

/**
 * 销售部日报 -- 目标管理 -- 日报 -- 逻辑汇总，生成汇总的原始数据
 */
public class SaleKpDailyRptSourceSummaryTask extends AbstractTask implements Plugin {
    private Boolean isWrite = false;

    /**
     * Opening totals per org for the whole-country grouping: kp_amount and cx_amount summed over
     * every period in periodHistory. execute builds it, and compareHBDataSet joins it to give the
     * yrpg_year_acc_t_* columns.
     */
    private DataSet ds_total_qc = null; // 全国
    /**
     * Opening totals per org for the hospital grouping, read from the yrpg_entry_h grid.
     * compareHBDataSet joins it to give yrpg_year_acc_h_*.
     */
    private DataSet ds_hospital_qc = null;//医院口
    /**
     * Opening totals per org for the base grouping, read from the yrpg_entry_b grid.
     * compareHBDataSet joins it to give yrpg_year_acc_b_*.
     */
    private DataSet ds_base_qc = null; // 基层与支渠道
    /**
     * Opening totals per company for retail, read from the yrpg_entry_r grid. compareRetailDataSet
     * joins it by company before summing per part.
     */
    private DataSet ds_retail_qc = null; // 零售口
    private DataSet ds_office_qc = null;
    /**
     * Class name passed as the algo key to the QueryServiceHelper.queryDataSet calls that use this
     * field. The comparison lookups pass the same class name directly, so every query of a run
     * carries the same key.
     */
    private final String algoKey = this.getClass().getName();
    /**
     * Current marketing period. execute sets it before dealBill runs, and the data set builders
     * read its id and periodyear. Nothing below works until it is set.
     */
    private DynamicObject period=null;         // 当前期间
    /**
     * Ids of this year's closed, non-adjustment marketing periods plus the current one. It filters
     * the opening queries, and its size is the month count in the accumulated-rate divisors.
     * getDataSetByOffice clears it and puts back only the current id, so any read after the office
     * grid is built sees a single id.
     */
    private Set<Long> periodHistory = null;
    private static final Log log = LogFactory.getLog(SaleKpDailyRptSourceSummaryTask.class);


    /**
     * Scheduler entry point. It works out the run moment, loads the period type numbered YXQJ and
     * asks CommonUtils for the current period of that type. It then prepares periodHistory and the
     * four opening data sets, which compareHBDataSet and compareRetailDataSet read as fields. If a
     * bill already exists in the current clock hour, nothing is written. Otherwise a new bill is
     * numbered, filled by dealBill and saved.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Every failure in this method is logged and rethrown, so the scheduler sees the task
        // fail.
        try{

        // SimpleDateFormat parses in the JVM default time zone, so a replayed nowDate is read as
        // local time. The Calendar hour-window math below works in the same zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        // nowDate lets a run be replayed for a given moment. It must match yyyy-MM-dd HH:mm:ss. If
        // it does not parse, the outer catch logs and rethrows the exception and the run produces nothing.
        if (map.get("nowDate") != null) {
            try {
                // The cast expects the parameter to be a String. Any other type throws
                // ClassCastException, which the outer catch logs and rethrows like a parse
                // failure.
                date = sdf.parse((String) map.get("nowDate"));
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        } else {
            // Without nowDate the run uses the current clock time, so the hour window and the
            // comparison bills are picked relative to now.
            date = new Date();
        }

        // Looks the period type up by its number. Only the first match's id is used below.
        DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type",
                "id,number",new QFilter[] {new QFilter("number", "=", "YXQJ")});
        // This throws if no period type has number YXQJ. The catch below logs and rethrows it, so
        // the run fails without a bill.
        long periodtypeid = periodtype[0].getLong("id");

        // The current period is chosen from the run date and this period type. Its id joins
        // periodHistory, and its periodyear sets the target year in getIndex and getIndexByOffice.
        period = CommonUtils.getPeriodByDate(date,null,periodtypeid);

            DynamicObject dailybill = null;
            List<DynamicObject> list = new ArrayList<>();

        // getPeriodList returns the periods of the run year that ended before the run moment.
        // Adding the current id makes the set count the months so far. Example: a run in the
        // fourth period with three periods closed gives four ids, so monthcount is 4 in the
        // accumulated-rate divisors. Because it is a HashSet, adding an id that is already there
        // changes nothing.
        periodHistory = getPeriodList(date);
        periodHistory.add(period.getLong("id"));

        // The four opening sets must be built after periodHistory is complete, because
        // getQCDataSet filters yrpg_period with it. Each select string names one entry grid of
        // yrpg_exp_primarydatabill and maps it to org, kp_amount and cx_amount.
        ds_total_qc = getQCDataSet(ds_total_qc, "yrpg_entry_t.yrpg_org_t org,yrpg_entry_t.yrpg_kp_t kp_amount,yrpg_entry_t.yrpg_cx_t cx_amount");
        ds_hospital_qc = getQCDataSet(ds_hospital_qc, "yrpg_entry_h.yrpg_org_h org,yrpg_entry_h.yrpg_kp_h kp_amount,yrpg_entry_h.yrpg_cx_h cx_amount");
        ds_base_qc = getQCDataSet(ds_base_qc, "yrpg_entry_b.yrpg_org_b org,yrpg_entry_b.yrpg_kp_b kp_amount,yrpg_entry_b.yrpg_cx_b cx_amount");
        ds_retail_qc = getQCDataSet(ds_retail_qc, "yrpg_entry_r.yrpg_org_r org,yrpg_entry_r.yrpg_kp_r kp_amount,yrpg_entry_r.yrpg_cx_r cx_amount");

            // 查询当前整点小时内是否已生成过日报
        int hour = date.getHours();


        // Lower bound: the start of the run's clock hour, e.g. 14:37:12 becomes 14:00:00.000.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY,hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Upper bound: the start of the next hour. For hour 23, HOUR_OF_DAY 24 is rolled by the
        // lenient Calendar to 00:00 of the next day, so the last hour of a day still gets a
        // one-hour window.
        Calendar calendar2 = Calendar.getInstance();
        calendar2.setTime(date);
        calendar2.set(Calendar.HOUR_OF_DAY,hour + 1);
        calendar2.set(Calendar.MINUTE, 0);
        calendar2.set(Calendar.SECOND, 0);
        calendar2.set(Calendar.MILLISECOND, 0);

        // Half-open window from the hour start up to, but not including, the next hour. A bill
        // stamped exactly on the next hour falls into the next run's window.
        QFilter dateQFilter = new QFilter("yrpg_date", ">=",  calendar.getTime());
        QFilter enddateQFilter = new QFilter("yrpg_date", "<",  calendar2.getTime());
            // Any bill found in the window means this hour is already done. dailybill then stays
            // null and the run ends without saving.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("yrpg_exp_sale_kpdailybill", new QFilter[]{dateQFilter,enddateQFilter});
            if (obj == null){//说明没生成过这个日期的数据
                // New bill: the number comes from the code rule bound to this entity. The rule is
                // looked up with the new object, so rule fields can read its values.
                dailybill = BusinessDataServiceHelper.newDynamicObject("yrpg_exp_sale_kpdailybill");
                CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dailybill.getDataEntityType().getName(), dailybill, null);
                String billno = CodeRuleServiceHelper.getNumber(codeRule,dailybill);
                dailybill.set("billno", billno);

                // The bill is saved straight in status C and stamped with the run moment. Later
                // runs' day and month lookups filter on yrpg_date, so they can pick it up as a
                // comparison source.
                dailybill.set("billstatus", "C");
                dailybill.set("yrpg_date",date);
                // dealBill adds the three entry grids to this object and returns the same object.
                dailybill = dealBill(dailybill,date);

            }
            // Only the new-bill branch sets dailybill, so this save runs at most once per run and
            // never touches an existing bill.
            if (dailybill!=null){
                list.add(dailybill);
                SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
            }

        }catch (Exception e){
            // Only the message goes to the log; printStackTrace sends the full trace to standard
            // error.
            log.error(e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(e);
        }finally {
            // Runs whether or not building succeeded, so the opening sets are released even when a
            // query in dealBill throws. Sets not yet built are still null at this point.
            CommonUtils.closeDataSets(ds_total_qc, ds_hospital_qc, ds_base_qc, ds_retail_qc);
        }
    }

    /**
     * Fills the three grids of a new bill from the computed data sets. Each grid takes its entry
     * type from its collection, builds one entry per row through the matching set...Entry method,
     * and closes its data sets after the loop. The office block must stay last:
     * getOfficeDataSetAfterCompare passes periodHistory down to getDataSetByOffice, which clears
     * it, while the two blocks above still read its size as the month count. Entries are only
     * added in memory; execute saves the bill.
     */
    private DynamicObject dealBill(DynamicObject dailybill,Date date) {
        //医院口 . 商业
        DynamicObjectCollection HBcll = dailybill.getDynamicObjectCollection("yrpg_entry_hosandbase");
        DynamicObjectType HdynamicObjectType = HBcll.getDynamicObjectType();
        // Rows carry org plus the _t, _h and _b amount, target, rate, comparison and year-to-date
        // columns from the last select of compareHBDataSet.
        DataSet ds_hospitalAndBase = getHBDataSetAfterCompare(period, periodHistory,date);

        // The loop runs over a copy. Both the copy and the source are closed once it ends.
        DataSet ds_hbCopy = ds_hospitalAndBase.copy();
        Iterator iterator_hb = ds_hbCopy.iterator();
        while (iterator_hb.hasNext()){
            Row row = (Row) iterator_hb.next();
            DynamicObject HBobject = setHospitalAndBaseEntry(row, HdynamicObjectType);
            HBcll.add(HBobject);
        }
        ds_hbCopy.close();
        ds_hospitalAndBase.close();

        DynamicObjectCollection retailcll = dailybill.getDynamicObjectCollection("yrpg_entry_retail");
        DynamicObjectType RdynamicObjectType = retailcll.getDynamicObjectType();
        // Retail rows are keyed by the configured part, not by company, because
        // compareRetailDataSet renames part to org.
        DataSet ds_Retail = getRetailDataSetAfterCompare(period, periodHistory,date);

        // Same copy, iterate and close pattern as the hospital-and-base grid.
        DataSet ds_RetailCopy = ds_Retail.copy();
        Iterator iterator_Retail = ds_RetailCopy.iterator();
        while (iterator_Retail.hasNext()){
            Row row = (Row) iterator_Retail.next();
            DynamicObject retailobject = setRetailEntry(row, RdynamicObjectType);
            retailcll.add(retailobject);
        }
        ds_RetailCopy.close();
        ds_Retail.close();

        DynamicObjectCollection officecll = dailybill.getDynamicObjectCollection("yrpg_entry_office");
        DynamicObjectType OdynamicObjectType = officecll.getDynamicObjectType();
        // Reached while periodHistory still holds every period. After this call it holds only the
        // current period id.
        DataSet ds_Office = getOfficeDataSetAfterCompare(period, periodHistory,date);

        // Office rows with a null org were already removed in getOfficeDataSetAfterCompare, so
        // every entry built here has an org.
        DataSet ds_OfficeCopy = ds_Office.copy();
        Iterator iterator_Office = ds_OfficeCopy.iterator();
        while (iterator_Office.hasNext()){
            Row row = (Row) iterator_Office.next();
            DynamicObject officeobject = setOfficeEntry(row, OdynamicObjectType);
            officecll.add(officeobject);
        }
        ds_OfficeCopy.close();
        ds_Office.close();


        return dailybill;
    }

    /**
     * Empties the hospital-and-base, retail and office grids of a bill and saves it. It saves only
     * when at least one grid had rows, so a bill whose three grids are already empty causes no
     * save. Calling removeAll with the collection itself clears every row of that grid.
     */
    private void deleteEntry(DynamicObject obj) {
        List<DynamicObject> list = new ArrayList<>();
        Boolean isClearEntry = false; // 是否清空
        DynamicObjectCollection HBcll = obj.getDynamicObjectCollection("yrpg_entry_hosandbase");
        if (HBcll.size() > 0) {
            HBcll.removeAll(HBcll);
            isClearEntry = true;
        }

        DynamicObjectCollection retailcll = obj.getDynamicObjectCollection("yrpg_entry_retail");
        if (retailcll.size() > 0) {
            retailcll.removeAll(retailcll);
            isClearEntry = true;
        }


        DynamicObjectCollection officecll = obj.getDynamicObjectCollection("yrpg_entry_office");
        if (officecll.size() > 0) {
            officecll.removeAll(officecll);
            isClearEntry = true;
        }

        if(isClearEntry) {
            list.add(obj);
            SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
        }
    }

    /**
     * Same clearing pattern for the yrpg_entry_h, yrpg_entry_b, yrpg_entry_t and yrpg_entry_r
     * grids, the grid names that getQCDataSet sums from yrpg_exp_primarydatabill. It saves only
     * when one of the four had rows.
     */
    private void deleteSumEntry(DynamicObject obj) {
        List<DynamicObject> list = new ArrayList<>();
        Boolean isClearEntry = false; // 是否清空
        DynamicObjectCollection Hcll = obj.getDynamicObjectCollection("yrpg_entry_h");
        if (Hcll.size() > 0) {
            Hcll.removeAll(Hcll);
            isClearEntry = true;
        }

        DynamicObjectCollection Bcll = obj.getDynamicObjectCollection("yrpg_entry_b");
        if (Bcll.size() > 0) {
            Bcll.removeAll(Bcll);
            isClearEntry = true;
        }

        DynamicObjectCollection HBcll = obj.getDynamicObjectCollection("yrpg_entry_t");
        if (HBcll.size() > 0) {
            HBcll.removeAll(HBcll);
            isClearEntry = true;
        }


        DynamicObjectCollection rcll = obj.getDynamicObjectCollection("yrpg_entry_r");
        if (rcll.size() > 0) {
            rcll.removeAll(rcll);
            isClearEntry = true;
        }

        if(isClearEntry) {
            list.add(obj);
            SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
        }
    }

    /**
     * Queries yrpg_exp_primarydatabill for bills whose yrpg_period is in periodHistory, reads one
     * entry grid through the org, kp_amount and cx_amount aliases in selectField, and sums both
     * amounts per org. The ds argument is replaced by the query result, so the returned set
     * depends only on selectField and periodHistory. Example: an org with kp 10 in one period and
     * 15 in another gives one row with kp_amount 25.
     */
    private DataSet getQCDataSet(DataSet ds, String selectField) {
        ds = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_primarydatabill", selectField, new QFilter[]{
                new QFilter("yrpg_period", "in", periodHistory)},null);
        return ds.groupBy(new String[] { "org" }).sum("kp_amount").sum("cx_amount").finish();
    }

    /**
     * Copies one compareHBDataSet row into a new entry of the given type. The row column names
     * must match that method's last select exactly. The rate columns are read as yrpg_rate_kp_t
     * and written to yrpg_rate_t_kp, so reader and field names use different word orders. The
     * targets come from the monthindex_* columns.
     */
    public DynamicObject setHospitalAndBaseEntry(Row row, DynamicObjectType dynamicObjectType) {
        DynamicObject dailyrptBill = new DynamicObject(dynamicObjectType);
        // org is the long id carried through from the org list built in getDataSet.
        dailyrptBill.set("yrpg_org", row.getLong("org"));
        dailyrptBill.set("yrpg_monthindex_t", row.getBigDecimal("monthindex_t"));
        dailyrptBill.set("yrpg_amount_t_kp", row.getBigDecimal("yrpg_amount_t_kp"));
        dailyrptBill.set("yrpg_rate_t_kp", row.getBigDecimal("yrpg_rate_kp_t"));
        dailyrptBill.set("yrpg_compare_t_y_kp", row.getBigDecimal("yrpg_compare_t_y_kp"));
        dailyrptBill.set("yrpg_compare_t_lm_kp", row.getBigDecimal("yrpg_compare_t_lm_kp"));
        dailyrptBill.set("yrpg_accrate_t_kp", row.getBigDecimal("yrpg_accrate_t_kp"));

        dailyrptBill.set("yrpg_amount_t_cx", row.getBigDecimal("yrpg_amount_t_cx"));
        dailyrptBill.set("yrpg_rate_t_cx", row.getBigDecimal("yrpg_rate_cx_t"));
        dailyrptBill.set("yrpg_compare_t_y_cx", row.getBigDecimal("yrpg_compare_t_y_cx"));
        dailyrptBill.set("yrpg_compare_t_lm_cx", row.getBigDecimal("yrpg_compare_t_lm_cx"));
        dailyrptBill.set("yrpg_accrate_t_cx", row.getBigDecimal("yrpg_accrate_t_cx"));

        // The _x columns hold the sykpxse and cxxse totals, the second amount pair of each
        // grouping. The _lm_*_x fields are their month-on-month ratios.
        dailyrptBill.set("yrpg_amount_t_kp_x", row.getBigDecimal("yrpg_amount_t_kp_x"));
        dailyrptBill.set("yrpg_compare_t_lm_kp_x", row.getBigDecimal("yrpg_compare_t_lm_kp_x"));

        dailyrptBill.set("yrpg_amount_t_cx_x", row.getBigDecimal("yrpg_amount_t_cx_x"));
        dailyrptBill.set("yrpg_compare_t_lm_cx_x", row.getBigDecimal("yrpg_compare_t_lm_cx_x"));

        // Year-to-date totals: the opening sums from yrpg_exp_primarydatabill plus this period's
        // revenue, added in compareHBDataSet.
        dailyrptBill.set("yrpg_year_acc_t_kp", row.getBigDecimal("yrpg_year_acc_t_kp"));
        dailyrptBill.set("yrpg_year_acc_t_cx", row.getBigDecimal("yrpg_year_acc_t_cx"));


        //医院口
        dailyrptBill.set("yrpg_monthindex_h", row.getBigDecimal("monthindex_h"));
        dailyrptBill.set("yrpg_amount_h_kp", row.getBigDecimal("yrpg_amount_h_kp"));
        dailyrptBill.set("yrpg_rate_h_kp", row.getBigDecimal("yrpg_rate_kp_h"));
        dailyrptBill.set("yrpg_compare_h_y_kp", row.getBigDecimal("yrpg_compare_h_y_kp"));
        dailyrptBill.set("yrpg_compare_h_lm_kp", row.getBigDecimal("yrpg_compare_h_lm_kp"));
        dailyrptBill.set("yrpg_accrate_h_kp", row.getBigDecimal("yrpg_accrate_h_kp"));

        dailyrptBill.set("yrpg_amount_h_cx", row.getBigDecimal("yrpg_amount_h_cx"));
        dailyrptBill.set("yrpg_rate_h_cx", row.getBigDecimal("yrpg_rate_cx_h"));
        dailyrptBill.set("yrpg_compare_h_y_cx", row.getBigDecimal("yrpg_compare_h_y_cx"));
        dailyrptBill.set("yrpg_compare_h_lm_cx", row.getBigDecimal("yrpg_compare_h_lm_cx"));
        dailyrptBill.set("yrpg_accrate_h_cx", row.getBigDecimal("yrpg_accrate_h_cx"));

        dailyrptBill.set("yrpg_amount_h_kp_x", row.getBigDecimal("yrpg_amount_h_kp_x"));
        dailyrptBill.set("yrpg_compare_h_lm_kp_x", row.getBigDecimal("yrpg_compare_h_lm_kp_x"));

        dailyrptBill.set("yrpg_amount_h_cx_x", row.getBigDecimal("yrpg_amount_h_cx_x"));
        dailyrptBill.set("yrpg_compare_h_lm_cx_x", row.getBigDecimal("yrpg_compare_h_lm_cx_x"));

        dailyrptBill.set("yrpg_year_acc_h_kp", row.getBigDecimal("yrpg_year_acc_h_kp"));
        dailyrptBill.set("yrpg_year_acc_h_cx", row.getBigDecimal("yrpg_year_acc_h_cx"));

        //基层与支渠道
        dailyrptBill.set("yrpg_monthindex_b", row.getBigDecimal("monthindex_b"));
        dailyrptBill.set("yrpg_amount_b_kp", row.getBigDecimal("yrpg_amount_b_kp"));
        dailyrptBill.set("yrpg_rate_b_kp", row.getBigDecimal("yrpg_rate_kp_b"));
        dailyrptBill.set("yrpg_compare_b_y_kp", row.getBigDecimal("yrpg_compare_b_y_kp"));
        dailyrptBill.set("yrpg_compare_b_lm_kp", row.getBigDecimal("yrpg_compare_b_lm_kp"));
        dailyrptBill.set("yrpg_accrate_b_kp", row.getBigDecimal("yrpg_accrate_b_kp"));

        dailyrptBill.set("yrpg_amount_b_cx", row.getBigDecimal("yrpg_amount_b_cx"));
        dailyrptBill.set("yrpg_rate_b_cx", row.getBigDecimal("yrpg_rate_cx_b"));
        dailyrptBill.set("yrpg_compare_b_y_cx", row.getBigDecimal("yrpg_compare_b_y_cx"));
        dailyrptBill.set("yrpg_compare_b_lm_cx", row.getBigDecimal("yrpg_compare_b_lm_cx"));
        dailyrptBill.set("yrpg_accrate_b_cx", row.getBigDecimal("yrpg_accrate_b_cx"));

        dailyrptBill.set("yrpg_amount_b_kp_x", row.getBigDecimal("yrpg_amount_b_kp_x"));
        dailyrptBill.set("yrpg_compare_b_lm_kp_x", row.getBigDecimal("yrpg_compare_b_lm_kp_x"));

        dailyrptBill.set("yrpg_amount_b_cx_x", row.getBigDecimal("yrpg_amount_b_cx_x"));
        dailyrptBill.set("yrpg_compare_b_lm_cx_x", row.getBigDecimal("yrpg_compare_b_lm_cx_x"));

        dailyrptBill.set("yrpg_year_acc_b_kp", row.getBigDecimal("yrpg_year_acc_b_kp"));
        dailyrptBill.set("yrpg_year_acc_b_cx", row.getBigDecimal("yrpg_year_acc_b_cx"));

        return dailyrptBill;
    }

    /**
     * Maps one compareRetailDataSet row into a retail entry. org here is the part value from
     * yrpg_exp_saledaily_retail, so one entry covers every company under that part. Rows arrive
     * ordered by range ascending, which sets the order of the entries in the grid.
     */
    public DynamicObject setRetailEntry(Row row, DynamicObjectType dynamicObjectType) {
        DynamicObject dailyrptBill = new DynamicObject(dynamicObjectType);

        dailyrptBill.set("yrpg_org_r", row.getLong("org"));
        // The target is the sum of the companies' monthindex within the part. Companies from
        // getDataSetZYDS add a null target.
        dailyrptBill.set("yrpg_monthindex_r", row.getBigDecimal("monthindex"));
        dailyrptBill.set("yrpg_amount_r_kp", row.getBigDecimal("yrpg_amount_r_kp"));
        dailyrptBill.set("yrpg_rate_r_kp", row.getBigDecimal("yrpg_rate_kp_r"));
        dailyrptBill.set("yrpg_compare_r_y_kp", row.getBigDecimal("yrpg_compare_r_y_kp"));
        dailyrptBill.set("yrpg_compare_r_lm_kp", row.getBigDecimal("yrpg_compare_r_lm_kp"));
        dailyrptBill.set("yrpg_accrate_r_kp", row.getBigDecimal("yrpg_accrate_r_kp"));

        dailyrptBill.set("yrpg_amount_r_cx", row.getBigDecimal("yrpg_amount_r_cx"));
        dailyrptBill.set("yrpg_rate_r_cx", row.getBigDecimal("yrpg_rate_cx_r"));
        dailyrptBill.set("yrpg_compare_r_y_cx", row.getBigDecimal("yrpg_compare_r_y_cx"));
        dailyrptBill.set("yrpg_compare_r_lm_cx", row.getBigDecimal("yrpg_compare_r_lm_cx"));
        dailyrptBill.set("yrpg_accrate_r_cx", row.getBigDecimal("yrpg_accrate_r_cx"));

        dailyrptBill.set("yrpg_amount_r_kp_x", row.getBigDecimal("yrpg_amount_r_kp_x"));
        dailyrptBill.set("yrpg_compare_r_lm_kp_x", row.getBigDecimal("yrpg_compare_r_lm_kp_x"));

        dailyrptBill.set("yrpg_amount_r_cx_x", row.getBigDecimal("yrpg_amount_r_cx_x"));
        dailyrptBill.set("yrpg_compare_r_lm_cx_x", row.getBigDecimal("yrpg_compare_r_lm_cx_x"));

        dailyrptBill.set("yrpg_year_acc_r_kp", row.getBigDecimal("yrpg_year_acc_r_kp"));
        dailyrptBill.set("yrpg_year_acc_r_cx", row.getBigDecimal("yrpg_year_acc_r_cx"));

        return dailyrptBill;
    }

    /**
     * Maps one compareOfficeDataSet row into an office entry keyed by org and office. No
     * year-to-date or accumulated-rate fields are set, because compareOfficeDataSet produces none.
     */
    public DynamicObject setOfficeEntry(Row row, DynamicObjectType dynamicObjectType) {
        DynamicObject dailyrptBill = new DynamicObject(dynamicObjectType);
        dailyrptBill.set("yrpg_org_o", row.getLong("org"));
        dailyrptBill.set("yrpg_office", row.getLong("office"));
        dailyrptBill.set("yrpg_monthindex_o", row.getBigDecimal("monthindex"));

        dailyrptBill.set("yrpg_amount_o_kp", row.getBigDecimal("yrpg_amount_o_kp"));
        dailyrptBill.set("yrpg_rate_o_kp", row.getBigDecimal("yrpg_rate_kp_o"));
        dailyrptBill.set("yrpg_compare_o_y_kp", row.getBigDecimal("yrpg_compare_o_y_kp"));
        dailyrptBill.set("yrpg_compare_o_lm_kp", row.getBigDecimal("yrpg_compare_o_lm_kp"));

        dailyrptBill.set("yrpg_amount_o_cx", row.getBigDecimal("yrpg_amount_o_cx"));
        dailyrptBill.set("yrpg_rate_o_cx", row.getBigDecimal("yrpg_rate_cx_o"));
        dailyrptBill.set("yrpg_compare_o_y_cx", row.getBigDecimal("yrpg_compare_o_y_cx"));
        dailyrptBill.set("yrpg_compare_o_lm_cx", row.getBigDecimal("yrpg_compare_o_lm_cx"));

        dailyrptBill.set("yrpg_amount_o_kp_x", row.getBigDecimal("yrpg_amount_o_kp_x"));
        dailyrptBill.set("yrpg_compare_o_lm_kp_x", row.getBigDecimal("yrpg_compare_o_lm_kp_x"));

        dailyrptBill.set("yrpg_amount_o_cx_x", row.getBigDecimal("yrpg_amount_o_cx_x"));
        dailyrptBill.set("yrpg_compare_o_lm_cx_x", row.getBigDecimal("yrpg_compare_o_lm_cx_x"));

        return dailyrptBill;
    }

    /**
     * Builds per-org current-period amounts for three groupings. The first getDataSet call covers
     * teams 03 and 04 with target field yrpg_baseindex. The same list is then extended with 01 and
     * queried with yrpg_hosindex, which gives the total across all three teams. Hospital amounts
     * are derived as total minus base, the total target as hospital target plus base target, and
     * each rate divides revenue by the target of the same grouping.
     */
    private DataSet getHospitalAndBaseDataSet(DynamicObject period){
        DataSet ds = null;
        // Only the current period id: these amounts cover the running period, while the opening
        // sets cover all of periodHistory.
        ArrayList<Long> periodId = new ArrayList<>();
        periodId.add(period.getLong("id"));
        ArrayList<String> saleTeams = new ArrayList<>();
        saleTeams.add("03");
        saleTeams.add("04");
        DataSet BaseDs = getDataSet(period, periodId,saleTeams,"yrpg_baseindex","yrpg_totalsale_BT");

        // Changes the list after the first call, so the second call sees three codes.
        saleTeams.add("01");
        DataSet hospitalAndBaseDs = getDataSet(period, periodId,saleTeams,"yrpg_hosindex","yrpg_totalsale_BT");

        //合并医院口、基层和支渠道的系数
        ds = hospitalAndBaseDs.leftJoin(BaseDs).on("org", "org")
                .select(
                        new String[]{"org", "monthindex monthindex_h", "yrpg_sykpxse yrpg_sykpxse_t", "yrpg_sykpxssr yrpg_sykpxssr_t",
                                "yrpg_cxxssr yrpg_cxxssr_t", "yrpg_cxxse yrpg_cxxse_t"},
                        new String[]{"monthindex monthindex_b", "yrpg_sykpxse yrpg_sykpxse_b", "yrpg_sykpxssr yrpg_sykpxssr_b",
                                "yrpg_cxxssr yrpg_cxxssr_b", "yrpg_cxxse yrpg_cxxse_b"}
                ).finish();

        // Example: total revenue 500 and base revenue 200 give hospital revenue 300, and hospital
        // target 300 with base target 200 gives monthindex_t 500. When the base side is null, the
        // hospital value is the whole total and monthindex_t is the hospital target.
        ds = ds.select(
                new String[]{"org", "monthindex_h", "monthindex_b", "case when monthindex_b is null then monthindex_h else monthindex_h+monthindex_b end monthindex_t",
                        "case when yrpg_sykpxse_b is null then yrpg_sykpxse_t else yrpg_sykpxse_t-yrpg_sykpxse_b end yrpg_sykpxse_h",
                        "case when yrpg_sykpxssr_b is null then yrpg_sykpxssr_t else yrpg_sykpxssr_t-yrpg_sykpxssr_b end yrpg_sykpxssr_h",
                        "case when yrpg_cxxssr_b is null then yrpg_cxxssr_t else yrpg_cxxssr_t-yrpg_cxxssr_b end yrpg_cxxssr_h",
                        "case when yrpg_cxxse_b is null then yrpg_cxxse_t else yrpg_cxxse_t-yrpg_cxxse_b end yrpg_cxxse_h",
                        "yrpg_sykpxse_t", "yrpg_sykpxssr_t", "yrpg_cxxssr_t", "yrpg_cxxse_t", "yrpg_sykpxse_b", "yrpg_sykpxssr_b",
                        "yrpg_cxxssr_b", "yrpg_cxxse_b"
                }
        );

        // Rates are revenue over target per grouping, e.g. yrpg_sykpxssr_t 250 over monthindex_t
        // 500 gives yrpg_rate_kp_t 0.5.
        ds = ds.select(
                new String[]{"org", "monthindex_t", "monthindex_h", "monthindex_b", "yrpg_sykpxse_h",
                        "yrpg_sykpxssr_h", "yrpg_cxxssr_h", "yrpg_cxxse_h",
                        "yrpg_sykpxse_t", "yrpg_sykpxssr_t", "yrpg_cxxssr_t", "yrpg_cxxse_t",
                        "yrpg_sykpxse_b", "yrpg_sykpxssr_b", "yrpg_cxxssr_b", "yrpg_cxxse_b",
                        "yrpg_sykpxssr_t/monthindex_t yrpg_rate_kp_t", "yrpg_cxxssr_t/monthindex_t yrpg_rate_cx_t",
                        "yrpg_sykpxssr_h/monthindex_h yrpg_rate_kp_h", "yrpg_cxxssr_h/monthindex_h yrpg_rate_cx_h",
                        "yrpg_sykpxssr_b/monthindex_b yrpg_rate_kp_b", "yrpg_cxxssr_b/monthindex_b yrpg_rate_cx_b"
                }
        );
        return ds;
    }
    // 获取日报数据 - 医院口 商业
    private DataSet getHBDataSetAfterCompare(DynamicObject period, Set<Long> periodId,Date date) {
        DataSet ds_hospitalAndBase = getHospitalAndBaseDataSet(period);

        // 取出历史日报中的销售数据，用于比较
        String selectField = "yrpg_entry_hosandbase.yrpg_org org," +
                "yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp,yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx," +
                "yrpg_entry_hosandbase.yrpg_amount_t_kp_x yrpg_amount_t_kp_x,yrpg_entry_hosandbase.yrpg_amount_t_cx_x yrpg_amount_t_cx_x," +

                "yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp,yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx," +
                "yrpg_entry_hosandbase.yrpg_amount_h_kp_x yrpg_amount_h_kp_x,yrpg_entry_hosandbase.yrpg_amount_h_cx_x yrpg_amount_h_cx_x," +

                "yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp,yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx," +
                "yrpg_entry_hosandbase.yrpg_amount_b_kp_x yrpg_amount_b_kp_x,yrpg_entry_hosandbase.yrpg_amount_b_cx_x yrpg_amount_b_cx_x";

        // Yesterday's and last month's stored bills supply the earlier amounts. Each helper picks
        // one bill id and returns that bill's grid rows.
        DataSet dataSetByDay = getCompareDataSetByDay(selectField,date);
        DataSet dataSetByMonth = getCompareDataSetByMonth(selectField,date);

        ds_hospitalAndBase = compareHBDataSet(ds_hospitalAndBase, dataSetByDay, dataSetByMonth, periodId.size());
         return ds_hospitalAndBase;
    }

    /**
     * Retail counterpart of getHBDataSetAfterCompare. Earlier bills' yrpg_entry_retail rows are
     * read with yrpg_org_r as org, which holds the part written by the earlier run.
     * periodId.size() is read here while periodHistory is still complete.
     */
    public DataSet getRetailDataSetAfterCompare(DynamicObject period, Set<Long> periodId,Date date) {
        DataSet ds_Retail = getRetailDataSet(period);
        String selectField = "yrpg_entry_retail.yrpg_org_r org," +
                "yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp,yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx," +
                "yrpg_entry_retail.yrpg_amount_r_kp_x yrpg_amount_r_kp_x,yrpg_entry_retail.yrpg_amount_r_cx_x yrpg_amount_r_cx_x";
        DataSet dataSetByDay = getCompareDataSetByDay(selectField,date);
        DataSet dataSetByMonth = getCompareDataSetByMonth(selectField,date);
        ds_Retail = compareRetailDataSet(ds_Retail, dataSetByDay, dataSetByMonth, periodId.size());
        return ds_Retail;
    }

    /**
     * Unions two per-org sets with the same columns. One is team 02 with yrpg_monindex targets
     * from bill type yrpg_totalsale_sale_BT. The other is team 01 amounts for the companies chosen
     * in getDataSetZYDS, which have no target. The rates computed here do not reach the report:
     * compareRetailDataSet keeps only the amount and target columns, sums them per part and
     * computes the rates again.
     */
    public DataSet getRetailDataSet(DynamicObject period) {
        ArrayList<Long> periodId = new ArrayList<>();
        periodId.add(period.getLong("id"));
        ArrayList<String> saleTeams = new ArrayList<>();
        saleTeams.add("02");
        DataSet retailDs = getDataSet(period, periodId, saleTeams, "yrpg_monindex", "yrpg_totalsale_sale_BT");
        retailDs = retailDs.select(new String[]{"org", "monthindex",
                "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse",
                "yrpg_sykpxssr/monthindex yrpg_rate_kp_r", "yrpg_cxxssr/monthindex yrpg_rate_cx_r"}
        );

        // The list is reused: it is cleared and refilled so the second query runs for team 01
        // only.
        saleTeams.clear();
        saleTeams.add("01");
        DataSet retailZYDs = getDataSetZYDS(period, periodId, saleTeams, "yrpg_monindex", "yrpg_totalsale_sale_BT");
        retailZYDs = retailZYDs.select(new String[]{"org", "monthindex",
                "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse",
                "yrpg_sykpxssr/monthindex yrpg_rate_kp_r", "yrpg_cxxssr/monthindex yrpg_rate_cx_r"}
        );

        // Both selects above produce the same eight columns in the same order before the union.
        retailDs = retailDs.union(retailZYDs);
        return retailDs;
    }

    /**
     * Builds current-period amounts per org and office for teams 03, 04 and 01. The periodId
     * argument goes on to getDataSetByOffice, which clears it and inserts the current period id.
     * Since dealBill passes periodHistory here, this is where the shared set shrinks to one id.
     */
    public DataSet getOfficeDataSet(DynamicObject period, Set<Long> periodId) {
        DataSet ds = null;
        ArrayList<String> saleTeams = new ArrayList<>();
        saleTeams.add("03");
        saleTeams.add("04");
        saleTeams.add("01");
        ds = getDataSetByOffice(period, periodId, saleTeams);
        // Rates divide revenue by the office target, e.g. 30 over 120 gives 0.25.
        ds = ds.select(new String[]{"org", "office", "monthindex",
                        "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse",
                        "yrpg_sykpxssr/monthindex yrpg_rate_kp_o", "yrpg_cxxssr/monthindex yrpg_rate_cx_o"
        });
        return ds;
    }

    /**
     * periodId.size() is read after getOfficeDataSet has cleared the set, so it is 1 here.
     * compareOfficeDataSet takes the value but no expression uses it.
     */
    public DataSet getOfficeDataSetAfterCompare(DynamicObject period, Set<Long> periodId,Date date) {
        DataSet ds_Office = getOfficeDataSet(period, periodId);
        String selectField = "yrpg_entry_office.yrpg_org_o org,yrpg_entry_office.yrpg_office office," +
                "yrpg_entry_office.yrpg_amount_o_kp yrpg_amount_o_kp,yrpg_entry_office.yrpg_amount_o_cx yrpg_amount_o_cx," +
                "yrpg_entry_office.yrpg_amount_o_kp_x yrpg_amount_o_kp_x,yrpg_entry_office.yrpg_amount_o_cx_x yrpg_amount_o_cx_x";
        // Earlier bills' office rows are read under org and office, the two keys
        // compareOfficeDataSet joins on.
        DataSet dataSetByDay = getCompareDataSetByDay(selectField,date);
        DataSet dataSetByMonth = getCompareDataSetByMonth(selectField,date);
        ds_Office = compareOfficeDataSet(ds_Office, dataSetByDay, dataSetByMonth, periodId.size());
        // The full joins in getDataSetByOffice keep only the left side's org. Rows found only in
        // revenue or adjustment data therefore have a null org, and this filter drops them before
        // entries are built.
        return ds_Office.where("org is not null");
    }
    /**
     * Builds one row per configured org with its target and four current-period totals. The org
     * list comes from the retail config when the team list contains 02, otherwise from
     * yrpg_exp_totalbusinessrpt filtered by team. Targets come from getIndex. Invoices, revenue
     * and adjustments are each left-joined on org, so orgs outside the config are dropped and orgs
     * without data keep null columns. periodId and saleTeams go straight into the three helpers'
     * 'in' filters.
     */
    public DataSet getDataSet(DynamicObject period,ArrayList periodId,ArrayList saleTeams,String indexField,String indexType){

        DataSet ds = null;
        DataSet orgDataSet = null;
        // A list containing 02 takes the retail branch whatever other codes it holds.
        if (saleTeams.contains("02")) {
            orgDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_saledaily_retail",
                    "yrpg_companynum yrpg_branchorg",
                    new QFilter[]{new QFilter("enable", "=", "1")}, null);
            // groupBy with no aggregate leaves one row per distinct company number, so duplicate
            // config rows do not repeat report rows.
            orgDataSet = orgDataSet.groupBy(new String[]{"yrpg_branchorg"}).finish()
                    .select("yrpg_branchorg org");
        } else {
            orgDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_totalbusinessrpt",
                    "yrpg_number,yrpg_branchorg,yrpg_branchname",
                    new QFilter[]{new QFilter("yrpg_view_salesteam.number", "in", saleTeams),
                            new QFilter("enable", "=", "1")}, null);
            // 对有效数据按组织取最大编码
            orgDataSet = orgDataSet.groupBy(new String[]{"yrpg_branchorg", "yrpg_branchname"})
                    .max("yrpg_number")
                    .finish().orderBy(new String[]{"yrpg_number"})
                    .select(new String[]{"yrpg_number number", "yrpg_branchorg org", "yrpg_branchname orgname"});
        }

        // indexType selects the target bill type, and indexField the entry column summed for the
        // year.
        DataSet totalsaleDataSet = getIndex(period, indexType, indexField);

        // Left join from the org list: an org with no target row gets a null monthindex.
        ds = orgDataSet.leftJoin(totalsaleDataSet).on("org", "org")
                .select(new String[]{"org"},
                        new String[]{"monthindex"}).finish();

        // All three helpers filter yrpg_exp_accountbill_copy by the same team list and period ids;
        // each adds its own bill-type and adjust-type conditions.
        DataSet commercialDataSet = getCommercialInvoicing(saleTeams, periodId,"yrpg_exp_accountbill_copy");
        DataSet saleRevenueDs = getSalesRevenue(saleTeams, periodId,"yrpg_exp_accountbill_copy");
        DataSet ajustDataSet = getAjustInvoicing(saleTeams, periodId,"yrpg_exp_accountbill_copy");

        // Final sums per org, e.g. nowmonthamount 10, actadjustamount 2 and actlastadjustamount 1
        // give yrpg_sykpxse 13. yrpg_sykpxssr is built the same way from salerevenueamount plus
        // the two plain adjustments, and the lx and rev columns feed the two cx sums.
        ds = ds.leftJoin(commercialDataSet).on("org", "org")
                .select(new String[]{"org", "monthindex"},
                        new String[]{"salerevenueamount", "lxsalerevenueamount"}).finish()
                .leftJoin(saleRevenueDs).on("org", "org")
                .select(new String[]{"org", "monthindex", "salerevenueamount", "lxsalerevenueamount"},
                        new String[]{"posgrossamount", "neggrossamount", "nowmonthamount",
                                "revposgrossamount", "revneggrossamount", "revnowmonthamount"}).finish()
                .leftJoin(ajustDataSet).on("org", "org")
                .select(new String[]{"org", "monthindex", "salerevenueamount", "lxsalerevenueamount",
                                "posgrossamount", "neggrossamount", "nowmonthamount", "revposgrossamount", "revneggrossamount", "revnowmonthamount"},
                        new String[]{"adjustamount", "lastadjustamount", "lxadjustamount", "lxlastadjustamount",
                                "actadjustamount", "actlastadjustamount", "lxactadjustamount", "lxactlastadjustamount"}).finish()
                .select(new String[]{"org", "monthindex", "nowmonthamount+actadjustamount+actlastadjustamount yrpg_sykpxse",
                        "salerevenueamount+adjustamount+lastadjustamount yrpg_sykpxssr",
                        "lxsalerevenueamount+lxadjustamount+lxlastadjustamount yrpg_cxxssr",
                        "revnowmonthamount+lxactadjustamount+lxactlastadjustamount yrpg_cxxse"});

        // Fixes the six-column layout that getHospitalAndBaseDataSet and getRetailDataSet read.
        ds = ds.select(new String[]{"org", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse"});

        return ds;
    }

    /**
     * Same amount pipeline as getDataSet, but without targets. The org list is the company number
     * of enabled retail config rows whose yrpg_org name equals the value in the filter. monthindex
     * is set to the literal null so the column layout matches getDataSet for the union in
     * getRetailDataSet.
     */
    public DataSet getDataSetZYDS(DynamicObject period,ArrayList periodId,ArrayList saleTeams,String indexField,String indexType){
        // 零售自营电商的销售组织通过零售部销售日报编码获取，无系数
        DataSet ds = null;
        DataSet orgDataSet = null;
        orgDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_saledaily_retail","yrpg_companynum org",
                    new QFilter[]{new QFilter("yrpg_org.name", "=", "零售自营电商"),new QFilter("enable", "=", "1")}, null);

        DataSet commercialDataSet = getCommercialInvoicing(saleTeams, periodId,"yrpg_exp_accountbill_copy");
        DataSet saleRevenueDs = getSalesRevenue(saleTeams, periodId,"yrpg_exp_accountbill_copy");
        DataSet ajustDataSet = getAjustInvoicing(saleTeams, periodId,"yrpg_exp_accountbill_copy");
        // Left joins from the org list, so only the chosen companies appear, even when other orgs
        // have team 01 invoices.
        ds = orgDataSet.leftJoin(commercialDataSet).on("org", "org")
                .select(new String[]{"org"},
                        new String[]{"salerevenueamount", "lxsalerevenueamount"}).finish()
                .leftJoin(saleRevenueDs).on("org", "org")
                .select(new String[]{"org", "salerevenueamount", "lxsalerevenueamount"},
                        new String[]{"posgrossamount", "neggrossamount", "nowmonthamount",
                                "revposgrossamount", "revneggrossamount", "revnowmonthamount"}).finish()
                .leftJoin(ajustDataSet).on("org", "org")
                .select(new String[]{"org", "salerevenueamount", "lxsalerevenueamount",
                                "posgrossamount", "neggrossamount", "nowmonthamount", "revposgrossamount", "revneggrossamount", "revnowmonthamount"},
                        new String[]{"adjustamount", "lastadjustamount", "lxadjustamount", "lxlastadjustamount",
                                "actadjustamount", "actlastadjustamount", "lxactadjustamount", "lxactlastadjustamount"}).finish()
                .select(new String[]{"org", "null monthindex", "nowmonthamount+actadjustamount+actlastadjustamount yrpg_sykpxse",
                        "salerevenueamount+adjustamount+lastadjustamount yrpg_sykpxssr",
                        "lxsalerevenueamount+lxadjustamount+lxlastadjustamount yrpg_cxxssr",
                        "revnowmonthamount+lxactadjustamount+lxactlastadjustamount yrpg_cxxse"});

        ds = ds.select(new String[]{"org", "monthindex",
                "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse"});

        return ds;
    }

    /**
     * getDataSet's pipeline at org-and-office level, with orgs and offices from
     * yrpg_exp_saledailyset and targets from getIndexByOffice. The passed set is cleared and given
     * the current period id before the amount queries, so they cover this period only, and the
     * caller's set changes as a side effect. Unlike getDataSet, the revenue and adjustment joins
     * are full joins, so pairs missing from the config still come through, with a null org from
     * the left side.
     */
    public DataSet getDataSetByOffice(DynamicObject period,Set<Long> periodId,ArrayList<String> saleTeams) {

        DataSet ds = null;

        // Changes the caller's set, which dealBill passes in as periodHistory.
        periodId.clear();

        periodId.add(period.getLong("id"));

        // Only enabled config rows give org and office pairs.
        DataSet orgDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_saledailyset",
                "yrpg_number,yrpg_org,yrpg_officeorg",
                new QFilter[]{new QFilter("enable", "=", "1")}, null);

        // One row per org and office pair, carrying the largest yrpg_number as number and ordered
        // by it.
        orgDataSet = orgDataSet.groupBy(new String[] { "yrpg_org", "yrpg_officeorg" }).max("yrpg_number").finish().orderBy(new String[]{"yrpg_number"})
                .select(new String[]{"yrpg_number number", "yrpg_org org", "yrpg_officeorg office"});

        // 获取公司目标
        DataSet totalsaleDataSet = getIndexByOffice(period);

        // Two on() calls make the join key the org and office pair.
        ds = orgDataSet.leftJoin(totalsaleDataSet).on("org", "org").on("office", "office")
                .select(new String[]{"org","office"},
                        new String[]{"monthindex"}).finish();

        // The set passed to these helpers now holds only the current period id.
        DataSet commercialDataSet = getCommercialInvoicingByOffice(saleTeams, periodId,"yrpg_exp_accountbill_copy");
        DataSet saleRevenueDs = getSalesRevenueByOffice(saleTeams, periodId,"yrpg_exp_accountbill_copy");
        DataSet ajustDataSet = getAjustInvoicingByOffice(saleTeams, periodId,"yrpg_exp_accountbill_copy");

        // The first join is a left join and the next two are full joins.
        // getOfficeDataSetAfterCompare later drops the resulting rows that have a null org.
        ds = ds.leftJoin(commercialDataSet).on("org", "org").on("office", "office")
                .select(new String[]{"org", "office", "monthindex"},
                        new String[]{"salerevenueamount", "lxsalerevenueamount"}).finish()
                .fullJoin(saleRevenueDs).on("org", "org").on("office", "office")
                .select(new String[]{"org", "office", "monthindex", "salerevenueamount", "lxsalerevenueamount"},
                        new String[]{"posgrossamount", "neggrossamount", "nowmonthamount",
                                "revposgrossamount", "revneggrossamount", "revnowmonthamount"}).finish()
                .fullJoin(ajustDataSet).on("org", "org").on("office", "office")
                .select(new String[]{"org", "office", "monthindex", "salerevenueamount", "lxsalerevenueamount",
                                "posgrossamount", "neggrossamount", "nowmonthamount", "revposgrossamount", "revneggrossamount", "revnowmonthamount"},
                        new String[]{"adjustamount", "lastadjustamount", "lxadjustamount", "lxlastadjustamount",
                                "actadjustamount", "actlastadjustamount", "lxactadjustamount", "lxactlastadjustamount"}).finish()
                .select(new String[]{"org", "office", "monthindex", "nowmonthamount+actadjustamount+actlastadjustamount yrpg_sykpxse",
                        "salerevenueamount+adjustamount+lastadjustamount yrpg_sykpxssr",
                        "lxsalerevenueamount+lxadjustamount+lxlastadjustamount yrpg_cxxssr",
                        "revnowmonthamount+lxactadjustamount+lxactlastadjustamount yrpg_cxxse"});

        return ds;
    }

    /**
     * Sums a year's target per hospital code from yrpg_totalsale bills in status C with the given
     * bill type. Only entries whose target column is above zero count. The year is matched as text
     * from yrpg_year against the current period's periodyear. The sum is renamed monthindex, and
     * for the one org name in the case expression it is halved, e.g. 800 becomes 400.
     */
    public DataSet getIndex(DynamicObject period,String type,String indexField){

        int year = period.getInt("periodyear");
        // Entries with zero or negative targets are left out, so an org whose targets are all zero
        // gets no row here and a null monthindex after the left join in getDataSet.
        QFilter indexFilter = new QFilter("entryentity."+indexField,">",0);
        QFilter statusFilter = new QFilter("billstatus","=","C");
        QFilter typeFilter = new QFilter("yrpg_billtypefield.number","=",type);

        // The hospital code is renamed org below, so it joins the org column of the org list in
        // getDataSet.
        DataSet totalsaleDataSet = QueryServiceHelper.queryDataSet(algoKey,
                "yrpg_totalsale", "entryentity.yrpg_hoscode yrpg_hoscode,entryentity.yrpg_hoscode.name name," +
                        "yrpg_year,entryentity."+indexField+
                        " "+indexField, new QFilter[]{indexFilter,statusFilter,typeFilter},null);

        // The year filter runs on the fetched rows: TO_CHAR gives a four-digit year string, which
        // is compared with periodyear.
        totalsaleDataSet = totalsaleDataSet.filter("TO_CHAR(yrpg_year,'yyyy')='" + String.valueOf(year)+"'")
                .groupBy(new String[] { "yrpg_hoscode","name" }).sum(indexField).finish().
                select(new String[]{"yrpg_hoscode org","name",indexField+" monthindex"})
                .select(new String[]{"org",
                        "case when name='江苏零售' then monthindex/2 else monthindex end monthindex"});

        return totalsaleDataSet;
    }

    /**
     * Sums yrpg_monindex per org and agency code (renamed office) from yrpg_provincialincome bills
     * in status C for the current period's year; only entries above zero count. Unlike getIndex it
     * has no bill-type filter and no halving.
     */
    public DataSet getIndexByOffice(DynamicObject period){
        int year = period.getInt("periodyear");
        QFilter indexFilter = new QFilter("yrpg_entryentity." + "yrpg_monindex", ">", 0);
        QFilter statusFilter = new QFilter("billstatus", "=", "C");

        DataSet totalsaleDataSet = QueryServiceHelper.queryDataSet(algoKey,
                "yrpg_provincialincome", "org,yrpg_year,yrpg_entryentity.yrpg_agencycode office,yrpg_entryentity.yrpg_monindex monthindex",
                new QFilter[]{indexFilter, statusFilter}, null);

        // Same text year match as getIndex. Grouping by org and office gives one target per pair
        // for the two-key join in getDataSetByOffice.
        totalsaleDataSet = totalsaleDataSet.filter("TO_CHAR(yrpg_year,'yyyy')='" + String.valueOf(year) + "'")
                .groupBy(new String[]{"org", "office"}).sum("monthindex").finish();
        return totalsaleDataSet;
    }

    /**
     * Maps a month number from 1 to 12 to the matching monthly target column name. Any other value
     * gives an empty string.
     */
    private String getmonindex(int month){
        String monthindex = "";
        switch (month) {
            case 1:
                monthindex = "yrpg_janindex1";
                break;
            case 2:
                monthindex = "yrpg_febindex1";
                break;
            case 3:
                monthindex = "yrpg_marindex1";
                break;
            case 4:
                monthindex = "yrpg_aprindex1";
                break;
            case 5:
                monthindex = "yrpg_mayindex1";
                break;
            case 6:
                monthindex = "yrpg_junindex1";
                break;
            case 7:
                monthindex = "yrpg_julindex1";
                break;
            case 8:
                monthindex = "yrpg_augindex1";
                break;
            case 9:
                monthindex = "yrpg_sepindex1";
                break;
            case 10:
                monthindex = "yrpg_octindex1";
                break;
            case 11:
                monthindex = "yrpg_novindex1";
                break;
            case 12:
                monthindex = "yrpg_decindex1";
                break;
            default:
                break;
        }
        return monthindex;
    }

    /**
     * Picks one earlier bill to compare against and returns its grid rows in the given select
     * string. The preferred bill is the newest one dated within the one-hour window from 16 to 17
     * o'clock on the day before the run, keeping the run's minutes and seconds. If that window
     * holds none, the newest bill dated before the window's start is used instead.
     */
    public DataSet getCompareDataSetByDay(String selectField,Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // add(DAY_OF_MONTH, -1) crosses month and year boundaries, e.g. the first of a month goes
        // to the last day of the month before.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        // Only the hour is replaced, so a run at 09:25:10 searches the previous day from 16:25:10
        // to 17:25:10, both ends included.
        calendar.set(Calendar.HOUR_OF_DAY, 17);
        Date comparedate1 = calendar.getTime();
        calendar.set(Calendar.HOUR_OF_DAY, 16);
        Date comparedate2 = calendar.getTime();
        QFilter dateFilter1 = new QFilter("yrpg_date", "<=", comparedate1);
        QFilter dateFilter2 = new QFilter("yrpg_date", ">=", comparedate2);
        // Sorted by yrpg_date descending with a limit of 1, so the newest bill in the window wins.
        DataSet dsYesterdayId = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "yrpg_exp_sale_kpdailybill", "id", new QFilter[]{dateFilter1,dateFilter2}, "yrpg_date desc", 1);
        // Holds the chosen bill id; it stays at its starting value when neither query finds a
        // bill.
        Long yesterdayId = 0L;
        if (!dsYesterdayId.isEmpty()){
            yesterdayId = dsYesterdayId.next().getLong("id");
        }else{
            // The first result set is closed before the variable is reused for the fallback query.
            dsYesterdayId.close();
            // Fallback: any bill strictly before the window's lower end, newest first.
            QFilter dateFilter3 = new QFilter("yrpg_date", "<", comparedate2);
            dsYesterdayId = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "yrpg_exp_sale_kpdailybill", "id", new QFilter[]{dateFilter3}, "yrpg_date desc", 1);
            if (!dsYesterdayId.isEmpty()){
                yesterdayId = dsYesterdayId.next().getLong("id");
            }
        }
        // Closes whichever id result set is current, the first or the fallback.
        dsYesterdayId.close();
        // Returns every row of the chosen bill's grid named in selectField. Callers join them by
        // org, and by office for the office grid, to get the earlier amounts.
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "yrpg_exp_sale_kpdailybill",selectField, new QFilter[]{new QFilter("id", "=", yesterdayId)}, null);
        return ds;
    }

    /**
     * Same choice as getCompareDataSetByDay, one month back. It looks in the 16 to 17 o'clock
     * window on the same day of the previous month, then falls back to the newest earlier bill.
     */
    public DataSet getCompareDataSetByMonth(String selectField,Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // add(MONTH, -1) clamps the day, e.g. the 31st goes to the last day of a 30-day month.
        calendar.add(Calendar.MONTH, -1);
        calendar.set(Calendar.HOUR_OF_DAY, 17);
        Date compareDate1 = calendar.getTime();
        calendar.set(Calendar.HOUR_OF_DAY, 16);
        Date comparedate2 = calendar.getTime();
        QFilter dateFilter1 = new QFilter("yrpg_date", "<=", compareDate1);
        QFilter dateFilter2 = new QFilter("yrpg_date", ">=", comparedate2);
        DataSet dsLastMonthdayId = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "yrpg_exp_sale_kpdailybill", "id", new QFilter[]{dateFilter1,dateFilter2}, "yrpg_date desc", 1);
        // Same id handling and fallback order as the daily lookup.
        Long lastMonthDayId = 0L;
        if (!dsLastMonthdayId.isEmpty()){
            lastMonthDayId = dsLastMonthdayId.next().getLong("id");
        }else{
            dsLastMonthdayId.close();
            QFilter dateFilter3 = new QFilter("yrpg_date", "<", comparedate2);
            dsLastMonthdayId = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "yrpg_exp_sale_kpdailybill", "id", new QFilter[]{dateFilter3}, "yrpg_date desc", 1);
            if (!dsLastMonthdayId.isEmpty()){
                lastMonthDayId = dsLastMonthdayId.next().getLong("id");
            }
        }
        dsLastMonthdayId.close();
        // Returns the chosen bill's grid rows, which the compare methods join under the _m suffix.
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "yrpg_exp_sale_kpdailybill",selectField, new QFilter[]{new QFilter("id", "=", lastMonthDayId)}, null);
        return ds;
    }

    /**
     * Adds year-to-date, day-on-day and month-on-month columns to the hospital-and-base rows. The
     * opening totals in ds_total_qc, ds_base_qc and ds_hospital_qc are left-joined by org, then
     * yesterday's stored amounts (suffix _d) and last month's (suffix _m). Each stage selects only
     * the columns the next one needs. The last select renames the current amounts to the entry
     * field names used by setHospitalAndBaseEntry. monthcount is inserted into the expressions as
     * text.
     */
    public DataSet compareHBDataSet(DataSet ds, DataSet day, DataSet month,int monthcount) {
        // 关联期初数据（总计、基层、医院口）
        ds = ds.leftJoin(ds_total_qc).on("org","org"
        ).select(new String[]{"org","monthindex_h","monthindex_b","monthindex_t",
                "yrpg_sykpxse_h","yrpg_sykpxse_b","yrpg_sykpxse_t",
                "yrpg_sykpxssr_h","yrpg_sykpxssr_b","yrpg_sykpxssr_t",
                "yrpg_cxxssr_h","yrpg_cxxssr_b","yrpg_cxxssr_t",
                "yrpg_cxxse_h","yrpg_cxxse_b","yrpg_cxxse_t",
                "yrpg_rate_kp_t","yrpg_rate_kp_h","yrpg_rate_kp_b","yrpg_rate_cx_t","yrpg_rate_cx_h","yrpg_rate_cx_b"
        },new String[]{"kp_amount yrpg_year_acc_t_kp","cx_amount yrpg_year_acc_t_cx"}
        ).finish(
        ).leftJoin(ds_base_qc).on("org","org"
        ).select(new String[]{"org","monthindex_h","monthindex_b","monthindex_t",
                "yrpg_sykpxse_h","yrpg_sykpxse_b","yrpg_sykpxse_t",
                "yrpg_sykpxssr_h","yrpg_sykpxssr_b","yrpg_sykpxssr_t",
                "yrpg_cxxssr_h","yrpg_cxxssr_b","yrpg_cxxssr_t",
                "yrpg_cxxse_h","yrpg_cxxse_b","yrpg_cxxse_t",
                "yrpg_rate_kp_t","yrpg_rate_kp_h","yrpg_rate_kp_b","yrpg_rate_cx_t","yrpg_rate_cx_h","yrpg_rate_cx_b",
                "yrpg_year_acc_t_kp","yrpg_year_acc_t_cx"
        },new String[]{"kp_amount yrpg_year_acc_b_kp","cx_amount yrpg_year_acc_b_cx"}
        ).finish(
        ).leftJoin(ds_hospital_qc).on("org","org"
        ).select(new String[]{"org","monthindex_h","monthindex_b","monthindex_t",
                "yrpg_sykpxse_h","yrpg_sykpxse_b","yrpg_sykpxse_t",
                "yrpg_sykpxssr_h","yrpg_sykpxssr_b","yrpg_sykpxssr_t",
                "yrpg_cxxssr_h","yrpg_cxxssr_b","yrpg_cxxssr_t",
                "yrpg_cxxse_h","yrpg_cxxse_b","yrpg_cxxse_t",
                "yrpg_rate_kp_t","yrpg_rate_kp_h","yrpg_rate_kp_b","yrpg_rate_cx_t","yrpg_rate_cx_h","yrpg_rate_cx_b",
                "yrpg_year_acc_t_kp","yrpg_year_acc_t_cx",
                "yrpg_year_acc_b_kp","yrpg_year_acc_b_cx"
        },new String[]{"kp_amount yrpg_year_acc_h_kp","cx_amount yrpg_year_acc_h_cx"}
        ).finish();
        // 进行关联锁定环比数据
        ds = ds.leftJoin(day).on("org", "org")
                .select(new String[]{"org","monthindex_h","monthindex_b","monthindex_t",
                                "yrpg_sykpxse_h","yrpg_sykpxse_b","yrpg_sykpxse_t",
                                "yrpg_sykpxssr_h","yrpg_sykpxssr_b","yrpg_sykpxssr_t",
                                "yrpg_cxxssr_h","yrpg_cxxssr_b","yrpg_cxxssr_t",
                                "yrpg_cxxse_h","yrpg_cxxse_b","yrpg_cxxse_t",
                                "yrpg_rate_kp_t","yrpg_rate_kp_h","yrpg_rate_kp_b","yrpg_rate_cx_t","yrpg_rate_cx_h","yrpg_rate_cx_b",
                                "yrpg_year_acc_t_kp+yrpg_sykpxssr_t yrpg_year_acc_t_kp","yrpg_year_acc_t_cx+yrpg_cxxssr_t yrpg_year_acc_t_cx",
                                "yrpg_year_acc_h_kp+yrpg_sykpxssr_h yrpg_year_acc_h_kp","yrpg_year_acc_h_cx+yrpg_cxxssr_h yrpg_year_acc_h_cx",
                                "yrpg_year_acc_b_kp+yrpg_sykpxssr_b yrpg_year_acc_b_kp","yrpg_year_acc_b_cx+yrpg_cxxssr_b yrpg_year_acc_b_cx"}
                        , new String[]{"yrpg_amount_t_kp yrpg_amount_t_kp_d","yrpg_amount_t_cx yrpg_amount_t_cx_d",
                                "yrpg_amount_h_kp yrpg_amount_h_kp_d","yrpg_amount_h_cx yrpg_amount_h_cx_d",
                                "yrpg_amount_b_kp yrpg_amount_b_kp_d","yrpg_amount_b_cx yrpg_amount_b_cx_d"})
                .finish().select(new String[]{"org","monthindex_h","monthindex_b","monthindex_t",
                        "yrpg_sykpxse_h","yrpg_sykpxse_b","yrpg_sykpxse_t",
                        "yrpg_sykpxssr_h","yrpg_sykpxssr_b","yrpg_sykpxssr_t",
                        "yrpg_cxxssr_h","yrpg_cxxssr_b","yrpg_cxxssr_t",
                        "yrpg_cxxse_h","yrpg_cxxse_b","yrpg_cxxse_t",
                        "(yrpg_sykpxssr_t-yrpg_amount_t_kp_d)/monthindex_t yrpg_compare_t_y_kp",
                        "(yrpg_sykpxssr_h-yrpg_amount_h_kp_d)/monthindex_h yrpg_compare_h_y_kp",
                        "(yrpg_sykpxssr_b-yrpg_amount_b_kp_d)/monthindex_b yrpg_compare_b_y_kp",
                        "(yrpg_cxxssr_t-yrpg_amount_t_cx_d)/monthindex_t yrpg_compare_t_y_cx",
                        "(yrpg_cxxssr_h-yrpg_amount_h_cx_d)/monthindex_h yrpg_compare_h_y_cx",
                        "(yrpg_cxxssr_b-yrpg_amount_b_cx_d)/monthindex_b yrpg_compare_b_y_cx",
                        "yrpg_rate_kp_t","yrpg_rate_kp_h","yrpg_rate_kp_b","yrpg_rate_cx_t","yrpg_rate_cx_h","yrpg_rate_cx_b",
                        "yrpg_year_acc_t_kp","yrpg_year_acc_t_cx",
                        "yrpg_year_acc_h_kp","yrpg_year_acc_h_cx",
                        "yrpg_year_acc_b_kp","yrpg_year_acc_b_cx"
                }).leftJoin(month).on("org", "org")
                .select(new String[]{"org","monthindex_h","monthindex_b","monthindex_t",
                                "yrpg_sykpxse_h","yrpg_sykpxse_b","yrpg_sykpxse_t",
                                "yrpg_sykpxssr_h","yrpg_sykpxssr_b","yrpg_sykpxssr_t",
                                "yrpg_cxxssr_h","yrpg_cxxssr_b","yrpg_cxxssr_t",
                                "yrpg_cxxse_h","yrpg_cxxse_b","yrpg_cxxse_t",
                                "yrpg_compare_t_y_kp","yrpg_compare_h_y_kp","yrpg_compare_b_y_kp",
                                "yrpg_compare_t_y_cx","yrpg_compare_h_y_cx","yrpg_compare_b_y_cx",
                                "yrpg_rate_kp_t","yrpg_rate_kp_h","yrpg_rate_kp_b","yrpg_rate_cx_t","yrpg_rate_cx_h","yrpg_rate_cx_b",
                                "yrpg_year_acc_t_kp","yrpg_year_acc_t_cx",
                                "yrpg_year_acc_h_kp","yrpg_year_acc_h_cx",
                                "yrpg_year_acc_b_kp","yrpg_year_acc_b_cx"
                        }
                        , new String[]{"yrpg_amount_t_kp yrpg_amount_t_kp_m","yrpg_amount_t_cx yrpg_amount_t_cx_m",
                                "yrpg_amount_t_kp_x yrpg_amount_t_kp_x_m","yrpg_amount_t_cx_x yrpg_amount_t_cx_x_m",
                                "yrpg_amount_h_kp yrpg_amount_h_kp_m","yrpg_amount_h_cx yrpg_amount_h_cx_m",
                                "yrpg_amount_h_kp_x yrpg_amount_h_kp_x_m","yrpg_amount_h_cx_x yrpg_amount_h_cx_x_m",
                                "yrpg_amount_b_kp yrpg_amount_b_kp_m","yrpg_amount_b_cx yrpg_amount_b_cx_m",
                                "yrpg_amount_b_kp_x yrpg_amount_b_kp_x_m","yrpg_amount_b_cx_x yrpg_amount_b_cx_x_m"
                        }).finish()
                .select(new String[]{"org","monthindex_h","monthindex_b","monthindex_t",
                                "yrpg_sykpxse_h","yrpg_sykpxse_b","yrpg_sykpxse_t",
                                "yrpg_sykpxssr_h","yrpg_sykpxssr_b","yrpg_sykpxssr_t",
                                "yrpg_cxxssr_h","yrpg_cxxssr_b","yrpg_cxxssr_t",
                                "yrpg_cxxse_h","yrpg_cxxse_b","yrpg_cxxse_t",
                                "case when yrpg_amount_t_kp_m=0 then 0 else (yrpg_sykpxssr_t/yrpg_amount_t_kp_m-1) end yrpg_compare_t_lm_kp",
                                "case when yrpg_amount_h_kp_m=0 then 0 else (yrpg_sykpxssr_h/yrpg_amount_h_kp_m-1) end yrpg_compare_h_lm_kp",
                                "case when yrpg_amount_b_kp_m=0 then 0 else (yrpg_sykpxssr_b/yrpg_amount_b_kp_m-1) end yrpg_compare_b_lm_kp",
                                "case when yrpg_amount_t_cx_m=0 then 0 else (yrpg_cxxssr_t/yrpg_amount_t_cx_m-1) end yrpg_compare_t_lm_cx",
                                "case when yrpg_amount_h_cx_m=0 then 0 else (yrpg_cxxssr_h/yrpg_amount_h_cx_m-1) end yrpg_compare_h_lm_cx",
                                "case when yrpg_amount_b_cx_m=0 then 0 else (yrpg_cxxssr_b/yrpg_amount_b_cx_m-1) end yrpg_compare_b_lm_cx",
                                "case when yrpg_amount_t_kp_x_m=0 then 0 else (yrpg_sykpxse_t/yrpg_amount_t_kp_x_m-1) end yrpg_compare_t_lm_kp_x",
                                "case when yrpg_amount_h_kp_x_m=0 then 0 else (yrpg_sykpxse_h/yrpg_amount_h_kp_x_m-1) end yrpg_compare_h_lm_kp_x",
                                "case when yrpg_amount_b_kp_x_m=0 then 0 else (yrpg_sykpxse_b/yrpg_amount_b_kp_x_m-1) end yrpg_compare_b_lm_kp_x",
                                "case when yrpg_amount_t_cx_x_m=0 then 0 else (yrpg_cxxse_t/yrpg_amount_t_cx_x_m-1) end yrpg_compare_t_lm_cx_x",
                                "case when yrpg_amount_h_cx_x_m=0 then 0 else (yrpg_cxxse_h/yrpg_amount_h_cx_x_m-1) end yrpg_compare_h_lm_cx_x",
                                "case when yrpg_amount_b_cx_x_m=0 then 0 else (yrpg_cxxse_b/yrpg_amount_b_cx_x_m-1) end yrpg_compare_b_lm_cx_x",
                                "yrpg_compare_t_y_kp","yrpg_compare_h_y_kp","yrpg_compare_b_y_kp",
                                "yrpg_compare_t_y_cx","yrpg_compare_h_y_cx","yrpg_compare_b_y_cx",
                                "yrpg_rate_kp_t","yrpg_rate_kp_h","yrpg_rate_kp_b","yrpg_rate_cx_t","yrpg_rate_cx_h","yrpg_rate_cx_b",
                                "yrpg_year_acc_t_kp","yrpg_year_acc_t_cx",
                                "yrpg_year_acc_h_kp","yrpg_year_acc_h_cx",
                                "yrpg_year_acc_b_kp","yrpg_year_acc_b_cx",
                                "yrpg_year_acc_t_kp/(monthindex_t*"+monthcount+") yrpg_accrate_t_kp",
                                "yrpg_year_acc_h_kp/(monthindex_h*"+monthcount+") yrpg_accrate_h_kp",
                                "yrpg_year_acc_b_kp/(monthindex_b*"+monthcount+") yrpg_accrate_b_kp",
                                "yrpg_year_acc_t_cx/(monthindex_t*"+monthcount+") yrpg_accrate_t_cx",
                                "yrpg_year_acc_h_cx/(monthindex_h*"+monthcount+") yrpg_accrate_h_cx",
                                "yrpg_year_acc_b_cx/(monthindex_b*"+monthcount+") yrpg_accrate_b_cx"
                        })
                .select(new String[]{
                        "org","monthindex_h","monthindex_b","monthindex_t",
                        "yrpg_sykpxse_h yrpg_amount_h_kp_x","yrpg_sykpxse_b yrpg_amount_b_kp_x","yrpg_sykpxse_t yrpg_amount_t_kp_x",
                        "yrpg_sykpxssr_h yrpg_amount_h_kp","yrpg_sykpxssr_b yrpg_amount_b_kp","yrpg_sykpxssr_t yrpg_amount_t_kp",
                        "yrpg_cxxssr_h yrpg_amount_h_cx","yrpg_cxxssr_b yrpg_amount_b_cx","yrpg_cxxssr_t yrpg_amount_t_cx",
                        "yrpg_cxxse_h yrpg_amount_h_cx_x","yrpg_cxxse_b yrpg_amount_b_cx_x","yrpg_cxxse_t yrpg_amount_t_cx_x",
                        "yrpg_compare_t_lm_kp","yrpg_compare_t_lm_cx","yrpg_compare_t_lm_kp_x","yrpg_compare_t_lm_cx_x",
                        "yrpg_compare_h_lm_kp","yrpg_compare_h_lm_cx","yrpg_compare_h_lm_kp_x","yrpg_compare_h_lm_cx_x",
                        "yrpg_compare_b_lm_kp","yrpg_compare_b_lm_cx","yrpg_compare_b_lm_kp_x","yrpg_compare_b_lm_cx_x",
                        "yrpg_compare_t_y_kp","yrpg_compare_h_y_kp","yrpg_compare_b_y_kp","yrpg_compare_t_y_cx","yrpg_compare_h_y_cx","yrpg_compare_b_y_cx",
                        "yrpg_rate_kp_t","yrpg_rate_kp_h","yrpg_rate_kp_b","yrpg_rate_cx_t","yrpg_rate_cx_h","yrpg_rate_cx_b",
                        "yrpg_year_acc_t_kp","yrpg_year_acc_t_cx",
                        "yrpg_year_acc_h_kp","yrpg_year_acc_h_cx",
                        "yrpg_year_acc_b_kp","yrpg_year_acc_b_cx",
                        "yrpg_accrate_t_kp","yrpg_accrate_t_cx",
                        "yrpg_accrate_h_kp","yrpg_accrate_h_cx",
                        "yrpg_accrate_b_kp","yrpg_accrate_b_cx",
                });
        // The plain month-on-month ratios compare revenue (sykpxssr, cxxssr); the _x ratios
        // compare sykpxse and cxxse. The day-on-day columns use only the two revenue amounts.
        return ds;
    }

    /**
     * Rebuilds the retail rows per configured part. Every enabled row of yrpg_exp_saledaily_retail
     * supplies a company, part and range; the retail amounts and opening totals are left-joined by
     * company, and the result is summed per part and range. Yesterday's and last month's retail
     * grid rows are then joined on part, because stored bills hold the part in their org column.
     * Rates, comparisons and year-to-date figures are computed after the sums, so they are ratios
     * of part totals. Output is ordered by range ascending.
     */
    public DataSet compareRetailDataSet(DataSet ds, DataSet day, DataSet month,int monthcount) {
        //补零
        DataSet ds_part = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_saledaily_retail", "yrpg_companynum org,yrpg_org part,yrpg_number range",
                new QFilter[]{new QFilter("enable", "=", "1")}, null);
        // A left join from the config drops amounts for companies outside the enabled config. A
        // company listed under two parts counts in both.
        ds = ds_part.leftJoin(ds).on("org","org")
                .select(new String[]{"part","range"},
                        new String[]{"org","monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse"}).finish()
                .leftJoin(ds_retail_qc).on("org","org"
                ).select(new String[]{"part","range","org","monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse"}
                ,new String[]{"kp_amount yrpg_year_acc_r_kp","cx_amount yrpg_year_acc_r_cx"}).finish();
        // 汇总
        ds = ds.groupBy(new String[]{"part","range"}).sum("monthindex").sum("yrpg_sykpxse").sum("yrpg_sykpxssr").sum("yrpg_cxxssr").sum("yrpg_cxxse").sum("yrpg_year_acc_r_kp").sum("yrpg_year_acc_r_cx").finish();

        // 进行关联锁定环比数据
        ds = ds.leftJoin(day).on("part", "org")
                .select(new String[]{"part", "range", "monthindex",
                                "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse","yrpg_year_acc_r_kp", "yrpg_year_acc_r_cx"}
                        , new String[]{"yrpg_amount_r_kp yrpg_amount_r_kp_d", "yrpg_amount_r_cx yrpg_amount_r_cx_d"})
                .finish().select(new String[]{"part", "range", "monthindex",
                        "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse","yrpg_amount_r_kp_d", "yrpg_amount_r_cx_d"
                        ,"yrpg_year_acc_r_kp", "yrpg_year_acc_r_cx"
                }).leftJoin(month).on("part", "org")
                .select(new String[]{"part", "range", "monthindex",
                                "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse","yrpg_amount_r_kp_d", "yrpg_amount_r_cx_d"
                                ,"yrpg_year_acc_r_kp", "yrpg_year_acc_r_cx"}
                        , new String[]{"yrpg_amount_r_kp yrpg_amount_r_kp_m", "yrpg_amount_r_cx yrpg_amount_r_cx_m",
                                "yrpg_amount_r_kp_x yrpg_amount_r_kp_x_m", "yrpg_amount_r_cx_x yrpg_amount_r_cx_x_m"}).finish()
                .select(new String[]{"part", "range", "monthindex",
                        "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse","yrpg_amount_r_kp_d", "yrpg_amount_r_cx_d",
                        "yrpg_amount_r_kp_m", "yrpg_amount_r_cx_m",
                        "yrpg_amount_r_kp_x_m", "yrpg_amount_r_cx_x_m"
                        ,"yrpg_year_acc_r_kp", "yrpg_year_acc_r_cx"}).select(new String[]{"part org","range",
                        "monthindex",
                        "yrpg_sykpxssr yrpg_amount_r_kp", "yrpg_cxxssr yrpg_amount_r_cx", "yrpg_cxxse yrpg_amount_r_cx_x",
                        "yrpg_sykpxse yrpg_amount_r_kp_x",
                "case when yrpg_amount_r_kp_m=0 then 0 else (yrpg_sykpxssr/yrpg_amount_r_kp_m-1) end yrpg_compare_r_lm_kp",
                "case when yrpg_amount_r_cx_m=0 then 0 else (yrpg_cxxssr/yrpg_amount_r_cx_m-1) end yrpg_compare_r_lm_cx",
                "case when yrpg_amount_r_kp_x_m=0 then 0 else (yrpg_sykpxse/yrpg_amount_r_kp_x_m-1) end yrpg_compare_r_lm_kp_x",
                "case when yrpg_amount_r_cx_x_m=0 then 0 else (yrpg_cxxse/yrpg_amount_r_cx_x_m-1) end yrpg_compare_r_lm_cx_x",
                "(yrpg_sykpxssr-yrpg_amount_r_kp_d)/monthindex yrpg_compare_r_y_kp",
                "(yrpg_cxxssr-yrpg_amount_r_cx_d)/monthindex yrpg_compare_r_y_cx",
                        "yrpg_sykpxssr/monthindex yrpg_rate_kp_r", "yrpg_cxxssr/monthindex yrpg_rate_cx_r",
                "(yrpg_year_acc_r_kp+yrpg_sykpxssr) yrpg_year_acc_r_kp","(yrpg_year_acc_r_cx+yrpg_cxxssr) yrpg_year_acc_r_cx",
                "(yrpg_year_acc_r_kp+yrpg_sykpxssr)/(monthindex*"+monthcount+") yrpg_accrate_r_kp","(yrpg_year_acc_r_cx+yrpg_cxxssr)/(monthindex*"+monthcount+") yrpg_accrate_r_cx"
                }).orderBy(new String[] {"range asc"});
        // Example for one part: monthindex 200, yrpg_sykpxssr 50, yesterday's stored 40, opening
        // kp 300 and monthcount 4 give a rate of 0.25, day-on-day (50-40)/200 = 0.05, year-to-date
        // 350 and an accumulated rate of 350/(200*4) = 0.4375.
        return ds;
    }

    /**
     * Adds day-on-day and month-on-month columns to the office rows, joining yesterday's and last
     * month's office grid rows on both org and office. monthcount is a parameter, but no
     * expression uses it, and no year-to-date columns are produced. The final select renames the
     * current amounts to the entry field names read by setOfficeEntry.
     */
    public DataSet compareOfficeDataSet(DataSet ds, DataSet day, DataSet month, int monthcount) {

        // 进行关联锁定环比数据
        ds = ds.leftJoin(day).on("org", "org").on("office", "office")
                .select(new String[]{"org", "office", "monthindex",
                                "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse",
                                "yrpg_rate_kp_o", "yrpg_rate_cx_o"}
                        , new String[]{"yrpg_amount_o_kp yrpg_amount_o_kp_d", "yrpg_amount_o_cx yrpg_amount_o_cx_d"})
                .finish().select(new String[]{"org", "office", "monthindex",
                        "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse",
                        "(yrpg_sykpxssr-yrpg_amount_o_kp_d)/monthindex yrpg_compare_o_y_kp",
                        "(yrpg_cxxssr-yrpg_amount_o_cx_d)/monthindex yrpg_compare_o_y_cx",
                        "yrpg_rate_kp_o", "yrpg_rate_cx_o"
                }).leftJoin(month).on("org", "org").on("office", "office")
                .select(new String[]{"org", "office", "monthindex",
                                "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse",
                                "yrpg_compare_o_y_kp", "yrpg_compare_o_y_cx",
                                "yrpg_rate_kp_o", "yrpg_rate_cx_o"}
                        , new String[]{"yrpg_amount_o_kp yrpg_amount_o_kp_m", "yrpg_amount_o_cx yrpg_amount_o_cx_m",
                                "yrpg_amount_o_kp_x yrpg_amount_o_kp_x_m", "yrpg_amount_o_cx_x yrpg_amount_o_cx_x_m"}).finish()
                .select(new String[]{"org", "office", "monthindex",
                        "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse",
                        "case when yrpg_amount_o_kp_m=0 then 0 else (yrpg_sykpxssr/yrpg_amount_o_kp_m-1) end yrpg_compare_o_lm_kp",
                        "case when yrpg_amount_o_cx_m=0 then 0 else (yrpg_cxxssr/yrpg_amount_o_cx_m-1) end yrpg_compare_o_lm_cx",
                        "case when yrpg_amount_o_kp_x_m=0 then 0 else (yrpg_sykpxse/yrpg_amount_o_kp_x_m-1) end yrpg_compare_o_lm_kp_x",
                        "case when yrpg_amount_o_cx_x_m=0 then 0 else (yrpg_cxxse/yrpg_amount_o_cx_x_m-1) end yrpg_compare_o_lm_cx_x",
                        "yrpg_compare_o_y_kp", "yrpg_compare_o_y_cx",
                        "yrpg_rate_kp_o", "yrpg_rate_cx_o"
                }).select(new String[]{
                        "org", "office", "monthindex",
                        "yrpg_sykpxssr yrpg_amount_o_kp", "yrpg_cxxssr yrpg_amount_o_cx", "yrpg_cxxse yrpg_amount_o_cx_x", "yrpg_sykpxse yrpg_amount_o_kp_x",
                        "yrpg_compare_o_lm_kp", "yrpg_compare_o_lm_cx", "yrpg_compare_o_lm_kp_x", "yrpg_compare_o_lm_cx_x",
                        "yrpg_compare_o_y_kp", "yrpg_compare_o_y_cx",
                        "yrpg_rate_kp_o", "yrpg_rate_cx_o"
                });
        // Example: revenue 60 against last month's 50 gives 60/50-1 = 0.2. Against yesterday's 54
        // with target 300 it gives (60-54)/300 = 0.02.
        return ds;
    }

    /**
     * 获取商业开票金额
     */
    private DataSet getCommercialInvoicing(ArrayList saleteamlist, ArrayList periodid,String bill){

        // Sums invoice revenue per org for the given teams and periods from two bill types in
        // status C: the FP type into salerevenueamount and the LX type into lxsalerevenueamount.
        // Each amount is divided by 10000 before summing, e.g. 250000 becomes 25.
        QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        invoiceFilter.and("yrpg_period","in",periodid);
        invoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_copy_FP");
        invoiceFilter.and("billstatus","=","C");
        String invoiceField = "yrpg_sale_revenue/10000 salerevenueamount ,org";
        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,invoiceField, new QFilter[]{invoiceFilter},null);
        // One row per org after grouping, so the full join below pairs at most one row from each
        // side.
        invoiceDataSet = invoiceDataSet.groupBy(new String[] { "org" }).sum("salerevenueamount").finish();


        QFilter lxinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        lxinvoiceFilter.and("yrpg_period","in",periodid);
        lxinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_copy_LX");
        lxinvoiceFilter.and("billstatus","=","C");
        // The LX query uses the same revenue column and scaling as the FP query above.
        String lxinvoiceField = "yrpg_sale_revenue/10000 salerevenueamount,org";
        DataSet lxinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,lxinvoiceField, new QFilter[]{lxinvoiceFilter},null);
        // Renamed so the full join can carry both sums side by side.
        lxinvoiceDataSet = lxinvoiceDataSet.groupBy(new String[] { "org" }).sum("salerevenueamount").finish().
                select("org,salerevenueamount lxsalerevenueamount");


        // The full join keeps orgs that appear in only one bill type; the right side's org comes
        // through as borg.
        invoiceDataSet =invoiceDataSet.fullJoin(lxinvoiceDataSet).on("org", "org").
                select(new String[] { "salerevenueamount", "org"},
                        new String[] { "lxsalerevenueamount", "org borg"}).finish();
        // Takes org from borg when it is missing: an org found only in LX data gets a null
        // salerevenueamount.
        invoiceDataSet = invoiceDataSet.select(new String[] { "salerevenueamount", "lxsalerevenueamount", "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        return invoiceDataSet;

    }

    /**
     * 销售额
     */
    private DataSet getSalesRevenue(ArrayList saleteamlist, ArrayList periodid,String bill){

        // Splits invoice amounts per org into two buckets. For FP bills, order types SO and YB go
        // to posgrossamount and every other type to neggrossamount, and nowmonthamount is their
        // sum. For LX bills the bucket follows the sign of yrpg_qty, the amount is quantity times
        // yrpg_price1, and the sums come out with the rev prefix.
        QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        invoiceFilter.and("yrpg_period","in",periodid);
        invoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_copy_FP");
        invoiceFilter.and("billstatus","=","C");
        // Example: an SO line with yrpg_amount1 30000 adds 3 to posgrossamount, and a line of
        // another type with -10000 adds -1 to neggrossamount, so nowmonthamount is 2.
        String invoiceField="case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_amount1/10000 else 0 end as posgrossamount, case when yrpg_ordertype!='SO' and  yrpg_ordertype!='YB' then yrpg_amount1/10000 else 0 end as neggrossamount,org";
        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
                invoiceField,
                new QFilter[]{ invoiceFilter},null);
        // nowmonthamount is added per row before grouping, so its group sum equals the sum of the
        // two grouped buckets.
        invoiceDataSet=invoiceDataSet.select(new String[]{"posgrossamount","neggrossamount","posgrossamount+neggrossamount nowmonthamount","org"});
        invoiceDataSet = invoiceDataSet.groupBy(new String[] { "org" }).sum("posgrossamount").sum("neggrossamount").sum("nowmonthamount").finish();


        // Same team, period and status filter as above, for the LX bill type.
        QFilter lxFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        lxFilter.and("yrpg_period","in",periodid);
        lxFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_copy_LX");
        lxFilter.and("billstatus","=","C");
        // Example: yrpg_qty 5 at yrpg_price1 2000 gives 1 in posgrossamount, yrpg_qty -2 at the
        // same price gives -0.4 in neggrossamount, and a zero quantity adds nothing to either.
        String lxField="yrpg_price1,case when yrpg_qty>0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as posgrossamount, case when yrpg_qty<0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as neggrossamount,org";
        DataSet lxDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
                lxField,
                new QFilter[]{ lxFilter},null);
        lxDataSet=lxDataSet.select(new String[]{"posgrossamount","neggrossamount","posgrossamount+neggrossamount as nowmonthamount","org"});
        lxDataSet = lxDataSet.groupBy(new String[] { "org"}).sum("posgrossamount").sum("neggrossamount").sum("nowmonthamount").finish();


        // The LX sums are renamed with rev so they sit next to the FP sums after the join. org
        // falls back to borg below for LX-only orgs.
        invoiceDataSet =invoiceDataSet.fullJoin(lxDataSet).on("org", "org").
                select(new String[] { "org", "posgrossamount", "neggrossamount","nowmonthamount"},
                        new String[] { "org borg", "posgrossamount revposgrossamount","neggrossamount revneggrossamount","nowmonthamount revnowmonthamount"}).finish();

        invoiceDataSet = invoiceDataSet.select(new String[] {  "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org","posgrossamount", "neggrossamount", "nowmonthamount","revposgrossamount", "revneggrossamount", "revnowmonthamount"});

        return invoiceDataSet;
    }

    /**
     * 库存调整、货补进价、货补退货
     */

    private DataSet getAjustInvoicing(ArrayList saleteamlist, ArrayList periodid,String bill){

        // Collects eight adjustment amounts per org from BBTZ bills in status C, one per
        // yrpg_adjust_type, each divided by 10000. The types are handled in four pairs: each pair
        // is grouped per team and org, full-joined on both keys, then grouped again per org. The
        // four per-org results are then full-joined on org one after another, with org taken from
        // borg whenever the left side lacks it.
        QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        invoiceFilter.and("yrpg_period","in",periodid);
        invoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        invoiceFilter.and("yrpg_adjust_type","=","04");
        invoiceFilter.and("billstatus", "=","C");
        // The team number is read next to org so the pair join below can match on it. yrpg_period
        // is selected but is not part of any key.
        String invoiceField = "yrpg_adjust_amount/10000 adjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
                invoiceField, new QFilter[]{invoiceFilter},null);
        // Grouping also uses the sale team, so one org can give one row per team. Each team-level
        // result is summed per org before the later joins on org only.
        invoiceDataSet = invoiceDataSet.groupBy(new String[] { "yrpg_sale_team_code", "org"}).sum("adjustamount").finish();

        //上期货补进价
        QFilter lastinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        lastinvoiceFilter.and("yrpg_period","in",periodid);
        lastinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        lastinvoiceFilter.and("yrpg_adjust_type","=","08");
        lastinvoiceFilter.and("billstatus", "=","C");
        String lastinvoiceField = "yrpg_adjust_amount/10000 lastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
                lastinvoiceField, new QFilter[]{lastinvoiceFilter},null);
        // Grouped the same way as the type 04 amounts, so the pair join matches team and org one
        // to one.
        lastinvoiceDataSet = lastinvoiceDataSet.groupBy(new String[] { "yrpg_sale_team_code", "org"}).sum("lastadjustamount").finish();


        // For rows that only the right side has, team and org come through as saleteam and borg.
        invoiceDataSet =invoiceDataSet.fullJoin(lastinvoiceDataSet).on("yrpg_sale_team_code", "yrpg_sale_team_code").on("org","org").
                select(new String[] { "adjustamount", "yrpg_sale_team_code", "org"},
                        new String[] { "lastadjustamount", "org borg", "yrpg_sale_team_code saleteam"}).finish();
        // Example: 3 under one team and 2 under another become adjustamount 5 for the org. A team
        // found only in the type 08 data still keeps its org through borg.
        invoiceDataSet = invoiceDataSet.select(new String[] { "adjustamount", "lastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"}).groupBy(new String[] { "org" }).sum("adjustamount").sum("lastadjustamount").finish();

        //两票制---库存调整退货、两票制货补进价
        QFilter lxinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        lxinvoiceFilter.and("yrpg_period","in",periodid);
        lxinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        lxinvoiceFilter.and("yrpg_adjust_type","=","01");
        lxinvoiceFilter.and("billstatus", "=","C");
        String lxinvoiceField = "yrpg_adjust_amount/10000 lxadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
                lxinvoiceField, new QFilter[]{lxinvoiceFilter},null);
        lxinvoiceDataSet = lxinvoiceDataSet.groupBy(new String[] { "yrpg_sale_team_code", "org"}).sum("lxadjustamount").finish();

        //上期两票制货补进价
        QFilter lxlastinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        lxlastinvoiceFilter.and("yrpg_period","in",periodid);
        lxlastinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        lxlastinvoiceFilter.and("yrpg_adjust_type","=","07");
        lxlastinvoiceFilter.and("billstatus", "=","C");
        String lxlastinvoiceField = "yrpg_adjust_amount/10000 lxlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
                lxlastinvoiceField, new QFilter[]{lxlastinvoiceFilter},null);
        lxlastinvoiceDataSet = lxlastinvoiceDataSet.groupBy(new String[] { "yrpg_sale_team_code", "org"}).sum("lxlastadjustamount").finish();


        // Same pair pattern as the 04 and 08 amounts, for types 01 and 07.
        lxinvoiceDataSet =lxinvoiceDataSet.fullJoin(lxlastinvoiceDataSet).on("yrpg_sale_team_code", "yrpg_sale_team_code").on("org","org").
                select(new String[] { "lxadjustamount", "yrpg_sale_team_code", "org"},
                        new String[] { "lxlastadjustamount", "org borg", "yrpg_sale_team_code saleteam"}).finish();
        lxinvoiceDataSet = lxinvoiceDataSet.select(new String[] { "lxadjustamount", "lxlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"}).groupBy(new String[] { "org" }).sum("lxadjustamount").sum("lxlastadjustamount").finish();


        // First of three org-level full joins. After each one, the filled-in org becomes the left
        // key of the next.
        invoiceDataSet =invoiceDataSet.fullJoin(lxinvoiceDataSet).on("org","org").
                select(new String[] { "adjustamount", "lastadjustamount","org"},
                        new String[] { "lxadjustamount", "lxlastadjustamount","org borg"}).finish();

        invoiceDataSet = invoiceDataSet.select(new String[] { "adjustamount", "lastadjustamount", "lxadjustamount", "lxlastadjustamount","CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        //重点产品---库存调整退货、重点产品货补进价
        QFilter actinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        actinvoiceFilter.and("yrpg_period","in",periodid);
        actinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        actinvoiceFilter.and("yrpg_adjust_type","=","05");
        actinvoiceFilter.and("billstatus", "=","C");
        String actinvoiceField = "yrpg_adjust_amount/10000 actadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet actinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
                actinvoiceField, new QFilter[]{actinvoiceFilter},null);
        actinvoiceDataSet = actinvoiceDataSet.groupBy(new String[] { "yrpg_sale_team_code", "org"}).sum("actadjustamount").finish();

        //上期重点产品货补进价
        QFilter actlastinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        actlastinvoiceFilter.and("yrpg_period","in",periodid);
        actlastinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        actlastinvoiceFilter.and("yrpg_adjust_type","=","06");
        actlastinvoiceFilter.and("billstatus", "=","C");
        String actlastinvoiceField = "yrpg_adjust_amount/10000 actlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet actlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
                actlastinvoiceField, new QFilter[]{actlastinvoiceFilter},null);
        actlastinvoiceDataSet = actlastinvoiceDataSet.groupBy(new String[] { "yrpg_sale_team_code", "org"}).sum("actlastadjustamount").finish();


        // Pair join for the 05 and 06 amounts, keyed on team and org.
        actinvoiceDataSet = actinvoiceDataSet.fullJoin(actlastinvoiceDataSet).on("yrpg_sale_team_code", "yrpg_sale_team_code").on("org","org").
                select(new String[] { "actadjustamount", "yrpg_sale_team_code", "org"},
                        new String[] { "actlastadjustamount", "org borg", "yrpg_sale_team_code saleteam"}).finish();
        actinvoiceDataSet = actinvoiceDataSet.select(new String[] { "actadjustamount", "actlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"}).groupBy(new String[] { "org" }).sum("actadjustamount").sum("actlastadjustamount").finish();

        // Second org-level full join adds the act amounts. Columns missing on one side stay null.
        invoiceDataSet =invoiceDataSet.fullJoin(actinvoiceDataSet).on("org","org").
                select(new String[] { "adjustamount", "lastadjustamount", "lxadjustamount", "lxlastadjustamount","org"},
                        new String[] { "actadjustamount", "actlastadjustamount", "org borg"}).finish();

        invoiceDataSet = invoiceDataSet.select(new String[] { "adjustamount", "lastadjustamount", "lxadjustamount", "lxlastadjustamount","actadjustamount", "actlastadjustamount","CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});



        //重点产品(两票制)---库存调整退货、两票制重点产品货补进价
        QFilter lxactinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        lxactinvoiceFilter.and("yrpg_period","in",periodid);
        lxactinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        lxactinvoiceFilter.and("yrpg_adjust_type","=","02");
        lxactinvoiceFilter.and("billstatus", "=","C");
        String lxactinvoiceField = "yrpg_adjust_amount/10000 lxactadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxactinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
                lxactinvoiceField, new QFilter[]{lxactinvoiceFilter},null);
        lxactinvoiceDataSet = lxactinvoiceDataSet.groupBy(new String[] { "yrpg_sale_team_code", "org"}).sum("lxactadjustamount").finish();

        //上期两票制重点产品货补进价
        QFilter lxactlastinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        lxactlastinvoiceFilter.and("yrpg_period","in",periodid);
        lxactlastinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        lxactlastinvoiceFilter.and("yrpg_adjust_type","=","03");
        lxactlastinvoiceFilter.and("billstatus", "=","C");
        String lxactlastinvoiceField = "yrpg_adjust_amount/10000 lxactlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxactlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
                lxactlastinvoiceField, new QFilter[]{lxactlastinvoiceFilter},null);
        lxactlastinvoiceDataSet = lxactlastinvoiceDataSet.groupBy(new String[] { "yrpg_sale_team_code", "org"}).sum("lxactlastadjustamount").finish();


        // Pair join for the 02 and 03 amounts.
        lxactinvoiceDataSet = lxactinvoiceDataSet.fullJoin(lxactlastinvoiceDataSet).on("yrpg_sale_team_code", "yrpg_sale_team_code").on("org","org").
                select(new String[] { "lxactadjustamount", "yrpg_sale_team_code", "org"},
                        new String[] { "lxactlastadjustamount", "org borg", "yrpg_sale_team_code saleteam"}).finish();
        lxactinvoiceDataSet = lxactinvoiceDataSet.select(new String[] { "lxactadjustamount", "lxactlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"}).groupBy(new String[] { "org" }).sum("lxactadjustamount").sum("lxactlastadjustamount").finish();

        // Last full join. Each side has one row per org, so the result has one row per org found
        // in any of the eight adjustment queries.
        invoiceDataSet =invoiceDataSet.fullJoin(lxactinvoiceDataSet).on("org","org").
                select(new String[] { "adjustamount", "lastadjustamount", "lxadjustamount", "lxlastadjustamount","actadjustamount", "actlastadjustamount","org"},
                        new String[] { "lxactadjustamount", "lxactlastadjustamount", "org borg"}).finish();

        invoiceDataSet = invoiceDataSet.select(new String[] { "adjustamount", "lastadjustamount", "lxadjustamount",
                "lxlastadjustamount","actadjustamount", "actlastadjustamount","lxactadjustamount", "lxactlastadjustamount",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});
        return invoiceDataSet;
    }

    /**
     * 获取商业开票金额
     */
    private DataSet getCommercialInvoicingByOffice(ArrayList saleteamlist, Set<Long> periodid,String bill){

        // Same as getCommercialInvoicing, but grouped by org and office code with periodid as a
        // set. Both keys are filled in from the right side after the full join when the left lacks
        // them.
        QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        invoiceFilter.and("yrpg_period","in",periodid);
        invoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_copy_FP");
        invoiceFilter.and("billstatus","=","C");

        // yrpg_office_code is read as office, the second key of every office-level join.
        String invoiceField = "yrpg_sale_revenue/10000 salerevenueamount,org,yrpg_office_code office";
        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,invoiceField, new QFilter[]{invoiceFilter},null);
        invoiceDataSet = invoiceDataSet.groupBy(new String[] { "org", "office" }).sum("salerevenueamount").finish();


        QFilter lxinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        lxinvoiceFilter.and("yrpg_period","in",periodid);
        lxinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_copy_LX");
        lxinvoiceFilter.and("billstatus","=","C");
        String lxinvoiceField = "yrpg_sale_revenue/10000 salerevenueamount,org,yrpg_office_code office";
        DataSet lxinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,lxinvoiceField, new QFilter[]{lxinvoiceFilter},null);
        // Kept as salerevenueamount here; the join select below renames it to lxsalerevenueamount.
        lxinvoiceDataSet = lxinvoiceDataSet.groupBy(new String[] { "org", "office" }).sum("salerevenueamount").finish().
                select(new String[] { "org", "office", "salerevenueamount"});

        // The join key is the org and office pair; the right side's keys come through as borg and
        // boffice.
        invoiceDataSet =invoiceDataSet.fullJoin(lxinvoiceDataSet).on("org", "org").on("office","office").
                select(new String[] { "salerevenueamount", "org", "office"},
                        new String[] { "salerevenueamount lxsalerevenueamount", "org borg", "office boffice"}).finish();
        invoiceDataSet = invoiceDataSet.select(new String[] { "salerevenueamount", "lxsalerevenueamount",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org","CASE  WHEN office IS NULL THEN boffice ELSE office END AS office" });

        return invoiceDataSet;

    }

    /**
     * 销售额
     */
    private DataSet getSalesRevenueByOffice(ArrayList saleteamlist, Set<Long> periodid,String bill){

        // Same bucket rules as getSalesRevenue, grouped by org and office code.
        QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        invoiceFilter.and("yrpg_period","in",periodid);
        invoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_copy_FP");
        invoiceFilter.and("billstatus","=","C");
        String invoiceField="case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_amount1/10000 else 0 end as posgrossamount, case when yrpg_ordertype!='SO' and  yrpg_ordertype!='YB' then yrpg_amount1/10000 else 0 end as neggrossamount,org,yrpg_office_code office";
        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
                invoiceField,
                new QFilter[]{ invoiceFilter},null);
        invoiceDataSet=invoiceDataSet.select(new String[]{"posgrossamount","neggrossamount","posgrossamount+neggrossamount nowmonthamount","org","office"});
        invoiceDataSet = invoiceDataSet.groupBy(new String[] { "org", "office" }).sum("posgrossamount").sum("neggrossamount").sum("nowmonthamount").finish();


        QFilter lxFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        lxFilter.and("yrpg_period","in",periodid);
        lxFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_copy_LX");
        lxFilter.and("billstatus","=","C");
        String lxField="yrpg_price1,case when yrpg_qty>0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as posgrossamount, case when yrpg_qty<0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as neggrossamount,org,yrpg_office_code office";
        DataSet lxDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
                lxField,
                new QFilter[]{ lxFilter},null);
        lxDataSet=lxDataSet.select(new String[]{"posgrossamount","neggrossamount","posgrossamount+neggrossamount as nowmonthamount","org","office"});
        lxDataSet = lxDataSet.groupBy(new String[] { "org","office"}).sum("posgrossamount").sum("neggrossamount").sum("nowmonthamount").finish();


        // LX sums get the rev prefix. Keys fall back to borg and boffice for pairs found only in
        // LX data.
        invoiceDataSet =invoiceDataSet.fullJoin(lxDataSet).on("org", "org").on("office", "office").
                select(new String[] { "org", "office", "posgrossamount", "neggrossamount","nowmonthamount"},
                        new String[] { "org borg",  "office boffice", "posgrossamount revposgrossamount","neggrossamount revneggrossamount","nowmonthamount revnowmonthamount"}).finish();

        invoiceDataSet = invoiceDataSet.select(new String[] {  "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org","CASE  WHEN office IS NULL THEN boffice  ELSE office  END AS office","posgrossamount", "neggrossamount", "nowmonthamount","revposgrossamount", "revneggrossamount", "revnowmonthamount"});
        return invoiceDataSet;
    }

    /**
     * 库存调整、货补进价、货补退货
     */

    private DataSet getAjustInvoicingByOffice(ArrayList saleteamlist, Set<Long> periodid,String bill){

        // Office-level version of getAjustInvoicing, with the same eight adjust types. Rows are
        // grouped by office and org instead of team and org, and there is no second grouping step,
        // because the office already sits in the key.
        QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        invoiceFilter.and("yrpg_period","in",periodid);
        invoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        invoiceFilter.and("yrpg_adjust_type","=","04");
        invoiceFilter.and("billstatus", "=","C");
        String invoiceField = "yrpg_adjust_amount/10000 adjustamount,org,yrpg_office_code office";
        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
                invoiceField, new QFilter[]{invoiceFilter},null);
        // The grouping key is office and org, the same pair used by every join below.
        invoiceDataSet = invoiceDataSet.groupBy(new String[] { "office","org"}).sum("adjustamount").finish();

        //上期货补进价
        QFilter lastinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        lastinvoiceFilter.and("yrpg_period","in",periodid);
        lastinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        lastinvoiceFilter.and("yrpg_adjust_type","=","08");
        lastinvoiceFilter.and("billstatus", "=","C");
        String lastinvoiceField = "yrpg_adjust_amount/10000 lastadjustamount,org,yrpg_office_code office";
        DataSet lastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
                lastinvoiceField, new QFilter[]{lastinvoiceFilter},null);
        lastinvoiceDataSet = lastinvoiceDataSet.groupBy(new String[] { "office", "org"}).sum("lastadjustamount").finish();


        // Pairs the 04 and 08 amounts on office and org. The right side's keys come through as
        // boffice and borg.
        invoiceDataSet =invoiceDataSet.fullJoin(lastinvoiceDataSet).on("office", "office").on("org","org").
                select(new String[] { "adjustamount", "office", "org"},
                        new String[] { "lastadjustamount", "org borg", "office boffice"}).finish();
        invoiceDataSet = invoiceDataSet.select(new String[] { "adjustamount", "lastadjustamount",
                "CASE  WHEN office IS NULL THEN boffice ELSE office  END AS office",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        //两票制---库存调整退货、两票制货补进价
        QFilter lxinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        lxinvoiceFilter.and("yrpg_period","in",periodid);
        lxinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        lxinvoiceFilter.and("yrpg_adjust_type","=","01");
        lxinvoiceFilter.and("billstatus", "=","C");
        String lxinvoiceField = "yrpg_adjust_amount/10000 lxadjustamount,org,yrpg_office_code office";
        DataSet lxinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
                lxinvoiceField, new QFilter[]{lxinvoiceFilter},null);
        // Type 01 amounts, grouped on the same pair.
        lxinvoiceDataSet = lxinvoiceDataSet.groupBy(new String[] { "office","org"}).sum("lxadjustamount").finish();

        //上期两票制货补进价
        QFilter lxlastinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        lxlastinvoiceFilter.and("yrpg_period","in",periodid);
        lxlastinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        lxlastinvoiceFilter.and("yrpg_adjust_type","=","07");
        lxlastinvoiceFilter.and("billstatus", "=","C");
        String lxlastinvoiceField = "yrpg_adjust_amount/10000 lxlastadjustamount,org,yrpg_office_code office";
        DataSet lxlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
                lxlastinvoiceField, new QFilter[]{lxlastinvoiceFilter},null);
        lxlastinvoiceDataSet = lxlastinvoiceDataSet.groupBy(new String[] { "office", "org"}).sum("lxlastadjustamount").finish();


        // Pairs the 01 and 07 amounts on office and org.
        lxinvoiceDataSet =lxinvoiceDataSet.fullJoin(lxlastinvoiceDataSet).on("office", "office").on("org","org").
                select(new String[] { "lxadjustamount", "office", "org"},
                        new String[] { "lxlastadjustamount", "org borg", "office boffice"}).finish();
        lxinvoiceDataSet = lxinvoiceDataSet.select(new String[] { "lxadjustamount", "lxlastadjustamount",
                "CASE  WHEN office IS NULL THEN boffice  ELSE office  END AS office",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});


        // Joins the 04/08 and 01/07 results on the org and office pair.
        invoiceDataSet =invoiceDataSet.fullJoin(lxinvoiceDataSet).on("org","org").on("office", "office").
                select(new String[] { "adjustamount", "lastadjustamount", "org", "office"},
                        new String[] { "lxadjustamount", "lxlastadjustamount", "org borg","office boffice"}).finish();

        invoiceDataSet = invoiceDataSet.select(new String[] { "adjustamount", "lastadjustamount", "lxadjustamount", "lxlastadjustamount",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org","CASE  WHEN office IS NULL THEN boffice ELSE office  END AS office"});

        //重点产品---库存调整退货、重点产品货补进价
        QFilter actinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        actinvoiceFilter.and("yrpg_period","in",periodid);
        actinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        actinvoiceFilter.and("yrpg_adjust_type","=","05");
        actinvoiceFilter.and("billstatus", "=","C");
        String actinvoiceField = "yrpg_adjust_amount/10000 actadjustamount,org,yrpg_office_code office";
        DataSet actinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
                actinvoiceField, new QFilter[]{actinvoiceFilter},null);
        actinvoiceDataSet = actinvoiceDataSet.groupBy(new String[] { "office", "org"}).sum("actadjustamount").finish();

        //上期重点产品货补进价
        QFilter actlastinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        actlastinvoiceFilter.and("yrpg_period","in",periodid);
        actlastinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        actlastinvoiceFilter.and("yrpg_adjust_type","=","06");
        actlastinvoiceFilter.and("billstatus", "=","C");
        String actlastinvoiceField = "yrpg_adjust_amount/10000 actlastadjustamount,org,yrpg_office_code office";
        DataSet actlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
                actlastinvoiceField, new QFilter[]{actlastinvoiceFilter},null);
        actlastinvoiceDataSet = actlastinvoiceDataSet.groupBy(new String[] {"office", "org"}).sum("actlastadjustamount").finish();


        // Pairs the 05 and 06 amounts on office and org.
        actinvoiceDataSet = actinvoiceDataSet.fullJoin(actlastinvoiceDataSet).on("office", "office").on("org","org").
                select(new String[] { "actadjustamount", "office", "org"},
                        new String[] { "actlastadjustamount", "org borg", "office boffice"}).finish();
        actinvoiceDataSet = actinvoiceDataSet.select(new String[] { "actadjustamount", "actlastadjustamount",
                "CASE  WHEN office IS NULL THEN boffice  ELSE office  END AS office",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
        });


        // Adds the 05/06 results on the same pair.
        invoiceDataSet =invoiceDataSet.fullJoin(actinvoiceDataSet).on("org","org").on("office", "office").
                select(new String[] { "adjustamount", "lastadjustamount", "lxadjustamount", "lxlastadjustamount","org","office"},
                        new String[] { "actadjustamount", "actlastadjustamount", "org borg", "office boffice"}).finish();
        invoiceDataSet = invoiceDataSet.select(new String[] { "adjustamount", "lastadjustamount", "lxadjustamount",
                "lxlastadjustamount","actadjustamount", "actlastadjustamount",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org",
                "CASE  WHEN office IS NULL THEN boffice ELSE office  END AS office",});



        //重点产品(两票制)---库存调整退货、两票制重点产品货补进价
        QFilter lxactinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        lxactinvoiceFilter.and("yrpg_period","in",periodid);
        lxactinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        lxactinvoiceFilter.and("yrpg_adjust_type","=","02");
        lxactinvoiceFilter.and("billstatus", "=","C");
        String lxactinvoiceField = "yrpg_adjust_amount/10000 lxactadjustamount,org,yrpg_office_code office";
        DataSet lxactinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
                lxactinvoiceField, new QFilter[]{lxactinvoiceFilter},null);
        // Type 02 amounts, grouped on office and org.
        lxactinvoiceDataSet = lxactinvoiceDataSet.groupBy(new String[] { "office","org"}).sum("lxactadjustamount").finish();

        //上期两票制重点产品货补进价
        QFilter lxactlastinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        lxactlastinvoiceFilter.and("yrpg_period","in",periodid);
        lxactlastinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        lxactlastinvoiceFilter.and("yrpg_adjust_type","=","03");
        lxactlastinvoiceFilter.and("billstatus", "=","C");
        String lxactlastinvoiceField = "yrpg_adjust_amount/10000 lxactlastadjustamount,org,yrpg_office_code office";
        DataSet lxactlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
                lxactlastinvoiceField, new QFilter[]{lxactlastinvoiceFilter},null);
        lxactlastinvoiceDataSet = lxactlastinvoiceDataSet.groupBy(new String[] {  "office", "org"}).sum("lxactlastadjustamount").finish();


        lxactinvoiceDataSet = lxactinvoiceDataSet.fullJoin(lxactlastinvoiceDataSet).on("office", "office").on("org","org").
                select(new String[] { "lxactadjustamount", "office", "org"},
                        new String[] { "lxactlastadjustamount", "org borg", "office boffice"}).finish();
        lxactinvoiceDataSet = lxactinvoiceDataSet.select(new String[] { "lxactadjustamount", "lxactlastadjustamount",
                "CASE  WHEN office IS NULL THEN boffice  ELSE office  END AS office",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        // This last join matches on org and office, so each office row pairs only with the same
        // office of the same org.
        invoiceDataSet =invoiceDataSet.fullJoin(lxactinvoiceDataSet).on("org","org").on("office", "office").
                select(new String[] { "adjustamount", "lastadjustamount", "lxadjustamount", "lxlastadjustamount","actadjustamount", "actlastadjustamount","org","office"},
                        new String[] { "lxactadjustamount", "lxactlastadjustamount", "org borg", "office boffice"}).finish();

        // The final column names match those read in getDataSetByOffice's join select.
        invoiceDataSet = invoiceDataSet.select(new String[] { "adjustamount", "lastadjustamount", "lxadjustamount",
                "lxlastadjustamount","actadjustamount", "actlastadjustamount","lxactadjustamount", "lxactlastadjustamount",
                "CASE WHEN org IS NULL THEN borg  ELSE org  END AS org",
                "CASE  WHEN office IS NULL THEN boffice ELSE office END AS office"});
        return invoiceDataSet;
    }


    /**
     * Loads the ids of marketing periods in the run's calendar year that ended before the run
     * moment, leaving out adjustment periods. The type is matched by name, not by the number YXQJ
     * used in execute. A null date uses the current time. Example: if three periods of the year
     * have an enddate before the run moment, three ids come back.
     */
    private Set<Long> getPeriodList(Date date){

        DynamicObject[] periods = null;
        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Strictly before: a period that ends exactly at the run moment is left out.
            QFilter periodQFilter = new QFilter("enddate", "<", date);
            QFilter yearQFilter = new QFilter("periodyear", "=", calendar.get(Calendar.YEAR));
            QFilter typeQf = new QFilter("periodtype.name", "=", "营销期间");
            QFilter isadjustQf = new QFilter("isadjustperiod", "=", '0');
            periods = BusinessDataServiceHelper.load("bd_period", "id", new QFilter[] { yearQFilter, periodQFilter, typeQf, isadjustQf});
        } else {
            // Same filters with the current time; the year also comes from Calendar.getInstance,
            // which is set to now.
            Calendar calendar = Calendar.getInstance();
            QFilter periodQFilter = new QFilter("enddate", "<", new Date());
            QFilter yearQFilter = new QFilter("periodyear", "=", calendar.get(Calendar.YEAR));
            QFilter typeQf = new QFilter("periodtype.name", "=", "营销期间");
            QFilter isadjustQf = new QFilter("isadjustperiod", "=", '0');
            periods = BusinessDataServiceHelper.load("bd_period", "id", new QFilter[] { yearQFilter, periodQFilter, typeQf, isadjustQf});
        }

       // A set, so repeated ids collapse. execute then adds the current period id.
       Set<Long> periodId = new HashSet<Long>();
        for (DynamicObject periodObj : periods) {
            periodId.add(periodObj.getLong("id"));
        }
        return periodId;
    }

}
