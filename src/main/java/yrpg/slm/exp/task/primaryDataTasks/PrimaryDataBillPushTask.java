/*
 * Builds, for one accounting period, a single summary bill of type yrpg_exp_primarydatabill. Its
 * five entry collections hold per-organization amounts for the hospital, basic-drug,
 * hospital-plus-basic, retail and all-staff channels. execute first resolves the period into the
 * shared period field; getPrimaryDataBillSummaryData then loads or creates the bill, empties old
 * entries and has dealBill refill them inside one transaction. Each channel comes from a DataSet
 * pipeline: an organization list is left-joined to yearly index targets and to invoicing and sales
 * totals from audited yrpg_exp_accountbill_copy rows of bill types FP and LX, with amounts divided
 * by 10000. The set*Entry methods copy one row's org and four amounts into a new entry row.
 */
package yrpg.slm.exp.task.primaryDataTasks;

import java.util.ArrayList;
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


/**
 * 推送一市台账生成原始数据单
 */
public class PrimaryDataBillPushTask extends AbstractTask implements Plugin {
    private final static Log log = LogFactory.getLog(PrimaryDataBillPushTask.class);
    /**
     * Field filled by getPeriodDate at the start of execute; every query below reads it, so
     * it must be set before any other method runs.
     */
    private DynamicObject period = null;
    /**
     * Passed as the algo key to every QueryServiceHelper.queryDataSet call in this class, so all
     * queries of a run use the class name as their key.
     */
    private final String algoKey = this.getClass().getName();

    /**
     * Order matters: getPeriodDate must fill period before the summary build, because the lookup,
     * every bill filter and both index queries dereference it; a null period would throw at the
     * first period.getPkValue() call.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {
        // 获取执行时间
        getPeriodDate(paramMap);
        getPrimaryDataBillSummaryData();
    }

    /**
     * 一市台账数据（分不同渠道）获取
     */
    private void getPrimaryDataBillSummaryData() {
        // Any exception in lookup, numbering, rebuild or save is logged and rethrown, so a failed
        // run leaves the stored bill as it was and the schedule reports the failure.
        TXHandle txHandle = TX.required();
        try {
            DynamicObject dailybill = null;
            // The bill is looked up by period alone, so each period maps to one bill: rerunning
            // the task for a period that already has a bill rebuilds that bill instead of adding a
            // second one.
            QFilter periodFilter = new QFilter("yrpg_period", "=", period.getPkValue());
            DynamicObject obj = BusinessDataServiceHelper.loadSingle("yrpg_exp_primarydatabill", new QFilter[] { periodFilter });
            // 找到了该期间单据，删除重置后再生成
            if (obj == null) {
                // 需要新增单据
                dailybill = BusinessDataServiceHelper.newDynamicObject("yrpg_exp_primarydatabill");

                // 生成单据编号规则
                CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dailybill.getDataEntityType().getName(), dailybill, null);
                // A number is drawn from the code rule only when the bill is new; a rebuilt bill
                // keeps the number it got on its first run.
                String billno = CodeRuleServiceHelper.getNumber(codeRule, dailybill);
                dailybill.set("billno", billno);
                // New bills start with status C, the same audited value the source queries below
                // require of their rows; the update branch leaves the stored status untouched.
                dailybill.set("billstatus", "C");// 审核状态
                dailybill.set("yrpg_period", period.getPkValue());
                // 创建人
                long currentUserId = RequestContext.get().getCurrUserId();
                // Creator and owning org come from the request context the task runs under, not
                // from the task parameters.
                long orgId = RequestContext.get().getOrgId();
                dailybill.set("creator", currentUserId);
                dailybill.set("org", orgId);// 归属组织
                // dealBill appends to the still-empty entry collections of the new object and
                // returns that same instance.
                dailybill = dealBill(dailybill, period);// 组织数据
            } else {
                // 需要更新原始单据
                obj.set("yrpg_period", period.getPkValue());
                // 修改人
                long currentUserId = RequestContext.get().getCurrUserId();
                obj.set("modifier", currentUserId);
                // Clearing must come before dealBill, which only appends; without it last run's
                // rows would stay next to the new ones and every channel would be counted twice.
                deleteEntry(obj);
                dailybill = dealBill(obj, period);// 组织数据
            }
            // One save writes the header and all five refilled entry collections; for an existing
            // bill it follows the intermediate save that deleteEntry made while the same
            // transaction handle was open.
            SaveServiceHelper.save(new DynamicObject[] { dailybill });
        } catch (Exception e) {
            // The rollback mark is set before rethrowing, so the close in finally ends the
            // transaction as rolled back.
            txHandle.markRollback();
            log.error(e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // close runs on both paths; on success no rollback mark has been set, so closing keeps
            // the saved work.
            txHandle.close();
        }
    }

    // 将原始单据分录都清理
    private void deleteEntry(DynamicObject obj) {
        // The list only ever holds obj; it exists to build the array that SaveServiceHelper.save
        // takes.
        List<DynamicObject> list = new ArrayList();
        // Becomes true when at least one of the five collections had rows; it stays false for a
        // bill whose entries are all empty, which skips the save below.
        Boolean isClearEntry = false;
        // 医院数据
        DynamicObjectCollection hEntrys = obj.getDynamicObjectCollection("yrpg_entry_h");
        if (hEntrys.size() > 0) {
            // Removing a collection's own elements empties it, so after these five blocks every
            // entry collection of obj has size zero.
            hEntrys.removeAll(hEntrys);
            isClearEntry = true;
        }
        // 基药数据
        DynamicObjectCollection bEntrys = obj.getDynamicObjectCollection("yrpg_entry_b");
        if (bEntrys.size() > 0) {
            bEntrys.removeAll(bEntrys);
            isClearEntry = true;
        }
        // 医基数据
        DynamicObjectCollection hbEntrys = obj.getDynamicObjectCollection("yrpg_entry_t");
        if (hbEntrys.size() > 0) {
            hbEntrys.removeAll(hbEntrys);
            isClearEntry = true;
        }
        // 零售数据
        DynamicObjectCollection retailEntrys = obj.getDynamicObjectCollection("yrpg_entry_r");
        if (retailEntrys.size() > 0) {
            retailEntrys.removeAll(retailEntrys);
            isClearEntry = true;
        }
        // 全员数据
        DynamicObjectCollection officeEntrys = obj.getDynamicObjectCollection("yrpg_entry_o");
        if (officeEntrys.size() > 0) {
            officeEntrys.removeAll(officeEntrys);
            isClearEntry = true;
        }
        // 更新
        if (isClearEntry) {
            list.add(obj);
            // Persists the emptied bill before the rebuild; this runs while the transaction handle
            // opened by getPrimaryDataBillSummaryData is still open.
            SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
        }
    }

