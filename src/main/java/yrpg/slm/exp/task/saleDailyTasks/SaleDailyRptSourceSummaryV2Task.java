/*
 * Builds or rebuilds one daily sales summary bill per day. The bill has three entry tables:
 * hospital-and-platform rows per org, retail rows per part, and office rows per org and office
 * pair. execute resolves the marketing period for the run date and collects this year's closed
 * periods plus the current one into periodHistory. It then loads carried-over kp/cx totals per org
 * into the shared QC DataSets, and these must exist before dealBill runs. Each section works the
 * same way: an org list is joined with its yearly index and with current-period invoice, flow and
 * adjustment sums, then compared with the nearest earlier bills one day and one month back. The
 * entry columns that the set*Entry methods write are the same names the snapshot queries read back
 * on later runs.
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
 * Runs as a platform scheduled task. execute overwrites the instance fields on every run and the
 * private helpers read them, so two overlapping executions on one instance would mix their periods
 * and QC sets.
 */
public class SaleDailyRptSourceSummaryV2Task extends AbstractTask implements Plugin {
	/**
	 * Carried-over kp and cx totals per org, taken from the yrpg_entry_t table of primary data
	 * bills over periodHistory. compareHBDataSet joins it as the starting value of
	 * yrpg_year_acc_t_kp and yrpg_year_acc_t_cx.
	 */
	private DataSet ds_total_qc = null;//totalQC
	/**
	 * Same shape as ds_total_qc but read from yrpg_entry_h. compareHBDataSet joins it as the
	 * starting value of the _h yearly accumulations.
	 */
	private DataSet ds_hospital_qc = null;
	/**
	 * Same shape as ds_total_qc but read from yrpg_entry_b. compareHBDataSet joins it as the
	 * starting value of the _b yearly accumulations.
	 */
	private DataSet ds_base_qc = null;
	/**
	 * Same shape, read from yrpg_entry_r. compareRetailDataSet joins it by company org before rows
	 * are summed per retail part, so a part's carried-over total is the sum over its companies.
	 */
	private DataSet ds_retail_qc = null;
	private DataSet ds_office_qc = null;
	/**
	 * Query key passed to most queryDataSet calls. The snapshot lookups and the org-province
	 * mapping queries pass the class name or its toString instead.
	 */
	private final String algoKey = this.getClass().getName();
	/**
	 * Marketing period that contains the run date, set at the start of execute. The amount queries
	 * use only its id, and the index queries use only its periodyear.
	 */
	private DynamicObject period = null;
	/**
	 * Ids of this year's non-adjusting marketing periods that ended before the run day, with the
	 * current period's id appended. Its size becomes monthcount in the accumulated-rate formulas:
	 * three closed periods plus the current one give 4. getDataSetByOffice clears it down to the
	 * current id, so every use of the full list has to come before the office section.
	 */
	private ArrayList periodHistory = null;

	/**
	 * Used only by the catch-all at the end of execute.
	 */
	private static final Log log = LogFactory.getLog(SaleDailyRptSourceSummaryV2Task.class);

