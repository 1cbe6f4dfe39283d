/*
 * Builds one sales daily bill, yrpg_exp_sale_dailybill, for each day the scheduler runs execute,
 * or rebuilds it if it already exists; execute wraps getSource in a transaction. getSource finds
 * today's marketing period and the earlier periods of this year, then fills three entry grids from
 * three DataSet pipelines: hospital and base per org, retail per org, and office per org and
 * office. Each pipeline starts from current-period amounts and yearly indexes. It then joins
 * yesterday's bill, last month's bill and the accumulated amounts to add rates and comparisons.
 * Rows are copied field by field into entries and the bill is saved.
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
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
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
 * Runs as a scheduled task through AbstractTask, and execute is the only method the scheduler
 * calls. Every other public method is a step of getSource or of one of its DataSet pipelines. The
 * class keeps no per-run fields, so each run rebuilds everything from stored data.
 */
public class SaleDailyRptSourceSummaryTask extends AbstractTask implements Plugin {

    /**
     * Passed as the algo key to each QueryServiceHelper.queryDataSet call. The two compare queries
     * pass the same class name directly. It is fixed per instance and carries no run state.
     */
    private final String algoKey = this.getClass().getName();
    /**
     * Receives only the exception message from execute. The full stack trace goes to standard
     * error through printStackTrace instead.
     */
    private static final Log log = LogFactory.getLog(SaleDailyRptSourceSummaryTask.class);