    // 单据组织数据，给各个分录赋值
    private DynamicObject dealBill(DynamicObject dailybill, DynamicObject period) {
        // 录入医院数据
        DynamicObjectCollection hEntrys = dailybill.getDynamicObjectCollection("yrpg_entry_h");
        // 获取该数据行
        DynamicObjectType dynamicObjectTypeByH = hEntrys.getDynamicObjectType();
        // 获取医院数据
        DataSet ds_hospital = getHospitalAndBaseDataSet(period);
        // The hospital, basic-drug and hospital-plus-basic blocks each call
        // getHospitalAndBaseDataSet again and get the same joined rows. They differ only in which
        // column group their set*Entry method reads: _h, _b or _t.
        try {
            ds_hospital.print(true);
            // Iterates a copy of the DataSet. Each block closes its original in finally, so a
            // failing row mapping still releases the DataSet before the exception reaches the
            // caller.
            for (final Iterator iterator_h = ds_hospital.copy().iterator(); iterator_h.hasNext(); ) {
                Row row = (Row) iterator_h.next();
                DynamicObject entryObject = setHospitalEntry(row, dynamicObjectTypeByH);
                hEntrys.add(entryObject);
            }
        } finally {
            // Closing here releases this DataSet before the next channel's query is built.
            ds_hospital.close();
        }
        // 录入基药数据
        DynamicObjectCollection bEntrys = dailybill.getDynamicObjectCollection("yrpg_entry_b");
        // 获取该数据行
        DynamicObjectType dynamicObjectTypeByB = bEntrys.getDynamicObjectType();
        // 获取基药数据
        DataSet dsBase = getHospitalAndBaseDataSet(period);
        // One basic-drug entry is added per org row of the joined set. This includes orgs with no
        // basic-drug match, whose _b columns are null.
        try {
            dsBase.print(true);
            for (final Iterator iterator_b = dsBase.copy().iterator(); iterator_b.hasNext(); ) {
                Row row = (Row) iterator_b.next();
                DynamicObject entryObject = setBaseEntry(row, dynamicObjectTypeByB);
                bEntrys.add(entryObject);
            }
        } finally {
            dsBase.close();
        }
        // 录入医基数据
        DynamicObjectCollection hbEntrys = dailybill.getDynamicObjectCollection("yrpg_entry_t");
        // 获取该数据行
        DynamicObjectType dynamicObjectTypeByHB = hbEntrys.getDynamicObjectType();
        // 获取医基数据
        DataSet ds_hospitalAndBase = getHospitalAndBaseDataSet(period);
        // The _t columns read here are the hospital-plus-basic totals before any subtraction.
        try {
            ds_hospitalAndBase.print(true);
            for (final Iterator iterator_hb = ds_hospitalAndBase.copy().iterator(); iterator_hb.hasNext(); ) {
                Row row = (Row) iterator_hb.next();
                DynamicObject entryObject = setHospitalAndBaseEntry(row, dynamicObjectTypeByHB);
                hbEntrys.add(entryObject);
            }
        } finally {
            ds_hospitalAndBase.close();
        }
        // 录入零售数据
        DynamicObjectCollection retailEntrys = dailybill.getDynamicObjectCollection("yrpg_entry_r");
        // 获取该数据行
        DynamicObjectType dynamicObjectTypeByRetail = retailEntrys.getDynamicObjectType();
        // 零售渠道数据提取
        DataSet ds_Retail = getRetailDataSet(period);
        try {
            // Retail rows come from getRetailDataSet, already summed per org across the regular
            // retail part and the self-operated part.
            for (final Iterator iterator_Retail = ds_Retail.copy().iterator(); iterator_Retail.hasNext(); ) {
                Row row = (Row) iterator_Retail.next();
                DynamicObject entryObject = setRetailEntry(row, dynamicObjectTypeByRetail);
                retailEntrys.add(entryObject);
            }
        } finally {
            ds_Retail.close();
        }
        // 全员渠道数据
        // 录入单据数据
        DynamicObjectCollection officeEntrys = dailybill.getDynamicObjectCollection("yrpg_entry_o");
        // 获取该数据行
        DynamicObjectType dynamicObjectTypeByOffice = officeEntrys.getDynamicObjectType();
        // 全员渠道数据提取
        DataSet ds_Office = getOfficeDataSet(period);
        try {
            // Office rows are keyed by org and office, so one org can yield several entries here,
            // one per office; setOfficeEntry stores only the org.
            for (final Iterator iterator_Office = ds_Office.copy().iterator(); iterator_Office.hasNext(); ) {
                Row row = (Row) iterator_Office.next();
                DynamicObject entryObject = setOfficeEntry(row, dynamicObjectTypeByOffice);
                officeEntrys.add(entryObject);
            }
        } finally {
            ds_Office.close();
        }
        // Returns the object it received, now with all five collections filled.
        return dailybill;
    }