	/**
	 * Resolves the run time, the period data and the QC totals, then creates or rebuilds that
	 * day's bill and saves it. Every exception is caught and logged, including an unparsable
	 * nowDate, a missing period type or a null period. The task then returns normally and nothing
	 * is saved for that run.
	 */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// The optional nowDate parameter has to match this pattern including the time part. A
		// string without the time fails in parse and lands in the catch blocks below.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 获取当前时间
		Date nowDate = null;
		try {
			// A non-null nowDate that is not a String fails on the cast. That also ends in the
			// outer catch.
			if (map.get("nowDate") != null) {
				try {
					nowDate = sdf.parse((String) map.get("nowDate"));
				} catch (ParseException e) {
					// Wrapped as unchecked so the outer catch logs it, and the run then stops
					// before any save.
					throw new RuntimeException(e);
				}
			} else {
				// Without the parameter the current clock time is used. That instant, including
				// its time of day, is also what gets stored as yrpg_date.
				nowDate = new Date();
			}
			//当前日期或指定日期对应期间 营销期间
			Date dateForPeriod = nowDate;
			// Finds the period type by number. If no such type exists, periodtype[0] throws and
			// the whole run is abandoned through the outer catch.
			DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type", "id,number", new QFilter[]{new QFilter("number", "=", "YXQJ")});
			long periodtypeid = periodtype[0].getLong("id");
			// CommonUtils picks the period of that type containing the date. The result must be
			// non-null, because period.getLong is called on it when periodHistory is built.
			period = CommonUtils.getPeriodByDate(dateForPeriod, null, periodtypeid);
			//当前日期或指定日期0点
			Calendar calendar = Calendar.getInstance();
			// Truncates a copy of the run time to midnight. The period list and the same-day bill
			// window become day-based, while nowDate keeps its time for storage and for the
			// snapshot lookups.
			calendar.setTime(dateForPeriod);
			calendar.set(Calendar.HOUR_OF_DAY,0);
			calendar.set(Calendar.MINUTE,0);
			calendar.set(Calendar.SECOND,0);
			calendar.set(Calendar.MILLISECOND,0);
			dateForPeriod = calendar.getTime();
			//新建单据平台、医院、零售、办事处分录
			DynamicObject dailybill = null;
			// Holds the single bill handed to SaveServiceHelper.save in array form.
			List<DynamicObject> list = new ArrayList<>();

			//获取当前日期期间及以前期间
			periodHistory = getPeriodList(dateForPeriod);
			//获取当前期间
			periodHistory.add(period.getLong("id"));
			//获取各分录QC数
			ds_total_qc=getQCDataSet(ds_total_qc,"yrpg_entry_t.yrpg_org_t org,yrpg_entry_t.yrpg_kp_t kp_amount,yrpg_entry_t.yrpg_cx_t cx_amount");
			// Each call selects org, kp and cx from one entry table of the primary data bill under
			// the shared aliases org, kp_amount and cx_amount, so all four QC sets have one shape.
			// They are fields because the compare methods reached from dealBill join them, so
			// these calls must stay ahead of dealBill.
			ds_hospital_qc=getQCDataSet(ds_hospital_qc,"yrpg_entry_h.yrpg_org_h org,yrpg_entry_h.yrpg_kp_h kp_amount,yrpg_entry_h.yrpg_cx_h cx_amount");
			ds_base_qc=getQCDataSet(ds_base_qc,"yrpg_entry_b.yrpg_org_b org,yrpg_entry_b.yrpg_kp_b kp_amount,yrpg_entry_b.yrpg_cx_b cx_amount");
			ds_retail_qc=getQCDataSet(ds_retail_qc,"yrpg_entry_r.yrpg_org_r org,yrpg_entry_r.yrpg_kp_r kp_amount,yrpg_entry_r.yrpg_cx_r cx_amount");

			//要保存前先检查是否已存在,若已存在则更新,精确到日即可
			QFilter dateQFilter = new QFilter("yrpg_date", ">=", dateForPeriod);
			// Moves the calendar from midnight to the next midnight, giving the half-open window
			// [midnight, next midnight). A run at 14:30 therefore matches a bill dated anywhere
			// from 00:00 that day up to just before the following midnight.
			calendar.add(Calendar.DATE,1);
			QFilter enddateQFilter = new QFilter("yrpg_date", "<", calendar.getTime());
			//是否存在
			DynamicObject obj = BusinessDataServiceHelper.loadSingle("yrpg_exp_saledailybill_v2", new QFilter[] { dateQFilter, enddateQFilter });

			TXHandle tx = TX.required();
			try {
			// loadSingle yields null when no bill falls in the window. A first run of the day
			// creates the bill, and any later run that day reuses and rebuilds it instead of
			// adding a second one.
			if (obj == null) {
				//不存在，新建
				dailybill = BusinessDataServiceHelper.newDynamicObject("yrpg_exp_saledailybill_v2");
				// The bill number comes from the code rule configured for the bill entity. Only
				// new bills get one, so a rebuilt day keeps its original number.
				CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dailybill.getDataEntityType().getName(), dailybill, null);
				String billno = CodeRuleServiceHelper.getNumber(codeRule, dailybill);//编码
				dailybill.set("billno", billno);
				// New bills are created directly in status C.
				dailybill.set("billstatus", "C");
				dailybill.set("yrpg_date", nowDate);
				// dealBill appends the freshly computed rows to the empty entry tables of the new
				// bill.
				dailybill = dealBill(dailybill, nowDate);

			} else {
				//存在，更新该日数据
				obj.set("yrpg_date", nowDate);
				// deleteEntry saves the emptied bill right away when it had rows, so the rebuild
				// starts from empty entry tables.
				deleteEntry(obj);
				// Reuses the loaded object, so its id, number and status carry over and only the
				// entries and date change.
				dailybill = dealBill(obj, nowDate);
			}
			list.add(dailybill);
			// The only save of the rebuilt rows. If anything above threw, this line is skipped.
			SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
			} catch (Exception e) {
				tx.markRollback();
				throw e;
			} finally {
				tx.close();
			}
		} catch (Exception e) {
			// Only the message is logged; the stack trace goes to standard error and the error is
			// rethrown, so the scheduler sees the run fail.
			log.error(e.getMessage());
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			CommonUtils.closeDataSets(ds_total_qc, ds_hospital_qc, ds_base_qc, ds_retail_qc);
		}

	}

	/**
	 * Appends one entry per result row to each entry table, in the order hospital-and-platform,
	 * retail, office. The office step must stay last: getOfficeDataSet shrinks the shared
	 * periodHistory to one id, while the first two sections read its full size as monthcount. The
	 * date passed in is the run time and decides which earlier bills serve as day and month
	 * snapshots.
	 */
	private DynamicObject dealBill(DynamicObject dailybill, Date date) {
		//端到端
		DynamicObjectCollection hbEntrys = dailybill.getDynamicObjectCollection("yrpg_entry_hosandbase");//医院平台分录
		DynamicObjectType dynamicObjectTypeByHB = hbEntrys.getDynamicObjectType();
		// Reads the fields period and periodHistory rather than parameters, so execute must have
		// set both before this call.
		DataSet ds_hospitalAndBase = getHBDataSetAfterCompare(period, periodHistory, date);//获取最终结果集
		Row row = null;
		DynamicObject entryObject = null;
		// The for-update clause adds entryObject after each body run, so every row is built first
		// and then appended. The loop walks the result set itself, which is closed afterwards.
		for(Iterator iterator_hb = ds_hospitalAndBase.iterator(); iterator_hb.hasNext(); hbEntrys.add(entryObject)) {
			row = (Row) iterator_hb.next();
			entryObject = setHospitalAndBaseEntry(row, dynamicObjectTypeByHB);
		}
		ds_hospitalAndBase.close();

		//零售
		DynamicObjectCollection retailEntrys = dailybill.getDynamicObjectCollection("yrpg_entry_retail");//零售分录
		DynamicObjectType dynamicObjectTypeByRetail = retailEntrys.getDynamicObjectType();
		// Retail rows come out one per configured part, ordered by range, so entries are appended
		// in that order.
		DataSet ds_Retail = getRetailDataSetAfterCompare(period, periodHistory, date);//获取最终结果集
		row = null;
		entryObject = null;
		// Same build-then-append loop as the hospital section, using the retail entry type.
		for(Iterator iterator_Retail = ds_Retail.iterator(); iterator_Retail.hasNext(); retailEntrys.add(entryObject)) {
			row = (Row) iterator_Retail.next();
			entryObject = setRetailEntry(row, dynamicObjectTypeByRetail);
		}
		ds_Retail.close();

		//医院办事处
		DynamicObjectCollection officeEntrys = dailybill.getDynamicObjectCollection("yrpg_entry_office");//办事处分录
		DynamicObjectType dynamicObjectTypeByOffice = officeEntrys.getDynamicObjectType();
		// The office rows already exclude null orgs, so every appended office entry has an org.
		DataSet ds_Office = getOfficeDataSetAfterCompare(period, periodHistory, date);//获取最终结果集
		row = null;
		entryObject = null;
		// Same build-then-append loop as the other sections, using the office entry type.
		for(Iterator iterator_Office = ds_Office.iterator(); iterator_Office.hasNext(); officeEntrys.add(entryObject)) {
			row = (Row) iterator_Office.next();
			entryObject = setOfficeEntry(row, dynamicObjectTypeByOffice);
		}
		ds_Office.close();
		return dailybill;
	}

	//清空分录
	private void deleteEntry(DynamicObject obj) {

		// Clears the three entry tables filled by dealBill. The bill is saved only when at least
		// one of them had rows, so an already-empty bill triggers no extra save.
		List<DynamicObject> list = new ArrayList<>();
		Boolean isClearEntry = false;

		DynamicObjectCollection hbEntrys = obj.getDynamicObjectCollection("yrpg_entry_hosandbase");
		if (hbEntrys.size() > 0) {
			// removeAll given the collection itself empties it.
			hbEntrys.removeAll(hbEntrys);
			isClearEntry = true;
		}
		DynamicObjectCollection retailEntrys = obj.getDynamicObjectCollection("yrpg_entry_retail");
		if (retailEntrys.size() > 0) {
			retailEntrys.removeAll(retailEntrys);
			isClearEntry = true;
		}
		DynamicObjectCollection officeEntrys = obj.getDynamicObjectCollection("yrpg_entry_office");
		if (officeEntrys.size() > 0) {
			officeEntrys.removeAll(officeEntrys);
			isClearEntry = true;
		}

		// A single save covers all three cleared tables.
		if (isClearEntry) {
			list.add(obj);
			SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
		}
	}

	//清空汇总分录
	private void deleteSumEntry(DynamicObject obj) {

		List<DynamicObject> list = new ArrayList<>();
		Boolean isClearEntry = false;

		DynamicObjectCollection hEntrys = obj.getDynamicObjectCollection("yrpg_entry_h");
		if (hEntrys.size() > 0) {
			hEntrys.removeAll(hEntrys);
			isClearEntry = true;
		}
		DynamicObjectCollection bEntrys = obj.getDynamicObjectCollection("yrpg_entry_b");
		if (bEntrys.size() > 0) {
			bEntrys.removeAll(bEntrys);
			isClearEntry = true;
		}
		DynamicObjectCollection hbEntrys = obj.getDynamicObjectCollection("yrpg_entry_t");
		if (hbEntrys.size() > 0) {
			hbEntrys.removeAll(hbEntrys);
			isClearEntry = true;
		}
		DynamicObjectCollection retailEntrys = obj.getDynamicObjectCollection("yrpg_entry_r");
		if (retailEntrys.size() > 0) {
			retailEntrys.removeAll(retailEntrys);
			isClearEntry = true;
		}

		if (isClearEntry) {
			list.add(obj);
			SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
		}
	}

	/**
	 * Runs a fresh query on primary data bills whose yrpg_period is in periodHistory and sums
	 * kp_amount and cx_amount per org. An org with kp 10 in one closed period and 15 in another
	 * comes out with kp_amount 25. periodHistory has to be filled before the call, because the
	 * filter reads it directly.
	 */
	private DataSet getQCDataSet(DataSet ds,String selectField){
		//按历史期间获取存量
		ds = QueryServiceHelper.queryDataSet(algoKey,"yrpg_exp_primarydatabill",selectField,new QFilter[]{new QFilter("yrpg_period","in",periodHistory)},null);
		// One row per org, so the later left joins on org cannot multiply the current rows.
		ds=ds.groupBy(new String[]{"org"}).sum("kp_amount").sum("cx_amount").finish();
		return ds;
	}


	//设置医院和平台
	public DynamicObject setHospitalAndBaseEntry(Row row, DynamicObjectType dynamicObjectType) {
		// Copies one row from getHBDataSetAfterCompare into a new entry of the given type. Every
		// column read here has to exist in the final select of compareHBDataSet, and each entry
		// field name must match what the snapshot select in getHBDataSetAfterCompare reads back.
		DynamicObject entryObject = new DynamicObject(dynamicObjectType);
		// The org id is stored as a long. The yrpg_amount_* fields written below are what later
		// runs read as the day and month snapshots for this org.
		entryObject.set("yrpg_org", row.getLong("org"));

		// The total index is the sum of the hospital and base indexes, built in
		// getHospitalAndBaseDataSet.
		entryObject.set("yrpg_monthindex_t", row.getBigDecimal("monthindex_t"));
		entryObject.set("yrpg_amount_t_kp", row.getBigDecimal("yrpg_amount_t_kp"));
		// Rate fields are named yrpg_rate_t_kp on the entry but yrpg_rate_kp_t in the row. The
		// same letter swap applies to every rate field in this method.
		entryObject.set("yrpg_rate_t_kp", row.getBigDecimal("yrpg_rate_kp_t"));
		entryObject.set("yrpg_compare_t_y_kp", row.getBigDecimal("yrpg_compare_t_y_kp"));
		entryObject.set("yrpg_compare_t_lm_kp", row.getBigDecimal("yrpg_compare_t_lm_kp"));
		entryObject.set("yrpg_accrate_t_kp", row.getBigDecimal("yrpg_accrate_t_kp"));
		entryObject.set("yrpg_amount_t_cx", row.getBigDecimal("yrpg_amount_t_cx"));
		entryObject.set("yrpg_rate_t_cx", row.getBigDecimal("yrpg_rate_cx_t"));
		entryObject.set("yrpg_compare_t_y_cx", row.getBigDecimal("yrpg_compare_t_y_cx"));
		entryObject.set("yrpg_compare_t_lm_cx", row.getBigDecimal("yrpg_compare_t_lm_cx"));
		entryObject.set("yrpg_accrate_t_cx", row.getBigDecimal("yrpg_accrate_t_cx"));
		entryObject.set("yrpg_amount_t_kp_x", row.getBigDecimal("yrpg_amount_t_kp_x"));
		entryObject.set("yrpg_compare_t_lm_kp_x", row.getBigDecimal("yrpg_compare_t_lm_kp_x"));
		entryObject.set("yrpg_amount_t_cx_x", row.getBigDecimal("yrpg_amount_t_cx_x"));
		entryObject.set("yrpg_compare_t_lm_cx_x", row.getBigDecimal("yrpg_compare_t_lm_cx_x"));
		entryObject.set("yrpg_year_acc_t_kp", row.getBigDecimal("yrpg_year_acc_t_kp"));
		entryObject.set("yrpg_year_acc_t_cx", row.getBigDecimal("yrpg_year_acc_t_cx"));

		// Hospital block: the amounts here are the total minus the base, derived in
		// getHospitalAndBaseDataSet.
		entryObject.set("yrpg_monthindex_h", row.getBigDecimal("monthindex_h"));
		entryObject.set("yrpg_amount_h_kp", row.getBigDecimal("yrpg_amount_h_kp"));
		entryObject.set("yrpg_rate_h_kp", row.getBigDecimal("yrpg_rate_kp_h"));
		entryObject.set("yrpg_compare_h_y_kp", row.getBigDecimal("yrpg_compare_h_y_kp"));
		entryObject.set("yrpg_compare_h_lm_kp", row.getBigDecimal("yrpg_compare_h_lm_kp"));
		entryObject.set("yrpg_accrate_h_kp", row.getBigDecimal("yrpg_accrate_h_kp"));
		entryObject.set("yrpg_amount_h_cx", row.getBigDecimal("yrpg_amount_h_cx"));
		entryObject.set("yrpg_rate_h_cx", row.getBigDecimal("yrpg_rate_cx_h"));
		entryObject.set("yrpg_compare_h_y_cx", row.getBigDecimal("yrpg_compare_h_y_cx"));
		entryObject.set("yrpg_compare_h_lm_cx", row.getBigDecimal("yrpg_compare_h_lm_cx"));
		entryObject.set("yrpg_accrate_h_cx", row.getBigDecimal("yrpg_accrate_h_cx"));
		entryObject.set("yrpg_amount_h_kp_x", row.getBigDecimal("yrpg_amount_h_kp_x"));
		entryObject.set("yrpg_compare_h_lm_kp_x", row.getBigDecimal("yrpg_compare_h_lm_kp_x"));
		entryObject.set("yrpg_amount_h_cx_x", row.getBigDecimal("yrpg_amount_h_cx_x"));
		entryObject.set("yrpg_compare_h_lm_cx_x", row.getBigDecimal("yrpg_compare_h_lm_cx_x"));
		entryObject.set("yrpg_year_acc_h_kp", row.getBigDecimal("yrpg_year_acc_h_kp"));
		entryObject.set("yrpg_year_acc_h_cx", row.getBigDecimal("yrpg_year_acc_h_cx"));

		// Base block: values come from the base-only team set. Its amounts are null for an org
		// that had no row in that set.
		entryObject.set("yrpg_monthindex_b", row.getBigDecimal("monthindex_b"));
		entryObject.set("yrpg_amount_b_kp", row.getBigDecimal("yrpg_amount_b_kp"));
		entryObject.set("yrpg_rate_b_kp", row.getBigDecimal("yrpg_rate_kp_b"));
		entryObject.set("yrpg_compare_b_y_kp", row.getBigDecimal("yrpg_compare_b_y_kp"));
		entryObject.set("yrpg_compare_b_lm_kp", row.getBigDecimal("yrpg_compare_b_lm_kp"));
		entryObject.set("yrpg_accrate_b_kp", row.getBigDecimal("yrpg_accrate_b_kp"));
		entryObject.set("yrpg_amount_b_cx", row.getBigDecimal("yrpg_amount_b_cx"));
		entryObject.set("yrpg_rate_b_cx", row.getBigDecimal("yrpg_rate_cx_b"));
		entryObject.set("yrpg_compare_b_y_cx", row.getBigDecimal("yrpg_compare_b_y_cx"));
		entryObject.set("yrpg_compare_b_lm_cx", row.getBigDecimal("yrpg_compare_b_lm_cx"));
		entryObject.set("yrpg_accrate_b_cx", row.getBigDecimal("yrpg_accrate_b_cx"));
		entryObject.set("yrpg_amount_b_kp_x", row.getBigDecimal("yrpg_amount_b_kp_x"));
		entryObject.set("yrpg_compare_b_lm_kp_x", row.getBigDecimal("yrpg_compare_b_lm_kp_x"));
		entryObject.set("yrpg_amount_b_cx_x", row.getBigDecimal("yrpg_amount_b_cx_x"));
		entryObject.set("yrpg_compare_b_lm_cx_x", row.getBigDecimal("yrpg_compare_b_lm_cx_x"));
		entryObject.set("yrpg_year_acc_b_kp", row.getBigDecimal("yrpg_year_acc_b_kp"));
		entryObject.set("yrpg_year_acc_b_cx", row.getBigDecimal("yrpg_year_acc_b_cx"));
		return entryObject;
	}

	//设置零售
	public DynamicObject setRetailEntry(Row row, DynamicObjectType dynamicObjectType) {
		// The row's org is the retail part, not a company org, because compareRetailDataSet
		// renames part to org. Later snapshot joins therefore match on part.
		DynamicObject entryObject = new DynamicObject(dynamicObjectType);
		entryObject.set("yrpg_org_r", row.getLong("org"));

		// monthindex here is the part's index, summed over its configured companies.
		entryObject.set("yrpg_monthindex_r", row.getBigDecimal("monthindex"));
		entryObject.set("yrpg_amount_r_kp", row.getBigDecimal("yrpg_amount_r_kp"));
		entryObject.set("yrpg_rate_r_kp", row.getBigDecimal("yrpg_rate_kp_r"));
		entryObject.set("yrpg_compare_r_y_kp", row.getBigDecimal("yrpg_compare_r_y_kp"));
		entryObject.set("yrpg_compare_r_lm_kp", row.getBigDecimal("yrpg_compare_r_lm_kp"));
		entryObject.set("yrpg_accrate_r_kp", row.getBigDecimal("yrpg_accrate_r_kp"));
		entryObject.set("yrpg_amount_r_cx", row.getBigDecimal("yrpg_amount_r_cx"));
		entryObject.set("yrpg_rate_r_cx", row.getBigDecimal("yrpg_rate_cx_r"));
		entryObject.set("yrpg_compare_r_y_cx", row.getBigDecimal("yrpg_compare_r_y_cx"));
		entryObject.set("yrpg_compare_r_lm_cx", row.getBigDecimal("yrpg_compare_r_lm_cx"));
		entryObject.set("yrpg_accrate_r_cx", row.getBigDecimal("yrpg_accrate_r_cx"));
		entryObject.set("yrpg_amount_r_kp_x", row.getBigDecimal("yrpg_amount_r_kp_x"));
		entryObject.set("yrpg_compare_r_lm_kp_x", row.getBigDecimal("yrpg_compare_r_lm_kp_x"));
		entryObject.set("yrpg_amount_r_cx_x", row.getBigDecimal("yrpg_amount_r_cx_x"));
		entryObject.set("yrpg_compare_r_lm_cx_x", row.getBigDecimal("yrpg_compare_r_lm_cx_x"));
		entryObject.set("yrpg_year_acc_r_kp", row.getBigDecimal("yrpg_year_acc_r_kp"));
		entryObject.set("yrpg_year_acc_r_cx", row.getBigDecimal("yrpg_year_acc_r_cx"));
		return entryObject;
	}

	//设置办事处
	public DynamicObject setOfficeEntry(Row row, DynamicObjectType dynamicObjectType) {
		// Office entries keep org and office as a pair. Unlike the other two tables they carry no
		// yearly accumulation and no accumulated rate.
		DynamicObject entryObject = new DynamicObject(dynamicObjectType);
		entryObject.set("yrpg_org_o", row.getLong("org"));
		// Office id from the settings table; snapshot joins later match on this together with org.
		entryObject.set("yrpg_office", row.getLong("office"));

		entryObject.set("yrpg_monthindex_o", row.getBigDecimal("monthindex"));
		entryObject.set("yrpg_amount_o_kp", row.getBigDecimal("yrpg_amount_o_kp"));
		entryObject.set("yrpg_rate_o_kp", row.getBigDecimal("yrpg_rate_kp_o"));
		entryObject.set("yrpg_compare_o_y_kp", row.getBigDecimal("yrpg_compare_o_y_kp"));
		entryObject.set("yrpg_compare_o_lm_kp", row.getBigDecimal("yrpg_compare_o_lm_kp"));
		entryObject.set("yrpg_amount_o_cx", row.getBigDecimal("yrpg_amount_o_cx"));
		entryObject.set("yrpg_rate_o_cx", row.getBigDecimal("yrpg_rate_cx_o"));
		entryObject.set("yrpg_compare_o_y_cx", row.getBigDecimal("yrpg_compare_o_y_cx"));
		entryObject.set("yrpg_compare_o_lm_cx", row.getBigDecimal("yrpg_compare_o_lm_cx"));
		entryObject.set("yrpg_amount_o_kp_x", row.getBigDecimal("yrpg_amount_o_kp_x"));
		entryObject.set("yrpg_compare_o_lm_kp_x", row.getBigDecimal("yrpg_compare_o_lm_kp_x"));
		entryObject.set("yrpg_amount_o_cx_x", row.getBigDecimal("yrpg_amount_o_cx_x"));
		entryObject.set("yrpg_compare_o_lm_cx_x", row.getBigDecimal("yrpg_compare_o_lm_cx_x"));
		return entryObject;
	}

	/**
	 * Builds current-period figures per org for three views: base (_b), total (_t), and hospital
	 * (_h), where hospital is total minus base. Only the current period id is used here; the
	 * carried-over history is added later from the QC sets.
	 */
	private DataSet getHospitalAndBaseDataSet(DynamicObject period) {
		DataSet ds = null;
		ArrayList<Long> periodId = new ArrayList<>();
		periodId.add(period.getLong("id"));
		ArrayList<String> saleTeams = new ArrayList<>();
		// The first getDataSet call sees teams 03 and 04 and reads the base index field. Then 01
		// is appended, and the second call sees all three teams and reads the hospital index
		// field.
		saleTeams.add("03");
		saleTeams.add("04");
		// Both calls read index bills of type yrpg_totalsale_BT; only the index field differs.
		DataSet BaseDs = getDataSet(period, periodId, saleTeams, "yrpg_baseindex", "yrpg_totalsale_BT");
		saleTeams.add("01");
		DataSet hospitalAndBaseDs = getDataSet(period, periodId, saleTeams, "yrpg_hosindex", "yrpg_totalsale_BT");
		// The left join keeps every org of the wider team list. The wider set's amounts become _t
		// and its index becomes monthindex_h. The base set's columns become _b and are null when
		// the org has no base row.
		ds = hospitalAndBaseDs.leftJoin(BaseDs).on("org", "org")
				.select(new String[]{"org", "monthindex monthindex_h", "yrpg_sykpxse yrpg_sykpxse_t",
								"yrpg_sykpxssr yrpg_sykpxssr_t", "yrpg_cxxssr yrpg_cxxssr_t", "yrpg_cxxse yrpg_cxxse_t"}
						, new String[]{"monthindex monthindex_b", "yrpg_sykpxse yrpg_sykpxse_b",
								"yrpg_sykpxssr yrpg_sykpxssr_b", "yrpg_cxxssr yrpg_cxxssr_b", "yrpg_cxxse yrpg_cxxse_b"})
				.finish();
		// Hospital amounts are total minus base, or just total when the base is null. For example,
		// total kp 500 with base 200 gives hospital 300, and no base row gives 500. The total
		// index is the hospital index plus the base index, or the hospital index alone.
		ds=ds.select(new String[]{"org","monthindex_h","monthindex_b","case when monthindex_b is null then monthindex_h else monthindex_h+monthindex_b end monthindex_t",
				"case when yrpg_sykpxse_b is null then yrpg_sykpxse_t else yrpg_sykpxse_t-yrpg_sykpxse_b end yrpg_sykpxse_h",
				"case when yrpg_sykpxssr_b is null then yrpg_sykpxssr_t else yrpg_sykpxssr_t-yrpg_sykpxssr_b end yrpg_sykpxssr_h",
				"case when yrpg_cxxssr_b is null then yrpg_cxxssr_t else yrpg_cxxssr_t-yrpg_cxxssr_b end yrpg_cxxssr_h",
				"case when yrpg_cxxse_b is null then yrpg_cxxse_t else yrpg_cxxse_t-yrpg_cxxse_b end yrpg_cxxse_h",
				"yrpg_sykpxse_t","yrpg_sykpxssr_t","yrpg_cxxssr_t","yrpg_cxxse_t","yrpg_sykpxse_b","yrpg_sykpxssr_b","yrpg_cxxssr_b","yrpg_cxxse_b"});
		// Each view's rate is its current revenue divided by its monthly index. yrpg_sykpxssr_t 30
		// over monthindex_t 120 gives yrpg_rate_kp_t 0.25.
		ds=ds.select(new String[]{"org","monthindex_t","monthindex_h","monthindex_b","yrpg_sykpxse_h","yrpg_sykpxssr_h","yrpg_cxxssr_h","yrpg_cxxse_h"
				,"yrpg_sykpxse_t","yrpg_sykpxssr_t","yrpg_cxxssr_t","yrpg_cxxse_t"
				,"yrpg_sykpxse_b","yrpg_sykpxssr_b","yrpg_cxxssr_b","yrpg_cxxse_b"
				,"yrpg_sykpxssr_t/monthindex_t yrpg_rate_kp_t","yrpg_cxxssr_t/monthindex_t yrpg_rate_cx_t"
				,"yrpg_sykpxssr_h/monthindex_h yrpg_rate_kp_h","yrpg_cxxssr_h/monthindex_h yrpg_rate_cx_h"
				,"yrpg_sykpxssr_b/monthindex_b yrpg_rate_kp_b","yrpg_cxxssr_b/monthindex_b yrpg_rate_cx_b"});
		return ds;
	}

	//获取净增长后的数据集及同比环比
	private DataSet getHBDataSetAfterCompare(DynamicObject period, ArrayList periodId, Date date) {
		// Loads the current figures, then the same entry columns from the nearest earlier bills
		// one day and one month back. The monthcount passed on is the size of periodId, which is
		// still the full periodHistory at this point.
		DataSet ds_hospitalAndBase = getHospitalAndBaseDataSet(period);
		// Snapshot columns are aliased to the entry field names, with the org field aliased to
		// org, so compareHBDataSet can join on org and pick amounts by name.
		String selectField="yrpg_entry_hosandbase.yrpg_org org," +
				"yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp," +
				"yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx," +
				"yrpg_entry_hosandbase.yrpg_amount_t_kp_x yrpg_amount_t_kp_x," +
				"yrpg_entry_hosandbase.yrpg_amount_t_cx_x yrpg_amount_t_cx_x," +
				"yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp," +
				"yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx," +
				"yrpg_entry_hosandbase.yrpg_amount_h_kp_x yrpg_amount_h_kp_x," +
				"yrpg_entry_hosandbase.yrpg_amount_h_cx_x yrpg_amount_h_cx_x," +
				"yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp," +
				"yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx," +
				"yrpg_entry_hosandbase.yrpg_amount_b_kp_x yrpg_amount_b_kp_x," +
				"yrpg_entry_hosandbase.yrpg_amount_b_cx_x yrpg_amount_b_cx_x"
		;
		//获取前一日分录快照数据
		DataSet dataSetByDay = getCompareDataSetByDay(selectField, date);
		//获取上月当日分录快照数据
		DataSet dataSetByMonth = getCompareDataSetByMonth(selectField, date);
		//医院纯增，同比增长，环比增长，累计增长计算后的集合
		ds_hospitalAndBase = compareHBDataSet(ds_hospitalAndBase, dataSetByDay, dataSetByMonth, periodId.size());
		return ds_hospitalAndBase;
	}

	/**
	 * Retail follows the same flow. The snapshot's org column holds the part written by
	 * setRetailEntry, and that is what compareRetailDataSet joins on.
	 */
	public DataSet getRetailDataSetAfterCompare(DynamicObject period, ArrayList periodId, Date date) {
		DataSet ds_Retail = getRetailDataSet(period);
		// Reads the four stored retail amounts of earlier bills. The org alias lets
		// compareRetailDataSet match them against part.
		String selectField="yrpg_entry_retail.yrpg_org_r org," +
				"yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp," +
				"yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx," +
				"yrpg_entry_retail.yrpg_amount_r_kp_x yrpg_amount_r_kp_x," +
				"yrpg_entry_retail.yrpg_amount_r_cx_x yrpg_amount_r_cx_x"
				;
		DataSet dataSetByDay = getCompareDataSetByDay(selectField, date);
		DataSet dataSetByMonth = getCompareDataSetByMonth(selectField, date);
		// monthcount is the full periodHistory size, because the office section has not run yet.
		ds_Retail = compareRetailDataSet(ds_Retail, dataSetByDay, dataSetByMonth, periodId.size());
		return ds_Retail;
	}

	/**
	 * Unions two current-period sets that have identical columns. One holds team 02 orgs from the
	 * enabled retail config with their index. The other holds team 01 amounts for the org list of
	 * getDataSetZYDS, whose monthindex is null.
	 */
	public DataSet getRetailDataSet(DynamicObject period) {
		ArrayList<Long> periodId = new ArrayList<>();
		periodId.add(period.getLong("id"));
		ArrayList<String> saleTeams = new ArrayList<>();
		saleTeams.add("02");
		// Retail reads the yrpg_monindex field from index bills of type yrpg_totalsale_sale_BT.
		// Because the team list contains 02, getDataSet takes its orgs from the retail config
		// table.
		DataSet retailDs = getDataSet(period, periodId, saleTeams, "yrpg_monindex", "yrpg_totalsale_sale_BT");
		// These rates do not reach the output. compareRetailDataSet keeps only org, monthindex and
		// the four amounts, then recomputes the rates after summing per part.
		retailDs = retailDs.select(new String[]{"org", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse",
				"yrpg_sykpxssr/monthindex yrpg_rate_kp_r", "yrpg_cxxssr/monthindex yrpg_rate_cx_r"});
		// Clearing and reusing the list switches the second query to team 01 alone.
		saleTeams.clear();
		saleTeams.add("01");
		DataSet retailZYDs = getDataSetZYDS(periodId, saleTeams, "yrpg_monindex", "yrpg_totalsale_sale_BT");
		retailZYDs = retailZYDs.select(new String[]{"org", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse",
				"yrpg_sykpxssr/monthindex yrpg_rate_kp_r", "yrpg_cxxssr/monthindex yrpg_rate_cx_r"});
		// The two selects above give both sides the same column list in the same order, which the
		// union relies on.
		retailDs = retailDs.union(retailZYDs);
		return retailDs;
	}

	/**
	 * Passes periodId on to getDataSetByOffice, and that method replaces its contents with the
	 * current period id alone. Callers pass the shared periodHistory.
	 */
	public DataSet getOfficeDataSet(DynamicObject period, ArrayList periodId) {
		DataSet ds = null;
		ArrayList<String> saleTeams = new ArrayList<>();
		saleTeams.add("03");
		saleTeams.add("04");
		saleTeams.add("01");
		ds = getDataSetByOffice(period, periodId, saleTeams);
		// Office rate per row is the current revenue divided by the office index.
		ds = ds.select(new String[]{"org", "office", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse",
				"yrpg_sykpxssr/monthindex yrpg_rate_kp_o", "yrpg_cxxssr/monthindex yrpg_rate_cx_o"});
		return ds;
	}

	//获取办事处的DataSet
	public DataSet getOfficeDataSetAfterCompare(DynamicObject period, ArrayList periodId, Date date) {
		// Office rows come from the org and office pairs of the daily settings table, so snapshots
		// are matched on both keys.
		DataSet ds_Office = getOfficeDataSet(period, periodId);
		// Aliases match the office entry field names read back by compareOfficeDataSet.
		String selectField="yrpg_entry_office.yrpg_org_o org," +
				"yrpg_entry_office.yrpg_office office," +
				"yrpg_entry_office.yrpg_amount_o_kp yrpg_amount_o_kp," +
				"yrpg_entry_office.yrpg_amount_o_cx yrpg_amount_o_cx," +
				"yrpg_entry_office.yrpg_amount_o_kp_x yrpg_amount_o_kp_x," +
				"yrpg_entry_office.yrpg_amount_o_cx_x yrpg_amount_o_cx_x"
				;
		DataSet dataSetByDay = getCompareDataSetByDay(selectField, date);
		DataSet dataSetByMonth = getCompareDataSetByMonth(selectField, date);
		// By now periodId holds only the current period id, so the size passed is 1. The where
		// below drops rows that exist only on the right side of the full joins in
		// getDataSetByOffice: their org is taken from the left side and comes out null.
		ds_Office = compareOfficeDataSet(ds_Office, dataSetByDay, dataSetByMonth, periodId.size());
		//过滤组织为空的行
		return ds_Office.where("org is not null");
	}

	//获取医院或平台的DataSet
	public DataSet getDataSet(DynamicObject period, ArrayList periodId, ArrayList saleTeams,
							  String indexField, String indexType) {
		// Returns one row per listed org with monthindex and four current-period totals. Orgs
		// missing from the list are dropped by the left joins, while listed orgs without sales
		// keep null amounts.
		DataSet ds = null;
		DataSet orgDataSet = null;
		// Team lists containing 02 take their orgs from enabled retail config rows, deduplicated
		// by company number. Any other list takes enabled business report rows whose view sales
		// team is in saleTeams, one row per branch org and name with its highest number, ordered
		// by that number.
		if (saleTeams.contains("02")) {
			// Company number is aliased first to yrpg_branchorg and then to org. The groupBy
			// without aggregates serves only to deduplicate it.
			orgDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_saledaily_retail", "yrpg_companynum yrpg_branchorg", new QFilter[]{new QFilter("enable", "=", "1")}, null);
			orgDataSet = orgDataSet.groupBy(new String[]{"yrpg_branchorg"}).finish().select("yrpg_branchorg org");
		} else {
			orgDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_totalbusinessrpt", "yrpg_number,yrpg_branchorg,yrpg_branchname"
					, new QFilter[]{new QFilter("yrpg_view_salesteam.number", "in", saleTeams), new QFilter("enable", "=", "1")}, null);
			orgDataSet = orgDataSet.groupBy(new String[]{"yrpg_branchorg", "yrpg_branchname"}).max("yrpg_number").finish()
					.orderBy(new String[]{"yrpg_number"}).select(new String[]{"yrpg_number number", "yrpg_branchorg org", "yrpg_branchname orgname"});
		}
		// Index rows are keyed by hospital code renamed to org, so this join matches an index row
		// only when the index bill's hoscode equals the listed org id.
		DataSet totalsaleDataSet = getIndex(period, indexType, indexField);
		ds = orgDataSet.leftJoin(totalsaleDataSet).on("org", "org")
				.select(new String[]{"org"}, new String[]{"monthindex"}).finish();

		// All three amount helpers filter by periodId, which callers fill with the current period
		// id only.
		DataSet commercialDataSet = getCommercialInvoicing(saleTeams, periodId, "yrpg_exp_accountbill_copy");
		DataSet saleRevenueDs = getSalesRevenue(saleTeams, periodId, "yrpg_exp_accountbill_copy");
		DataSet ajustDataSet = getAjustInvoicing(saleTeams, periodId, "yrpg_exp_accountbill_copy");
		// Three left joins on org, each select keeping the earlier columns and adding the new
		// set's. The results are then combined: sykpxse = nowmonthamount + actadjustamount +
		// actlastadjustamount, sykpxssr = salerevenueamount + adjustamount + lastadjustamount,
		// cxxssr = lxsalerevenueamount + lxadjustamount + lxlastadjustamount, and cxxse =
		// revnowmonthamount + lxactadjustamount + lxactlastadjustamount. For example, salerevenue
		// 12, adjust 1 and lastadjust −0.5 give sykpxssr 12.5.
		ds = ds.leftJoin(commercialDataSet).on("org", "org")
				.select(new String[]{"org", "monthindex"}, new String[]{"salerevenueamount", "lxsalerevenueamount"}).finish()
				.leftJoin(saleRevenueDs).on("org", "org")
				.select(new String[]{"org", "monthindex", "salerevenueamount", "lxsalerevenueamount"}, new String[]{
								"posgrossamount", "neggrossamount", "nowmonthamount", "revposgrossamount",
								"revneggrossamount", "revnowmonthamount"}).finish()
				.leftJoin(ajustDataSet).on("org", "org")
				.select(new String[]{"org", "monthindex", "salerevenueamount", "lxsalerevenueamount",
						"posgrossamount", "neggrossamount", "nowmonthamount", "revposgrossamount",
						"revneggrossamount", "revnowmonthamount"}, new String[]{
								"adjustamount", "lastadjustamount", "lxadjustamount", "lxlastadjustamount",
								"actadjustamount", "actlastadjustamount", "lxactadjustamount", "lxactlastadjustamount"})
				.finish().select(new String[]{
						"org", "monthindex", "nowmonthamount+actadjustamount+actlastadjustamount yrpg_sykpxse",
						"salerevenueamount+adjustamount+lastadjustamount yrpg_sykpxssr",
						"lxsalerevenueamount+lxadjustamount+lxlastadjustamount yrpg_cxxssr",
						"revnowmonthamount+lxactadjustamount+lxactlastadjustamount yrpg_cxxse"
				});
		// Narrows to the six columns every caller expects.
		ds = ds.select(new String[]{
				"org", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse"
		});
		return ds;
	}

	/**
	 * Runs the same amount chain as getDataSet, but the org list is the enabled retail config rows
	 * whose organisation name equals the literal below. There is no index join, so monthindex is a
	 * literal null, and every rate later derived from it has a null divisor.
	 */
	public DataSet getDataSetZYDS(ArrayList periodId, ArrayList saleTeams, String indexField, String indexType) {
		DataSet ds = null;
		DataSet orgDataSet = null;
		// The org is the company number from the config row, matched by the name of its linked
		// organisation.
		orgDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_saledaily_retail", "yrpg_companynum org"
				, new QFilter[]{new QFilter("yrpg_org.name", "=", "零售自营电商"), new QFilter("enable", "=", "1")}, null);
		DataSet commercialDataSet = getCommercialInvoicing(saleTeams, periodId, "yrpg_exp_accountbill_copy");
		DataSet saleRevenueDs = getSalesRevenue(saleTeams, periodId, "yrpg_exp_accountbill_copy");
		DataSet ajustDataSet = getAjustInvoicing(saleTeams, periodId, "yrpg_exp_accountbill_copy");
		// Same three left joins and sums as getDataSet, minus the monthindex column until the
		// final select.
		ds = orgDataSet.leftJoin(commercialDataSet).on("org", "org")
				.select(new String[]{"org"}, new String[]{"salerevenueamount", "lxsalerevenueamount"}).finish()
				.leftJoin(saleRevenueDs).on("org", "org")
				.select(new String[]{"org", "salerevenueamount", "lxsalerevenueamount"}, new String[]{
								"posgrossamount", "neggrossamount", "nowmonthamount", "revposgrossamount",
								"revneggrossamount", "revnowmonthamount"}).finish()
				.leftJoin(ajustDataSet).on("org", "org")
				.select(new String[]{"org", "salerevenueamount", "lxsalerevenueamount",
						"posgrossamount", "neggrossamount", "nowmonthamount", "revposgrossamount",
						"revneggrossamount", "revnowmonthamount"}, new String[]{
								"adjustamount", "lastadjustamount", "lxadjustamount", "lxlastadjustamount",
								"actadjustamount", "actlastadjustamount", "lxactadjustamount", "lxactlastadjustamount"})
				.finish().select(new String[]{
						"org", "null monthindex", "nowmonthamount+actadjustamount+actlastadjustamount yrpg_sykpxse",
						"salerevenueamount+adjustamount+lastadjustamount yrpg_sykpxssr",
						"lxsalerevenueamount+lxadjustamount+lxlastadjustamount yrpg_cxxssr",
						"revnowmonthamount+lxactadjustamount+lxactlastadjustamount yrpg_cxxse"
				});
		ds = ds.select(new String[]{
				"org", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse"
		});
		return ds;
	}

	/**
	 * Mutates periodId: it is cleared and given only the current period id, so the caller's list,
	 * the shared periodHistory, ends up with one element. The amount helpers below then filter on
	 * that single id.
	 */
	public DataSet getDataSetByOffice(DynamicObject period, ArrayList periodId, ArrayList<String> saleTeams) {
		DataSet ds = null;
		periodId.clear();
		periodId.add(period.getLong("id"));
		// Enabled settings rows supply the org and office pairs, one per pair with its highest
		// number, ordered by that number.
		DataSet orgDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_saledailyset", "yrpg_number,yrpg_org,yrpg_officeorg"
				, new QFilter[]{new QFilter("enable", "=", "1")}, null);
		orgDataSet = orgDataSet.groupBy(new String[]{"yrpg_org", "yrpg_officeorg"}).max("yrpg_number").finish()
				.orderBy(new String[]{"yrpg_number"}).select(new String[]{"yrpg_number number", "yrpg_org org", "yrpg_officeorg office"});
		// Office index is summed per org and office from provincial income bills of the period
		// year.
		DataSet totalsaleDataSet = getIndexByOffice(period);
		// The index is joined on both org and office, so a pair with no matching index row keeps a
		// null monthindex.
		ds = orgDataSet.leftJoin(totalsaleDataSet).on("org", "org").on("office", "office")
				.select(new String[]{"org", "office"}, new String[]{"monthindex"}).finish();

		// The office amount helpers group by org and office and keep each bill's own org, so the
		// joins below match on both keys.
		DataSet commercialDataSet = getCommercialInvoicingByOffice(saleTeams, periodId, "yrpg_exp_accountbill_copy");
		DataSet saleRevenueDs = getSalesRevenueByOffice(saleTeams, periodId, "yrpg_exp_accountbill_copy");
		DataSet ajustDataSet = getAjustInvoicingByOffice(saleTeams, periodId, "yrpg_exp_accountbill_copy");
		// The first join is left and the next two are full. Each select takes org and office from
		// the left side only, so rows found only in the revenue or adjustment sets come out with
		// null org and office; getOfficeDataSetAfterCompare removes them.
		ds = ds.leftJoin(commercialDataSet).on("org", "org").on("office", "office")
				.select(new String[]{"org", "office", "monthindex"}, new String[]{"salerevenueamount", "lxsalerevenueamount"}).finish()
				.fullJoin(saleRevenueDs).on("org", "org").on("office", "office")
				.select(new String[]{"org", "office", "monthindex", "salerevenueamount", "lxsalerevenueamount"}, new String[]{
								"posgrossamount", "neggrossamount", "nowmonthamount", "revposgrossamount",
								"revneggrossamount", "revnowmonthamount"}).finish()
				.fullJoin(ajustDataSet).on("org", "org").on("office", "office")
				.select(new String[]{"org", "office", "monthindex", "salerevenueamount", "lxsalerevenueamount",
						"posgrossamount", "neggrossamount", "nowmonthamount", "revposgrossamount",
						"revneggrossamount", "revnowmonthamount"}, new String[]{
								"adjustamount", "lastadjustamount", "lxadjustamount", "lxlastadjustamount",
								"actadjustamount", "actlastadjustamount", "lxactadjustamount", "lxactlastadjustamount"})
				.finish().select(new String[]{
						"org", "office", "monthindex", "nowmonthamount+actadjustamount+actlastadjustamount yrpg_sykpxse"
						, "salerevenueamount+adjustamount+lastadjustamount yrpg_sykpxssr", "lxsalerevenueamount+lxadjustamount+lxlastadjustamount yrpg_cxxssr",
						"revnowmonthamount+lxactadjustamount+lxactlastadjustamount yrpg_cxxse"
				});

		return ds;

	}

	//获取指标
	public DataSet getIndex(DynamicObject period, String type, String indexField) {
		// Sums the chosen monthly index field per hospital code and name over approved target
		// bills of the given bill type whose year matches the period year.
		int year = period.getInt("periodyear");
		// The >0 filter applies to entry rows, so zero or negative index entries add nothing, and
		// an org with only such entries gets no index row at all.
		QFilter indexFilter = new QFilter("entryentity." + indexField, ">", 0);
		QFilter statusFilter = new QFilter("billstatus", "=", "C");
		QFilter typeFilter = new QFilter("yrpg_billtypefield.number", "=", type);
		// The entry field name is spliced into the select, so indexField has to be a real field of
		// the entry table.
		DataSet totalsaleDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_totalsale", "entryentity.yrpg_hoscode yrpg_hoscode,entryentity.yrpg_hoscode.name name,yrpg_year,entryentity." + indexField + " " + indexField
				, new QFilter[]{indexFilter, statusFilter, typeFilter}, null);
		// yrpg_year is compared as text against the period year, so only bills of that calendar
		// year count. After summing, the named org's index is halved: a summed index of 80 becomes
		// 40.
		totalsaleDataSet = totalsaleDataSet.filter("TO_CHAR(yrpg_year,'yyyy')='" + String.valueOf(year) + "'")
				.groupBy(new String[]{"yrpg_hoscode", "name"}).sum(indexField).finish()
				.select(new String[]{"yrpg_hoscode org", "name", indexField + " monthindex"})
				//江苏零售指标减半
				.select(new String[]{"org", "case when name='江苏零售' then monthindex/2 else monthindex end monthindex"});
		return totalsaleDataSet;
	}

	//获取办事处指标
	public DataSet getIndexByOffice(DynamicObject period) {
		// Approved provincial income bills with a positive monthly index, filtered to the period
		// year and summed per org and office. Two entries of 30 and 20 for one pair give 50.
		int year = period.getInt("periodyear");
		QFilter indexFilter = new QFilter("yrpg_entryentity.yrpg_monindex", ">", 0);
		QFilter statusFilter = new QFilter("billstatus", "=", "C");
		DataSet totalsaleDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_provincialincome", "org,yrpg_year,yrpg_entryentity.yrpg_agencycode office,yrpg_entryentity.yrpg_monindex monthindex"
				, new QFilter[]{indexFilter, statusFilter}, null);
		// The same text comparison on the year as in getIndex.
		totalsaleDataSet = totalsaleDataSet.filter("TO_CHAR(yrpg_year,'yyyy')='" + String.valueOf(year) + "'")
				.groupBy(new String[]{
						"org", "office"}).sum("monthindex")
				.finish();
		return totalsaleDataSet;
	}

	private String getmonindex(int month) {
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
		}
		return monthindex;
	}

	//获取前一日分录快照数据
	public DataSet getCompareDataSetByDay(String selectField, Date date) {
		//根据当前节点日期获取最近的快照ID
		Calendar calendar = Calendar.getInstance();
		// Steps back exactly 24 hours from the run time, not to midnight. For a run at 09:00, a
		// bill stored yesterday at 10:00 is later than the cutoff, so the newest bill at or before
		// yesterday 09:00 is used, possibly one from two days ago.
		calendar.setTime(date);
		calendar.add(Calendar.DATE, -1);
		Date comparedate = calendar.getTime();
		QFilter dateFilter = new QFilter("yrpg_date", "<=", comparedate);
		// Sorted by date descending and limited to one row, so only the newest qualifying bill is
		// used.
		DataSet dsYesterdayId = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_saledailybill_v2", "id", new QFilter[]{dateFilter}, "yrpg_date desc", 1);
		// Stays 0L when no earlier bill qualifies, and the entry query below then runs against
		// that id.
		Long yesterdayId = 0L;
		if (!dsYesterdayId.isEmpty()){
			yesterdayId = dsYesterdayId.next().getLong("id");
		}
		dsYesterdayId.close();
		// Returns the entry rows of that single bill under the caller's aliases, so the caller
		// decides which entry table is read.
		DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_saledailybill_v2", selectField, new QFilter[]{new QFilter("id", "=", yesterdayId)}, null);
		return ds;
	}

	//获取上月当日分录快照数据
	public DataSet getCompareDataSetByMonth(String selectField, Date date) {
		Calendar calendar = Calendar.getInstance();
		// Steps back one calendar month. Calendar clamps to the last valid day of the target
		// month, so a run on the 31st compares against the 30th or the end of February, with the
		// time of day kept.
		calendar.setTime(date);
		calendar.add(Calendar.MONTH, -1);
		Date compareDate = calendar.getTime();
		QFilter dateFilter = new QFilter("yrpg_date", "<=", compareDate);
		// Same newest-at-or-before lookup as the day snapshot, against the month-back cutoff.
		DataSet dsLastMonthdayId = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_saledailybill_v2", "id", new QFilter[]{dateFilter}, "yrpg_date desc", 1);
		Long lastMonthDayId = 0L;
		if (!dsLastMonthdayId.isEmpty()){
			lastMonthDayId = dsLastMonthdayId.next().getLong("id");
		}
		dsLastMonthdayId.close();

		// Entry rows of the month-back bill, under the caller's aliases.
		DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_saledailybill_v2", selectField, new QFilter[]{new QFilter("id", "=", lastMonthDayId)}, null);
		return ds;
	}

	//需两次join分别对应昨日快照和上月同日快照
	//对比医院和平台的累计，环比，同比增长率计算
	public DataSet compareHBDataSet(DataSet ds, DataSet day, DataSet month, int monthcount) {
		// Adds the QC totals as yrpg_year_acc_t, _b and _h, then joins yesterday's snapshot and
		// adds this period's revenue to each accumulation: QC kp 400 plus yrpg_sykpxssr_t 50 gives
		// 450. Daily change is (current revenue − snapshot amount) / monthindex, so (50 − 40) /
		// 200 = 0.05. Month ratios are current / month snapshot − 1, or 0 when the snapshot value
		// is 0, so 60 / 50 − 1 = 0.2. Accumulated rate is year_acc / (monthindex × monthcount), so
		// 450 / (150 × 3) = 1.0.
		ds = ds.leftJoin(ds_total_qc).on("org", "org")
				.select(new String[]{"org"
								,"monthindex_h","monthindex_b","monthindex_t"
								,"yrpg_sykpxse_h","yrpg_sykpxse_b","yrpg_sykpxse_t"
								,"yrpg_sykpxssr_h","yrpg_sykpxssr_b","yrpg_sykpxssr_t"
								,"yrpg_cxxssr_h","yrpg_cxxssr_b","yrpg_cxxssr_t"
								,"yrpg_cxxse_h","yrpg_cxxse_b","yrpg_cxxse_t"
								,"yrpg_rate_kp_t","yrpg_rate_kp_h","yrpg_rate_kp_b"
								,"yrpg_rate_cx_t","yrpg_rate_cx_h","yrpg_rate_cx_b"}
						, new String[]{"kp_amount yrpg_year_acc_t_kp", "cx_amount yrpg_year_acc_t_cx"})
				.finish()
				.leftJoin(ds_base_qc).on("org", "org")
				.select(new String[]{"org"
								,"monthindex_h","monthindex_b","monthindex_t"
								,"yrpg_sykpxse_h","yrpg_sykpxse_b","yrpg_sykpxse_t"
								,"yrpg_sykpxssr_h","yrpg_sykpxssr_b","yrpg_sykpxssr_t"
								,"yrpg_cxxssr_h","yrpg_cxxssr_b","yrpg_cxxssr_t"
								,"yrpg_cxxse_h","yrpg_cxxse_b","yrpg_cxxse_t"
								,"yrpg_rate_kp_t","yrpg_rate_kp_h","yrpg_rate_kp_b"
								,"yrpg_rate_cx_t","yrpg_rate_cx_h","yrpg_rate_cx_b"
								,"yrpg_year_acc_t_kp","yrpg_year_acc_t_cx"}
						, new String[]{"kp_amount yrpg_year_acc_b_kp", "cx_amount yrpg_year_acc_b_cx"})
				.finish()
				.leftJoin(ds_hospital_qc).on("org", "org")
				.select(new String[]{"org"
								,"monthindex_h","monthindex_b","monthindex_t"
								,"yrpg_sykpxse_h","yrpg_sykpxse_b","yrpg_sykpxse_t"
								,"yrpg_sykpxssr_h","yrpg_sykpxssr_b","yrpg_sykpxssr_t"
								,"yrpg_cxxssr_h","yrpg_cxxssr_b","yrpg_cxxssr_t"
								,"yrpg_cxxse_h","yrpg_cxxse_b","yrpg_cxxse_t"
								,"yrpg_rate_kp_t","yrpg_rate_kp_h","yrpg_rate_kp_b"
								,"yrpg_rate_cx_t","yrpg_rate_cx_h","yrpg_rate_cx_b"
								,"yrpg_year_acc_t_kp","yrpg_year_acc_t_cx"
								,"yrpg_year_acc_b_kp","yrpg_year_acc_b_cx"}
						, new String[]{"kp_amount yrpg_year_acc_h_kp", "cx_amount yrpg_year_acc_h_cx"})
				.finish()
				.leftJoin(day).on("org", "org")
				.select(new String[]{"org"
								,"monthindex_h","monthindex_b","monthindex_t"
								,"yrpg_sykpxse_h","yrpg_sykpxse_b","yrpg_sykpxse_t"
								,"yrpg_sykpxssr_h","yrpg_sykpxssr_b","yrpg_sykpxssr_t"
								,"yrpg_cxxssr_h","yrpg_cxxssr_b","yrpg_cxxssr_t"
								,"yrpg_cxxse_h","yrpg_cxxse_b","yrpg_cxxse_t"
								,"yrpg_rate_kp_t","yrpg_rate_kp_h","yrpg_rate_kp_b"
								,"yrpg_rate_cx_t","yrpg_rate_cx_h","yrpg_rate_cx_b"
								,"yrpg_year_acc_t_kp+yrpg_sykpxssr_t yrpg_year_acc_t_kp"
								,"yrpg_year_acc_t_cx+yrpg_cxxssr_t yrpg_year_acc_t_cx"
								,"yrpg_year_acc_h_kp+yrpg_sykpxssr_h yrpg_year_acc_h_kp"
								,"yrpg_year_acc_h_cx+yrpg_cxxssr_h yrpg_year_acc_h_cx"
								,"yrpg_year_acc_b_kp+yrpg_sykpxssr_b yrpg_year_acc_b_kp"
								,"yrpg_year_acc_b_cx+yrpg_cxxssr_b yrpg_year_acc_b_cx"
						}
						, new String[]{"yrpg_amount_t_kp yrpg_amount_t_kp_d", "yrpg_amount_t_cx yrpg_amount_t_cx_d","yrpg_amount_h_kp yrpg_amount_h_kp_d","yrpg_amount_h_cx yrpg_amount_h_cx_d","yrpg_amount_b_kp yrpg_amount_b_kp_d","yrpg_amount_b_cx yrpg_amount_b_cx_d"})
				.finish()
				.select(new String[]{"org"
						,"monthindex_h","monthindex_b","monthindex_t"
						,"yrpg_sykpxse_h","yrpg_sykpxse_b","yrpg_sykpxse_t"
						,"yrpg_sykpxssr_h","yrpg_sykpxssr_b","yrpg_sykpxssr_t"
						,"yrpg_cxxssr_h","yrpg_cxxssr_b","yrpg_cxxssr_t"
						,"yrpg_cxxse_h","yrpg_cxxse_b","yrpg_cxxse_t"
						,"(yrpg_sykpxssr_t-yrpg_amount_t_kp_d)/monthindex_t yrpg_compare_t_y_kp"
						,"(yrpg_sykpxssr_h-yrpg_amount_h_kp_d)/monthindex_h yrpg_compare_h_y_kp"
						,"(yrpg_sykpxssr_b-yrpg_amount_b_kp_d)/monthindex_b yrpg_compare_b_y_kp"
						,"(yrpg_cxxssr_t-yrpg_amount_t_cx_d)/monthindex_t yrpg_compare_t_y_cx"
						,"(yrpg_cxxssr_h-yrpg_amount_h_cx_d)/monthindex_h yrpg_compare_h_y_cx"
						,"(yrpg_cxxssr_b-yrpg_amount_b_cx_d)/monthindex_b yrpg_compare_b_y_cx"
						,"yrpg_rate_kp_t","yrpg_rate_kp_h","yrpg_rate_kp_b"
						,"yrpg_rate_cx_t","yrpg_rate_cx_h","yrpg_rate_cx_b"
						,"yrpg_year_acc_t_kp","yrpg_year_acc_t_cx"
						,"yrpg_year_acc_h_kp","yrpg_year_acc_h_cx"
						,"yrpg_year_acc_b_kp","yrpg_year_acc_b_cx"
				})
				.leftJoin(month).on("org", "org")
				.select(new String[]{"org"
								,"monthindex_h","monthindex_b","monthindex_t"
								,"yrpg_sykpxse_h","yrpg_sykpxse_b","yrpg_sykpxse_t"
								,"yrpg_sykpxssr_h","yrpg_sykpxssr_b","yrpg_sykpxssr_t"
								,"yrpg_cxxssr_h","yrpg_cxxssr_b","yrpg_cxxssr_t"
								,"yrpg_cxxse_h","yrpg_cxxse_b","yrpg_cxxse_t"
								,"yrpg_compare_t_y_kp","yrpg_compare_h_y_kp","yrpg_compare_b_y_kp"
								,"yrpg_compare_t_y_cx","yrpg_compare_h_y_cx","yrpg_compare_b_y_cx"
								,"yrpg_rate_kp_t","yrpg_rate_kp_h","yrpg_rate_kp_b"
								,"yrpg_rate_cx_t","yrpg_rate_cx_h","yrpg_rate_cx_b"
								,"yrpg_year_acc_t_kp","yrpg_year_acc_t_cx"
								,"yrpg_year_acc_h_kp","yrpg_year_acc_h_cx"
								,"yrpg_year_acc_b_kp","yrpg_year_acc_b_cx"}
						, new String[]{"yrpg_amount_t_kp yrpg_amount_t_kp_m", "yrpg_amount_t_cx yrpg_amount_t_cx_m","yrpg_amount_t_kp_x yrpg_amount_t_kp_x_m", "yrpg_amount_t_cx_x yrpg_amount_t_cx_x_m"
								,"yrpg_amount_h_kp yrpg_amount_h_kp_m", "yrpg_amount_h_cx yrpg_amount_h_cx_m","yrpg_amount_h_kp_x yrpg_amount_h_kp_x_m", "yrpg_amount_h_cx_x yrpg_amount_h_cx_x_m"
								,"yrpg_amount_b_kp yrpg_amount_b_kp_m", "yrpg_amount_b_cx yrpg_amount_b_cx_m","yrpg_amount_b_kp_x yrpg_amount_b_kp_x_m", "yrpg_amount_b_cx_x yrpg_amount_b_cx_x_m"}
				)
				.finish()
				.select(new String[]{"org"
								,"monthindex_h","monthindex_b","monthindex_t"
								,"yrpg_sykpxse_h","yrpg_sykpxse_b","yrpg_sykpxse_t"
								,"yrpg_sykpxssr_h","yrpg_sykpxssr_b","yrpg_sykpxssr_t"
								,"yrpg_cxxssr_h","yrpg_cxxssr_b","yrpg_cxxssr_t"
								,"yrpg_cxxse_h","yrpg_cxxse_b","yrpg_cxxse_t"
								,"case when yrpg_amount_t_kp_m=0 then 0 else (yrpg_sykpxssr_t/yrpg_amount_t_kp_m-1) end yrpg_compare_t_lm_kp"
								,"case when yrpg_amount_h_kp_m=0 then 0 else (yrpg_sykpxssr_h/yrpg_amount_h_kp_m-1) end yrpg_compare_h_lm_kp"
								,"case when yrpg_amount_b_kp_m=0 then 0 else (yrpg_sykpxssr_b/yrpg_amount_b_kp_m-1) end yrpg_compare_b_lm_kp"
								,"case when yrpg_amount_t_cx_m=0 then 0 else (yrpg_cxxssr_t/yrpg_amount_t_cx_m-1) end yrpg_compare_t_lm_cx"
								,"case when yrpg_amount_h_cx_m=0 then 0 else (yrpg_cxxssr_h/yrpg_amount_h_cx_m-1) end yrpg_compare_h_lm_cx"
								,"case when yrpg_amount_b_cx_m=0 then 0 else (yrpg_cxxssr_b/yrpg_amount_b_cx_m-1) end yrpg_compare_b_lm_cx"
								,"case when yrpg_amount_t_kp_x_m=0 then 0 else (yrpg_sykpxse_t/yrpg_amount_t_kp_x_m-1) end yrpg_compare_t_lm_kp_x"
								,"case when yrpg_amount_h_kp_x_m=0 then 0 else (yrpg_sykpxse_h/yrpg_amount_h_kp_x_m-1) end yrpg_compare_h_lm_kp_x"
								,"case when yrpg_amount_b_kp_x_m=0 then 0 else (yrpg_sykpxse_b/yrpg_amount_b_kp_x_m-1) end yrpg_compare_b_lm_kp_x"
								,"case when yrpg_amount_t_cx_x_m=0 then 0 else (yrpg_cxxse_t/yrpg_amount_t_cx_x_m-1) end yrpg_compare_t_lm_cx_x"
								,"case when yrpg_amount_h_cx_x_m=0 then 0 else (yrpg_cxxse_h/yrpg_amount_h_cx_x_m-1) end yrpg_compare_h_lm_cx_x"
								,"case when yrpg_amount_b_cx_x_m=0 then 0 else (yrpg_cxxse_b/yrpg_amount_b_cx_x_m-1) end yrpg_compare_b_lm_cx_x"
								,"yrpg_compare_t_y_kp","yrpg_compare_h_y_kp","yrpg_compare_b_y_kp"
								,"yrpg_compare_t_y_cx","yrpg_compare_h_y_cx","yrpg_compare_b_y_cx"
								,"yrpg_rate_kp_t","yrpg_rate_kp_h","yrpg_rate_kp_b"
								,"yrpg_rate_cx_t","yrpg_rate_cx_h","yrpg_rate_cx_b"
								,"yrpg_year_acc_t_kp","yrpg_year_acc_t_cx"
								,"yrpg_year_acc_h_kp","yrpg_year_acc_h_cx"
								,"yrpg_year_acc_b_kp","yrpg_year_acc_b_cx"
								,"yrpg_year_acc_t_kp/(monthindex_t*"+monthcount+") yrpg_accrate_t_kp","yrpg_year_acc_h_kp/(monthindex_h*"+monthcount+") yrpg_accrate_h_kp","yrpg_year_acc_b_kp/(monthindex_b*"+monthcount+") yrpg_accrate_b_kp"
								,"yrpg_year_acc_t_cx/(monthindex_t*"+monthcount+") yrpg_accrate_t_cx","yrpg_year_acc_h_cx/(monthindex_h*"+monthcount+") yrpg_accrate_h_cx","yrpg_year_acc_b_cx/(monthindex_b*"+monthcount+") yrpg_accrate_b_cx"
						}
				)
				.select(new String[]{"org"
						,"monthindex_h","monthindex_b","monthindex_t"
						,"yrpg_sykpxse_h yrpg_amount_h_kp_x","yrpg_sykpxse_b yrpg_amount_b_kp_x","yrpg_sykpxse_t yrpg_amount_t_kp_x"
						,"yrpg_sykpxssr_h yrpg_amount_h_kp","yrpg_sykpxssr_b yrpg_amount_b_kp","yrpg_sykpxssr_t yrpg_amount_t_kp"
						,"yrpg_cxxssr_h yrpg_amount_h_cx","yrpg_cxxssr_b yrpg_amount_b_cx","yrpg_cxxssr_t yrpg_amount_t_cx"
						,"yrpg_cxxse_h yrpg_amount_h_cx_x","yrpg_cxxse_b yrpg_amount_b_cx_x","yrpg_cxxse_t yrpg_amount_t_cx_x"
						,"yrpg_compare_t_lm_kp","yrpg_compare_t_lm_cx","yrpg_compare_t_lm_kp_x","yrpg_compare_t_lm_cx_x"
						,"yrpg_compare_h_lm_kp","yrpg_compare_h_lm_cx","yrpg_compare_h_lm_kp_x","yrpg_compare_h_lm_cx_x"
						,"yrpg_compare_b_lm_kp","yrpg_compare_b_lm_cx","yrpg_compare_b_lm_kp_x","yrpg_compare_b_lm_cx_x"
						,"yrpg_compare_t_y_kp","yrpg_compare_h_y_kp","yrpg_compare_b_y_kp"
						,"yrpg_compare_t_y_cx","yrpg_compare_h_y_cx","yrpg_compare_b_y_cx"
						,"yrpg_rate_kp_t","yrpg_rate_kp_h","yrpg_rate_kp_b"
						,"yrpg_rate_cx_t","yrpg_rate_cx_h","yrpg_rate_cx_b"
						,"yrpg_year_acc_t_kp","yrpg_year_acc_t_cx"
						,"yrpg_year_acc_h_kp","yrpg_year_acc_h_cx"
						,"yrpg_year_acc_b_kp","yrpg_year_acc_b_cx"
						,"yrpg_accrate_t_kp","yrpg_accrate_t_cx","yrpg_accrate_h_kp","yrpg_accrate_h_cx","yrpg_accrate_b_kp","yrpg_accrate_b_cx"
				})
		;
		// The last select renames the working names to the entry field names: for each view,
		// yrpg_sykpxse becomes amount_kp_x, yrpg_sykpxssr becomes amount_kp, yrpg_cxxssr becomes
		// amount_cx and yrpg_cxxse becomes amount_cx_x. Those are the columns later runs read from
		// snapshots. monthcount is spliced into the expression text as an integer.
		return ds;

	}

	//对比零售的累计，环比，同比增长率计算
	public DataSet compareRetailDataSet(DataSet ds, DataSet day, DataSet month, int monthcount) {
		//按销售区域和序号分组汇总，结果按序号排序
		DataSet ds_part = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_saledaily_retail", "yrpg_companynum org,yrpg_org part,yrpg_number range"
				, new QFilter[]{new QFilter("enable", "=", "1")}, null);
		// Starts from the enabled retail config rows and left-joins the current figures by company
		// org. Configured companies without sales stay with null amounts, and sales of companies
		// outside the config are dropped. part and range come from the config row.
		ds = ds_part.leftJoin(ds).on("org", "org").select(new String[]{"part", "range"}, new String[]{"org", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse"}).finish();
		// Adds retail QC by company org, then sums everything per part and range; two companies of
		// one part with revenue 3 and 5 give 8. Snapshots are joined on part against their stored
		// org, because part is what gets written as org. Day change, month ratios and accumulated
		// rate use the compareHBDataSet formulas, with year_acc = QC + current revenue, and rows
		// are ordered by range.
		ds = ds.leftJoin(ds_retail_qc).on("org", "org").select(new String[]{"part", "range", "org", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse"},
						new String[]{"kp_amount yrpg_year_acc_r_kp", "cx_amount yrpg_year_acc_r_cx"})
				.finish()//加上存量
				.groupBy(new String[]{"part", "range"}).sum("monthindex").sum("yrpg_sykpxse").sum("yrpg_sykpxssr").sum("yrpg_cxxssr").sum("yrpg_cxxse").sum("yrpg_year_acc_r_kp").sum("yrpg_year_acc_r_cx")
				.finish()
				.leftJoin(day).on("part", "org")
				.select(new String[]{"part", "range", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse"
								, "yrpg_year_acc_r_kp", "yrpg_year_acc_r_cx"}
						, new String[]{"yrpg_amount_r_kp yrpg_amount_r_kp_d", "yrpg_amount_r_cx yrpg_amount_r_cx_d"})
				.finish()
				.select(new String[]{"part", "range", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse"
						, "yrpg_amount_r_kp_d", "yrpg_amount_r_cx_d", "yrpg_year_acc_r_kp", "yrpg_year_acc_r_cx"})
				.leftJoin(month).on("part", "org")
				.select(new String[]{"part", "range", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse"
								, "yrpg_amount_r_kp_d", "yrpg_amount_r_cx_d", "yrpg_year_acc_r_kp", "yrpg_year_acc_r_cx"}
						, new String[]{"yrpg_amount_r_kp yrpg_amount_r_kp_m", "yrpg_amount_r_cx yrpg_amount_r_cx_m", "yrpg_amount_r_kp_x yrpg_amount_r_kp_x_m", "yrpg_amount_r_cx_x yrpg_amount_r_cx_x_m"})
				.finish()
				.select(new String[]{"part", "range", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse"
						, "yrpg_amount_r_kp_d", "yrpg_amount_r_cx_d", "yrpg_amount_r_kp_m", "yrpg_amount_r_cx_m", "yrpg_amount_r_kp_x_m", "yrpg_amount_r_cx_x_m", "yrpg_year_acc_r_kp", "yrpg_year_acc_r_cx"})
				.select(new String[]{"part org", "range", "monthindex", "yrpg_sykpxssr yrpg_amount_r_kp", "yrpg_cxxssr yrpg_amount_r_cx", "yrpg_cxxse yrpg_amount_r_cx_x", "yrpg_sykpxse yrpg_amount_r_kp_x"
						, "case when yrpg_amount_r_kp_m=0 then 0 else (yrpg_sykpxssr/yrpg_amount_r_kp_m-1) end yrpg_compare_r_lm_kp"
						, "case when yrpg_amount_r_cx_m=0 then 0 else (yrpg_cxxssr/yrpg_amount_r_cx_m-1) end yrpg_compare_r_lm_cx"
						, "case when yrpg_amount_r_kp_x_m=0 then 0 else (yrpg_sykpxse/yrpg_amount_r_kp_x_m-1) end yrpg_compare_r_lm_kp_x"
						, "case when yrpg_amount_r_cx_x_m=0 then 0 else (yrpg_cxxse/yrpg_amount_r_cx_x_m-1) end yrpg_compare_r_lm_cx_x"
						, "(yrpg_sykpxssr-yrpg_amount_r_kp_d)/monthindex yrpg_compare_r_y_kp"
						, "(yrpg_cxxssr-yrpg_amount_r_cx_d)/monthindex yrpg_compare_r_y_cx"
						, "yrpg_sykpxssr/monthindex yrpg_rate_kp_r"
						, "yrpg_cxxssr/monthindex yrpg_rate_cx_r"
						, "(yrpg_year_acc_r_kp+yrpg_sykpxssr) yrpg_year_acc_r_kp"
						, "(yrpg_year_acc_r_cx+yrpg_cxxssr) yrpg_year_acc_r_cx"
						, "(yrpg_year_acc_r_kp+yrpg_sykpxssr)/(monthindex*" + monthcount + ") yrpg_accrate_r_kp"
						, "(yrpg_year_acc_r_cx+yrpg_cxxssr)/(monthindex*" + monthcount + ") yrpg_accrate_r_cx"})
				.orderBy(new String[]{"range asc"})
		;
		// The monthcount baked into the accumulated rate is the full periodHistory size.
		return ds;
	}

	//对比办事处的累计，环比，同比增长率计算
	public DataSet compareOfficeDataSet(DataSet ds, DataSet day, DataSet month, int monthcount) {
		// Joins the day and month snapshots on both org and office. It computes the daily change
		// (current − snapshot) / monthindex and the month ratios current / snapshot − 1 (0 when
		// the snapshot is 0), then renames to the office entry field names. There is no QC join
		// and no yearly accumulation.
		ds = ds.leftJoin(day).on("org", "org").on("office", "office")
				.select(new String[]{"org", "office", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse", "yrpg_rate_kp_o", "yrpg_rate_cx_o"}
						, new String[]{"yrpg_amount_o_kp yrpg_amount_o_kp_d", "yrpg_amount_o_cx yrpg_amount_o_cx_d"})
				.finish()
				.select(new String[]{"org", "office", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse"
						, "(yrpg_sykpxssr-yrpg_amount_o_kp_d)/monthindex yrpg_compare_o_y_kp"
						, "(yrpg_cxxssr-yrpg_amount_o_cx_d)/monthindex yrpg_compare_o_y_cx"
						, "yrpg_rate_kp_o", "yrpg_rate_cx_o"})
				.leftJoin(month).on("org", "org").on("office", "office")
				.select(new String[]{"org", "office", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse"
								, "yrpg_compare_o_y_kp", "yrpg_compare_o_y_cx", "yrpg_rate_kp_o", "yrpg_rate_cx_o"}
						, new String[]{"yrpg_amount_o_kp yrpg_amount_o_kp_m", "yrpg_amount_o_cx yrpg_amount_o_cx_m", "yrpg_amount_o_kp_x yrpg_amount_o_kp_x_m", "yrpg_amount_o_cx_x yrpg_amount_o_cx_x_m"})
				.finish()
				.select(new String[]{"org", "office", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse"
						, "case when yrpg_amount_o_kp_m=0 then 0 else (yrpg_sykpxssr/yrpg_amount_o_kp_m-1) end yrpg_compare_o_lm_kp"
						, "case when yrpg_amount_o_cx_m=0 then 0 else (yrpg_cxxssr/yrpg_amount_o_cx_m-1) end yrpg_compare_o_lm_cx"
						, "case when yrpg_amount_o_kp_x_m=0 then 0 else (yrpg_sykpxse/yrpg_amount_o_kp_x_m-1) end yrpg_compare_o_lm_kp_x"
						, "case when yrpg_amount_o_cx_x_m=0 then 0 else (yrpg_cxxse/yrpg_amount_o_cx_x_m-1) end yrpg_compare_o_lm_cx_x"
						, "yrpg_compare_o_y_kp", "yrpg_compare_o_y_cx"
						, "yrpg_rate_kp_o", "yrpg_rate_cx_o"})
				.select(new String[]{"org", "office", "monthindex"
						, "yrpg_sykpxssr yrpg_amount_o_kp", "yrpg_cxxssr yrpg_amount_o_cx","yrpg_cxxse yrpg_amount_o_cx_x","yrpg_sykpxse yrpg_amount_o_kp_x"
						, "yrpg_compare_o_lm_kp", "yrpg_compare_o_lm_cx","yrpg_compare_o_lm_kp_x","yrpg_compare_o_lm_cx_x"
						, "yrpg_compare_o_y_kp", "yrpg_compare_o_y_cx"
						, "yrpg_rate_kp_o","yrpg_rate_cx_o"
				})
		;
		return ds;
	}

	//开票及流向销售收入
	private DataSet getCommercialInvoicing(ArrayList saleteamlist, ArrayList periodid, String bill) {
		// Approved invoice bills of the listed teams and periods give salerevenueamount per bill
		// org, divided by 10000 at query time, so a stored revenue of 25000 becomes 2.5.
		QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
		//期间条件
		invoiceFilter.and("yrpg_period", "in", periodid);
		//单据类型为发票
		invoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_FP");
		//只汇总审核单据
		invoiceFilter.and("billstatus", "=", "C");
		String invoiceField = "yrpg_sale_revenue/10000 salerevenueamount ,org";
		DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, invoiceField, new QFilter[]{invoiceFilter}, null);
		//分组汇总
		invoiceDataSet = invoiceDataSet.groupBy(new String[]{"org"}).sum("salerevenueamount").finish();

		//流向
		QFilter lxinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
		//期间条件
		lxinvoiceFilter.and("yrpg_period", "in", periodid);
		//单据类型为流向
		lxinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_LX");
		//只汇总审核单据
		lxinvoiceFilter.and("billstatus", "=", "C");
		// Flow bills also carry customer provinces so their revenue can be credited to the org
		// mapped for that team and province, not to the bill's own org. The where keeps flow types
		// '1' and '2' with a non-zero team. The province is the upstream customer's when the
		// downstream province equals the literal or the org name matches a listed pattern, and the
		// downstream customer's otherwise.
		String lxinvoiceField = "yrpg_sale_revenue/10000 salerevenueamount,org,yrpg_sale_team_code,yrpg_sale_team_code.number yrpg_sales_team,org.name orgname,yrpg_ds_cust_name.province dsprovince,yrpg_us_cust_name,yrpg_us_cust_name.province usprovince,yrpg_flow_type";
		DataSet lxinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, lxinvoiceField, new QFilter[]{lxinvoiceFilter}, null);
		//根据省匹配组织并汇总
		lxinvoiceDataSet=lxinvoiceDataSet.where("(yrpg_flow_type = \'1\' or yrpg_flow_type = \'2\') and (yrpg_sale_team_code is not null and yrpg_sale_team_code != 0)")
				.select("salerevenueamount,org,yrpg_sales_team,case when (dsprovince = '中国' or orgname like '%京津零售%'" +
						" or orgname like '%闽赣零售%' or orgname like '%江苏零售%') then usprovince else dsprovince end province");

		// Distinct provinces and team numbers narrow the mapping query. A copy is read so
		// lxinvoiceDataSet can still be joined afterwards. Flow rows with no matching mapping row
		// get a null org and are summed together under it.
		Set<String> province = new HashSet<>();
		Set<String> saleTeamNumber = new HashSet<>();
		lxinvoiceDataSet.copy().forEach(r -> {
			province.add(r.getString("province"));
			saleTeamNumber.add(r.getString("yrpg_sales_team"));
		});

		//根据条件过滤业务组织信息
		DataSet orgRelDataSet = QueryServiceHelper.queryDataSet(this.getClass().toString(), "yrpg_exp_orgrelprovin",
				"yrpg_org rorg,yrpg_org.name rorgname,yrpg_saleteam.number rsaleteamnumber,yrpg_province.name rprovince",
				new QFilter[]{new QFilter("yrpg_saleteam.number", "in", saleTeamNumber),
						new QFilter("yrpg_province.name", "in", province)}, null);

		//匹配业务组织
		lxinvoiceDataSet = lxinvoiceDataSet.leftJoin(orgRelDataSet).on("yrpg_sales_team", "rsaleteamnumber").on("province", "rprovince")
				.select(new String[]{"salerevenueamount","rorg org"}).finish();
		//分组汇总
		lxinvoiceDataSet = lxinvoiceDataSet.groupBy(new String[]{"org"}).sum("salerevenueamount").finish().select("org,salerevenueamount lxsalerevenueamount");

		//两个数据集合并
		invoiceDataSet = invoiceDataSet.fullJoin(lxinvoiceDataSet).on("org", "org")
				.select(new String[]{"salerevenueamount", "org"}, new String[]{"lxsalerevenueamount", "org borg"}).finish();
		// The full join keeps orgs that have only invoice or only flow revenue, taking org from
		// whichever side has it. An org with flow revenue 4 and no invoices comes out with
		// salerevenueamount null and lxsalerevenueamount 4.
		invoiceDataSet = invoiceDataSet.select(new String[]{"salerevenueamount", "lxsalerevenueamount"
				, "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});
		return invoiceDataSet;
	}

	//销售收入
	private DataSet getSalesRevenue(ArrayList saleteamlist, ArrayList periodid, String bill) {
		// Gross invoice and flow amounts for the listed teams and periods, invoices per bill org
		// and flows per mapped org, all divided by 10000.
		QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
		//期间条件
		invoiceFilter.and("yrpg_period", "in", periodid);
		//单据类型为发票
		invoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_FP");
		//只汇总审核单据
		invoiceFilter.and("billstatus", "=", "C");
		// Order types SO and YB go to posgrossamount and any other type to neggrossamount. An SO
		// row of 30000 and a row of another type at −10000 give pos 3, neg −1 and nowmonthamount
		// 2.
		String invoiceField = "case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_amount1/10000 else 0 end as posgrossamount, case when yrpg_ordertype!='SO'" +
				" and  yrpg_ordertype!='YB' then yrpg_amount1/10000 else 0 end as neggrossamount,org";
		DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, invoiceField, new QFilter[]{invoiceFilter}, null);
		invoiceDataSet = invoiceDataSet.select(new String[]{"posgrossamount", "neggrossamount"
				, "posgrossamount+neggrossamount nowmonthamount", "org"});
		invoiceDataSet = invoiceDataSet.groupBy(new String[]{"org"}).sum("posgrossamount").sum("neggrossamount").
				sum("nowmonthamount").finish();

		//流向
		QFilter lxFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
		lxFilter.and("yrpg_period", "in", periodid);
		lxFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_LX");
		lxFilter.and("billstatus", "=", "C");
		// Flow amount is quantity × price1 / 10000, positive quantities to pos and negative ones
		// to neg. Qty 200 at price1 50 gives 1.0, qty −20 at 50 gives −0.1, and zero quantity
		// counts in neither.
		String lxField = "yrpg_price1,case when yrpg_qty>0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as posgrossamount, case when yrpg_qty<0 then (yrpg_qty*yrpg_price1)/10000" +
				" else 0 end as neggrossamount,org,yrpg_sale_team_code,yrpg_sale_team_code.number yrpg_sales_team,org.name orgname,yrpg_ds_cust_name.province dsprovince,yrpg_us_cust_name,yrpg_us_cust_name.province usprovince,yrpg_flow_type";
		DataSet lxDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, lxField, new QFilter[]{lxFilter}, null);

		//根据省匹配组织并汇总
		lxDataSet=lxDataSet.where("(yrpg_flow_type = \'1\' or yrpg_flow_type = \'2\') and (yrpg_sale_team_code is not null and yrpg_sale_team_code != 0)")
				.select("yrpg_price1,posgrossamount, neggrossamount,org,yrpg_sales_team,case when (dsprovince = '中国' or orgname like '%京津零售%'" +
						" or orgname like '%闽赣零售%' or orgname like '%江苏零售%') then usprovince else dsprovince end province");


		Set<String> province = new HashSet<>();
		Set<String> saleTeamNumber = new HashSet<>();
		// Same province and team collection as in getCommercialInvoicing, read from a copy so
		// lxDataSet can be joined afterwards.
		lxDataSet.copy().forEach(r -> {
			province.add(r.getString("province"));
			saleTeamNumber.add(r.getString("yrpg_sales_team"));
		});

		//根据条件过滤业务组织信息
		DataSet orgRelDataSet = QueryServiceHelper.queryDataSet(this.getClass().toString(), "yrpg_exp_orgrelprovin",
				"yrpg_org rorg,yrpg_org.name rorgname,yrpg_saleteam.number rsaleteamnumber,yrpg_province.name rprovince",
				new QFilter[]{new QFilter("yrpg_saleteam.number", "in", saleTeamNumber),
						new QFilter("yrpg_province.name", "in", province)}, null);

		//匹配业务组织org
		lxDataSet = lxDataSet.leftJoin(orgRelDataSet).on("yrpg_sales_team", "rsaleteamnumber").on("province", "rprovince")
				.select(new String[]{"yrpg_price1", "posgrossamount", "neggrossamount","rorg org"}).finish();

		// nowmonthamount is recomputed after the mapping and then summed per mapped org, so
		// unmapped flow rows fall into a null-org group.
		lxDataSet = lxDataSet.select(new String[]{"posgrossamount", "neggrossamount", "posgrossamount+neggrossamount as nowmonthamount", "org"});
		lxDataSet = lxDataSet.groupBy(new String[]{"org"}).sum("posgrossamount").sum("neggrossamount").sum("nowmonthamount").finish();

		// Flow columns take the rev prefix, and org is coalesced so orgs with only one kind of
		// bill are kept.
		invoiceDataSet = invoiceDataSet.fullJoin(lxDataSet).on("org", "org")
				.select(new String[]{"org", "posgrossamount", "neggrossamount", "nowmonthamount"}, new String[]{"org borg", "posgrossamount revposgrossamount" +
						"", "neggrossamount revneggrossamount", "nowmonthamount revnowmonthamount"}).finish();
		invoiceDataSet = invoiceDataSet.select(new String[]{"CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org", "posgrossamount", "neggrossamount", "nowmonthamount", "revposgrossamount", "revneggrossamount", "revnowmonthamount"});
		return invoiceDataSet;
	}

	//调整
	private DataSet getAjustInvoicing(ArrayList saleteamlist, ArrayList periodid, String bill) {
		// Approved adjustment bills, split by yrpg_adjust_type into eight amounts, each divided by
		// 10000: 04 adjustamount, 08 lastadjustamount, 01 lxadjustamount, 07 lxlastadjustamount,
		// 05 actadjustamount, 06 actlastadjustamount, 02 lxactadjustamount, 03
		// lxactlastadjustamount.
		QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
		//期间条件
		invoiceFilter.and("yrpg_period", "in", periodid);
		//单据类型为调整单
		invoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
		invoiceFilter.and("yrpg_adjust_type", "=", "04");
		invoiceFilter.and("billstatus", "=", "C");
		String invoiceField = "yrpg_adjust_amount/10000 adjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
		DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, invoiceField, new QFilter[]{invoiceFilter}, null);
		//分组汇总
		invoiceDataSet = invoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code", "org"}).sum("adjustamount").finish();
		QFilter lastinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
		//期间条件
		lastinvoiceFilter.and("yrpg_period", "in", periodid);
		//单据类型为调整单
		lastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
		lastinvoiceFilter.and("yrpg_adjust_type", "=", "08");
		lastinvoiceFilter.and("billstatus", "=", "C");
		String lastinvoiceField = "yrpg_adjust_amount/10000 lastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
		DataSet lastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, lastinvoiceField, new QFilter[]{lastinvoiceFilter}, null);
		//分组汇总
		lastinvoiceDataSet = lastinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code", "org"}).sum("lastadjustamount").finish();
		// Each pair of types is grouped and full-joined on team and org, so a team and org pair
		// with only one of the two types still appears. Its team and org are coalesced from
		// whichever side holds them.
		invoiceDataSet = invoiceDataSet.fullJoin(lastinvoiceDataSet).on("yrpg_sale_team_code", "yrpg_sale_team_code").on("org", "org")
				.select(new String[]{"adjustamount", "yrpg_sale_team_code", "org"}
						, new String[]{"lastadjustamount", "org borg", "yrpg_sale_team_code saleteam"}).finish();
		invoiceDataSet = invoiceDataSet.select(new String[]{"adjustamount", "lastadjustamount"
				, "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code"
				, "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"})
				.groupBy(new String[]{"org"}).sum("adjustamount").sum("lastadjustamount").finish();

		//流向
		QFilter lxinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
		//期间条件
		lxinvoiceFilter.and("yrpg_period", "in", periodid);
		//单据类型为调整单
		lxinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
		lxinvoiceFilter.and("yrpg_adjust_type", "=", "01");
		lxinvoiceFilter.and("billstatus", "=", "C");
		String lxinvoiceField = "yrpg_adjust_amount/10000 lxadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
		DataSet lxinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, lxinvoiceField, new QFilter[]{lxinvoiceFilter}, null);
		//分组汇总
		lxinvoiceDataSet = lxinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code", "org"}).sum("lxadjustamount").finish();
		QFilter lxlastinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
		//期间条件
		lxlastinvoiceFilter.and("yrpg_period", "in", periodid);
		//单据类型为调整单
		lxlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
		lxlastinvoiceFilter.and("yrpg_adjust_type", "=", "07");
		lxlastinvoiceFilter.and("billstatus", "=", "C");
		String lxlastinvoiceField = "yrpg_adjust_amount/10000 lxlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
		DataSet lxlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, lxlastinvoiceField, new QFilter[]{lxlastinvoiceFilter}, null);
		//分组汇总
		lxlastinvoiceDataSet = lxlastinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code", "org"}).sum("lxlastadjustamount").finish();
		lxinvoiceDataSet = lxinvoiceDataSet.fullJoin(lxlastinvoiceDataSet).on("yrpg_sale_team_code", "yrpg_sale_team_code").on("org", "org")
				.select(new String[]{"lxadjustamount", "yrpg_sale_team_code", "org"}
						, new String[]{"lxlastadjustamount", "org borg", "yrpg_sale_team_code saleteam"}).finish();
		lxinvoiceDataSet = lxinvoiceDataSet.select(new String[]{"lxadjustamount", "lxlastadjustamount"
				, "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code"
				, "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"})
				.groupBy(new String[]{"org"}).sum("lxadjustamount").sum("lxlastadjustamount").finish();
		// The pairs are combined with full joins on org alone, carrying org forward by coalescing.
		// The team column is not kept from this point on.
		invoiceDataSet = invoiceDataSet.fullJoin(lxinvoiceDataSet).on("org", "org")
				.select(new String[]{"adjustamount", "lastadjustamount", "org"}
						, new String[]{"lxadjustamount", "lxlastadjustamount", "org borg"}).finish();

		invoiceDataSet = invoiceDataSet.select(new String[]{"adjustamount", "lastadjustamount", "lxadjustamount", "lxlastadjustamount"
				, "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

		//兑现前年
		QFilter actinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
		//期间条件
		actinvoiceFilter.and("yrpg_period", "in", periodid);
		//单据类型为调整单
		actinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
		actinvoiceFilter.and("yrpg_adjust_type", "=", "05");
		actinvoiceFilter.and("billstatus", "=", "C");
		String actinvoiceField = "yrpg_adjust_amount/10000 actadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
		DataSet actinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, actinvoiceField, new QFilter[]{actinvoiceFilter}, null);
		//分组汇总
		actinvoiceDataSet = actinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code", "org"}).sum("actadjustamount").finish();

		QFilter actlastinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
		//期间条件
		actlastinvoiceFilter.and("yrpg_period", "in", periodid);
		//单据类型为调整单
		actlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
		actlastinvoiceFilter.and("yrpg_adjust_type", "=", "06");
		actlastinvoiceFilter.and("billstatus", "=", "C");
		String actlastinvoiceField = "yrpg_adjust_amount/10000 actlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
		DataSet actlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, actlastinvoiceField, new QFilter[]{actlastinvoiceFilter}, null);
		//分组汇总
		actlastinvoiceDataSet = actlastinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code", "org"}).sum("actlastadjustamount").finish();
		actinvoiceDataSet = actinvoiceDataSet.fullJoin(actlastinvoiceDataSet).on("yrpg_sale_team_code", "yrpg_sale_team_code").on("org", "org")
				.select(new String[]{"actadjustamount", "yrpg_sale_team_code", "org"},
						new String[]{"actlastadjustamount", "org borg", "yrpg_sale_team_code saleteam"}).finish();
		actinvoiceDataSet = actinvoiceDataSet.select(new String[]{"actadjustamount", "actlastadjustamount"
				, "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code"
				, "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"})
				.groupBy(new String[]{"org"}).sum("actadjustamount").sum("actlastadjustamount").finish();
		// Adds the 05/06 pair on org, the same coalescing as the step before.
		invoiceDataSet = invoiceDataSet.fullJoin(actinvoiceDataSet).on("org", "org")
				.select(new String[]{"adjustamount", "lastadjustamount", "lxadjustamount", "lxlastadjustamount", "org"}
						, new String[]{"actadjustamount", "actlastadjustamount", "org borg"}).finish();
		invoiceDataSet = invoiceDataSet.select(new String[]{"adjustamount", "lastadjustamount", "lxadjustamount", "lxlastadjustamount"
				, "actadjustamount", "actlastadjustamount"
				, "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

		//兑现流向
		QFilter lxactinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
		//期间条件
		lxactinvoiceFilter.and("yrpg_period", "in", periodid);
		//单据类型为调整单
		lxactinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
		lxactinvoiceFilter.and("yrpg_adjust_type", "=", "02");
		lxactinvoiceFilter.and("billstatus", "=", "C");
		String lxactinvoiceField = "yrpg_adjust_amount/10000 lxactadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
		DataSet lxactinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, lxactinvoiceField, new QFilter[]{lxactinvoiceFilter}, null);
		//分组汇总
		lxactinvoiceDataSet = lxactinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code", "org"}).sum("lxactadjustamount").finish();

		QFilter lxactlastinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
		//期间条件
		lxactlastinvoiceFilter.and("yrpg_period", "in", periodid);
		//单据类型为调整单
		lxactlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
		lxactlastinvoiceFilter.and("yrpg_adjust_type", "=", "03");
		lxactlastinvoiceFilter.and("billstatus", "=", "C");
		String lxactlastinvoiceField = "yrpg_adjust_amount/10000 lxactlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
		DataSet lxactlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, lxactlastinvoiceField, new QFilter[]{lxactlastinvoiceFilter}, null);
		//分组汇总
		lxactlastinvoiceDataSet = lxactlastinvoiceDataSet.groupBy(new String[]{"yrpg_sale_team_code", "org"}).sum("lxactlastadjustamount").finish();
		lxactinvoiceDataSet = lxactinvoiceDataSet.fullJoin(lxactlastinvoiceDataSet).on("yrpg_sale_team_code", "yrpg_sale_team_code").on("org", "org")
				.select(new String[]{"lxactadjustamount", "yrpg_sale_team_code", "org"}
						, new String[]{"lxactlastadjustamount", "org borg", "yrpg_sale_team_code saleteam"}).finish();
		lxactinvoiceDataSet = lxactinvoiceDataSet.select(new String[]{"lxactadjustamount", "lxactlastadjustamount"
				, "CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code" +
				"  END AS yrpg_sale_team_code"
				, "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"})
				.groupBy(new String[]{"org"}).sum("lxactadjustamount").sum("lxactlastadjustamount").finish();
		// Adds the 02/03 pair on org, completing the eight columns.
		invoiceDataSet = invoiceDataSet.fullJoin(lxactinvoiceDataSet).on("org", "org")
				.select(new String[]{"adjustamount", "lastadjustamount", "lxadjustamount", "lxlastadjustamount"
						, "actadjustamount", "actlastadjustamount", "org"}
						, new String[]{"lxactadjustamount", "lxactlastadjustamount", "org borg"}).finish();
		invoiceDataSet = invoiceDataSet.select(new String[]{"adjustamount", "lastadjustamount"
				, "lxadjustamount", "lxlastadjustamount", "actadjustamount", "actlastadjustamount"
				, "lxactadjustamount", "lxactlastadjustamount"
				, "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});
		// Returns org plus the eight adjustment columns read by the formulas in getDataSet and
		// getDataSetZYDS.
		return invoiceDataSet;
	}


	//办事处 - 开票及流向销售收入
	private DataSet getCommercialInvoicingByOffice(ArrayList saleteamlist, ArrayList periodid, String bill) {
		// Office version of the invoice and flow revenue: both are summed per the bill's own org
		// and office code, without the province mapping.
		QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
		//期间条件
		invoiceFilter.and("yrpg_period", "in", periodid);
		//单据类型为发票
		invoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_FP");
		//只汇总审核单据
		invoiceFilter.and("billstatus", "=", "C");
		String invoiceField = "yrpg_sale_revenue/10000 salerevenueamount,org,yrpg_office_code office";
		DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, invoiceField, new QFilter[]{invoiceFilter}, null);
		//分组汇总
		invoiceDataSet = invoiceDataSet.groupBy(new String[]{"org", "office"}).sum("salerevenueamount").finish();

		//流向
		QFilter lxinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
		//期间条件
		lxinvoiceFilter.and("yrpg_period", "in", periodid);
		//单据类型为流向
		lxinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_LX");
		//只汇总审核单据
		lxinvoiceFilter.and("billstatus", "=", "C");
		String lxinvoiceField = "yrpg_sale_revenue/10000 salerevenueamount,org,yrpg_office_code office";
		DataSet lxinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, lxinvoiceField, new QFilter[]{lxinvoiceFilter}, null);
		//分组汇总
		lxinvoiceDataSet = lxinvoiceDataSet.groupBy(new String[]{"org", "office"}).sum("salerevenueamount").finish().select(new String[]{"org", "office", "salerevenueamount"});
		// Full join on org and office. Both keys are coalesced so pairs with only invoice or only
		// flow revenue are kept.
		invoiceDataSet = invoiceDataSet.fullJoin(lxinvoiceDataSet).on("org", "org").on("office", "office")
				.select(new String[]{"salerevenueamount", "org", "office"}
						, new String[]{"salerevenueamount lxsalerevenueamount", "org borg", "office boffice"}).finish();
		invoiceDataSet = invoiceDataSet.select(new String[]{"salerevenueamount", "lxsalerevenueamount"
				, "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
				, "CASE  WHEN office IS NULL THEN boffice ELSE office END AS office"});
		return invoiceDataSet;
	}

	//办事处 - 销售收入
	private DataSet getSalesRevenueByOffice(ArrayList saleteamlist, ArrayList periodid, String bill) {
		// Office version of the gross amounts, with the same order-type and quantity splits as
		// getSalesRevenue, grouped by org and office.
		QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
		//期间条件
		invoiceFilter.and("yrpg_period", "in", periodid);
		//单据类型为发票
		invoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_FP");
		//只汇总审核单据
		invoiceFilter.and("billstatus", "=", "C");
		String invoiceField = "case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_amount1/10000 else 0 end as posgrossamount, case when yrpg_ordertype!='SO' and  yrpg_ordertype!='YB' then yrpg_amount1/10000 else 0 end as" +
				" neggrossamount,org,yrpg_office_code office";
		DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, invoiceField, new QFilter[]{invoiceFilter}, null);
		invoiceDataSet = invoiceDataSet.select(new String[]{"posgrossamount", "neggrossamount", "posgrossamount+neggrossamount nowmonthamount", "org", "office"});
		//分组汇总
		invoiceDataSet = invoiceDataSet.groupBy(new String[]{"org", "office"}).sum("posgrossamount").sum("neggrossamount").
				sum("nowmonthamount").finish();

		//流向
		QFilter lxFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
		lxFilter.and("yrpg_period", "in", periodid);
		lxFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_copy_LX");
		lxFilter.and("billstatus", "=", "C");
		String lxField = "yrpg_price1,case when yrpg_qty>0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as posgrossamount, case when yrpg_qty<0 then (yrpg_qty*yrpg_price1)/10000" +
				" else 0 end as neggrossamount,org,yrpg_office_code office";
		DataSet lxDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, lxField, new QFilter[]{lxFilter}, null);
		lxDataSet = lxDataSet.select(new String[]{"posgrossamount", "neggrossamount", "posgrossamount+neggrossamount as nowmonthamount", "org", "office"});
		//分组汇总
		lxDataSet = lxDataSet.groupBy(new String[]{"org", "office"}).sum("posgrossamount").sum("neggrossamount").sum("nowmonthamount").finish();

		//两个数据合并
		invoiceDataSet = invoiceDataSet.fullJoin(lxDataSet).on("org", "org").on("office", "office")
				.select(new String[]{"org", "office", "posgrossamount", "neggrossamount", "nowmonthamount"}
						, new String[]{"org borg", "office boffice", "posgrossamount revposgrossamount",
								"neggrossamount revneggrossamount", "nowmonthamount revnowmonthamount"}).finish();
		// Coalesces org and office from either side; flow amounts keep their rev prefix.
		invoiceDataSet = invoiceDataSet.select(new String[]{
				"CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
				, "CASE  WHEN office IS NULL THEN boffice  ELSE office  END AS office"
				, "posgrossamount", "neggrossamount", "nowmonthamount"
				, "revposgrossamount", "revneggrossamount", "revnowmonthamount"});
		return invoiceDataSet;
	}

	//办事处 - 金额调整
	private DataSet getAjustInvoicingByOffice(ArrayList saleteamlist, ArrayList periodid, String bill) {
		// Office version of the adjustments, with the same type codes and columns as
		// getAjustInvoicing, grouped by office and org.
		QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
		//期间条件
		invoiceFilter.and("yrpg_period", "in", periodid);
		//单据类型为调整单
		invoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
		invoiceFilter.and("yrpg_adjust_type", "=", "04");
		invoiceFilter.and("billstatus", "=", "C");
		String invoiceField = "yrpg_adjust_amount/10000 adjustamount,org,yrpg_office_code office";
		DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, invoiceField, new QFilter[]{invoiceFilter}, null);
		//分组汇总
		invoiceDataSet = invoiceDataSet.groupBy(new String[]{"office","org"}).sum("adjustamount").finish();
		QFilter lastinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
		//期间条件
		lastinvoiceFilter.and("yrpg_period", "in", periodid);
		//单据类型为调整单
		lastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
		lastinvoiceFilter.and("yrpg_adjust_type", "=", "08");
		lastinvoiceFilter.and("billstatus", "=", "C");
		String lastinvoiceField = "yrpg_adjust_amount/10000 lastadjustamount,org,yrpg_office_code office";
		DataSet lastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, lastinvoiceField, new QFilter[]{lastinvoiceFilter}, null);
		//分组汇总
		lastinvoiceDataSet = lastinvoiceDataSet.groupBy(new String[]{"office","org"}).sum("lastadjustamount").finish();
		// Each pair is full-joined on office and org, with both keys coalesced.
		invoiceDataSet = invoiceDataSet.fullJoin(lastinvoiceDataSet).on("office", "office").on("org", "org")
				.select(new String[]{"adjustamount", "office", "org"}
						, new String[]{"lastadjustamount", "org borg", "office boffice"}).finish();
		invoiceDataSet = invoiceDataSet.select(new String[]{"adjustamount", "lastadjustamount"
				, "CASE  WHEN office IS NULL THEN boffice ELSE office  END AS office"
				, "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

		//流向
		QFilter lxinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
		//期间条件
		lxinvoiceFilter.and("yrpg_period", "in", periodid);
		//单据类型为调整单
		lxinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
		lxinvoiceFilter.and("yrpg_adjust_type", "=", "01");
		lxinvoiceFilter.and("billstatus", "=", "C");
		String lxinvoiceField = "yrpg_adjust_amount/10000 lxadjustamount,org,yrpg_office_code office";
		DataSet lxinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, lxinvoiceField, new QFilter[]{lxinvoiceFilter}, null);
		//分组汇总
		lxinvoiceDataSet = lxinvoiceDataSet.groupBy(new String[]{"office","org"}).sum("lxadjustamount").finish();
		QFilter lxlastinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
		//期间条件
		lxlastinvoiceFilter.and("yrpg_period", "in", periodid);
		//单据类型为调整单
		lxlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
		lxlastinvoiceFilter.and("yrpg_adjust_type", "=", "07");
		lxlastinvoiceFilter.and("billstatus", "=", "C");
		String lxlastinvoiceField = "yrpg_adjust_amount/10000 lxlastadjustamount,org,yrpg_office_code office";
		DataSet lxlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, lxlastinvoiceField, new QFilter[]{lxlastinvoiceFilter}, null);
		//分组汇总
		lxlastinvoiceDataSet = lxlastinvoiceDataSet.groupBy(new String[]{"office","org"}).sum("lxlastadjustamount").finish();
		lxinvoiceDataSet = lxinvoiceDataSet.fullJoin(lxlastinvoiceDataSet).on("office", "office").on("org", "org")
				.select(new String[]{"lxadjustamount", "office", "org"}
						, new String[]{"lxlastadjustamount", "org borg", "office boffice"}).finish();
		lxinvoiceDataSet = lxinvoiceDataSet.select(new String[]{"lxadjustamount", "lxlastadjustamount"
				, "CASE  WHEN office IS NULL THEN boffice  ELSE office  END AS office"
				, "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});

		// Combines the first two pairs on org and office.
		invoiceDataSet = invoiceDataSet.fullJoin(lxinvoiceDataSet).on("org", "org").on("office", "office")
				.select(new String[]{"adjustamount", "lastadjustamount", "org", "office"}
						, new String[]{"lxadjustamount", "lxlastadjustamount", "org borg", "office boffice"}).finish();

		invoiceDataSet = invoiceDataSet.select(new String[]{"adjustamount", "lastadjustamount", "lxadjustamount", "lxlastadjustamount"
				, "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
				, "CASE  WHEN office IS NULL THEN boffice ELSE office  END AS office"});

		//兑现前年
		QFilter actinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
		//期间条件
		actinvoiceFilter.and("yrpg_period", "in", periodid);
		//单据类型为调整单
		actinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
		actinvoiceFilter.and("yrpg_adjust_type", "=", "05");
		actinvoiceFilter.and("billstatus", "=", "C");
		String actinvoiceField = "yrpg_adjust_amount/10000 actadjustamount,org,yrpg_office_code office";
		DataSet actinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, actinvoiceField, new QFilter[]{actinvoiceFilter}, null);
		//分组汇总
		actinvoiceDataSet = actinvoiceDataSet.groupBy(new String[]{"office","org"}).sum("actadjustamount").finish();

		QFilter actlastinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
		//期间条件
		actlastinvoiceFilter.and("yrpg_period", "in", periodid);
		//单据类型为调整单
		actlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
		actlastinvoiceFilter.and("yrpg_adjust_type", "=", "06");
		actlastinvoiceFilter.and("billstatus", "=", "C");
		String actlastinvoiceField = "yrpg_adjust_amount/10000 actlastadjustamount,org,yrpg_office_code office";
		DataSet actlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, actlastinvoiceField, new QFilter[]{actlastinvoiceFilter}, null);
		//分组汇总
		actlastinvoiceDataSet = actlastinvoiceDataSet.groupBy(new String[]{"office","org"}).sum("actlastadjustamount").finish();
		actinvoiceDataSet = actinvoiceDataSet.fullJoin(actlastinvoiceDataSet).on("office", "office").on("org", "org")
				.select(new String[]{"actadjustamount", "office", "org"},
						new String[]{"actlastadjustamount", "org borg", "office boffice"}).finish();
		actinvoiceDataSet = actinvoiceDataSet.select(new String[]{"actadjustamount", "actlastadjustamount"
				, "CASE  WHEN office IS NULL THEN boffice  ELSE office  END AS office"
				, "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});
		// Adds the 05/06 pair on org and office.
		invoiceDataSet = invoiceDataSet.fullJoin(actinvoiceDataSet).on("org", "org").on("office", "office")
				.select(new String[]{"adjustamount", "lastadjustamount", "lxadjustamount", "lxlastadjustamount", "org","office"}
						, new String[]{"actadjustamount", "actlastadjustamount", "org borg", "office boffice"}).finish();
		invoiceDataSet = invoiceDataSet.select(new String[]{"adjustamount", "lastadjustamount", "lxadjustamount", "lxlastadjustamount"
				, "actadjustamount", "actlastadjustamount"
				, "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"
				, "CASE  WHEN office IS NULL THEN boffice ELSE office  END AS office"
		});

		//兑现流向
		QFilter lxactinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
		//期间条件
		lxactinvoiceFilter.and("yrpg_period", "in", periodid);
		//单据类型为调整单
		lxactinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
		lxactinvoiceFilter.and("yrpg_adjust_type", "=", "02");
		lxactinvoiceFilter.and("billstatus", "=", "C");
		String lxactinvoiceField = "yrpg_adjust_amount/10000 lxactadjustamount,org,yrpg_office_code office";
		DataSet lxactinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, lxactinvoiceField, new QFilter[]{lxactinvoiceFilter}, null);
		//分组汇总
		lxactinvoiceDataSet = lxactinvoiceDataSet.groupBy(new String[]{"office","org"}).sum("lxactadjustamount").finish();

		QFilter lxactlastinvoiceFilter = new QFilter("yrpg_sale_team_code.number", "in", saleteamlist);
		//期间条件
		lxactlastinvoiceFilter.and("yrpg_period", "in", periodid);
		//单据类型为调整单
		lxactlastinvoiceFilter.and("yrpg_billtype.number", "=", "yrpg_exp_accountbill_BBTZ");
		lxactlastinvoiceFilter.and("yrpg_adjust_type", "=", "03");
		lxactlastinvoiceFilter.and("billstatus", "=", "C");
		String lxactlastinvoiceField = "yrpg_adjust_amount/10000 lxactlastadjustamount,org,yrpg_office_code office";
		DataSet lxactlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, lxactlastinvoiceField, new QFilter[]{lxactlastinvoiceFilter}, null);
		//分组汇总
		lxactlastinvoiceDataSet = lxactlastinvoiceDataSet.groupBy(new String[]{"office","org"}).sum("lxactlastadjustamount").finish();
		lxactinvoiceDataSet = lxactinvoiceDataSet.fullJoin(lxactlastinvoiceDataSet).on("office", "office").on("org", "org")
				.select(new String[]{"lxactadjustamount", "office", "org"}
						, new String[]{"lxactlastadjustamount", "org borg", "office boffice"}).finish();
		lxactinvoiceDataSet = lxactinvoiceDataSet.select(new String[]{"lxactadjustamount", "lxactlastadjustamount"
				, "CASE  WHEN office IS NULL THEN boffice  ELSE office  END AS office"
				, "CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org"});
		// This last join matches on org and office, like the earlier combining joins here.
		invoiceDataSet = invoiceDataSet.fullJoin(lxactinvoiceDataSet).on("org", "org").on("office", "office")
				.select(new String[]{"adjustamount", "lastadjustamount", "lxadjustamount", "lxlastadjustamount"
						, "actadjustamount", "actlastadjustamount", "org", "office"}
						, new String[]{"lxactadjustamount", "lxactlastadjustamount", "org borg", "office boffice"}).finish();
		invoiceDataSet = invoiceDataSet.select(new String[]{"adjustamount", "lastadjustamount"
				, "lxadjustamount", "lxlastadjustamount", "actadjustamount", "actlastadjustamount"
				, "lxactadjustamount", "lxactlastadjustamount"
				, "CASE WHEN org IS NULL THEN borg  ELSE org  END AS org"
				, "CASE  WHEN office IS NULL THEN boffice ELSE office END AS office"});
		return invoiceDataSet;
	}


	//获取期间区间
	private ArrayList<Long> getPeriodList(Date date) {
		// Returns the ids of non-adjusting periods, matched by type name, in the date's year whose
		// end date is before the given instant. execute passes midnight of the run day, so the
		// period that contains the run day is not returned; execute appends its id separately.
		DynamicObject[] periods = null;
		if (date != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			//期间结束时间小于指定参数和指定时间年
			QFilter periodQFilter = new QFilter("enddate", "<", date);
			// If no period of that year has ended yet the list is empty, and monthcount becomes 1
			// once execute appends the current period.
			QFilter yearQFilter = new QFilter("periodyear", "=", calendar.get(Calendar.YEAR));
			QFilter typeQf = new QFilter("periodtype.name", "=", "营销期间");
			// Adjusting periods are excluded, so they never count toward monthcount or the QC
			// history.
			QFilter isadjustQf = new QFilter("isadjustperiod", "=", '0');
			periods = BusinessDataServiceHelper.load("bd_period", "id", new QFilter[]{yearQFilter, periodQFilter, typeQf, isadjustQf});
		} else {
			// A null date falls back to the current clock and year. execute always passes a
			// non-null date.
			Calendar calendar = Calendar.getInstance();
			//期间结束时间小于当前时间和当前年
			QFilter periodQFilter = new QFilter("enddate", "<", new Date());
			QFilter yearQFilter = new QFilter("periodyear", "=", calendar.get(Calendar.YEAR));
			QFilter typeQf = new QFilter("periodtype.name", "=", "营销期间");
			QFilter isadjustQf = new QFilter("isadjustperiod", "=", '0');
			periods = BusinessDataServiceHelper.load("bd_period", "id", new QFilter[]{yearQFilter, periodQFilter, typeQf, isadjustQf});
		}
		ArrayList<Long> periodId = new ArrayList<>();
		// Ids are returned in load order; callers only use the list for an in filter and for its
		// size.
		for (DynamicObject periodObj : periods) {
			periodId.add(periodObj.getLong("id"));
		}
		return periodId;
	}
}