    /**
     * The map of task parameters is never read, so a run depends only on the clock and on stored
     * data. Both saves that getSource can issue for an existing bill run inside this one
     * transaction. A failure after the interim save therefore also undoes the emptied entries.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Every exception is logged here, the run's saves are rolled back and the error is
        // rethrown, so a failing run keeps the earlier bill and the scheduler sees it fail.
        TXHandle txHandle = TX.required();
        try {
            getSource();
        } catch (Exception e) {
            txHandle.markRollback();
            log.error(e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // Closing in finally ends the transaction scope on success and on failure alike, so no
            // handle stays open when the exception is rethrown.
            txHandle.close();
        }
    }
    /**
     * The order of steps matters. The current period and the earlier period ids come first because
     * all three pipelines need them, and an existing bill's grids are emptied before the pipelines
     * refill them. Entries hold current-period figures, while the earlier ids only feed the
     * accumulated columns.
     */
    public void getSource(){
        // Holds the bills to save. At the final save it holds exactly one bill, because the
        // existing-bill branch clears it after its interim save.
        List<DynamicObject> list=new ArrayList<>();
        // This is null when no marketing period covers today. The first period.getLong call
        // further down then throws, and execute logs and rethrows that exception, so no bill is
        // written on such a day.
        DynamicObject period =getPeriod();
        Calendar calendar=Calendar.getInstance();
        // Only periods of the current calendar year that ended before now are kept. Their count
        // plus one for the current period becomes monthcount, and their ids select the
        // earlier-period data in getAccLast.
        QFilter periodQFilter=new QFilter("enddate","<",new Date());
        // The year comes from the clock, not from the period. In the first marketing period of a
        // year no period has ended yet, so periodId is empty and monthcount becomes 1.
        QFilter yearQFilter=new QFilter("periodyear","=",calendar.get(Calendar.YEAR));
        // The type and adjust-period filters repeat those in getPeriod, so the counted earlier
        // periods and the current period come from the same kind of period.
        QFilter typeQf = new QFilter("periodtype.name", "=", "营销期间");
        QFilter isadjustQf = new QFilter("isadjustperiod", "=", '0');
        // Only id is loaded, because the ids are used solely in "in" filters and for their count.
        // The order of the array therefore does not matter.
        DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period", "id", new QFilter[] { yearQFilter, periodQFilter ,typeQf,isadjustQf });
        ArrayList<Long> periodId=new ArrayList<>();
        for(DynamicObject periodObj:periods){
            periodId.add(periodObj.getLong("id"));
        }
        // The calendar now points to the start of today. Any daily bill dated from then on
        // counts as today's bill, so a rerun on the same day rebuilds the existing bill instead of
        // creating a second one.
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);
        QFilter dateQFilter=new QFilter("yrpg_date",">=",calendar.getTime());
        DynamicObject obj=BusinessDataServiceHelper.loadSingle("yrpg_exp_sale_dailybill",new QFilter[]{dateQFilter});
        // With no bill for today the create branch runs. An existing bill keeps its billno, status
        // and yrpg_date, and only its three entry grids are replaced.
        if(obj==null){
            DynamicObject dailybill = BusinessDataServiceHelper.newDynamicObject("yrpg_exp_sale_dailybill");
            // The number is drawn from the code rule of this entity before billstatus and
            // yrpg_date are set, so the rule sees neither value.
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dailybill.getDataEntityType().getName(), dailybill, null);
            String billno = CodeRuleServiceHelper.getNumber(codeRule, dailybill);
            dailybill.set("billno",billno);
            // C is the same status value that every source query in this class filters on.
            dailybill.set("billstatus", "C");
            // This stores the current date and time. The next day's run looks for this bill by its
            // calendar day in the day comparison.
            dailybill.set("yrpg_date",new Date());
            //基层 & 医院
            DynamicObjectCollection hbEntrys=dailybill.getDynamicObjectCollection("yrpg_entry_hosandbase");
            // The entry type is taken from the live collection, so each new entry object matches
            // the grid it is added to.
            DynamicObjectType dynamicObjectTypeByHB=hbEntrys.getDynamicObjectType();
            // Each DataSet is read once, front to back, through its iterator. It is closed only
            // after all three grids are filled.
            DataSet ds_hospitalAndBase=getHBDataSetAfterCompare(period,periodId);
            Iterator iterator_hb=ds_hospitalAndBase.iterator();
            while (iterator_hb.hasNext()){
                Row row = (Row) iterator_hb.next();
                DynamicObject entryObject=setHospitalAndBaseEntry(row,dynamicObjectTypeByHB);
                hbEntrys.add(entryObject);
            }
            //零售
            DynamicObjectCollection retailEntrys=dailybill.getDynamicObjectCollection("yrpg_entry_retail");
            DynamicObjectType dynamicObjectTypeByRetail=retailEntrys.getDynamicObjectType();
            DataSet ds_Retail=getRetailDataSetAfterCompare(period,periodId);
            Iterator iterator_Retail=ds_Retail.iterator();
            while (iterator_Retail.hasNext()){
                Row row = (Row) iterator_Retail.next();
                DynamicObject entryObject=setRetailEntry(row,dynamicObjectTypeByRetail);
                retailEntrys.add(entryObject);
            }
            //办事处
            DynamicObjectCollection officeEntrys=dailybill.getDynamicObjectCollection("yrpg_entry_office");
            DynamicObjectType dynamicObjectTypeByOffice=officeEntrys.getDynamicObjectType();
            DataSet ds_Office=getOfficeDataSetAfterCompare(period,periodId);
            Iterator iterator_Office=ds_Office.iterator();
            while (iterator_Office.hasNext()){
                Row row = (Row) iterator_Office.next();
                DynamicObject entryObject = setOfficeEntry(row, dynamicObjectTypeByOffice);
                officeEntrys.add(entryObject);
            }
            ds_hospitalAndBase.close();
            ds_Retail.close();
            ds_Office.close();
            // Only the new bill is in list here. The single save at the end of the method stores
            // it together with its entries.
            list.add(dailybill);
        }else {
            //清除基层 & 医院
            Boolean isClearEntry=false;
            DynamicObjectCollection hbEntrys=obj.getDynamicObjectCollection("yrpg_entry_hosandbase");
            if(hbEntrys.size()>0){
                // Emptying the grid in place keeps hbEntrys pointing at the bill's own collection.
                // The refill below relies on that reference.
                hbEntrys.removeAll(hbEntrys);
                isClearEntry=true;
            }
            //清除零售
            DynamicObjectCollection retailEntrys=obj.getDynamicObjectCollection("yrpg_entry_retail");
            if(retailEntrys.size()>0){
                retailEntrys.removeAll(retailEntrys);
                isClearEntry=true;
            }
            //清除办事处
            DynamicObjectCollection officeEntrys=obj.getDynamicObjectCollection("yrpg_entry_office");
            if(officeEntrys.size()>0){
                officeEntrys.removeAll(officeEntrys);
                isClearEntry=true;
            }
            // The emptied bill is saved before the new rows are built. Removing the old entries
            // and storing the new ones thus happen in two separate saves inside the same
            // transaction.
            if(isClearEntry){
                list.add(obj);
                SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
            }
            // Resetting list keeps obj from being added twice. Otherwise the final save would
            // receive the same bill two times.
            list.clear();
            //基层 & 医院
            DynamicObjectType dynamicObjectTypeByHB=hbEntrys.getDynamicObjectType();
            DataSet ds_hospitalAndBase=getHBDataSetAfterCompare(period,periodId);
            Iterator iterator_hb=ds_hospitalAndBase.iterator();
            while (iterator_hb.hasNext()){
                Row row = (Row) iterator_hb.next();
                DynamicObject entryObject=setHospitalAndBaseEntry(row,dynamicObjectTypeByHB);
                hbEntrys.add(entryObject);
            }
            //零售
            DynamicObjectType dynamicObjectTypeByRetail=retailEntrys.getDynamicObjectType();
            DataSet ds_Retail=getRetailDataSetAfterCompare(period,periodId);
            Iterator iterator_Retail=ds_Retail.iterator();
            while (iterator_Retail.hasNext()){
                Row row = (Row) iterator_Retail.next();
                DynamicObject entryObject=setRetailEntry(row,dynamicObjectTypeByRetail);
                retailEntrys.add(entryObject);
            }
            //办事处
            DynamicObjectType dynamicObjectTypeByOffice=officeEntrys.getDynamicObjectType();
            DataSet ds_Office=getOfficeDataSetAfterCompare(period,periodId);
            Iterator iterator_Office=ds_Office.iterator();
            while (iterator_Office.hasNext()){
                Row row = (Row) iterator_Office.next();
                DynamicObject entryObject=setOfficeEntry(row,dynamicObjectTypeByOffice);
                officeEntrys.add(entryObject);
            }
            ds_hospitalAndBase.close();
            ds_Retail.close();
            ds_Office.close();
            // The refilled bill goes into the now-empty list and is stored with its new entries by
            // the shared save below.
            list.add(obj);
        }
        // Runs for both branches. For a newly created bill this is its only save.
        SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
    }

    /**
     * Copies one row of getHBDataSetAfterCompare into a new entry. Every column name read here
     * must exist in the final select of compareHBDataSet, so a rename there needs the same change
     * here. The _x amounts only get a last-month comparison; no day comparison or rate exists for
     * them.
     */
    public DynamicObject setHospitalAndBaseEntry(Row row,DynamicObjectType dynamicObjectType){
        DynamicObject entryObject=new DynamicObject(dynamicObjectType);
        // org is stored as a long id. The next day's and next month's runs read it back through
        // the alias org, and that is how their rows are matched.
        entryObject.set("yrpg_org",row.getLong("org"));
        //覆盖终端
        entryObject.set("yrpg_monthindex_t",row.getBigDecimal("monthindex_t"));
        //覆盖终端平台招采 & 开票
        entryObject.set("yrpg_amount_t_kp",row.getBigDecimal("yrpg_amount_t_kp"));
        // The dataset column puts kp before the segment letter (yrpg_rate_kp_t), while the bill
        // field puts it after (yrpg_rate_t_kp). Every rate line in this method follows the same
        // swap.
        entryObject.set("yrpg_rate_t_kp",row.getBigDecimal("yrpg_rate_kp_t"));
        entryObject.set("yrpg_compare_t_y_kp",row.getBigDecimal("yrpg_compare_t_y_kp"));
        entryObject.set("yrpg_compare_t_lm_kp",row.getBigDecimal("yrpg_compare_t_lm_kp"));
        entryObject.set("yrpg_accrate_t_kp",row.getBigDecimal("yrpg_accrate_t_kp"));
        //覆盖终端平台招采 & 出库
        entryObject.set("yrpg_amount_t_cx",row.getBigDecimal("yrpg_amount_t_cx"));
        entryObject.set("yrpg_rate_t_cx",row.getBigDecimal("yrpg_rate_cx_t"));
        entryObject.set("yrpg_compare_t_y_cx",row.getBigDecimal("yrpg_compare_t_y_cx"));
        entryObject.set("yrpg_compare_t_lm_cx",row.getBigDecimal("yrpg_compare_t_lm_cx"));
        entryObject.set("yrpg_accrate_t_cx",row.getBigDecimal("yrpg_accrate_t_cx"));
        //覆盖终端非平台招采 & 开票
        entryObject.set("yrpg_amount_t_kp_x",row.getBigDecimal("yrpg_amount_t_kp_x"));
        entryObject.set("yrpg_compare_t_lm_kp_x",row.getBigDecimal("yrpg_compare_t_lm_kp_x"));
        //覆盖终端非平台招采 & 出库
        entryObject.set("yrpg_amount_t_cx_x",row.getBigDecimal("yrpg_amount_t_cx_x"));
        entryObject.set("yrpg_compare_t_lm_cx_x",row.getBigDecimal("yrpg_compare_t_lm_cx_x"));
        //医院终端
        entryObject.set("yrpg_monthindex_h",row.getBigDecimal("monthindex_h"));
        //医院终端平台招采 & 开票
        entryObject.set("yrpg_amount_h_kp",row.getBigDecimal("yrpg_amount_h_kp"));
        entryObject.set("yrpg_rate_h_kp",row.getBigDecimal("yrpg_rate_kp_h"));
        entryObject.set("yrpg_compare_h_y_kp",row.getBigDecimal("yrpg_compare_h_y_kp"));
        entryObject.set("yrpg_compare_h_lm_kp",row.getBigDecimal("yrpg_compare_h_lm_kp"));
        entryObject.set("yrpg_accrate_h_kp",row.getBigDecimal("yrpg_accrate_h_kp"));
        //医院终端平台招采 & 出库
        entryObject.set("yrpg_amount_h_cx",row.getBigDecimal("yrpg_amount_h_cx"));
        entryObject.set("yrpg_rate_h_cx",row.getBigDecimal("yrpg_rate_cx_h"));
        entryObject.set("yrpg_compare_h_y_cx",row.getBigDecimal("yrpg_compare_h_y_cx"));
        entryObject.set("yrpg_compare_h_lm_cx",row.getBigDecimal("yrpg_compare_h_lm_cx"));
        entryObject.set("yrpg_accrate_h_cx",row.getBigDecimal("yrpg_accrate_h_cx"));
        //医院终端非平台招采 & 开票
        entryObject.set("yrpg_amount_h_kp_x",row.getBigDecimal("yrpg_amount_h_kp_x"));
        entryObject.set("yrpg_compare_h_lm_kp_x",row.getBigDecimal("yrpg_compare_h_lm_kp_x"));
        //医院终端非平台招采 & 出库
        entryObject.set("yrpg_amount_h_cx_x",row.getBigDecimal("yrpg_amount_h_cx_x"));
        entryObject.set("yrpg_compare_h_lm_cx_x",row.getBigDecimal("yrpg_compare_h_lm_cx_x"));
        //基层
        entryObject.set("yrpg_monthindex_b",row.getBigDecimal("monthindex_b"));
        //基层平台招采 & 开票
        entryObject.set("yrpg_amount_b_kp",row.getBigDecimal("yrpg_amount_b_kp"));
        entryObject.set("yrpg_rate_b_kp",row.getBigDecimal("yrpg_rate_kp_b"));
        entryObject.set("yrpg_compare_b_y_kp",row.getBigDecimal("yrpg_compare_b_y_kp"));
        entryObject.set("yrpg_compare_b_lm_kp",row.getBigDecimal("yrpg_compare_b_lm_kp"));
        entryObject.set("yrpg_accrate_b_kp",row.getBigDecimal("yrpg_accrate_b_kp"));
        //基层平台招采 & 出库
        entryObject.set("yrpg_amount_b_cx",row.getBigDecimal("yrpg_amount_b_cx"));
        entryObject.set("yrpg_rate_b_cx",row.getBigDecimal("yrpg_rate_cx_b"));
        entryObject.set("yrpg_compare_b_y_cx",row.getBigDecimal("yrpg_compare_b_y_cx"));
        entryObject.set("yrpg_compare_b_lm_cx",row.getBigDecimal("yrpg_compare_b_lm_cx"));
        entryObject.set("yrpg_accrate_b_cx",row.getBigDecimal("yrpg_accrate_b_cx"));
        //基层非平台招采 & 开票
        entryObject.set("yrpg_amount_b_kp_x",row.getBigDecimal("yrpg_amount_b_kp_x"));
        entryObject.set("yrpg_compare_b_lm_kp_x",row.getBigDecimal("yrpg_compare_b_lm_kp_x"));
        //基层非平台招采 & 出库
        entryObject.set("yrpg_amount_b_cx_x",row.getBigDecimal("yrpg_amount_b_cx_x"));
        entryObject.set("yrpg_compare_b_lm_cx_x",row.getBigDecimal("yrpg_compare_b_lm_cx_x"));
        return entryObject;
    }
    /**
     * Copies one row of getRetailDataSetAfterCompare into a retail entry. monthindex has no
     * segment suffix because the retail pipeline carries a single index column.
     */
    public DynamicObject setRetailEntry(Row row,DynamicObjectType dynamicObjectType){
        DynamicObject entryObject=new DynamicObject(dynamicObjectType);
        entryObject.set("yrpg_org_r",row.getLong("org"));
        entryObject.set("yrpg_monthindex_r",row.getBigDecimal("monthindex"));
        entryObject.set("yrpg_amount_r_kp",row.getBigDecimal("yrpg_amount_r_kp"));
        entryObject.set("yrpg_rate_r_kp",row.getBigDecimal("yrpg_rate_kp_r"));
        entryObject.set("yrpg_compare_r_y_kp",row.getBigDecimal("yrpg_compare_r_y_kp"));
        entryObject.set("yrpg_compare_r_lm_kp",row.getBigDecimal("yrpg_compare_r_lm_kp"));
        entryObject.set("yrpg_accrate_r_kp",row.getBigDecimal("yrpg_accrate_r_kp"));
        entryObject.set("yrpg_amount_r_cx",row.getBigDecimal("yrpg_amount_r_cx"));
        entryObject.set("yrpg_rate_r_cx",row.getBigDecimal("yrpg_rate_cx_r"));
        entryObject.set("yrpg_compare_r_y_cx",row.getBigDecimal("yrpg_compare_r_y_cx"));
        entryObject.set("yrpg_compare_r_lm_cx",row.getBigDecimal("yrpg_compare_r_lm_cx"));
        entryObject.set("yrpg_accrate_r_cx",row.getBigDecimal("yrpg_accrate_r_cx"));

        // As in the other grids, the _x amounts carry only a last-month comparison, and
        // compareRetailDataSet produces no day comparison or rate for them.
        entryObject.set("yrpg_amount_r_kp_x",row.getBigDecimal("yrpg_amount_r_kp_x"));
        entryObject.set("yrpg_compare_r_lm_kp_x",row.getBigDecimal("yrpg_compare_r_lm_kp_x"));
        entryObject.set("yrpg_amount_r_cx_x",row.getBigDecimal("yrpg_amount_r_cx_x"));
        entryObject.set("yrpg_compare_r_lm_cx_x",row.getBigDecimal("yrpg_compare_r_lm_cx_x"));
        return entryObject;
    }
    /**
     * Copies one row of getOfficeDataSetAfterCompare. Both org and office are stored, because
     * later runs join their stored office rows back on that pair.
     */
    public DynamicObject setOfficeEntry(Row row,DynamicObjectType dynamicObjectType){
        DynamicObject entryObject=new DynamicObject(dynamicObjectType);
        entryObject.set("yrpg_org_o",row.getLong("org"));
        entryObject.set("yrpg_office",row.getLong("office"));
        entryObject.set("yrpg_monthindex_o",row.getBigDecimal("monthindex"));
        entryObject.set("yrpg_amount_o_kp",row.getBigDecimal("yrpg_amount_o_kp"));
        entryObject.set("yrpg_rate_o_kp",row.getBigDecimal("yrpg_rate_kp_o"));
        entryObject.set("yrpg_compare_o_y_kp",row.getBigDecimal("yrpg_compare_o_y_kp"));
        entryObject.set("yrpg_compare_o_lm_kp",row.getBigDecimal("yrpg_compare_o_lm_kp"));
        entryObject.set("yrpg_accrate_o_kp",row.getBigDecimal("yrpg_accrate_o_kp"));
        entryObject.set("yrpg_amount_o_cx",row.getBigDecimal("yrpg_amount_o_cx"));
        entryObject.set("yrpg_rate_o_cx",row.getBigDecimal("yrpg_rate_cx_o"));
        entryObject.set("yrpg_compare_o_y_cx",row.getBigDecimal("yrpg_compare_o_y_cx"));
        entryObject.set("yrpg_compare_o_lm_cx",row.getBigDecimal("yrpg_compare_o_lm_cx"));
        entryObject.set("yrpg_accrate_o_cx",row.getBigDecimal("yrpg_accrate_o_cx"));

        entryObject.set("yrpg_amount_o_kp_x",row.getBigDecimal("yrpg_amount_o_kp_x"));
        entryObject.set("yrpg_compare_o_lm_kp_x",row.getBigDecimal("yrpg_compare_o_lm_kp_x"));
        entryObject.set("yrpg_amount_o_cx_x",row.getBigDecimal("yrpg_amount_o_cx_x"));
        entryObject.set("yrpg_compare_o_lm_cx_x",row.getBigDecimal("yrpg_compare_o_lm_cx_x"));
        return entryObject;
    }
    /**
     * Builds the current-period hospital and base rows per org from two getDataSet calls. The
     * first covers the two base teams with the yrpg_baseindex field. The second covers those teams
     * plus 医院 with the yrpg_hosindex field. Amounts from the second call become the _t totals, the
     * base amounts become _b, and the hospital share _h is their difference. For the index it is
     * the reverse: monthindex_h comes from the second call and monthindex_t is built as h plus b.
     */
    public DataSet getHospitalAndBaseDataSet(DynamicObject period){
        DataSet ds=null;
        ArrayList<Long> periodId=new ArrayList<>();
        periodId.add(period.getLong("id"));

        ArrayList<String> saleTeams=new ArrayList<>();
        saleTeams.add("基层公立");
        saleTeams.add("基层民营");
        // Both calls use the bill type yrpg_totalsale_BT. Only the index field differs, so each
        // call sums a different entry column of the same index bills.
        DataSet BaseDs= getDataSet(period,periodId,saleTeams,"yrpg_baseindex","yrpg_totalsale_BT");

        // Adding to the same list makes the second call cover the two base teams plus 医院.
        saleTeams.add("医院");
        DataSet hospitalAndBaseDs=getDataSet(period,periodId,saleTeams,"yrpg_hosindex","yrpg_totalsale_BT");
        // The left join keeps every org from the three-team list. An org with no base-team row
        // gets null _b columns, which the CASE expressions below handle.
        ds=hospitalAndBaseDs
                .leftJoin(BaseDs)
                .on("org","org")
                .select(
                        new String[]{"org","monthindex monthindex_h","yrpg_sykpbyhj yrpg_sykpbyhj_t","yrpg_bysykpbyhj yrpg_bysykpbyhj_t","yrpg_cxbyhj yrpg_cxbyhj_t","yrpg_xsebyhj yrpg_xsebyhj_t"},
                        new String[]{"monthindex monthindex_b","yrpg_sykpbyhj yrpg_sykpbyhj_b","yrpg_bysykpbyhj yrpg_bysykpbyhj_b","yrpg_cxbyhj yrpg_cxbyhj_b","yrpg_xsebyhj yrpg_xsebyhj_b"})
                .finish();
        // For an org with yrpg_sykpbyhj_t 90 and yrpg_sykpbyhj_b 30, yrpg_sykpbyhj_h is 60; with
        // no base row it stays 90. The index goes the other way: monthindex_h 200 plus
        // monthindex_b 50 gives monthindex_t 250.
        ds=ds.select(new String[]{"org",
                "monthindex_h","monthindex_b","CASE WHEN monthindex_b IS NULL THEN monthindex_h ELSE monthindex_h+monthindex_b END AS monthindex_t",
                "CASE WHEN yrpg_sykpbyhj_b IS NULL THEN yrpg_sykpbyhj_t ELSE yrpg_sykpbyhj_t-yrpg_sykpbyhj_b END AS yrpg_sykpbyhj_h",
                "CASE WHEN yrpg_bysykpbyhj_b IS NULL THEN yrpg_bysykpbyhj_t ELSE yrpg_bysykpbyhj_t-yrpg_bysykpbyhj_b END AS yrpg_bysykpbyhj_h",
                "CASE WHEN yrpg_cxbyhj_b IS NULL THEN yrpg_cxbyhj_t ELSE yrpg_cxbyhj_t-yrpg_cxbyhj_b END AS yrpg_cxbyhj_h",
                "CASE WHEN yrpg_xsebyhj_b IS NULL THEN yrpg_xsebyhj_t ELSE yrpg_xsebyhj_t-yrpg_xsebyhj_b END AS yrpg_xsebyhj_h",
                "yrpg_sykpbyhj_t","yrpg_bysykpbyhj_t","yrpg_cxbyhj_t","yrpg_xsebyhj_t",
                "yrpg_sykpbyhj_b","yrpg_bysykpbyhj_b","yrpg_cxbyhj_b","yrpg_xsebyhj_b"
        });
        // Rates are percent of the month index. For example, yrpg_sykpbyhj_t 30 against a
        // monthindex_t of 120 gives 25 in yrpg_rate_kp_t. The bysykpbyhj totals feed the cx rates
        // in the same way.
        ds=ds.select(new String[]{"org","monthindex_t","monthindex_h","monthindex_b",
                "yrpg_sykpbyhj_h","yrpg_bysykpbyhj_h","yrpg_cxbyhj_h","yrpg_xsebyhj_h",
                "yrpg_sykpbyhj_t","yrpg_bysykpbyhj_t","yrpg_cxbyhj_t","yrpg_xsebyhj_t",
                "yrpg_sykpbyhj_b","yrpg_bysykpbyhj_b","yrpg_cxbyhj_b","yrpg_xsebyhj_b",
                "yrpg_sykpbyhj_t/monthindex_t*100 yrpg_rate_kp_t",
                "yrpg_bysykpbyhj_t/monthindex_t*100 yrpg_rate_cx_t",
                "yrpg_sykpbyhj_h/monthindex_h*100 yrpg_rate_kp_h",
                "yrpg_bysykpbyhj_h/monthindex_h*100 yrpg_rate_cx_h",
                "yrpg_sykpbyhj_b/monthindex_b*100 yrpg_rate_kp_b",
                "yrpg_bysykpbyhj_b/monthindex_b*100 yrpg_rate_cx_b"
        });
        return ds;
    }
    /**
     * Joins the current-period hospital and base set with yesterday's and last month's stored
     * entries and with the accumulated totals, then passes everything to compareHBDataSet.
     * periodId is used only for the accumulated totals and the month count. The current-period set
     * builds its own single-id list from period.
     */
    public DataSet getHBDataSetAfterCompare(DynamicObject period,ArrayList periodId){
        DataSet ds_hospitalAndBase=getHospitalAndBaseDataSet(period);
        // Each stored entry field is aliased to a bare name such as org or yrpg_amount_t_kp.
        // compareHBDataSet joins on org and reads these names from both the day and the month
        // sets. The _x amounts are read only by the month comparison.
        String selectField="yrpg_entry_hosandbase.yrpg_org org,yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp," +
                "yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx,yrpg_entry_hosandbase.yrpg_amount_t_kp_x yrpg_amount_t_kp_x," +
                "yrpg_entry_hosandbase.yrpg_amount_t_cx_x yrpg_amount_t_cx_x," +
                "yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp,yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx," +
                "yrpg_entry_hosandbase.yrpg_amount_h_kp_x yrpg_amount_h_kp_x,yrpg_entry_hosandbase.yrpg_amount_h_cx_x yrpg_amount_h_cx_x," +
                "yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp,yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx," +
                "yrpg_entry_hosandbase.yrpg_amount_b_kp_x yrpg_amount_b_kp_x,yrpg_entry_hosandbase.yrpg_amount_b_cx_x yrpg_amount_b_cx_x";
        //上一天数据
        DataSet dataSetByDay=getCompareDataSetByDay(selectField);
        //上一月同期数据
        DataSet dataSetByMonth=getCompareDataSetByMonth(selectField);
        //累计数据
        DataSet dataSetByAcc=getHBAccDataSet(period,periodId);
        // monthcount is the number of marketing periods of this year that ended before now plus
        // the current period, and every accumulated rate is divided by monthindex times this
        // count. For example, with three periods counted, an accumulated 120 against a monthly
        // index of 50 gives 120 / (50 * 3) = 0.8.
        ds_hospitalAndBase=compareHBDataSet(ds_hospitalAndBase,dataSetByDay,dataSetByMonth,dataSetByAcc,periodId.size()+1);
        return ds_hospitalAndBase;
    }
    /**
     * Has the same shape as the hospital and base path, limited to the retail team. Stored retail
     * entries read yrpg_org_r as org, so they join to the current rows on org.
     */
    public DataSet getRetailDataSetAfterCompare(DynamicObject period,ArrayList periodId){
        DataSet ds_Retail=getRetailDataSet(period);
        String selectField="yrpg_entry_retail.yrpg_org_r org,yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp," +
                "yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx," +
                "yrpg_entry_retail.yrpg_amount_r_kp_x yrpg_amount_r_kp_x," +
                "yrpg_entry_retail.yrpg_amount_r_cx_x yrpg_amount_r_cx_x";
        DataSet dataSetByDay=getCompareDataSetByDay(selectField);
        DataSet dataSetByMonth=getCompareDataSetByMonth(selectField);
        DataSet dataSetByAcc=getRetailAccDataSet(period,periodId);
        // monthcount is built the same way as for the hospital and base grid, so all three grids
        // share one accumulated divisor in a run.
        ds_Retail=compareRetailDataSet(ds_Retail,dataSetByDay,dataSetByMonth,dataSetByAcc,periodId.size()+1);
        return ds_Retail;
    }
    /**
     * Uses the retail team with index field yrpg_monindex and bill type yrpg_totalsale_sale_BT,
     * for the current period only. For example, yrpg_bysykpbyhj 12 against an index of 48 gives 25
     * in yrpg_rate_cx_r.
     */
    public DataSet getRetailDataSet(DynamicObject period){
        ArrayList<Long> periodId=new ArrayList<>();
        periodId.add(period.getLong("id"));
        ArrayList<String> saleTeams=new ArrayList<>();
        saleTeams.add("零售");
        DataSet retailDs=getDataSet(period,periodId,saleTeams,"yrpg_monindex","yrpg_totalsale_sale_BT");
        retailDs=retailDs.select(
                new String[]{"org","monthindex",
                        "yrpg_sykpbyhj","yrpg_bysykpbyhj","yrpg_cxbyhj","yrpg_xsebyhj",
                        "yrpg_sykpbyhj/monthindex*100 yrpg_rate_kp_r",
                        "yrpg_bysykpbyhj/monthindex*100 yrpg_rate_cx_r"
                }
        );
        return retailDs;
    }
    /**
     * Office rows cover the two base teams and 医院 together, for the current period only. Rates are
     * percent of the office monthindex; for example, yrpg_sykpbyhj 8 against 32 gives 25 in
     * yrpg_rate_kp_o.
     */
    public DataSet getOfficeDataSet(DynamicObject period,ArrayList periodId){
        DataSet ds=null;
        ArrayList<String> saleTeams=new ArrayList<>();
        saleTeams.add("基层公立");
        saleTeams.add("基层民营");
        saleTeams.add("医院");
        ArrayList<Long> currentPeriodId=new ArrayList<>();
        currentPeriodId.add(period.getLong("id"));
        ds=getDataSetByOffice(period,currentPeriodId,saleTeams);
        ds=ds.select(
                new String[]{"org","office","monthindex",
                        "yrpg_sykpbyhj","yrpg_bysykpbyhj","yrpg_cxbyhj","yrpg_xsebyhj",
                        "yrpg_sykpbyhj/monthindex*100 yrpg_rate_kp_o",
                        "yrpg_bysykpbyhj/monthindex*100 yrpg_rate_cx_o"
                }
        );
        return ds;
    }
    /**
     * Stored office entries are read with yrpg_org_o as org and yrpg_office as office.
     * compareOfficeDataSet joins on both columns, so a stored row matches only when both values
     * agree.
     */
    public DataSet getOfficeDataSetAfterCompare(DynamicObject period,ArrayList periodId){
        DataSet ds_Office=getOfficeDataSet(period,periodId);
        String selectField="yrpg_entry_office.yrpg_org_o org,yrpg_entry_office.yrpg_office office," +
                "yrpg_entry_office.yrpg_amount_o_kp yrpg_amount_o_kp," +
                "yrpg_entry_office.yrpg_amount_o_cx yrpg_amount_o_cx," +
                "yrpg_entry_office.yrpg_amount_o_kp_x yrpg_amount_o_kp_x," +
                "yrpg_entry_office.yrpg_amount_o_cx_x yrpg_amount_o_cx_x";
        DataSet dataSetByDay=getCompareDataSetByDay(selectField);
        DataSet dataSetByMonth=getCompareDataSetByMonth(selectField);
        DataSet dataSetByAcc=getOfficeAccDataSet(period,periodId);
        ds_Office=compareOfficeDataSet(ds_Office,dataSetByDay,dataSetByMonth,dataSetByAcc,periodId.size()+1);
        return ds_Office;
    }
    /**
     * Builds one row per branch org for the given teams and periods. The org list comes from
     * yrpg_exp_totalbusinessrpt rows of those teams, the index from getIndex, and the amounts from
     * the three account bill readers. Every join starts from the org list, so orgs with no index
     * or no bills stay with null columns, and bill rows of orgs outside the list are dropped.
     */
    public DataSet getDataSet(DynamicObject period,ArrayList periodId,ArrayList saleTeams,String indexField,String indexType){
        DataSet ds=null;
        DataSet orgDataSet=QueryServiceHelper.queryDataSet(algoKey,
                "yrpg_exp_totalbusinessrpt",
                "yrpg_number,yrpg_branchorg,yrpg_branchname",
                new QFilter[]{new QFilter("yrpg_view_salesteam.name","in",saleTeams)},null);
        // Grouping by branch org and name keeps one row per pair and takes its largest
        // yrpg_number, which then sets the row order.
        orgDataSet=orgDataSet
                .groupBy(new String[]{"yrpg_branchorg","yrpg_branchname"})
                .max("yrpg_number")
                .finish()
                .orderBy(new String[]{"yrpg_number"})
                .select(new String[]{"yrpg_number number","yrpg_branchorg org","yrpg_branchname orgname"});

        DataSet totalsaleDataSet=getIndex(period,indexType,indexField);
        ds=orgDataSet
                .leftJoin(totalsaleDataSet)
                .on("org","org")
                .select(
                        new String[]{"org"},
                        new String[]{"monthindex"}
                )
                .finish();

        // All three readers filter on the same team list and period ids, so their rows cover the
        // same scope. Each reader fixes its own bill type numbers inside.
        DataSet commercialDataSet=getCommercialInvoicing(saleTeams,periodId,"yrpg_exp_accountbill_copy");
        DataSet saleRevenueDs=getSalesRevenue(saleTeams,periodId,"yrpg_exp_accountbill_copy");
        DataSet ajustDataSet=getAjustInvoicing(saleTeams,periodId,"yrpg_exp_accountbill_copy");
        // Each join carries forward the columns gathered so far and adds new ones. The rev columns
        // from the LX side are kept because yrpg_xsebyhj is built from revnowmonthamount.
        ds=ds.leftJoin(commercialDataSet)
                .on("org","org")
                .select(new String[]{"org","monthindex"},
                        new String[]{"salerevenueamount","lxsalerevenueamount"})
                .finish()
                .leftJoin(saleRevenueDs)
                .on("org","org")
                .select(
                        new String[]{"org","monthindex","salerevenueamount","lxsalerevenueamount"},
                        new String[]{"posgrossamount","neggrossamount","nowmonthamount","revposgrossamount","revneggrossamount","revnowmonthamount"})
                .finish()
                .leftJoin(ajustDataSet)
                .on("org","org")
                .select(
                        new String[]{"org","monthindex","salerevenueamount","lxsalerevenueamount","posgrossamount","neggrossamount","nowmonthamount"
                                ,"revposgrossamount","revneggrossamount","revnowmonthamount"},
                        new String[]{"adjustamount", "lastadjustamount", "lxadjustamount", "lxlastadjustamount"
                                , "actadjustamount", "actlastadjustamount", "lxactadjustamount", "lxactlastadjustamount"}
                ).finish();
        // Each total adds two adjustment sums to a base amount. yrpg_sykpbyhj uses nowmonthamount
        // with the 05 and 06 sums; yrpg_bysykpbyhj uses salerevenueamount with 04 and 08;
        // yrpg_cxbyhj uses lxsalerevenueamount with 01 and 07; yrpg_xsebyhj uses revnowmonthamount
        // with 02 and 03. For example, 10 + 1.5 - 0.5 gives 11.
        ds=ds.select(
                new String[]{"org","monthindex",
                        "nowmonthamount+actadjustamount+actlastadjustamount yrpg_sykpbyhj",
                        "salerevenueamount+adjustamount+lastadjustamount yrpg_bysykpbyhj",
                        "lxsalerevenueamount+lxadjustamount+lxlastadjustamount yrpg_cxbyhj",
                        "revnowmonthamount+lxactadjustamount+lxactlastadjustamount yrpg_xsebyhj"
                }
        );
        ds=ds.select(new String[]{"org","monthindex","yrpg_sykpbyhj","yrpg_bysykpbyhj","yrpg_cxbyhj","yrpg_xsebyhj"});
        return ds;
    }
    /**
     * Adds the earlier periods' totals to the current period's totals, per org. The earlier set
     * drives the join, and the current values join on as _now columns. Only the two totals used
     * for accumulated rates are kept; for example, an earlier yrpg_sykpbyhj of 300 and a current
     * 50 give 350.
     */
    public DataSet getAccDataSet(DynamicObject period,ArrayList periodId,ArrayList saleTeams){
        DataSet ds=null;
        DataSet dsLast=getAccLast(periodId,saleTeams);
        DataSet dsThis=getAccThis(period,saleTeams);
        ds=dsLast
                .leftJoin(dsThis)
                .on("org","org")
                .select(new String[]{"org","yrpg_sykpbyhj","yrpg_bysykpbyhj"},
                        new String[]{"yrpg_sykpbyhj yrpg_sykpbyhj_now","yrpg_bysykpbyhj yrpg_bysykpbyhj_now"})
                .finish()
                .select(new String[]{"org","yrpg_sykpbyhj+yrpg_sykpbyhj_now yrpg_sykpbyhj","yrpg_bysykpbyhj+yrpg_bysykpbyhj_now yrpg_bysykpbyhj"});
        return ds;
    }
    /**
     * Does the same sum as getAccDataSet keyed by org and office. Both sides take their list from
     * yrpg_exp_saledailyset, so each listed pair meets its own current-period values.
     */
    public DataSet getAccDataSetByOffice(DynamicObject period,ArrayList periodId,ArrayList saleTeams){
        DataSet ds=null;
        DataSet dsLast=getAccLastByOffice(periodId,saleTeams);
        DataSet dsThis=getAccThisByOffice(period,saleTeams);
        ds=dsLast
                .leftJoin(dsThis)
                .on("org","org")
                .on("office","office")
                .select(new String[]{"org","office","yrpg_sykpbyhj","yrpg_bysykpbyhj"},
                        new String[]{"yrpg_sykpbyhj yrpg_sykpbyhj_now","yrpg_bysykpbyhj yrpg_bysykpbyhj_now"})
                .finish()
                .select(new String[]{"org","office", "yrpg_sykpbyhj+yrpg_sykpbyhj_now yrpg_sykpbyhj","yrpg_bysykpbyhj+yrpg_bysykpbyhj_now yrpg_bysykpbyhj"});
        return ds;
    }
    /**
     * Builds the accumulated base total first, then the accumulated total for all three teams, and
     * takes the hospital share as the difference, as getHospitalAndBaseDataSet does. For example,
     * 500 across all teams and 200 for the base teams give 300 in yrpg_sykpbyhj_h.
     */
    public DataSet getHBAccDataSet(DynamicObject period,ArrayList periodId){
        DataSet ds=null;
        ArrayList<String> saleTeams=new ArrayList<>();
        saleTeams.add("基层公立");
        saleTeams.add("基层民营");
        ds=getAccDataSet(period,periodId,saleTeams);
        ds=ds.select(new String[]{"org","yrpg_sykpbyhj yrpg_sykpbyhj_b","yrpg_bysykpbyhj yrpg_bysykpbyhj_b"});
        // The same list grows to three teams, which turns the second result into the all-team
        // total.
        saleTeams.add("医院");
        DataSet ds_total=getAccDataSet(period,periodId,saleTeams);
        // The base-team result drives this join. compareHBDataSet then left joins these
        // accumulated columns on org.
        ds=ds
                .leftJoin(ds_total)
                .on("org","org")
                .select(new String[]{"org","yrpg_sykpbyhj_b","yrpg_bysykpbyhj_b"},
                        new String[]{"yrpg_sykpbyhj yrpg_sykpbyhj_t","yrpg_bysykpbyhj yrpg_bysykpbyhj_t"})
                .finish()
                .select(new String[]{"org","yrpg_sykpbyhj_b","yrpg_sykpbyhj_t","yrpg_sykpbyhj_t-yrpg_sykpbyhj_b yrpg_sykpbyhj_h",
                        "yrpg_bysykpbyhj_b","yrpg_bysykpbyhj_t","yrpg_bysykpbyhj_t-yrpg_bysykpbyhj_b yrpg_bysykpbyhj_h"});
        return ds;
    }
    /**
     * Returns accumulated totals for the retail team only, suffixed _r so compareRetailDataSet can
     * tell them from current-period columns with the same base name.
     */
    public DataSet getRetailAccDataSet(DynamicObject period,ArrayList periodId){
        DataSet ds=null;
        ArrayList<String> saleTeams=new ArrayList<>();
        saleTeams.add("零售");
        ds=getAccDataSet(period,periodId,saleTeams);
        ds=ds.select(new String[]{"org","yrpg_sykpbyhj yrpg_sykpbyhj_r","yrpg_bysykpbyhj yrpg_bysykpbyhj_r"});
        return ds;
    }
    /**
     * Returns accumulated totals per org and office for the two base teams and 医院, suffixed _o for
     * compareOfficeDataSet.
     */
    public DataSet getOfficeAccDataSet(DynamicObject period,ArrayList periodId){
        DataSet ds=null;
        ArrayList<String> saleTeams=new ArrayList<>();
        saleTeams.add("基层公立");
        saleTeams.add("基层民营");
        saleTeams.add("医院");
        ds=getAccDataSetByOffice(period,periodId,saleTeams);
        ds=ds.select(new String[]{"org","office","yrpg_sykpbyhj yrpg_sykpbyhj_o","yrpg_bysykpbyhj yrpg_bysykpbyhj_o"});
        return ds;
    }
    /**
     * Builds the earlier-period part of the accumulated totals. It passes every id in periodId to
     * each reader at once, so all ended periods of the year fall into one sum per org. It composes
     * the readers as getDataSet does, but without the index and the LX-based totals.
     */
    public DataSet getAccLast(ArrayList periodId,ArrayList saleTeams){
        DataSet ds=null;
        DataSet orgDataSet=QueryServiceHelper.queryDataSet(algoKey,"yrpg_exp_totalbusinessrpt",
                "yrpg_number,yrpg_branchorg,yrpg_branchname",
                new QFilter[]{new QFilter("yrpg_view_salesteam.name","in",saleTeams)},null);
        orgDataSet=orgDataSet.groupBy(new String[]{"yrpg_branchorg","yrpg_branchname"})
                .max("yrpg_number").finish().orderBy(new String[]{"yrpg_number"}).select(new String[]{"yrpg_number number","yrpg_branchorg org","yrpg_branchname orgname"});
        DataSet commercialDataSet=getCommercialInvoicing(saleTeams,periodId,"yrpg_exp_accountbill_copy");
        DataSet saleRevenueDs=getSalesRevenue(saleTeams,periodId,"yrpg_exp_accountbill_copy");
        DataSet ajustDataSet=getAjustInvoicing(saleTeams,periodId,"yrpg_exp_accountbill_copy");
        ds=orgDataSet.leftJoin(commercialDataSet)
                .on("org","org")
                .select(new String[]{"org"},new String[]{"salerevenueamount","lxsalerevenueamount"})
                .finish()
                .leftJoin(saleRevenueDs)
                .on("org","org")
                .select(
                        new String[]{"org","salerevenueamount","lxsalerevenueamount"},
                        new String[]{"posgrossamount","neggrossamount","nowmonthamount"})
                .finish()
                .leftJoin(ajustDataSet)
                .on("org","org")
                .select(
                        new String[]{"org","salerevenueamount","lxsalerevenueamount","posgrossamount","neggrossamount","nowmonthamount"
                        },
                        new String[]{"adjustamount","lastadjustamount","lxadjustamount","lxlastadjustamount",
                                "actadjustamount","actlastadjustamount","lxactadjustamount","lxactlastadjustamount"}
                )
                .finish()
                .select(new String[]{"org",
                        "nowmonthamount+actadjustamount+actlastadjustamount yrpg_sykpbyhj",
                        "salerevenueamount+adjustamount+lastadjustamount yrpg_bysykpbyhj"});
        ds=ds.select(new String[]{"org","yrpg_sykpbyhj","yrpg_bysykpbyhj"});
        return ds;
    }
    /**
     * Matches getAccLast except that it wraps the current period's id in its own list. Keeping the
     * two apart lets getAccDataSet rename the current values to _now before adding them.
     */
    public DataSet getAccThis(DynamicObject period,ArrayList saleTeams){
        ArrayList<Long> periodId=new ArrayList<>();
        periodId.add(period.getLong("id"));
        DataSet ds=null;
        DataSet orgDataSet=QueryServiceHelper.queryDataSet(algoKey,"yrpg_exp_totalbusinessrpt","yrpg_number,yrpg_branchorg,yrpg_branchname",
                new QFilter[]{new QFilter("yrpg_view_salesteam.name","in",saleTeams)},null);
        orgDataSet=orgDataSet.groupBy(new String[]{"yrpg_branchorg","yrpg_branchname"})
                .max("yrpg_number").finish().orderBy(new String[]{"yrpg_number"}).select(new String[]{"yrpg_number number","yrpg_branchorg org","yrpg_branchname orgname"});
        DataSet commercialDataSet=getCommercialInvoicing(saleTeams,periodId,"yrpg_exp_accountbill_copy");
        DataSet saleRevenueDs=getSalesRevenue(saleTeams,periodId,"yrpg_exp_accountbill_copy");
        DataSet ajustDataSet=getAjustInvoicing(saleTeams,periodId,"yrpg_exp_accountbill_copy");
        ds=orgDataSet.leftJoin(commercialDataSet)
                .on("org","org")
                .select(new String[]{"org"},new String[]{"salerevenueamount","lxsalerevenueamount"})
                .finish()
                .leftJoin(saleRevenueDs)
                .on("org","org")
                .select(
                        new String[]{"org","salerevenueamount","lxsalerevenueamount"},
                        new String[]{"posgrossamount","neggrossamount","nowmonthamount"})
                .finish()
                .leftJoin(ajustDataSet)
                .on("org","org")
                .select(
                        new String[]{"org","salerevenueamount","lxsalerevenueamount","posgrossamount","neggrossamount","nowmonthamount"
                        },
                        new String[]{"adjustamount","lastadjustamount","lxadjustamount","lxlastadjustamount",
                                "actadjustamount","actlastadjustamount","lxactadjustamount","lxactlastadjustamount"}
                )
                .finish()
                .select(new String[]{"org",
                        "nowmonthamount+actadjustamount+actlastadjustamount yrpg_sykpbyhj",
                        "salerevenueamount+adjustamount+lastadjustamount yrpg_bysykpbyhj"});
        ds=ds.select(new String[]{"org","yrpg_sykpbyhj","yrpg_bysykpbyhj"});
        return ds;
    }
    /**
     * The org and office list comes from yrpg_exp_saledailyset with no filter, so every configured
     * pair appears whatever the team. The amount readers group by org and office and are left
     * joined onto that list.
     */
    public DataSet getAccLastByOffice(ArrayList periodId,ArrayList saleTeams){
        DataSet ds=null;
        DataSet orgDataSet=QueryServiceHelper.queryDataSet(algoKey,
                "yrpg_exp_saledailyset",
                "yrpg_number,yrpg_org,yrpg_officeorg",
                null,null);
        orgDataSet=orgDataSet.groupBy(new String[]{"yrpg_org","yrpg_officeorg"})
                .max("yrpg_number")
                .finish()
                .orderBy(new String[]{"yrpg_number"})
                .select(new String[]{"yrpg_number number","yrpg_org org","yrpg_officeorg office"});
        DataSet commercialDataSet=getCommercialInvoicingByOffice(saleTeams,periodId,"yrpg_exp_accountbill_copy");
        DataSet saleRevenueDs=getSalesRevenueByOffice(saleTeams,periodId,"yrpg_exp_accountbill_copy");
        DataSet ajustDataSet=getAjustInvoicingByOffice(saleTeams,periodId,"yrpg_exp_accountbill_copy");
        ds=orgDataSet.leftJoin(commercialDataSet)
                .on("org","org")
                .on("office","office")
                .select(new String[]{"org","office"},new String[]{"salerevenueamount","lxsalerevenueamount"})
                .finish()
                .leftJoin(saleRevenueDs)
                .on("org","org")
                .on("office","office")
                .select(
                        new String[]{"org","office","salerevenueamount","lxsalerevenueamount"},
                        new String[]{"posgrossamount","neggrossamount","nowmonthamount"})
                .finish()
                .leftJoin(ajustDataSet)
                .on("org","org")
                .on("office","office")
                .select(
                        new String[]{"org","office","salerevenueamount","lxsalerevenueamount","posgrossamount","neggrossamount","nowmonthamount"
                        },
                        new String[]{"adjustamount","lastadjustamount","lxadjustamount","lxlastadjustamount",
                                "actadjustamount","actlastadjustamount","lxactadjustamount","lxactlastadjustamount"}
                )
                .finish()
                .select(new String[]{"org","office",
                        "nowmonthamount+actadjustamount+actlastadjustamount yrpg_sykpbyhj",
                        "salerevenueamount+adjustamount+lastadjustamount yrpg_bysykpbyhj"});
        ds=ds.select(new String[]{"org","office","yrpg_sykpbyhj","yrpg_bysykpbyhj"});
        return ds;
    }
    /**
     * Current-period counterpart of getAccLastByOffice. It reads the same configured list, so
     * getAccDataSetByOffice can pair the two sides on org and office.
     */
    public DataSet getAccThisByOffice(DynamicObject period,ArrayList saleTeams){
        ArrayList<Long> periodId=new ArrayList<>();
        periodId.add(period.getLong("id"));
        DataSet ds=null;
        DataSet orgDataSet=QueryServiceHelper.queryDataSet(algoKey,"yrpg_exp_saledailyset","yrpg_number,yrpg_org,yrpg_officeorg",null,null);
        orgDataSet=orgDataSet.groupBy(new String[]{"yrpg_org","yrpg_officeorg"})
                .max("yrpg_number").finish().orderBy(new String[]{"yrpg_number"}).select(new String[]{"yrpg_number number","yrpg_org org","yrpg_officeorg office"});
        DataSet commercialDataSet=getCommercialInvoicingByOffice(saleTeams,periodId,"yrpg_exp_accountbill_copy");
        DataSet saleRevenueDs=getSalesRevenueByOffice(saleTeams,periodId,"yrpg_exp_accountbill_copy");
        DataSet ajustDataSet=getAjustInvoicingByOffice(saleTeams,periodId,"yrpg_exp_accountbill_copy");
        ds=orgDataSet.leftJoin(commercialDataSet)
                .on("org","org")
                .on("office","office")
                .select(new String[]{"org","office"},new String[]{"salerevenueamount","lxsalerevenueamount"})
                .finish()
                .leftJoin(saleRevenueDs)
                .on("org","org")
                .on("office","office")
                .select(
                        new String[]{"org","office","salerevenueamount","lxsalerevenueamount"},
                        new String[]{"posgrossamount","neggrossamount","nowmonthamount"})
                .finish()
                .leftJoin(ajustDataSet)
                .on("org","org")
                .on("office","office")
                .select(
                        new String[]{"org","office","salerevenueamount","lxsalerevenueamount","posgrossamount","neggrossamount","nowmonthamount"
                        },
                        new String[]{"adjustamount","lastadjustamount","lxadjustamount","lxlastadjustamount",
                                "actadjustamount","actlastadjustamount","lxactadjustamount","lxactlastadjustamount"}
                )
                .finish()
                .select(new String[]{"org","office",
                        "nowmonthamount+actadjustamount+actlastadjustamount yrpg_sykpbyhj",
                        "salerevenueamount+adjustamount+lastadjustamount yrpg_bysykpbyhj"});
        ds=ds.select(new String[]{"org","office","yrpg_sykpbyhj","yrpg_bysykpbyhj"});
        return ds;
    }
    /**
     * Builds current-period office rows. The configured org and office list first gets its index
     * and commercial invoicing through left joins, then sales revenue and adjustments through full
     * joins. The four totals are formed with the same formulas as in getDataSet, per pair.
     */
    public DataSet getDataSetByOffice(DynamicObject period,ArrayList periodId,ArrayList<String> saleTeams){
        DataSet ds=null;
        DataSet orgDataSet=QueryServiceHelper.queryDataSet(algoKey,
                "yrpg_exp_saledailyset",
                "yrpg_number,yrpg_org,yrpg_officeorg",
                null,null);
        orgDataSet=orgDataSet.groupBy(new String[]{"yrpg_org","yrpg_officeorg"})
                .max("yrpg_number")
                .finish()
                .orderBy(new String[]{"yrpg_number"})
                .select(new String[]{"yrpg_number number","yrpg_org org","yrpg_officeorg office"});
        DataSet totalsaleDataSet=getIndexByOffice(period);
        ds=orgDataSet
                .leftJoin(totalsaleDataSet)
                .on("org","org")
                .on("office","office")
                .select(new String[]{"org","office"},new String[]{"monthindex"})
                .finish();
        DataSet commercialDataSet=getCommercialInvoicingByOffice(saleTeams,periodId,"yrpg_exp_accountbill_copy");
        DataSet saleRevenueDs=getSalesRevenueByOffice(saleTeams,periodId,"yrpg_exp_accountbill_copy");
        DataSet ajustDataSet=getAjustInvoicingByOffice(saleTeams,periodId,"yrpg_exp_accountbill_copy");
        // Unlike the left joins, the full joins also keep rows found only in the revenue or
        // adjustment sets.
        ds=ds
                .leftJoin(commercialDataSet)
                .on("org","org")
                .on("office","office")
                .select(new String[]{"org","office","monthindex"}, new String[]{"salerevenueamount","lxsalerevenueamount"})
                .finish()
                .fullJoin(saleRevenueDs)
                .on("org","org")
                .on("office","office")
                .select(
                        new String[]{"org","office","monthindex","salerevenueamount","lxsalerevenueamount"},
                        new String[]{"posgrossamount","neggrossamount","nowmonthamount","revposgrossamount","revneggrossamount","revnowmonthamount"})
                .finish()
                .fullJoin(ajustDataSet)
                .on("org","org")
                .on("office","office")
                .select(
                        new String[]{"org","office","monthindex","salerevenueamount","lxsalerevenueamount","posgrossamount","neggrossamount","nowmonthamount"
                                ,"revposgrossamount","revneggrossamount","revnowmonthamount"},
                        new String[]{"adjustamount", "lastadjustamount", "lxadjustamount", "lxlastadjustamount"
                                , "actadjustamount", "actlastadjustamount", "lxactadjustamount", "lxactlastadjustamount"}
                )
                .finish();
        ds=ds.select(
                new String[]{"org","office","monthindex",
                        "nowmonthamount+actadjustamount+actlastadjustamount yrpg_sykpbyhj",
                        "salerevenueamount+adjustamount+lastadjustamount yrpg_bysykpbyhj",
                        "lxsalerevenueamount+lxadjustamount+lxlastadjustamount yrpg_cxbyhj",
                        "revnowmonthamount+lxactadjustamount+lxactlastadjustamount yrpg_xsebyhj"
                }
        );
        return ds;
    }
    /**
     * The index rows are limited to approved bills of the given bill type with a positive
     * index field in the entry. They are then kept for the period's year and summed per
     * yrpg_hoscode, which becomes org.
     */
    public DataSet getIndex(DynamicObject period,String type,String indexField){
        //determine year
        int year=period.getInt("periodyear");
        //filter for hospital
        QFilter hospitalFilter = new QFilter("entryentity." + indexField, ">", 0);
        QFilter baseFilter = new QFilter("entryentity." + indexField, ">", 0);
        QFilter statusFilter=new QFilter("billstatus","=","C");
        // type is a bill type number such as yrpg_totalsale_BT. indexField names the entry column
        // that is both filtered on and summed.
        QFilter typeFilter=new QFilter("yrpg_billtypefield.number","=",type);
        DataSet totalsaleDataSet=QueryServiceHelper.queryDataSet(algoKey,
                "yrpg_totalsale",
                CommonUtils.getAllFields4Query("yrpg_totalsale","entryentity"),
                new QFilter[]{hospitalFilter,baseFilter,statusFilter,typeFilter},null);
        // The year check compares text: yrpg_year is formatted with the pattern yyyy and compared
        // with periodyear turned into a string.
        totalsaleDataSet=totalsaleDataSet
                .filter("TO_CHAR(yrpg_year,'yyyy')='"+String.valueOf(year)+"'")
                .groupBy(new String[]{"yrpg_hoscode"})
                .sum(indexField)
                .finish()
                .select(new String[]{"yrpg_hoscode org",indexField+" monthindex"});
        return totalsaleDataSet;
    }
    /**
     * Reads the office index from yrpg_provincialincome entries with a positive yrpg_monindex. The
     * entry's agency code is aliased to office so it joins with the office list. Rows of the
     * period's year are summed per org and office into the monthindex that office rates divide by.
     */
    public DataSet getIndexByOffice(DynamicObject period){
        //determine year
        int year=period.getInt("periodyear");
        QFilter indexFilter = new QFilter("yrpg_entryentity.yrpg_monindex", ">", 0);
        QFilter statusFilter=new QFilter("billstatus","=","C");
        DataSet totalsaleDataSet=QueryServiceHelper.queryDataSet(algoKey,
                "yrpg_provincialincome",
                "org,yrpg_year,yrpg_entryentity.yrpg_agencycode office,yrpg_entryentity.yrpg_monindex monthindex",
                new QFilter[]{indexFilter,statusFilter},null);
        totalsaleDataSet=totalsaleDataSet
                .filter("TO_CHAR(yrpg_year,'yyyy')='"+String.valueOf(year)+"'")
                .groupBy(new String[]{"org","office"})
                .sum("monthindex")
                .finish();
        return totalsaleDataSet;
    }
    /**
     * This reads the stored daily bill whose yrpg_date falls on the calendar day before today.
     * If none matches, the set is empty and the day comparison inputs are null.
     */
    public DataSet getCompareDataSetByDay(String selectField){
        Calendar calendar=Calendar.getInstance();
        // Calendar.add crosses month and year ends, so on the first day of a month this gives the
        // last day of the previous month.
        calendar.add(Calendar.DATE,-1);
        QFilter dateFilter=getDayFilter(calendar);
        // No org filter is applied, so every entry of yesterday's bill comes back, one row per
        // stored entry.
        DataSet ds=QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "yrpg_exp_sale_dailybill",
                selectField,
                new QFilter[]{dateFilter},
                "yrpg_date"
        );
        return ds;
    }
    /**
     * Mutates the calendar it receives: it is cut to midnight and then moved one day forward, so
     * after the call it points to the next day's start. The filter is the half-open day, for
     * example [00:00 that day, 00:00 the next day) for a calendar set to 15:30.
     */
    private QFilter getDayFilter(Calendar calendar){
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);
        QFilter dayFilter=new QFilter("yrpg_date",">=",calendar.getTime());
        calendar.add(Calendar.DATE,1);
        dayFilter.and(new QFilter("yrpg_date","<",calendar.getTime()));
        return dayFilter;
    }
    /**
     * Looks up the bill stored on the same day of the previous month. Calendar.add with MONTH
     * clamps the day, so a run on the 31st after a 30-day month reads the bill of the 30th. With
     * no bill on that day, the last-month columns come from an unmatched join.
     */
    public DataSet getCompareDataSetByMonth(String selectField){
        Calendar calendar=Calendar.getInstance();
        calendar.add(Calendar.MONTH,-1);
        QFilter dateFilter=getDayFilter(calendar);
        DataSet ds=QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "yrpg_exp_sale_dailybill",
                selectField,
                new QFilter[]{dateFilter},
                "yrpg_date"
        );
        return ds;
    }
    /**
     * Runs four stages in a fixed order. It joins yesterday's amounts and computes day changes,
     * joins last month's amounts and computes percentage changes, joins the accumulated totals and
     * computes accumulated rates, and finally renames the working totals to the yrpg_amount names
     * that setHospitalAndBaseEntry reads. Each select must list every column a later stage needs,
     * because unselected columns are dropped.
     */
    public DataSet compareHBDataSet(DataSet ds,DataSet day,DataSet month,DataSet acc,int monthcount){
        // A day change is divided by the index, not by yesterday's value. For example,
        // yrpg_sykpbyhj_t 55, yesterday's 50 and monthindex_t 100 give 0.05. A last-month change
        // is a percentage of last month's value: 120 against 100 gives (1.2 - 1) * 100 = 20. The
        // _x comparisons pair yrpg_xsebyhj with the stored kp_x amount and yrpg_cxbyhj with cx_x.
        ds=ds.leftJoin(day).on("org","org").select(
                new String[]{"org",
                        "monthindex_h","monthindex_b","monthindex_t",
                        "yrpg_sykpbyhj_h","yrpg_sykpbyhj_b","yrpg_sykpbyhj_t",
                        "yrpg_bysykpbyhj_h","yrpg_bysykpbyhj_b","yrpg_bysykpbyhj_t",
                        "yrpg_cxbyhj_h","yrpg_cxbyhj_b","yrpg_cxbyhj_t",
                        "yrpg_xsebyhj_h","yrpg_xsebyhj_b","yrpg_xsebyhj_t",
                        "yrpg_rate_kp_t","yrpg_rate_kp_h","yrpg_rate_kp_b",
                        "yrpg_rate_cx_t","yrpg_rate_cx_h","yrpg_rate_cx_b"},
                new String[]{"yrpg_amount_t_kp yrpg_amount_t_kp_d","yrpg_amount_t_cx yrpg_amount_t_cx_d",
                        "yrpg_amount_h_kp yrpg_amount_h_kp_d","yrpg_amount_h_cx yrpg_amount_h_cx_d",
                        "yrpg_amount_b_kp yrpg_amount_b_kp_d","yrpg_amount_b_cx yrpg_amount_b_cx_d"}
        ).finish()
                .select(
                        new String[]{"org",
                                "monthindex_h","monthindex_b","monthindex_t",
                                "yrpg_sykpbyhj_h","yrpg_sykpbyhj_b","yrpg_sykpbyhj_t",
                                "yrpg_bysykpbyhj_h","yrpg_bysykpbyhj_b","yrpg_bysykpbyhj_t",
                                "yrpg_cxbyhj_h","yrpg_cxbyhj_b","yrpg_cxbyhj_t",
                                "yrpg_xsebyhj_h","yrpg_xsebyhj_b","yrpg_xsebyhj_t",
                                "(yrpg_sykpbyhj_t-yrpg_amount_t_kp_d)/monthindex_t yrpg_compare_t_y_kp",
                                "(yrpg_sykpbyhj_h-yrpg_amount_h_kp_d)/monthindex_h yrpg_compare_h_y_kp",
                                "(yrpg_sykpbyhj_b-yrpg_amount_b_kp_d)/monthindex_b yrpg_compare_b_y_kp",
                                "(yrpg_bysykpbyhj_t-yrpg_amount_t_cx_d)/monthindex_t yrpg_compare_t_y_cx",
                                "(yrpg_bysykpbyhj_h-yrpg_amount_h_cx_d)/monthindex_h yrpg_compare_h_y_cx",
                                "(yrpg_bysykpbyhj_b-yrpg_amount_b_cx_d)/monthindex_b yrpg_compare_b_y_cx",
                                "yrpg_rate_kp_t","yrpg_rate_kp_h","yrpg_rate_kp_b",
                                "yrpg_rate_cx_t","yrpg_rate_cx_h","yrpg_rate_cx_b"
                        })
                .leftJoin(month).on("org","org").select(
                new String[]{"org",
                        "monthindex_h","monthindex_b","monthindex_t",
                        "yrpg_sykpbyhj_h","yrpg_sykpbyhj_b","yrpg_sykpbyhj_t",
                        "yrpg_bysykpbyhj_h","yrpg_bysykpbyhj_b","yrpg_bysykpbyhj_t",
                        "yrpg_cxbyhj_h","yrpg_cxbyhj_b","yrpg_cxbyhj_t",
                        "yrpg_xsebyhj_h","yrpg_xsebyhj_b","yrpg_xsebyhj_t",
                        "yrpg_compare_t_y_kp","yrpg_compare_h_y_kp","yrpg_compare_b_y_kp",
                        "yrpg_compare_t_y_cx","yrpg_compare_h_y_cx","yrpg_compare_b_y_cx",
                        "yrpg_rate_kp_t","yrpg_rate_kp_h","yrpg_rate_kp_b",
                        "yrpg_rate_cx_t","yrpg_rate_cx_h","yrpg_rate_cx_b"},
                new String[]{"yrpg_amount_t_kp yrpg_amount_t_kp_m", "yrpg_amount_t_cx yrpg_amount_t_cx_m",
                        "yrpg_amount_t_kp_x yrpg_amount_t_kp_x_m", "yrpg_amount_t_cx_x yrpg_amount_t_cx_x_m",
                        "yrpg_amount_h_kp yrpg_amount_h_kp_m", "yrpg_amount_h_cx yrpg_amount_h_cx_m",
                        "yrpg_amount_h_kp_x yrpg_amount_h_kp_x_m", "yrpg_amount_h_cx_x yrpg_amount_h_cx_x_m",
                        "yrpg_amount_b_kp yrpg_amount_b_kp_m", "yrpg_amount_b_cx yrpg_amount_b_cx_m",
                        "yrpg_amount_b_kp_x yrpg_amount_b_kp_x_m", "yrpg_amount_b_cx_x yrpg_amount_b_cx_x_m"}
        ).finish()
                .select(
                        new String[]{"org",
                                "monthindex_h","monthindex_b","monthindex_t",
                                "yrpg_sykpbyhj_h","yrpg_sykpbyhj_b","yrpg_sykpbyhj_t",
                                "yrpg_bysykpbyhj_h","yrpg_bysykpbyhj_b","yrpg_bysykpbyhj_t",
                                "yrpg_cxbyhj_h","yrpg_cxbyhj_b","yrpg_cxbyhj_t",
                                "yrpg_xsebyhj_h","yrpg_xsebyhj_b","yrpg_xsebyhj_t",
                                "(yrpg_sykpbyhj_t/yrpg_amount_t_kp_m-1)*100 yrpg_compare_t_lm_kp",
                                "(yrpg_sykpbyhj_h/yrpg_amount_h_kp_m-1)*100 yrpg_compare_h_lm_kp",
                                "(yrpg_sykpbyhj_b/yrpg_amount_b_kp_m-1)*100 yrpg_compare_b_lm_kp",

                                "(yrpg_bysykpbyhj_t/yrpg_amount_t_cx_m-1)*100 yrpg_compare_t_lm_cx",
                                "(yrpg_bysykpbyhj_h/yrpg_amount_h_cx_m-1)*100 yrpg_compare_h_lm_cx",
                                "(yrpg_bysykpbyhj_b/yrpg_amount_b_cx_m-1)*100 yrpg_compare_b_lm_cx",

                                "(yrpg_xsebyhj_t/yrpg_amount_t_kp_x_m-1)*100 yrpg_compare_t_lm_kp_x",
                                "(yrpg_xsebyhj_h/yrpg_amount_h_kp_x_m-1)*100 yrpg_compare_h_lm_kp_x",
                                "(yrpg_xsebyhj_b/yrpg_amount_b_kp_x_m-1)*100 yrpg_compare_b_lm_kp_x",

                                "(yrpg_cxbyhj_t/yrpg_amount_t_cx_x_m-1)*100 yrpg_compare_t_lm_cx_x",
                                "(yrpg_cxbyhj_h/yrpg_amount_h_cx_x_m-1)*100 yrpg_compare_h_lm_cx_x",
                                "(yrpg_cxbyhj_b/yrpg_amount_b_cx_x_m-1)*100 yrpg_compare_b_lm_cx_x",

                                "yrpg_compare_t_y_kp","yrpg_compare_h_y_kp","yrpg_compare_b_y_kp",
                                "yrpg_compare_t_y_cx","yrpg_compare_h_y_cx","yrpg_compare_b_y_cx",
                                "yrpg_rate_kp_t","yrpg_rate_kp_h","yrpg_rate_kp_b",
                                "yrpg_rate_cx_t","yrpg_rate_cx_h","yrpg_rate_cx_b"
                        })
                .leftJoin(acc)
                .on("org","org")
                .select(
                        new String[]{"org",
                                "monthindex_h","monthindex_b","monthindex_t",
                                "yrpg_sykpbyhj_h","yrpg_sykpbyhj_b","yrpg_sykpbyhj_t",
                                "yrpg_bysykpbyhj_h","yrpg_bysykpbyhj_b","yrpg_bysykpbyhj_t",
                                "yrpg_cxbyhj_h","yrpg_cxbyhj_b","yrpg_cxbyhj_t",
                                "yrpg_xsebyhj_h","yrpg_xsebyhj_b","yrpg_xsebyhj_t",
                                "yrpg_compare_t_lm_kp","yrpg_compare_t_lm_cx","yrpg_compare_t_lm_kp_x","yrpg_compare_t_lm_cx_x",
                                "yrpg_compare_h_lm_kp","yrpg_compare_h_lm_cx","yrpg_compare_h_lm_kp_x","yrpg_compare_h_lm_cx_x",
                                "yrpg_compare_b_lm_kp","yrpg_compare_b_lm_cx","yrpg_compare_b_lm_kp_x","yrpg_compare_b_lm_cx_x",
                                "yrpg_compare_t_y_kp","yrpg_compare_h_y_kp","yrpg_compare_b_y_kp",
                                "yrpg_compare_t_y_cx","yrpg_compare_h_y_cx","yrpg_compare_b_y_cx",
                                "yrpg_rate_kp_t","yrpg_rate_kp_h","yrpg_rate_kp_b",
                                "yrpg_rate_cx_t","yrpg_rate_cx_h","yrpg_rate_cx_b"
                        },
                        new String[]{"yrpg_sykpbyhj_b yrpg_sykpbyhj_acc_b","yrpg_sykpbyhj_t yrpg_sykpbyhj_acc_t","yrpg_sykpbyhj_h yrpg_sykpbyhj_acc_h",
                                "yrpg_bysykpbyhj_b yrpg_bysykpbyhj_acc_b","yrpg_bysykpbyhj_t yrpg_bysykpbyhj_acc_t","yrpg_bysykpbyhj_h yrpg_bysykpbyhj_acc_h"}
                )
                .finish()
                .select(
                        new String[]{"org",
                                "monthindex_h","monthindex_b","monthindex_t",
                                "yrpg_sykpbyhj_h yrpg_amount_h_kp","yrpg_sykpbyhj_b yrpg_amount_b_kp","yrpg_sykpbyhj_t yrpg_amount_t_kp",
                                "yrpg_bysykpbyhj_h yrpg_amount_h_cx","yrpg_bysykpbyhj_b yrpg_amount_b_cx","yrpg_bysykpbyhj_t yrpg_amount_t_cx",
                                "yrpg_cxbyhj_h yrpg_amount_h_cx_x","yrpg_cxbyhj_b yrpg_amount_b_cx_x","yrpg_cxbyhj_t yrpg_amount_t_cx_x",
                                "yrpg_xsebyhj_h yrpg_amount_h_kp_x","yrpg_xsebyhj_b yrpg_amount_b_kp_x","yrpg_xsebyhj_t yrpg_amount_t_kp_x",
                                "yrpg_compare_t_lm_kp","yrpg_compare_t_lm_cx","yrpg_compare_t_lm_kp_x","yrpg_compare_t_lm_cx_x",
                                "yrpg_compare_h_lm_kp","yrpg_compare_h_lm_cx","yrpg_compare_h_lm_kp_x","yrpg_compare_h_lm_cx_x",
                                "yrpg_compare_b_lm_kp","yrpg_compare_b_lm_cx","yrpg_compare_b_lm_kp_x","yrpg_compare_b_lm_cx_x",
                                "yrpg_compare_t_y_kp","yrpg_compare_h_y_kp","yrpg_compare_b_y_kp",
                                "yrpg_compare_t_y_cx","yrpg_compare_h_y_cx","yrpg_compare_b_y_cx",
                                "yrpg_rate_kp_t","yrpg_rate_kp_h","yrpg_rate_kp_b",
                                "yrpg_rate_cx_t","yrpg_rate_cx_h","yrpg_rate_cx_b",
                                "yrpg_sykpbyhj_acc_t/(monthindex_t*" + monthcount + ") yrpg_accrate_t_kp",
                                "yrpg_sykpbyhj_acc_h/(monthindex_h*" + monthcount + ") yrpg_accrate_h_kp",
                                "yrpg_sykpbyhj_acc_b/(monthindex_b*" + monthcount + ") yrpg_accrate_b_kp",
                                "yrpg_bysykpbyhj_acc_t/(monthindex_t*" + monthcount + ") yrpg_accrate_t_cx",
                                "yrpg_bysykpbyhj_acc_h/(monthindex_h*" + monthcount + ") yrpg_accrate_h_cx",
                                "yrpg_bysykpbyhj_acc_b/(monthindex_b*" + monthcount + ") yrpg_accrate_b_cx"
                        }
                );
        // The returned columns match, name for name, what setHospitalAndBaseEntry reads.
        return ds;
    }
    /**
     * Runs the same four stages as compareHBDataSet for a single segment. For example,
     * yrpg_bysykpbyhj 30 with yesterday's 24 and monthindex 60 gives 0.1 in yrpg_compare_r_y_cx.
     * An accumulated 360 with monthindex 60 and monthcount 3 gives 2 in yrpg_accrate_r_cx.
     */
    public DataSet compareRetailDataSet(DataSet ds,DataSet day,DataSet month,DataSet acc,int monthcount){
        // The accumulated _r totals are renamed to _acc_r when joined, so they stay apart from the
        // current-period yrpg_sykpbyhj.
        ds=ds.leftJoin(day).on("org","org").select(
                new String[]{"org","monthindex",
                        "yrpg_sykpbyhj","yrpg_bysykpbyhj","yrpg_cxbyhj", "yrpg_xsebyhj",
                        "yrpg_rate_kp_r","yrpg_rate_cx_r"},
                new String[]{"yrpg_amount_r_kp yrpg_amount_r_kp_d","yrpg_amount_r_cx yrpg_amount_r_cx_d"}
        ).finish()
                .select(
                        new String[]{"org","monthindex",
                                "yrpg_sykpbyhj","yrpg_bysykpbyhj","yrpg_cxbyhj", "yrpg_xsebyhj",
                                "(yrpg_sykpbyhj-yrpg_amount_r_kp_d)/monthindex yrpg_compare_r_y_kp",
                                "(yrpg_bysykpbyhj-yrpg_amount_r_cx_d)/monthindex yrpg_compare_r_y_cx",
                                "yrpg_rate_kp_r","yrpg_rate_cx_r"})
                .leftJoin(month).on("org","org").select(
                new String[]{"org","monthindex",
                        "yrpg_sykpbyhj","yrpg_bysykpbyhj","yrpg_cxbyhj", "yrpg_xsebyhj",
                        "yrpg_compare_r_y_kp","yrpg_compare_r_y_cx",
                        "yrpg_rate_kp_r","yrpg_rate_cx_r"},
                new String[]{"yrpg_amount_r_kp yrpg_amount_r_kp_m","yrpg_amount_r_cx yrpg_amount_r_cx_m",
                        "yrpg_amount_r_kp_x yrpg_amount_r_kp_x_m","yrpg_amount_r_cx_x yrpg_amount_r_cx_x_m"}
        ).finish()
                .select(
                        new String[]{"org","monthindex",
                                "yrpg_sykpbyhj","yrpg_bysykpbyhj","yrpg_cxbyhj", "yrpg_xsebyhj",
                                "(yrpg_sykpbyhj/yrpg_amount_r_kp_m-1)*100 yrpg_compare_r_lm_kp",
                                "(yrpg_bysykpbyhj/yrpg_amount_r_cx_m-1)*100 yrpg_compare_r_lm_cx",
                                "(yrpg_xsebyhj/yrpg_amount_r_kp_x_m-1)*100 yrpg_compare_r_lm_kp_x",
                                "(yrpg_cxbyhj/yrpg_amount_r_cx_x_m-1)*100 yrpg_compare_r_lm_cx_x",
                                "yrpg_compare_r_y_kp","yrpg_compare_r_y_cx",
                                "yrpg_rate_kp_r","yrpg_rate_cx_r"})
                .leftJoin(acc).on("org","org")
                .select(
                        new String[]{"org","monthindex",
                                "yrpg_sykpbyhj","yrpg_bysykpbyhj","yrpg_cxbyhj", "yrpg_xsebyhj",
                                "yrpg_compare_r_lm_kp","yrpg_compare_r_lm_cx","yrpg_compare_r_lm_kp_x","yrpg_compare_r_lm_cx_x",
                                "yrpg_compare_r_y_kp","yrpg_compare_r_y_cx","yrpg_rate_kp_r","yrpg_rate_cx_r"},
                        new String[]{"yrpg_sykpbyhj_r yrpg_sykpbyhj_acc_r","yrpg_bysykpbyhj_r yrpg_bysykpbyhj_acc_r"}
                )
                .finish()
                .select(
                        new String[]{"org","monthindex",
                                "yrpg_sykpbyhj yrpg_amount_r_kp","yrpg_bysykpbyhj yrpg_amount_r_cx","yrpg_cxbyhj yrpg_amount_r_cx_x", "yrpg_xsebyhj yrpg_amount_r_kp_x",
                                "yrpg_compare_r_lm_kp","yrpg_compare_r_lm_cx","yrpg_compare_r_lm_kp_x","yrpg_compare_r_lm_cx_x",
                                "yrpg_compare_r_y_kp","yrpg_compare_r_y_cx","yrpg_rate_kp_r","yrpg_rate_cx_r",
                                "yrpg_sykpbyhj_acc_r/(monthindex*"+monthcount+") yrpg_accrate_r_kp",
                                "yrpg_bysykpbyhj_acc_r/(monthindex*"+monthcount+") yrpg_accrate_r_cx"}
                );
        return ds;
    }
    /**
     * Runs the same stages as compareRetailDataSet with every join on both org and office. A
     * stored row with the right org but a different office does not match.
     */
    public DataSet compareOfficeDataSet(DataSet ds,DataSet day,DataSet month,DataSet acc,int monthcount){
        // For example, yrpg_xsebyhj 9 against last month's stored yrpg_amount_o_kp_x of 12 gives
        // (0.75 - 1) * 100 = -25 in yrpg_compare_o_lm_kp_x.
        ds=ds.leftJoin(day).on("org","org").on("office","office")
                .select(
                new String[]{"org","office","monthindex",
                        "yrpg_sykpbyhj","yrpg_bysykpbyhj","yrpg_cxbyhj", "yrpg_xsebyhj",
                        "yrpg_rate_kp_o","yrpg_rate_cx_o"},
                new String[]{"yrpg_amount_o_kp yrpg_amount_o_kp_d","yrpg_amount_o_cx yrpg_amount_o_cx_d"}
                ).finish()
                .select(
                        new String[]{"org","office","monthindex",
                                "yrpg_sykpbyhj","yrpg_bysykpbyhj","yrpg_cxbyhj", "yrpg_xsebyhj",
                                "(yrpg_sykpbyhj-yrpg_amount_o_kp_d)/monthindex yrpg_compare_o_y_kp",
                                "(yrpg_bysykpbyhj-yrpg_amount_o_cx_d)/monthindex yrpg_compare_o_y_cx",
                                "yrpg_rate_kp_o","yrpg_rate_cx_o"})
                .leftJoin(month).on("org","org").on("office","office").select(
                new String[]{"org","office","monthindex",
                        "yrpg_sykpbyhj","yrpg_bysykpbyhj","yrpg_cxbyhj", "yrpg_xsebyhj",
                        "yrpg_compare_o_y_kp","yrpg_compare_o_y_cx",
                        "yrpg_rate_kp_o","yrpg_rate_cx_o"},
                new String[]{"yrpg_amount_o_kp yrpg_amount_o_kp_m","yrpg_amount_o_cx yrpg_amount_o_cx_m",
                        "yrpg_amount_o_kp_x yrpg_amount_o_kp_x_m","yrpg_amount_o_cx_x yrpg_amount_o_cx_x_m"}
        ).finish()
                .select(
                        new String[]{"org","office","monthindex",
                                "yrpg_sykpbyhj","yrpg_bysykpbyhj","yrpg_cxbyhj", "yrpg_xsebyhj",
                                "(yrpg_sykpbyhj/yrpg_amount_o_kp_m-1)*100 yrpg_compare_o_lm_kp",
                                "(yrpg_bysykpbyhj/yrpg_amount_o_cx_m-1)*100 yrpg_compare_o_lm_cx",
                                "(yrpg_xsebyhj/yrpg_amount_o_kp_x_m-1)*100 yrpg_compare_o_lm_kp_x",
                                "(yrpg_cxbyhj/yrpg_amount_o_cx_x_m-1)*100 yrpg_compare_o_lm_cx_x",
                                "yrpg_compare_o_y_kp","yrpg_compare_o_y_cx",
                                "yrpg_rate_kp_o","yrpg_rate_cx_o"})
                .leftJoin(acc).on("org","org").on("office","office")
                .select(
                        new String[]{"org","office","monthindex",
                                "yrpg_sykpbyhj","yrpg_bysykpbyhj","yrpg_cxbyhj", "yrpg_xsebyhj",
                                "yrpg_compare_o_lm_kp","yrpg_compare_o_lm_cx","yrpg_compare_o_lm_kp_x","yrpg_compare_o_lm_cx_x",
                                "yrpg_compare_o_y_kp","yrpg_compare_o_y_cx","yrpg_rate_kp_o","yrpg_rate_cx_o"},
                        new String[]{"yrpg_sykpbyhj_o yrpg_sykpbyhj_acc_o","yrpg_bysykpbyhj_o yrpg_bysykpbyhj_acc_o"}
                )
                .finish()
                .select(
                        new String[]{"org","office","monthindex",
                                "yrpg_sykpbyhj yrpg_amount_o_kp","yrpg_bysykpbyhj yrpg_amount_o_cx","yrpg_cxbyhj yrpg_amount_o_cx_x", "yrpg_xsebyhj yrpg_amount_o_kp_x",
                                "yrpg_compare_o_lm_kp","yrpg_compare_o_lm_cx","yrpg_compare_o_lm_kp_x","yrpg_compare_o_lm_cx_x",
                                "yrpg_compare_o_y_kp","yrpg_compare_o_y_cx","yrpg_rate_kp_o","yrpg_rate_cx_o",
                                "yrpg_sykpbyhj_acc_o/(monthindex*"+monthcount+") yrpg_accrate_o_kp",
                                "yrpg_bysykpbyhj_acc_o/(monthindex*"+monthcount+") yrpg_accrate_o_cx"}
                );
        return ds;
    }
    /**
     * Sums yrpg_sale_revenue divided by 10000 per org, separately for the FP and LX bill types,
     * limited to the given teams, periods and status C. The full join keeps orgs present in only
     * one of the two sums, with the other column null.
     */
    private DataSet getCommercialInvoicing(ArrayList saleteamlist,ArrayList periodid,String bill){
        QFilter invoiceFilter=new QFilter("yrpg_sale_team_code.name","in",saleteamlist);
        invoiceFilter.and("yrpg_period","in",periodid);
        invoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_copy_FP");
        invoiceFilter.and("billstatus","=","C");
        String invoiceField="yrpg_sale_revenue/10000 salerevenueamount ,org";
        DataSet invoiceDataSet=QueryServiceHelper.queryDataSet(algoKey,bill,invoiceField,new QFilter[]{invoiceFilter},null);
        invoiceDataSet=invoiceDataSet.groupBy(new String[]{"org"}).sum("salerevenueamount")
                .finish();

        QFilter lxinvoiceFilter=new QFilter("yrpg_sale_team_code.name","in",saleteamlist);
        lxinvoiceFilter.and("yrpg_period","in",periodid);
        lxinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_copy_LX");
        lxinvoiceFilter.and("billstatus","=","C");
        String lxinvoiceField="yrpg_sale_revenue/10000 salerevenueamount,org";
        DataSet lxinvoiceDataSet=QueryServiceHelper.queryDataSet(algoKey,bill,lxinvoiceField,new QFilter[]{lxinvoiceFilter},null);
        lxinvoiceDataSet=lxinvoiceDataSet.groupBy(new String[]{"org"}).sum("salerevenueamount")
                .finish()
                .select("org,salerevenueamount lxsalerevenueamount");

        // The right side's org returns as borg, and the CASE below uses it when the left side had
        // no row. For example, an org with only LX lines ends with org taken from borg, a null
        // salerevenueamount and its LX sum in lxsalerevenueamount.
        invoiceDataSet=invoiceDataSet.fullJoin(lxinvoiceDataSet)
                .on("org","org")
                .select(new String[]{"salerevenueamount","org"},
                        new String[]{"lxsalerevenueamount","org borg"}).finish();
        invoiceDataSet=invoiceDataSet.select(new String[]{"salerevenueamount","lxsalerevenueamount","CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});
        return invoiceDataSet;
    }
    /**
     * Builds two per-org sums from the copy bill: FP lines split by yrpg_ordertype, and LX lines
     * split by the sign of yrpg_qty. FP results keep the plain names, and LX results take the rev
     * prefix after the full join on org.
     */
    private DataSet getSalesRevenue(ArrayList saleteamlist,ArrayList periodid,String bill){
        QFilter invoiceFilter=new QFilter("yrpg_sale_team_code.name","in",saleteamlist);
        invoiceFilter.and("yrpg_period","in",periodid);
        invoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_copy_FP");
        invoiceFilter.and("billstatus","=","C");
        // A line with order type SO or YB counts in posgrossamount; any other non-null type counts
        // in neggrossamount.
        String invoiceField="case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_amount1/10000 else 0 end as posgrossamount, case when yrpg_ordertype!='SO' and  yrpg_ordertype!='YB' then yrpg_amount1/10000 else 0 end as neggrossamount,org";
        DataSet invoiceDataSet=QueryServiceHelper.queryDataSet(algoKey,bill,invoiceField,new QFilter[]{invoiceFilter},null);

        // nowmonthamount is added per line before grouping, so it equals the sum of the two
        // grouped parts. For example, lines of 3 and -1 give 3, -1 and 2.
        invoiceDataSet=invoiceDataSet.select(new String[]{"posgrossamount","neggrossamount","posgrossamount+neggrossamount nowmonthamount","org"});
        invoiceDataSet=invoiceDataSet
                .groupBy(new String[]{"org"})
                .sum("posgrossamount")
                .sum("neggrossamount")
                .sum("nowmonthamount")
                .finish();

        QFilter lxFilter=new QFilter("yrpg_sale_team_code.name","in",saleteamlist);
        lxFilter.and("yrpg_period","in",periodid);
        lxFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_copy_LX");
        lxFilter.and("billstatus","=","C");
        // LX amounts are yrpg_qty times yrpg_price1, divided by 10000. Positive quantities go to
        // posgrossamount, negative ones to neggrossamount, and zero adds 0 to both; for example,
        // qty -3 at price 2000 adds -0.6.
        String lxField="yrpg_price1,case when yrpg_qty>0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as posgrossamount, case when yrpg_qty<0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as neggrossamount,org";
        DataSet lxDataSet=QueryServiceHelper.queryDataSet(algoKey,bill,lxField,new QFilter[]{lxFilter},null);
        lxDataSet=lxDataSet.select(new String[]{"posgrossamount","neggrossamount","posgrossamount+neggrossamount as nowmonthamount","org"});
        lxDataSet=lxDataSet
                .groupBy(new String[]{"org"})
                .sum("posgrossamount")
                .sum("neggrossamount")
                .sum("nowmonthamount")
                .finish();

        // Orgs with only FP lines or only LX lines each still get one row, with org taken through
        // the CASE.
        invoiceDataSet=invoiceDataSet.fullJoin(lxDataSet)
                .on("org","org")
                .select(new String[]{"org","posgrossamount","neggrossamount","nowmonthamount"},new String[]{"org borg","posgrossamount revposgrossamount","neggrossamount revneggrossamount","nowmonthamount revnowmonthamount"})
                .finish()
                .select(
                        new String[]{"CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org",
                                "posgrossamount","neggrossamount","nowmonthamount","revposgrossamount","revneggrossamount","revnowmonthamount"
                        });
        return invoiceDataSet;
    }
    /**
     * Reads adjustment lines of type yrpg_exp_accountbill_BBTZ for eight yrpg_adjust_type values
     * and returns one row per org with eight sums, each divided by 10000. The values are read in
     * pairs: 04 with 08, 01 with 07, 05 with 06, and 02 with 03. Each pair is summed per team code
     * and org, full joined, coalesced and summed again per org before being merged into the
     * result.
     */
    private DataSet getAjustInvoicing(ArrayList saleteamlist,ArrayList periodid,String bill){
        QFilter invoiceFilter=new QFilter("yrpg_sale_team_code.name","in",saleteamlist);
        invoiceFilter.and("yrpg_period","in",periodid);
        invoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        invoiceFilter.and("yrpg_adjust_type","=","04");
        invoiceFilter.and("billstatus","=","C");
        // yrpg_period is selected but not grouped on, so all requested periods fall into one sum.
        // The team code is kept only so the pair join can match on it.
        String invoiceField="yrpg_adjust_amount/10000 adjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet invoiceDataSet=QueryServiceHelper.queryDataSet(algoKey,bill,invoiceField,new QFilter[]{invoiceFilter},null);
        invoiceDataSet=invoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code","org"})
                .sum("adjustamount")
                .finish();

        QFilter lastinvoiceFilter=new QFilter("yrpg_sale_team_code.name","in",saleteamlist);
        lastinvoiceFilter.and("yrpg_period","in",periodid);
        lastinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        lastinvoiceFilter.and("yrpg_adjust_type","=","08");
        lastinvoiceFilter.and("billstatus","=","C");
        String lastinvoiceField="yrpg_adjust_amount/10000 lastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lastinvoiceDataSet=QueryServiceHelper.queryDataSet(algoKey,bill,lastinvoiceField,new QFilter[]{lastinvoiceFilter},null);
        lastinvoiceDataSet=lastinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code","org"})
                .sum("lastadjustamount")
                .finish();

        // Matching on both team code and org means an org with 04 lines under one team and 08
        // lines under another gives two rows here. The regroup below folds them back into one row.
        invoiceDataSet=invoiceDataSet.fullJoin(lastinvoiceDataSet)
                .on("yrpg_sale_team_code","yrpg_sale_team_code")
                .on("org","org")
                .select(new String[]{"adjustamount","yrpg_sale_team_code","org"},new String[]{"lastadjustamount","org borg","yrpg_sale_team_code saleteam"})
                .finish();
        invoiceDataSet=invoiceDataSet.select(new String[]{"adjustamount","lastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code","CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});
        // Summing after the coalesce makes org unique again before the org-only merges that
        // follow.
        invoiceDataSet=invoiceDataSet.groupBy(new String[]{"org"}).sum("adjustamount").sum("lastadjustamount").finish();

        QFilter lxinvoiceFilter=new QFilter("yrpg_sale_team_code.name","in",saleteamlist);
        lxinvoiceFilter.and("yrpg_period","in",periodid);
        lxinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        lxinvoiceFilter.and("yrpg_adjust_type","=","01");
        lxinvoiceFilter.and("billstatus","=","C");
        String lxinvoiceField="yrpg_adjust_amount/10000 lxadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxinvoiceDataSet=QueryServiceHelper.queryDataSet(algoKey,bill,lxinvoiceField,new QFilter[]{lxinvoiceFilter},null);
        lxinvoiceDataSet=lxinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code","org"})
                .sum("lxadjustamount")
                .finish();

        QFilter lxlastinvoiceFilter=new QFilter("yrpg_sale_team_code.name","in",saleteamlist);
        lxlastinvoiceFilter.and("yrpg_period","in",periodid);
        lxlastinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        lxlastinvoiceFilter.and("yrpg_adjust_type","=","07");
        lxlastinvoiceFilter.and("billstatus","=","C");
        String lxlastinvoiceField="yrpg_adjust_amount/10000 lxlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxlastinvoiceDataSet=QueryServiceHelper.queryDataSet(algoKey,bill,lxlastinvoiceField,new QFilter[]{lxlastinvoiceFilter},null);
        lxlastinvoiceDataSet=lxlastinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code","org"})
                .sum("lxlastadjustamount")
                .finish();

        lxinvoiceDataSet=lxinvoiceDataSet.fullJoin(lxlastinvoiceDataSet)
                .on("yrpg_sale_team_code","yrpg_sale_team_code")
                .on("org","org")
                .select(new String[]{"lxadjustamount","yrpg_sale_team_code","org"},new String[]{"lxlastadjustamount","org borg","yrpg_sale_team_code saleteam"})
                .finish();
        lxinvoiceDataSet=lxinvoiceDataSet.select(new String[]{"lxadjustamount","lxlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code","CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});
        lxinvoiceDataSet=lxinvoiceDataSet.groupBy(new String[]{"org"}).sum("lxadjustamount").sum("lxlastadjustamount").finish();


        // From this merge onward the join is on org only and the team code is dropped. Each pair
        // has already been summed per org, so an org yields one row here.
        invoiceDataSet=invoiceDataSet.fullJoin(lxinvoiceDataSet)
                .on("org","org")
                .select(new String[]{"adjustamount","lastadjustamount","org"},
                        new String[]{"lxadjustamount","lxlastadjustamount","org borg"})
                .finish();
        invoiceDataSet=invoiceDataSet.select(new String[]{"adjustamount","lastadjustamount","lxadjustamount","lxlastadjustamount","CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});


        QFilter actinvoiceFilter=new QFilter("yrpg_sale_team_code.name","in",saleteamlist);
        actinvoiceFilter.and("yrpg_period","in",periodid);
        actinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        actinvoiceFilter.and("yrpg_adjust_type","=","05");
        actinvoiceFilter.and("billstatus","=","C");
        String actinvoiceField="yrpg_adjust_amount/10000 actadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet actinvoiceDataSet=QueryServiceHelper.queryDataSet(algoKey,bill,actinvoiceField,new QFilter[]{actinvoiceFilter},null);
        actinvoiceDataSet=actinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code","org"})
                .sum("actadjustamount")
                .finish();

        QFilter actlastinvoiceFilter=new QFilter("yrpg_sale_team_code.name","in",saleteamlist);
        actlastinvoiceFilter.and("yrpg_period","in",periodid);
        actlastinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        actlastinvoiceFilter.and("yrpg_adjust_type","=","06");
        actlastinvoiceFilter.and("billstatus","=","C");
        String actlastinvoiceField="yrpg_adjust_amount/10000 actlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet actlastinvoiceDataSet=QueryServiceHelper.queryDataSet(algoKey,bill,actlastinvoiceField,new QFilter[]{actlastinvoiceFilter},null);
        actlastinvoiceDataSet=actlastinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code","org"})
                .sum("actlastadjustamount")
                .finish();

        actinvoiceDataSet=actinvoiceDataSet.fullJoin(actlastinvoiceDataSet)
                .on("yrpg_sale_team_code","yrpg_sale_team_code")
                .on("org","org")
                .select(new String[]{"actadjustamount","yrpg_sale_team_code","org"},new String[]{"actlastadjustamount","org borg","yrpg_sale_team_code saleteam"})
                .finish();
        actinvoiceDataSet=actinvoiceDataSet.select(new String[]{"actadjustamount","actlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code","CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});
        actinvoiceDataSet=actinvoiceDataSet.groupBy(new String[]{"org"}).sum("actadjustamount").sum("actlastadjustamount").finish();
        // Each later pair is merged with the same full join and org coalesce. An org with only act
        // adjustments still gets a row, with nulls in the other columns.
        invoiceDataSet=invoiceDataSet.fullJoin(actinvoiceDataSet)
                .on("org","org")
                .select(new String[]{"adjustamount","lastadjustamount","lxadjustamount","lxlastadjustamount","org"},
                        new String[]{"actadjustamount","actlastadjustamount","org borg"})
                        .finish();
        invoiceDataSet=invoiceDataSet.select(new String[]{"adjustamount","lastadjustamount","lxadjustamount","lxlastadjustamount","actadjustamount","actlastadjustamount",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        QFilter lxactinvoiceFilter=new QFilter("yrpg_sale_team_code.name","in",saleteamlist);
        lxactinvoiceFilter.and("yrpg_period","in",periodid);
        lxactinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        lxactinvoiceFilter.and("yrpg_adjust_type","=","02");
        lxactinvoiceFilter.and("billstatus","=","C");
        String lxactinvoiceField="yrpg_adjust_amount/10000 lxactadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxactinvoiceDataSet=QueryServiceHelper.queryDataSet(algoKey,bill,lxactinvoiceField,new QFilter[]{lxactinvoiceFilter},null);
        lxactinvoiceDataSet=lxactinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code","org"})
                .sum("lxactadjustamount")
                .finish();

        QFilter lxactlastinvoiceFilter=new QFilter("yrpg_sale_team_code.name","in",saleteamlist);
        lxactlastinvoiceFilter.and("yrpg_period","in",periodid);
        lxactlastinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        lxactlastinvoiceFilter.and("yrpg_adjust_type","=","03");
        lxactlastinvoiceFilter.and("billstatus","=","C");
        String lxactlastinvoiceField="yrpg_adjust_amount/10000 lxactlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
        DataSet lxactlastinvoiceDataSet=QueryServiceHelper.queryDataSet(algoKey,bill,lxactlastinvoiceField,new QFilter[]{lxactlastinvoiceFilter},null);
        lxactlastinvoiceDataSet=lxactlastinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code","org"})
                .sum("lxactlastadjustamount")
                .finish();

        lxactinvoiceDataSet=lxactinvoiceDataSet.fullJoin(lxactlastinvoiceDataSet)
                .on("yrpg_sale_team_code","yrpg_sale_team_code")
                .on("org","org")
                .select(new String[]{"lxactadjustamount","yrpg_sale_team_code","org"},new String[]{"lxactlastadjustamount","org borg","yrpg_sale_team_code saleteam"})
                .finish();
        lxactinvoiceDataSet=lxactinvoiceDataSet.select(new String[]{"lxactadjustamount","lxactlastadjustamount",
                "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code","CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});
        lxactinvoiceDataSet=lxactinvoiceDataSet.groupBy(new String[]{"org"}).sum("lxactadjustamount").sum("lxactlastadjustamount").finish();
        invoiceDataSet=invoiceDataSet.fullJoin(lxactinvoiceDataSet)
                .on("org","org")
                .select(new String[]{"adjustamount","lastadjustamount","lxadjustamount","lxlastadjustamount","actadjustamount","actlastadjustamount","org"},
                        new String[]{"lxactadjustamount","lxactlastadjustamount","org borg"})
                .finish();
        // The final select fixes the eight column names that getDataSet and the accumulated
        // readers select by name.
        invoiceDataSet=invoiceDataSet.select(new String[]{"adjustamount","lastadjustamount","lxadjustamount","lxlastadjustamount","actadjustamount","actlastadjustamount",
                "lxactadjustamount","lxactlastadjustamount","CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});
        return invoiceDataSet;
    }

    /**
     * Works like getCommercialInvoicing with yrpg_office_code read as office. Every grouping and
     * join is keyed by org and office, so both keys are coalesced after the full join.
     */
    private DataSet getCommercialInvoicingByOffice(ArrayList saleteamlist,ArrayList periodid,String bill){
        QFilter invoiceFilter=new QFilter("yrpg_sale_team_code.name","in",saleteamlist);
        invoiceFilter.and("yrpg_period","in",periodid);
        invoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_copy_FP");
        invoiceFilter.and("billstatus","=","C");
        String invoiceField="yrpg_sale_revenue/10000 salerevenueamount,org,yrpg_office_code office";
        DataSet invoiceDataSet=QueryServiceHelper.queryDataSet(algoKey,bill,invoiceField,new QFilter[]{invoiceFilter},null);
        invoiceDataSet=invoiceDataSet.groupBy(new String[]{"org","office"}).sum("salerevenueamount")
                .finish();

        QFilter lxinvoiceFilter=new QFilter("yrpg_sale_team_code.name","in",saleteamlist);
        lxinvoiceFilter.and("yrpg_period","in",periodid);
        lxinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_copy_LX");
        lxinvoiceFilter.and("billstatus","=","C");
        String lxinvoiceField="yrpg_sale_revenue/10000 salerevenueamount,org,yrpg_office_code office";
        DataSet lxinvoiceDataSet=QueryServiceHelper.queryDataSet(algoKey,bill,lxinvoiceField,new QFilter[]{lxinvoiceFilter},null);
        lxinvoiceDataSet=lxinvoiceDataSet.groupBy(new String[]{"org","office"}).sum("salerevenueamount")
                .finish()
                .select(new String[]{"org","office","salerevenueamount lxsalerevenueamount"});

        invoiceDataSet=invoiceDataSet.fullJoin(lxinvoiceDataSet)
                .on("org","org")
                .on("office","office")
                .select(new String[]{"salerevenueamount","org","office"},new String[]{"lxsalerevenueamount","org borg","office boffice"}).finish();
        invoiceDataSet=invoiceDataSet.select(new String[]{"salerevenueamount","lxsalerevenueamount","CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org","CASE  WHEN office IS NULL THEN boffice ELSE office END AS office"});
        return invoiceDataSet;
    }
    /**
     * Applies the same split and sums as getSalesRevenue per org and office. Both key columns are
     * coalesced from the right side when the left side has no row.
     */
    private DataSet getSalesRevenueByOffice(ArrayList saleteamlist,ArrayList periodid,String bill){
        QFilter invoiceFilter=new QFilter("yrpg_sale_team_code.name","in",saleteamlist);
        invoiceFilter.and("yrpg_period","in",periodid);
        invoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_copy_FP");
        invoiceFilter.and("billstatus","=","C");
        String invoiceField="case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_amount1/10000 else 0 end as posgrossamount, case when yrpg_ordertype!='SO' and  yrpg_ordertype!='YB' then yrpg_amount1/10000 else 0 end as neggrossamount,org,yrpg_office_code office";
        DataSet invoiceDataSet=QueryServiceHelper.queryDataSet(algoKey,bill,invoiceField,new QFilter[]{invoiceFilter},null);
        invoiceDataSet=invoiceDataSet.select(new String[]{"posgrossamount","neggrossamount","posgrossamount+neggrossamount nowmonthamount","org","office"});
        invoiceDataSet=invoiceDataSet
                .groupBy(new String[]{"org","office"})
                .sum("posgrossamount")
                .sum("neggrossamount")
                .sum("nowmonthamount")
                .finish();

        QFilter lxFilter=new QFilter("yrpg_sale_team_code.name","in",saleteamlist);
        lxFilter.and("yrpg_period","in",periodid);
        lxFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_copy_LX");
        lxFilter.and("billstatus","=","C");
        String lxField="yrpg_price1,case when yrpg_qty>0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as posgrossamount, case when yrpg_qty<0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as neggrossamount,org,yrpg_office_code office";
        DataSet lxDataSet=QueryServiceHelper.queryDataSet(algoKey,bill,lxField,new QFilter[]{lxFilter},null);
        lxDataSet=lxDataSet.select(new String[]{"posgrossamount","neggrossamount","posgrossamount+neggrossamount as nowmonthamount","org","office"});
        lxDataSet=lxDataSet
                .groupBy(new String[]{"org","office"})
                .sum("posgrossamount")
                .sum("neggrossamount")
                .sum("nowmonthamount")
                .finish();

        invoiceDataSet=invoiceDataSet.fullJoin(lxDataSet)
                .on("org","org")
                .on("office","office")
                .select(new String[]{"org","office","posgrossamount","neggrossamount","nowmonthamount"},
                        new String[]{"org borg","office boffice","posgrossamount revposgrossamount","neggrossamount revneggrossamount","nowmonthamount revnowmonthamount"}
                ).finish()
                .select(
                        new String[]{"CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org",
                                "CASE  WHEN office IS NULL THEN boffice  ELSE office  END AS office",
                                "posgrossamount","neggrossamount","nowmonthamount","revposgrossamount","revneggrossamount","revnowmonthamount"
                        });
        return invoiceDataSet;
    }
    /**
     * Reads the same eight adjustment types as getAjustInvoicing but groups directly by office and
     * org without the team code. Each pair join therefore already gives one row per pair, and no
     * regrouping step follows.
     */
    private DataSet getAjustInvoicingByOffice(ArrayList saleteamlist,ArrayList periodid,String bill){
        QFilter invoiceFilter=new QFilter("yrpg_sale_team_code.name","in",saleteamlist);
        invoiceFilter.and("yrpg_period","in",periodid);
        invoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        invoiceFilter.and("yrpg_adjust_type","=","04");
        invoiceFilter.and("billstatus","=","C");
        String invoiceField="yrpg_adjust_amount/10000 adjustamount,org,yrpg_office_code office";
        DataSet invoiceDataSet=QueryServiceHelper.queryDataSet(algoKey,bill,invoiceField,new QFilter[]{invoiceFilter},null);
        invoiceDataSet=invoiceDataSet.groupBy(new String[]{"office","org"})
                .sum("adjustamount")
                .finish();

        QFilter lastinvoiceFilter=new QFilter("yrpg_sale_team_code.name","in",saleteamlist);
        lastinvoiceFilter.and("yrpg_period","in",periodid);
        lastinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        lastinvoiceFilter.and("yrpg_adjust_type","=","08");
        lastinvoiceFilter.and("billstatus","=","C");
        String lastinvoiceField="yrpg_adjust_amount/10000 lastadjustamount,org,yrpg_office_code office";
        DataSet lastinvoiceDataSet=QueryServiceHelper.queryDataSet(algoKey,bill,lastinvoiceField,new QFilter[]{lastinvoiceFilter},null);
        lastinvoiceDataSet=lastinvoiceDataSet.groupBy(new String[]{"office","org"})
                .sum("lastadjustamount")
                .finish();

        invoiceDataSet=invoiceDataSet.fullJoin(lastinvoiceDataSet)
                .on("office","office")
                .on("org","org")
                .select(new String[]{"adjustamount","office","org"},new String[]{"lastadjustamount","org borg","office boffice"})
                .finish();
        // Both key columns are coalesced after every full join, because a pair found only on the
        // right side has null org and office on the left.
        invoiceDataSet=invoiceDataSet.select(new String[]{"adjustamount","lastadjustamount",
                "CASE  WHEN office IS NULL THEN boffice ELSE office  END AS office",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

        QFilter lxinvoiceFilter=new QFilter("yrpg_sale_team_code.name","in",saleteamlist);
        lxinvoiceFilter.and("yrpg_period","in",periodid);
        lxinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        lxinvoiceFilter.and("yrpg_adjust_type","=","01");
        lxinvoiceFilter.and("billstatus","=","C");
        String lxinvoiceField="yrpg_adjust_amount/10000 lxadjustamount,org,yrpg_office_code office";
        DataSet lxinvoiceDataSet=QueryServiceHelper.queryDataSet(algoKey,bill,lxinvoiceField,new QFilter[]{lxinvoiceFilter},null);
        lxinvoiceDataSet=lxinvoiceDataSet.groupBy(new String[]{"office","org"})
                .sum("lxadjustamount")
                .finish();

        QFilter lxlastinvoiceFilter=new QFilter("yrpg_sale_team_code.name","in",saleteamlist);
        lxlastinvoiceFilter.and("yrpg_period","in",periodid);
        lxlastinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        lxlastinvoiceFilter.and("yrpg_adjust_type","=","07");
        lxlastinvoiceFilter.and("billstatus","=","C");
        String lxlastinvoiceField="yrpg_adjust_amount/10000 lxlastadjustamount,org,yrpg_office_code office";
        DataSet lxlastinvoiceDataSet=QueryServiceHelper.queryDataSet(algoKey,bill,lxlastinvoiceField,new QFilter[]{lxlastinvoiceFilter},null);
        lxlastinvoiceDataSet=lxlastinvoiceDataSet.groupBy(new String[]{"office","org"})
                .sum("lxlastadjustamount")
                .finish();

        lxinvoiceDataSet=lxinvoiceDataSet.fullJoin(lxlastinvoiceDataSet)
                .on("office","office")
                .on("org","org")
                .select(new String[]{"lxadjustamount","office","org"},new String[]{"lxlastadjustamount","org borg","office boffice"})
                .finish();
        lxinvoiceDataSet=lxinvoiceDataSet.select(new String[]{"lxadjustamount","lxlastadjustamount",
                "CASE  WHEN office IS NULL THEN boffice  ELSE office  END AS office",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});


        invoiceDataSet=invoiceDataSet.fullJoin(lxinvoiceDataSet)
                .on("org","org")
                .on("office","office")
                .select(new String[]{"adjustamount","lastadjustamount","org","office"},
                        new String[]{"lxadjustamount","lxlastadjustamount","org borg","office boffice"})
                .finish();
        invoiceDataSet=invoiceDataSet.select(new String[]{"adjustamount","lastadjustamount","lxadjustamount","lxlastadjustamount",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org",
                "CASE  WHEN office IS NULL THEN boffice ELSE office  END AS office"});


        QFilter actinvoiceFilter=new QFilter("yrpg_sale_team_code.name","in",saleteamlist);
        actinvoiceFilter.and("yrpg_period","in",periodid);
        actinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        actinvoiceFilter.and("yrpg_adjust_type","=","05");
        actinvoiceFilter.and("billstatus","=","C");
        String actinvoiceField="yrpg_adjust_amount/10000 actadjustamount,org,yrpg_office_code office";
        DataSet actinvoiceDataSet=QueryServiceHelper.queryDataSet(algoKey,bill,actinvoiceField,new QFilter[]{actinvoiceFilter},null);
        actinvoiceDataSet=actinvoiceDataSet.groupBy(new String[]{"office","org"})
                .sum("actadjustamount")
                .finish();

        QFilter actlastinvoiceFilter=new QFilter("yrpg_sale_team_code.name","in",saleteamlist);
        actlastinvoiceFilter.and("yrpg_period","in",periodid);
        actlastinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        actlastinvoiceFilter.and("yrpg_adjust_type","=","06");
        actlastinvoiceFilter.and("billstatus","=","C");
        String actlastinvoiceField="yrpg_adjust_amount/10000 actlastadjustamount,org,yrpg_office_code office";
        DataSet actlastinvoiceDataSet=QueryServiceHelper.queryDataSet(algoKey,bill,actlastinvoiceField,new QFilter[]{actlastinvoiceFilter},null);
        actlastinvoiceDataSet=actlastinvoiceDataSet.groupBy(new String[]{"office","org"})
                .sum("actlastadjustamount")
                .finish();

        actinvoiceDataSet=actinvoiceDataSet.fullJoin(actlastinvoiceDataSet)
                .on("office","office")
                .on("org","org")
                .select(new String[]{"actadjustamount","office","org"},new String[]{"actlastadjustamount","org borg","office boffice"})
                .finish();
        actinvoiceDataSet=actinvoiceDataSet.select(new String[]{"actadjustamount","actlastadjustamount",
                "CASE  WHEN office IS NULL THEN boffice  ELSE office  END AS office",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});
        invoiceDataSet=invoiceDataSet.fullJoin(actinvoiceDataSet)
                .on("org","org")
                .on("office","office")
                .select(new String[]{"adjustamount","lastadjustamount","lxadjustamount","lxlastadjustamount","org","office"},
                        new String[]{"actadjustamount","actlastadjustamount","org borg","office boffice"})
                .finish();
        invoiceDataSet=invoiceDataSet.select(new String[]{"adjustamount","lastadjustamount","lxadjustamount","lxlastadjustamount","actadjustamount","actlastadjustamount",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org",
                "CASE  WHEN office IS NULL THEN boffice ELSE office END AS office"});

        QFilter lxactinvoiceFilter=new QFilter("yrpg_sale_team_code.name","in",saleteamlist);
        lxactinvoiceFilter.and("yrpg_period","in",periodid);
        lxactinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        lxactinvoiceFilter.and("yrpg_adjust_type","=","02");
        lxactinvoiceFilter.and("billstatus","=","C");
        String lxactinvoiceField="yrpg_adjust_amount/10000 lxactadjustamount,org,yrpg_office_code office";
        DataSet lxactinvoiceDataSet=QueryServiceHelper.queryDataSet(algoKey,bill,lxactinvoiceField,new QFilter[]{lxactinvoiceFilter},null);
        lxactinvoiceDataSet=lxactinvoiceDataSet.groupBy(new String[]{"office","org"})
                .sum("lxactadjustamount")
                .finish();

        QFilter lxactlastinvoiceFilter=new QFilter("yrpg_sale_team_code.name","in",saleteamlist);
        lxactlastinvoiceFilter.and("yrpg_period","in",periodid);
        lxactlastinvoiceFilter.and("yrpg_billtype.number","=","yrpg_exp_accountbill_BBTZ");
        lxactlastinvoiceFilter.and("yrpg_adjust_type","=","03");
        lxactlastinvoiceFilter.and("billstatus","=","C");
        String lxactlastinvoiceField="yrpg_adjust_amount/10000 lxactlastadjustamount,org,yrpg_office_code office";
        DataSet lxactlastinvoiceDataSet=QueryServiceHelper.queryDataSet(algoKey,bill,lxactlastinvoiceField,new QFilter[]{lxactlastinvoiceFilter},null);
        lxactlastinvoiceDataSet=lxactlastinvoiceDataSet.groupBy(new String[]{"office","org"})
                .sum("lxactlastadjustamount")
                .finish();

        lxactinvoiceDataSet=lxactinvoiceDataSet.fullJoin(lxactlastinvoiceDataSet)
                .on("office","office")
                .on("org","org")
                .select(new String[]{"lxactadjustamount","office","org"},new String[]{"lxactlastadjustamount","org borg","office boffice"})
                .finish();
        lxactinvoiceDataSet=lxactinvoiceDataSet.select(new String[]{"lxactadjustamount","lxactlastadjustamount",
                "CASE  WHEN office IS NULL THEN boffice  ELSE office  END AS office",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});
        invoiceDataSet=invoiceDataSet.fullJoin(lxactinvoiceDataSet)
                .on("org","org")
                .on("office","office")
                .select(new String[]{"adjustamount","lastadjustamount","lxadjustamount","lxlastadjustamount","actadjustamount","actlastadjustamount","org","office"},
                        new String[]{"lxactadjustamount","lxactlastadjustamount","org borg","office boffice"})
                .finish();
        invoiceDataSet=invoiceDataSet.select(new String[]{"adjustamount","lastadjustamount","lxadjustamount","lxlastadjustamount","actadjustamount","actlastadjustamount",
                "lxactadjustamount","lxactlastadjustamount","CASE WHEN org IS NULL THEN borg  ELSE org  END AS org",
                "CASE  WHEN office IS NULL THEN boffice ELSE office END AS office"});
        return invoiceDataSet;
    }
    /**
     * Finds the marketing period whose begin and end dates enclose the current moment, with
     * isadjustperiod '0'. Only id and periodyear are loaded, the two fields the rest of the class
     * reads. Both bounds are inclusive, so a run exactly at an end date still finds that period.
     */
    public DynamicObject getPeriod(){
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        QFilter startQf = new QFilter("begindate", "<=", calendar.getTime());
        QFilter endQf = new QFilter("enddate", ">=", calendar.getTime());
        QFilter typeQf = new QFilter("periodtype.name", "=", "营销期间");
        // The same char '0' is used in getSource, so both lookups agree on which periods count.
        QFilter isadjustQf = new QFilter("isadjustperiod", "=", '0');
        DynamicObject period=BusinessDataServiceHelper.loadSingle("bd_period","id,periodyear",
                new QFilter[]{startQf,endQf,typeQf,isadjustQf});
        return period;
    }
}