    /**
     * 获取医院与基药渠道的出库数据规整数据
     */
    private DataSet getHospitalAndBaseDataSet(DynamicObject period) {
        // Yields one row per org of the team 01/03/04 list, holding combined (_t), basic-drug (_b)
        // and derived hospital-only (_h) amounts and index values.
        DataSet ds = null;
        // 期间数据
        ArrayList periodId = new ArrayList();
        // periodId holds only the current period's id; getDataSet takes it as a parameter but
        // filters on the period field.
        periodId.add(period.getLong("id"));
        // 1、获取基药数据
        ArrayList saleTeams = new ArrayList();
        // Teams 03 and 04 with the yrpg_baseindex index field give the basic-drug figures.
        saleTeams.add("03");
        saleTeams.add("04");
        // getDataSet returns org, monthindex and four amounts: yrpg_sykpxse (FP sales),
        // yrpg_sykpxssr (FP invoicing), yrpg_cxxssr (LX invoicing) and yrpg_cxxse (LX sales).
        DataSet BaseDs = getDataSet(period, periodId, saleTeams, "yrpg_baseindex", "yrpg_totalsale_BT");
        // 2、获取医院数据
        saleTeams.add("01");
        // With 01 added to the same list, this call covers teams 03, 04 and 01 with the
        // yrpg_hosindex index field. The result is then left-joined to the basic-drug set on org:
        // its amounts get the _t suffix, its index becomes monthindex_h, and the basic-drug
        // columns get _b.
        DataSet hospitalAndBaseDs = getDataSet(period, periodId, saleTeams, "yrpg_hosindex", "yrpg_totalsale_BT");
        //3、两个数据源进行单边链接,获取医基数据
        ds = hospitalAndBaseDs.leftJoin(BaseDs).on("org", "org")
                .select(new String[] { "org", "monthindex monthindex_h", "yrpg_sykpxse yrpg_sykpxse_t", "yrpg_sykpxssr yrpg_sykpxssr_t", "yrpg_cxxssr yrpg_cxxssr_t", "yrpg_cxxse yrpg_cxxse_t" }, new String[] {
                        "monthindex monthindex_b", "yrpg_sykpxse yrpg_sykpxse_b", "yrpg_sykpxssr yrpg_sykpxssr_b", "yrpg_cxxssr yrpg_cxxssr_b", "yrpg_cxxse yrpg_cxxse_b" })
                .finish();
        //4、获取纯医院数据（即把医基数据减去基药数据）
        ds = ds.select(new String[] { "org", "monthindex_h", "monthindex_b", "case when monthindex_b is null then monthindex_h else monthindex_h+monthindex_b end monthindex_t",
                "case when yrpg_sykpxse_b is null then yrpg_sykpxse_t else yrpg_sykpxse_t-yrpg_sykpxse_b end yrpg_sykpxse_h",
                "case when yrpg_sykpxssr_b is null then yrpg_sykpxssr_t else yrpg_sykpxssr_t-yrpg_sykpxssr_b end yrpg_sykpxssr_h",
                "case when yrpg_cxxssr_b is null then yrpg_cxxssr_t else yrpg_cxxssr_t-yrpg_cxxssr_b end yrpg_cxxssr_h",
                "case when yrpg_cxxse_b is null then yrpg_cxxse_t else yrpg_cxxse_t-yrpg_cxxse_b end yrpg_cxxse_h",
                "yrpg_sykpxse_t", "yrpg_sykpxssr_t", "yrpg_cxxssr_t", "yrpg_cxxse_t", "yrpg_sykpxse_b", "yrpg_sykpxssr_b", "yrpg_cxxssr_b", "yrpg_cxxse_b"
        });
        //5、计算结果展示
        ds = ds.select(new String[] { "org", "monthindex_t", "monthindex_h", "monthindex_b", "yrpg_sykpxse_h as yrpg_amount_h_kp_x", "yrpg_sykpxssr_h as yrpg_amount_h_kp",
                "yrpg_cxxssr_h as yrpg_amount_h_cx", "yrpg_cxxse_h as yrpg_amount_h_cx_x", "yrpg_sykpxse_t as yrpg_amount_t_kp_x", "yrpg_sykpxssr_t as yrpg_amount_t_kp",
                "yrpg_cxxssr_t as yrpg_amount_t_cx", "yrpg_cxxse_t as yrpg_amount_t_cx_x", "yrpg_sykpxse_b as yrpg_amount_b_kp_x", "yrpg_sykpxssr_b as yrpg_amount_b_kp",
                "yrpg_cxxssr_b as yrpg_amount_b_cx", "yrpg_cxxse_b as yrpg_amount_b_cx_x",

                "yrpg_sykpxssr_t/monthindex_t yrpg_rate_kp_t", "yrpg_cxxssr_t/monthindex_t yrpg_rate_cx_t", "yrpg_sykpxssr_h/monthindex_h yrpg_rate_kp_h",
                "yrpg_cxxssr_h/monthindex_h yrpg_rate_cx_h", "yrpg_sykpxssr_b/monthindex_b yrpg_rate_kp_b", "yrpg_cxxssr_b/monthindex_b yrpg_rate_cx_b"
        });
        // Step 4 takes hospital-only amounts as combined minus basic: _t 150 and _b 40 give _h
        // 110, and _h equals _t when no basic row matched. The index runs the other way:
        // monthindex_h 100 and monthindex_b 50 give monthindex_t 150. Step 5 renames to
        // yrpg_amount_<h|t|b>_<kp|kp_x|cx|cx_x> and adds rates, each being FP or LX invoicing
        // divided by the matching index.
        return ds;
    }

    /**
     * 设置原始表直接的单据数据行 ——医基保留数据
     */
    public DynamicObject setHospitalAndBaseEntry(Row row, DynamicObjectType dynamicObjectType) {
        // Every set*Entry method builds the row from the collection's own DynamicObjectType, so
        // the new object matches that entry's schema before it is added.
        DynamicObject entryObject = new DynamicObject(dynamicObjectType);
        // org is read as a long id. The kp fields take FP invoicing, the cx fields LX invoicing,
        // and the _xse fields the matching FP and LX sales amounts.
        entryObject.set("yrpg_org_t", row.getLong("org"));
        entryObject.set("yrpg_kp_t", row.getBigDecimal("yrpg_amount_t_kp"));
        entryObject.set("yrpg_cx_t", row.getBigDecimal("yrpg_amount_t_cx"));
        entryObject.set("yrpg_kp_t_xse", row.getBigDecimal("yrpg_amount_t_kp_x"));
        entryObject.set("yrpg_cx_t_xse", row.getBigDecimal("yrpg_amount_t_cx_x"));
        return entryObject;
    }

    /**
     * 设置原始表直接的单据数据行 ——医院保留数据
     */
    public DynamicObject setHospitalEntry(Row row, DynamicObjectType dynamicObjectType) {
        // Reads the _h columns, which getHospitalAndBaseDataSet computed as the combined amount
        // minus the basic-drug amount.
        DynamicObject entryObject = new DynamicObject(dynamicObjectType);
        entryObject.set("yrpg_org_h", row.getLong("org"));
        entryObject.set("yrpg_kp_h", row.getBigDecimal("yrpg_amount_h_kp"));
        entryObject.set("yrpg_cx_h", row.getBigDecimal("yrpg_amount_h_cx"));
        entryObject.set("yrpg_kp_h_xse", row.getBigDecimal("yrpg_amount_h_kp_x"));
        entryObject.set("yrpg_cx_h_sxe", row.getBigDecimal("yrpg_amount_h_cx_x"));
        return entryObject;
    }

    /**
     * 设置原始表直接的单据数据行 ——基药保留数据
     */
    public DynamicObject setBaseEntry(Row row, DynamicObjectType dynamicObjectType) {
        // Reads the _b columns, which are null for orgs without a basic-drug row in the left join.
        DynamicObject entryObject = new DynamicObject(dynamicObjectType);
        entryObject.set("yrpg_org_b", row.getLong("org"));
        entryObject.set("yrpg_kp_b", row.getBigDecimal("yrpg_amount_b_kp"));
        entryObject.set("yrpg_cx_b", row.getBigDecimal("yrpg_amount_b_cx"));
        entryObject.set("yrpg_kp_b_xse", row.getBigDecimal("yrpg_amount_b_kp_x"));
        entryObject.set("yrpg_cx_b_xse", row.getBigDecimal("yrpg_amount_b_cx_x"));
        return entryObject;
    }

    /**
     * 获取零售渠道相关的更新数据行
     */
    public DataSet getRetailDataSet(DynamicObject period) {
        // 期间数据
        ArrayList periodId = new ArrayList();
        periodId.add(period.getLong("id"));
        // 1、获取零售渠道数据
        ArrayList saleTeams = new ArrayList();
        // Team 02 makes getDataSet take its org list from yrpg_exp_saledaily_retail rather than
        // from the sales-team report.
        saleTeams.add("02");
        // Retail uses the yrpg_monindex entry field of yrpg_totalsale bills whose bill type number
        // is yrpg_totalsale_sale_BT.
        DataSet retailDs = getDataSet(period, periodId, saleTeams, "yrpg_monindex", "yrpg_totalsale_sale_BT");
        // Columns are renamed to the _r names; the rates are FP and LX invoicing over the retail
        // index.
        retailDs = retailDs.select(new String[] { "org", "monthindex", "yrpg_sykpxse as yrpg_amount_r_kp_x", "yrpg_sykpxssr as yrpg_amount_r_kp", "yrpg_cxxssr as yrpg_amount_r_cx",
                "yrpg_cxxse as yrpg_amount_r_cx_x", "yrpg_sykpxssr/monthindex yrpg_rate_kp_r", "yrpg_cxxssr/monthindex yrpg_rate_cx_r"
        });
        // 2、获取自营电商数据
        saleTeams.clear();
        // Clearing the list before adding 01 means the self-operated part is queried with team 01
        // alone.
        saleTeams.add("01");
        // Self-operated rows carry a null monthindex. The select below gives them the same column
        // order as retailDs, so the union can line the two up.
        DataSet retailZYDs = getDataSetZYDS(periodId, saleTeams, "yrpg_monindex", "yrpg_totalsale_sale_BT");
        retailZYDs = retailZYDs.select(new String[] { "org", "monthindex", "yrpg_sykpxse as yrpg_amount_r_kp_x", "yrpg_sykpxssr as yrpg_amount_r_kp", "yrpg_cxxssr as yrpg_amount_r_cx",
                "yrpg_cxxse as yrpg_amount_r_cx_x", "yrpg_sykpxssr/monthindex yrpg_rate_kp_r", "yrpg_cxxssr/monthindex yrpg_rate_cx_r"
        });
        // 3、数据追加  ——合并自营数据后，指标进行追加
        retailDs = retailDs.union(retailZYDs).groupBy(new String[] { "org" }).sum("yrpg_amount_r_kp_x").sum("yrpg_amount_r_kp").sum("yrpg_amount_r_cx").sum("yrpg_amount_r_cx_x")
                .sum("yrpg_rate_kp_r").sum("yrpg_rate_cx_r").finish();
        // After the union, groupBy org adds the two parts: an org with FP invoicing 10 in retail
        // and 5 in self-operated ends with yrpg_amount_r_kp 15. The result holds org and the six
        // sums, without monthindex.
        return retailDs;
    }

    /**
     * 获取全员渠道销售数据
     */
    public DataSet getOfficeDataSet(DynamicObject period) {
        DataSet ds = null;
        ArrayList saleTeams = new ArrayList();
        // Teams 03, 04 and 01 are read together here, so the all-staff channel has no separate
        // basic-drug or hospital split.
        saleTeams.add("03");
        saleTeams.add("04");
        saleTeams.add("01");
        // Grouping by org and office sums the four amounts; the rate columns from the select are
        // not summed and do not reach the output.
        ds = getDataSetByOffice(period, saleTeams)
                .select(new String[] { "org", "office", "monthindex", "yrpg_sykpxse as yrpg_amount_o_kp_x", "yrpg_sykpxssr as yrpg_amount_o_kp", "yrpg_cxxssr as yrpg_amount_o_cx",
                "yrpg_cxxse as yrpg_amount_o_cx_x", "yrpg_sykpxssr/monthindex yrpg_rate_kp_o", "yrpg_cxxssr/monthindex yrpg_rate_cx_o"
                })
                .groupBy(new String[] { "org", "office" }).sum("yrpg_amount_o_kp_x").sum("yrpg_amount_o_kp").sum("yrpg_amount_o_cx").sum("yrpg_amount_o_cx_x")
                .finish();
        return ds;
    }

    /**
     * 获取全员渠道对应中台组织的业务数据（商务视角）
     */
    public DataSet getDataSetByOffice(DynamicObject period, ArrayList<String> saleTeams) {
        // Same shape as getDataSet, but every join is keyed on org and office, and the
        // sales-revenue join is a full join.
        DataSet ds = null;
        // 组织机构获取
        DataSet orgDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_saledailyset", "yrpg_number,yrpg_org,yrpg_officeorg", new QFilter[] {
                new QFilter("enable", "=", "1")
        }, null);
        // Duplicate org/office pairs from enabled yrpg_exp_saledailyset rows collapse to one row
        // that keeps the largest yrpg_number, which then sets the row order.
        orgDataSet = orgDataSet.groupBy(new String[] { "yrpg_org", "yrpg_officeorg" }).max("yrpg_number").finish().orderBy(new String[] { "yrpg_number" })
                .select(new String[] { "yrpg_number number", "yrpg_org org", "yrpg_officeorg office" });
        // 指标数据获取
        DataSet totalsaleDataSet = getIndexByOffice(period);
        // 组织机构都关联指标
        ds = orgDataSet.leftJoin(totalsaleDataSet).on("org", "org").on("office", "office").select(new String[] { "org", "office" }, new String[] { "monthindex" }).finish();
        // 开票收入
        DataSet commercialDataSet = getCommercialInvoicingByOffice(saleTeams, "yrpg_exp_accountbill_copy");
        //销售收入
        DataSet saleRevenueDs = getSalesRevenueByOffice(saleTeams, "yrpg_exp_accountbill_copy");
        // The full join keeps org/office pairs that only have sales bills and are not in the
        // configured list. For them org and office come from borg/boffice, and monthindex and the
        // invoicing columns are null. The last select maps nowmonthamount to yrpg_sykpxse,
        // salerevenueamount to yrpg_sykpxssr, lxsalerevenueamount to yrpg_cxxssr and
        // revnowmonthamount to yrpg_cxxse.
        ds = ds.leftJoin(commercialDataSet).on("org", "org").on("office", "office").select(new String[] { "org", "office", "monthindex" }, new String[] { "salerevenueamount", "lxsalerevenueamount" }).finish()
                .fullJoin(saleRevenueDs).on("org", "org").on("office", "office")
                .select(new String[] {
                        "org", "office","monthindex", "salerevenueamount", "lxsalerevenueamount" }, new String[] { "org borg", "office boffice", "posgrossamount", "neggrossamount", "nowmonthamount", "revposgrossamount",
                "revneggrossamount", "revnowmonthamount" }).finish()
                .select(new String[] { "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org",
                "CASE  WHEN office IS NULL THEN boffice  ELSE office  END AS office", "monthindex",
                "nowmonthamount yrpg_sykpxse",
                "salerevenueamount yrpg_sykpxssr",
                "lxsalerevenueamount yrpg_cxxssr",
                "revnowmonthamount yrpg_cxxse"
        });
        return ds;
    }

    /**
     * Sums yrpg_monindex of audited yrpg_provincialincome entries per org and agency code (the
     * agency code becomes office), for the period's year only.
     */
    public DataSet getIndexByOffice(DynamicObject period) {
        int year = period.getInt("periodyear");
        // 指标数据获取
        QFilter indexFilter = new QFilter("yrpg_entryentity.yrpg_monindex", ">", 0);
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        DataSet totalsaleDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_provincialincome",
                "org,yrpg_year,yrpg_entryentity.yrpg_agencycode office,yrpg_entryentity.yrpg_monindex monthindex", new QFilter[] { indexFilter, statusFilter }, null);
        // The year test runs on the fetched DataSet. It compares the four-digit year text of
        // yrpg_year with periodyear, so bills of every year are queried first and narrowed
        // afterwards.
        totalsaleDataSet = totalsaleDataSet.filter("TO_CHAR(yrpg_year,'yyyy')='" + String.valueOf(year) + "'").groupBy(new String[] { "org", "office" }).sum("monthindex")
                .finish();
        return totalsaleDataSet;
    }

    /**
     * 商务视角开票收入（按组织、办事处）
     */
    private DataSet getCommercialInvoicingByOffice(ArrayList saleteamlist, String bill) {
        // 开票收入
        QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        // The period comes from the instance field, like every bill filter in this class.
        invoiceFilter.and("yrpg_period", "=", period.getPkValue());
        invoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_FP");// 商务视角
        invoiceFilter.and("billstatus", "=", "C");// 审核状态

        // Dividing by 10000 expresses revenue in units of ten thousand: 250000 becomes 25.
        String invoiceField = "yrpg_sale_revenue/10000 salerevenueamount,org,yrpg_office_code office";
        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, invoiceField, new QFilter[] { invoiceFilter }, null);
        // FP invoicing is summed per org and office pair.
        invoiceDataSet = invoiceDataSet.groupBy(new String[] { "org", "office" }).sum("salerevenueamount").finish();
        // LX 账簿类型的开票收入
        QFilter lxinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        lxinvoiceFilter.and("yrpg_period", "=", period.getPkValue());
        // The second query reads LX bills with the same teams, period and status rules.
        lxinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_LX");// 商务视角
        lxinvoiceFilter.and("billstatus", "=", "C");// 审核状态
        String lxinvoiceField = "yrpg_sale_revenue/10000 salerevenueamount,org,yrpg_office_code office";
        DataSet lxinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, lxinvoiceField, new QFilter[] { lxinvoiceFilter }, null);
        // The LX sum keeps the column name salerevenueamount; the join below renames the
        // right-hand copy to lxsalerevenueamount.
        lxinvoiceDataSet = lxinvoiceDataSet.groupBy(new String[] { "org", "office" })
                .sum("salerevenueamount").finish().select(new String[] { "org", "office", "salerevenueamount" });
        // The full join keeps pairs that appear in only one bill type; the missing side's amount
        // stays null.
        invoiceDataSet = invoiceDataSet.fullJoin(lxinvoiceDataSet).on("org", "org").on("office", "office")
                .select(new String[] { "salerevenueamount", "org","office" }, new String[] { "salerevenueamount lxsalerevenueamount", "org borg","office boffice" })
                .finish();
        // Keys come from whichever side matched: org falls back to borg, office to boffice.
        invoiceDataSet = invoiceDataSet.select(new String[] { "salerevenueamount", "lxsalerevenueamount",
                "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org", "CASE  WHEN office IS NULL THEN boffice ELSE office END AS office" });
        return invoiceDataSet;
    }

    /**
     * 全员渠道销售收入
     */
    private DataSet getSalesRevenueByOffice(ArrayList saleteamlist, String bill) {
        // 销售（发货）收入--本期销售收入
        QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        invoiceFilter.and("yrpg_period", "=", period.getPkValue());
        invoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_FP"); // 账簿类型
        invoiceFilter.and("billstatus", "=", "C");// 审核状态
        // For FP rows, amount1/10000 goes to posgrossamount when the order type is SO or YB; other
        // order types go to neggrossamount.
        String invoiceField = "case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_amount1/10000 else 0 end as posgrossamount, "
                + "case when yrpg_ordertype!='SO' and  yrpg_ordertype!='YB' then yrpg_amount1/10000 else 0 end as neggrossamount," +
                "org,yrpg_office_code office";// 含税销售金额
        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, invoiceField, new QFilter[] { invoiceFilter, }, null);
        // 正负金额合计为本期销售收入
        invoiceDataSet = invoiceDataSet.select(new String[] { "posgrossamount", "neggrossamount",
                "posgrossamount+neggrossamount nowmonthamount", "org", "office" });
        // nowmonthamount is pos plus neg per row, so its sum equals the two summed columns added
        // together.
        invoiceDataSet = invoiceDataSet.groupBy(new String[] { "org", "office" }).sum("posgrossamount").sum("neggrossamount").sum("nowmonthamount").finish();
        // LX 账簿类型的销售收入
        QFilter lxFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        lxFilter.and("yrpg_period", "=", period.getPkValue());// 当前期间
        lxFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_LX"); // 账簿类型
        lxFilter.and("billstatus", "=", "C");// 审核状态
        // For LX rows the split follows the sign of the quantity instead: qty 4 at price1 5000
        // gives posgrossamount 2, qty -3 at 2000 gives neggrossamount -0.6, and qty 0 adds to
        // neither.
        String lxField = "yrpg_price1," + "case when yrpg_qty>0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as posgrossamount, "
                + "case when yrpg_qty<0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as neggrossamount," +
                "org,yrpg_office_code office";// 含税销售金额
        DataSet lxDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, lxField, new QFilter[] { lxFilter}, null);
        // 正负金额合计为本期销售收入
        lxDataSet = lxDataSet.select(new String[] { "posgrossamount", "neggrossamount", "posgrossamount+neggrossamount as nowmonthamount", "org",  "office" });
        // LX sums are grouped per org and office, like the FP sums.
        lxDataSet = lxDataSet.groupBy(new String[] { "org",  "office" }).sum("posgrossamount").sum("neggrossamount").sum("nowmonthamount").finish();
        // 数据合并
        invoiceDataSet = invoiceDataSet.fullJoin(lxDataSet).on("org", "org").on("office", "office").select(new String[] { "org", "office", "posgrossamount", "neggrossamount", "nowmonthamount" },
                new String[] { "org borg","office boffice", "posgrossamount revposgrossamount", "neggrossamount revneggrossamount", "nowmonthamount revnowmonthamount" }).finish();
        // After the join the LX columns carry the rev prefix, and keys fall back to borg/boffice
        // as in the invoicing method.
        invoiceDataSet = invoiceDataSet.select(new String[] { "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org",
                "CASE  WHEN office IS NULL THEN boffice  ELSE office  END AS office",
                "posgrossamount", "neggrossamount", "nowmonthamount", "revposgrossamount", "revneggrossamount", "revnowmonthamount" });
        return invoiceDataSet;
    }

    /**
     * 设置全员数据原始表直接的单据数据行
     */
    public DynamicObject setOfficeEntry(Row row, DynamicObjectType dynamicObjectType) {
        DynamicObject entryObject = new DynamicObject(dynamicObjectType);
        // The entry keeps the org id and the four _o amounts.
        entryObject.set("yrpg_org_o", row.getLong("org"));
        entryObject.set("yrpg_kp_o", row.getBigDecimal("yrpg_amount_o_kp"));
        entryObject.set("yrpg_cx_o", row.getBigDecimal("yrpg_amount_o_cx"));
        entryObject.set("yrpg_kp_o_xse", row.getBigDecimal("yrpg_amount_o_kp_x"));
        entryObject.set("yrpg_cx_o_xse", row.getBigDecimal("yrpg_amount_o_cx_x"));
        return entryObject;
    }

    /**
     * 渠道（基药、医院、医基、零售）数据获取——商务视角获取数据
     */
    public DataSet getDataSet(DynamicObject period, ArrayList periodId, ArrayList saleTeams, String indexField, String indexType) {
        // Returns one row per org of the chosen org list, with monthindex and four amounts. Orgs
        // without matching bills or index keep nulls, and the left joins drop bills of orgs
        // outside the list.
        DataSet ds = null;
        // 组织机构数据获取
        DataSet orgDataSet = null;
        // Only the retail team 02 switches the org source; any list containing 02 takes this
        // branch.
        if(saleTeams.contains("02")){
            orgDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_saledaily_retail", "yrpg_companynum yrpg_branchorg", new QFilter[] {
                    new QFilter("enable", "=", "1") }, null);
            // Grouping on yrpg_branchorg alone yields distinct retail company numbers, exposed as
            // org.
            orgDataSet = orgDataSet.groupBy(new String[] { "yrpg_branchorg" }).finish().select("yrpg_branchorg org");
        }else{
            // Other teams take orgs from enabled yrpg_exp_totalbusinessrpt rows whose view sales
            // team is in saleTeams.
            orgDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_totalbusinessrpt", "yrpg_number,yrpg_branchorg,yrpg_branchname", new QFilter[] {
                    new QFilter("yrpg_view_salesteam.number", "in", saleTeams),
                    new QFilter("enable", "=", "1") }, null);
            // Each branch org and name pair keeps its largest yrpg_number, and rows are ordered by
            // that number.
            orgDataSet = orgDataSet.groupBy(new String[] { "yrpg_branchorg", "yrpg_branchname" }).max("yrpg_number").finish().orderBy(new String[] { "yrpg_number" })
                    .select(new String[] { "yrpg_number number", "yrpg_branchorg org", "yrpg_branchname orgname" });
        }
        // 指标数据获取
        DataSet totalsaleDataSet = getIndex(period, indexType, indexField);
        // 组织机构关联指标
        ds = orgDataSet.leftJoin(totalsaleDataSet).on("org", "org").select(new String[] { "org" }, new String[] { "monthindex" }).finish();
        // 商务视角-开票收入
        DataSet commercialDataSet = getCommercialInvoicing(saleTeams, "yrpg_exp_accountbill_copy");
        commercialDataSet.print(true);
        // 商务视角-销售收入
        DataSet saleRevenueDs = getSalesRevenue(saleTeams, "yrpg_exp_accountbill_copy");
        saleRevenueDs.print(true);
        // 开票收入、销售收入都按照org统一关联
        ds = ds.leftJoin(commercialDataSet).on("org", "org").select(new String[] { "org", "monthindex" }, new String[] { "salerevenueamount", "lxsalerevenueamount" }).finish()
                .leftJoin(saleRevenueDs).on("org", "org")
                .select(new String[] { "org", "monthindex", "salerevenueamount", "lxsalerevenueamount" }, new String[] { "nowmonthamount", "revnowmonthamount" }).finish()
                .select(new String[] { "org", "monthindex", "nowmonthamount yrpg_sykpxse",
                        "salerevenueamount yrpg_sykpxssr",
                        "lxsalerevenueamount yrpg_cxxssr",
                        "revnowmonthamount yrpg_cxxse"
                });
        // Trims the result to the six columns its callers read.
        ds = ds.select(new String[] { "org", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse" });
        ds.print(true);
        return ds;
    }

    /**
     * 零售自营数据——商务视角获取数据
     */
    public DataSet getDataSetZYDS(ArrayList periodId, ArrayList saleTeams, String indexField, String indexType) {
        // Builds self-operated retail rows for enabled retail settings whose org name equals the
        // literal below, without any index lookup.
        DataSet ds = null;
        // 组织机构数据获取(自营电商指定组织 特殊处理)
        DataSet orgDataSet = null;
        orgDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_saledaily_retail", "yrpg_companynum org", new QFilter[] {
                new QFilter("yrpg_org.name", "=", "零售自营电商"),
                new QFilter("enable", "=", "1") }, null);
        // 计算自营电商数据
        DataSet commercialDataSet = getCommercialInvoicing(saleTeams, "yrpg_exp_accountbill_copy");
        // getRetailDataSet passes team 01 here, so both totals cover that team only.
        DataSet saleRevenueDs = getSalesRevenue(saleTeams, "yrpg_exp_accountbill_copy");
        // 开票收入、销售收入都按照org统一关联
        ds = orgDataSet.leftJoin(commercialDataSet).on("org", "org").select(new String[] { "org" }, new String[] { "salerevenueamount", "lxsalerevenueamount" }).finish()
                .leftJoin(saleRevenueDs).on("org", "org")
                .select(new String[] { "org", "salerevenueamount", "lxsalerevenueamount" }, new String[] { "nowmonthamount", "revnowmonthamount" }).finish();
        // 数据处理，对应到零售的结果上
        ds = ds.select(new String[] { "org", "null monthindex", "nowmonthamount yrpg_sykpxse",
                        "salerevenueamount yrpg_sykpxssr",
                        "lxsalerevenueamount yrpg_cxxssr",
                        "revnowmonthamount yrpg_cxxse"
                });
        // monthindex was set from a null literal above, so this set lines up column for column
        // with the retail set it is unioned with.
        ds = ds.select(new String[] { "org", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse" });
        ds.print(true);
        return ds;
    }

    /**
     * 商务视角开票收入
     */
    private DataSet getCommercialInvoicing(ArrayList saleteamlist, String bill) {
        // 开票收入
        QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        // The period is read from the instance field, not from the periodId argument of the caller.
        invoiceFilter.and("yrpg_period", "=", period.get("id"));
        // FP bills give the commercial invoicing total.
        invoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_FP");// 商务视角
        invoiceFilter.and("billstatus", "=", "C");// 审核状态

        // Revenue is again scaled to units of ten thousand.
        String invoiceField = "yrpg_sale_revenue/10000 salerevenueamount ,org";
        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, invoiceField, new QFilter[] { invoiceFilter }, null);
        // Grouped by org only, unlike the office variant, which also groups by office.
        invoiceDataSet = invoiceDataSet.groupBy(new String[] { "org" }).sum("salerevenueamount").finish();
        QFilter lxinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        lxinvoiceFilter.and("yrpg_period", "=", period.get("id"));
        lxinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_LX");// 商务视角
        lxinvoiceFilter.and("billstatus", "=", "C");// 审核状态
        // The LX query names its column lxsalerevenueamount directly, so the join needs no rename
        // for it.
        String lxinvoiceField = "yrpg_sale_revenue/10000 lxsalerevenueamount,org";
        DataSet lxinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, lxinvoiceField, new QFilter[] { lxinvoiceFilter }, null);
        lxinvoiceDataSet = lxinvoiceDataSet.groupBy(new String[] { "org" })
                .sum("lxsalerevenueamount").finish().select("org,lxsalerevenueamount");
        // The full join keeps orgs that have only FP or only LX invoicing, with null on the
        // missing side.
        invoiceDataSet = invoiceDataSet.fullJoin(lxinvoiceDataSet).on("org", "org")
                .select(new String[] { "salerevenueamount", "org" }, new String[] { "lxsalerevenueamount", "org borg" })
                .finish();
        // org falls back to borg when the org appears only in LX bills.
        invoiceDataSet = invoiceDataSet.select(new String[] { "salerevenueamount", "lxsalerevenueamount", "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org" });
        return invoiceDataSet;
    }

    /**
     * 销售收入
     */
    private DataSet getSalesRevenue(ArrayList saleteamlist, String bill) {
        // 销售（发货）收入--本期销售收入
        QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        // An "in" test against a single id matches the same rows as "=".
        invoiceFilter.and("yrpg_period", "in", period.get("id"));
        invoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_FP"); // 账簿类型
        invoiceFilter.and("billstatus", "=", "C");// 审核状态
        // The FP sales amount is amount1 scaled to units of ten thousand.
        String invoiceField = "yrpg_amount1/10000 as nowmonthamount,org"; // 含税销售金额
        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, invoiceField, new QFilter[] { invoiceFilter }, null);
        invoiceDataSet = invoiceDataSet.groupBy(new String[] { "org" }).sum("nowmonthamount").finish();
        invoiceDataSet.print(true);
        // LX 账簿类型的销售收入
        QFilter lxFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
        lxFilter.and("yrpg_period", "in", period.get("id")); // 台账期间
        lxFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_LX"); // 账簿类型
        lxFilter.and("billstatus", "=", "C");// 审核状态
        // The LX query reuses invoiceField, so LX sales here are amount1-based, unlike the
        // quantity-times-price split in getSalesRevenueByOffice.
        DataSet lxDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, invoiceField, new QFilter[] { lxFilter }, null);
        lxDataSet = lxDataSet.groupBy(new String[] { "org" }).sum("nowmonthamount").finish();
        lxDataSet.print(true);
        // 数据合并
        invoiceDataSet = invoiceDataSet.fullJoin(lxDataSet).on("org", "org").select(new String[] { "org", "nowmonthamount" }, new String[] { "org borg", "nowmonthamount revnowmonthamount" }).finish();
        invoiceDataSet = invoiceDataSet.select(new String[] { "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org", "nowmonthamount", "revnowmonthamount" });
        invoiceDataSet.print(true);
        return invoiceDataSet;
    }

    /**
     * 指标数据获取
     */
    public DataSet getIndex(DynamicObject period, String type, String indexField) {

        // 1、获取公式中目标指标值
        int year = period.getInt("periodyear");
        // 指标数据获取
        QFilter indexFilter = new QFilter("entryentity." + indexField, ">", 0);
        // Only audited index bills count.
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        // type selects yrpg_totalsale bills by bill type number: yrpg_totalsale_BT for the
        // hospital and basic-drug channels, yrpg_totalsale_sale_BT for retail.
        QFilter typeFilter = new QFilter("yrpg_billtypefield.number", "=", type);
        // indexField chooses which entry column is read as the index, here yrpg_baseindex,
        // yrpg_hosindex or yrpg_monindex.
        DataSet totalsaleDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_totalsale",
                "entryentity.yrpg_hoscode yrpg_hoscode,entryentity.yrpg_hoscode.name name,yrpg_year,entryentity." + indexField + " " + indexField,
                new QFilter[] { indexFilter, statusFilter, typeFilter }, null);
        // After the in-memory year filter, sums are grouped by hoscode and name, and hoscode
        // becomes org. The CASE halves the summed index for rows whose name equals the literal, so
        // 800 becomes 400; other orgs keep the full sum.
        totalsaleDataSet = totalsaleDataSet.filter("TO_CHAR(yrpg_year,'yyyy')='" + String.valueOf(year) + "'").groupBy(new String[] { "yrpg_hoscode", "name" }).sum(indexField)
                .finish().select(new String[] { "yrpg_hoscode org", "name", indexField + " monthindex" })
                .select(new String[] { "org", "case when name='江苏零售' then monthindex/2 else monthindex end monthindex" });
        return totalsaleDataSet;
    }

    /**
     * 设置原始表直接的单据数据行 ——零售渠道保留数据
     */
    public DynamicObject setRetailEntry(Row row, DynamicObjectType dynamicObjectType) {
        DynamicObject entryObject = new DynamicObject(dynamicObjectType);
        // The entry keeps the org id and the four _r amounts summed across both retail parts.
        entryObject.set("yrpg_org_r", row.getLong("org"));
        entryObject.set("yrpg_kp_r", row.getBigDecimal("yrpg_amount_r_kp"));
        entryObject.set("yrpg_cx_r", row.getBigDecimal("yrpg_amount_r_cx"));
        entryObject.set("yrpg_kp_r_xse", row.getBigDecimal("yrpg_amount_r_kp_x"));
        entryObject.set("yrpg_cx_r_xse", row.getBigDecimal("yrpg_amount_r_cx_x"));
        return entryObject;
    }

    /**
     * Sets the period that every query in this class reads.
     */
    private void getPeriodDate(Map<String, Object> map) {
        PeriodDate periodDate = new PeriodDate(map);
        period = periodDate.getPeriod();
    }
}
