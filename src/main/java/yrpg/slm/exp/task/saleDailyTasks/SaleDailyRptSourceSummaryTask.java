/*
 * Builds or refreshes one daily sales report bill per day from account bill copies, annual index
 * sheets and earlier report bills. execute fixes the run time, the current marketing period and
 * the list of periods in the year so far, and loads opening balances per org from the primary data
 * bill. It then either creates today's bill or clears the entries of the bill already saved for
 * today. dealBill fills three entry collections (hospital-and-base, retail and office), each from
 * a pipeline that builds this period's figures and compares them with the bills saved yesterday
 * and last month. The period, the period list and the opening-balance DataSets are instance fields
 * that execute sets before dealBill reads them, so the methods only work in that order.
 */
package yrpg.slm.exp.task.saleDailyTasks;

import java.text.ParseException;
import java.text.SimpleDateFormat;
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;
import yrpg.slm.exp.task.saleDailyHelper.CheckDataIsCorrect;

/**
 * <p>
 * <strong>Description:</strong>
 * </p>
 * <p>
 * 每日销售日报表生成任务
 * </p>
 *
 */
public class SaleDailyRptSourceSummaryTask extends AbstractTask implements Plugin {

	// 期初数据
	private DataSet ds_total_qc;
	/**
	 * Same shape as ds_total_qc: columns org, kp_amount and cx_amount, summed per org over every
	 * period in periodHistory. execute fills all of them before dealBill runs. The compare methods
	 * join them on org and add this period's revenue to get the year accumulation.
	 */
	private DataSet ds_hospital_qc;
	private DataSet ds_base_qc;
	private DataSet ds_retail_qc;
	private DataSet ds_office_qc;

	// 当前自定义Java 程序标志
	private final String algoKey = this.getClass().getName();

	// 当前营销期间
	private DynamicObject period = null;
	// 营销期间累计的时间段(营销年的所有营销期间)
	private ArrayList periodHistory = null;

	private static final Log log = LogFactory.getLog(SaleDailyRptSourceSummaryTask.class);

	/**
	 * Scheduler entry point. The optional parameter nowDate, a String in yyyy-MM-dd HH:mm:ss,
	 * replaces the current time, and every date used in the run derives from that moment. Any
	 * exception lands in the outer catch: a bad or non-String nowDate, a missing period type or a
	 * failed query. It is logged and printed, and then rethrown to the scheduler. The daily bill is
	 * saved at the end, after dealBill has filled all three entry collections.
	 */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		/**
		 * 可通过参数 nowDate 指定日报时间，未传入时取当前时间
		 */
		try {
			// A new formatter is created on every run. The parsed time keeps its hours, minutes
			// and seconds, and those later place the comparison windows in getCompareDataSetByDay
			// and getCompareDataSetByMonth.
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date nowDate = null;
			if (map.get("nowDate") != null) {
				try {
					// A parameter value that is not a String fails on the cast with
					// ClassCastException, which this inner catch does not handle. That exception
					// and the wrapped ParseException both reach the outer catch, so the run ends
					// before anything is loaded or saved.
					nowDate = sdf.parse((String) map.get("nowDate"));
				} catch (ParseException e) {
					throw new RuntimeException(e);
				}
			} else {
				// Without the parameter, the run time is the moment the task starts. Both the
				// stored yrpg_date and the comparison windows take their time of day from this
				// moment.
				nowDate = new Date();
			}

			// 当前时间点，当前时间
			Date dateForPeriod = nowDate;

			//获取当前营销期间
			DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type", "id,number",
					new QFilter[] { new QFilter("number", QCP.equals, "YXQJ") });
			// Takes the first period type whose number is YXQJ. If none exists, the array is empty
			// and indexing [0] throws, so the run stops in the outer catch.
			long periodtypeid = periodtype[0].getLong("id");
			// The current period is looked up with the untruncated run time. The calendar below
			// moves the time to midnight only after this lookup.
			period = CommonUtils.getPeriodByDate(dateForPeriod,null, periodtypeid);

			// Truncating to midnight gives the start of the run's day. That midnight value bounds
			// both the query for ended periods and the search for today's bill.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(dateForPeriod);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			dateForPeriod = calendar.getTime();

			DynamicObject dailybill = null;
			List<DynamicObject> list = new ArrayList<DynamicObject>();
			// periodHistory becomes the ids of the non-adjusting periods of the calendar year that
			// ended before today's midnight, plus the current period. Its size is the monthcount
			// used for accumulated rates. For example, with three periods already ended it holds
			// four ids, and the month index is multiplied by 4.
			periodHistory = getPeriodList(dateForPeriod);
			// The current period is added after the ended ones. getQCDataSet filters on this list,
			// so the list must be complete before the opening balances are queried below.
			periodHistory.add(period.getLong("id"));
			// 获取初始数据
			ds_total_qc = getQCDataSet(ds_total_qc,
					"yrpg_entry_t.yrpg_org_t org,yrpg_entry_t.yrpg_kp_t kp_amount,yrpg_entry_t.yrpg_cx_t cx_amount");
			// Each opening-balance set reads a different entry collection of the primary data bill
			// (suffix t, h, b or r), but aliases it to the same three columns. That lets
			// compareHBDataSet and compareRetailDataSet join every one of them on org in the same
			// way.
			ds_hospital_qc = getQCDataSet(ds_hospital_qc,
					"yrpg_entry_h.yrpg_org_h org,yrpg_entry_h.yrpg_kp_h kp_amount,yrpg_entry_h.yrpg_cx_h cx_amount");
			ds_base_qc = getQCDataSet(ds_base_qc,
					"yrpg_entry_b.yrpg_org_b org,yrpg_entry_b.yrpg_kp_b kp_amount,yrpg_entry_b.yrpg_cx_b cx_amount");
			ds_retail_qc = getQCDataSet(ds_retail_qc,
					"yrpg_entry_r.yrpg_org_r org,yrpg_entry_r.yrpg_kp_r kp_amount,yrpg_entry_r.yrpg_cx_r cx_amount");
			// 判断当前时间是否存在日报单据，若没有则建新单，否则更新明细数据

			// 查询每日日报表
			QFilter dateQFilter = new QFilter("yrpg_date", ">=", dateForPeriod);
			// Moving the calendar one day forward turns the search into the half-open range
			// [midnight, next midnight). A bill stamped 23:59 today matches; one stamped at the
			// next midnight belongs to tomorrow.
			calendar.add(Calendar.DAY_OF_MONTH,1);
			QFilter enddateQFilter = new QFilter("yrpg_date", "<", calendar.getTime());

			// Looks for a bill whose yrpg_date falls on the run's day. Whichever branch runs
			// below, its result is the one bill that is filled and saved.
			DynamicObject obj = BusinessDataServiceHelper.loadSingle("yrpg_exp_sale_dailybill",
					new QFilter[] { dateQFilter,enddateQFilter });

			TXHandle tx = TX.required();
			try {
			// A null result means no bill exists for today yet. Otherwise the existing bill keeps
			// its number and status and has its entries rebuilt.
			if (obj == null) {
				// The new bill gets its number from the code rule configured for this entity. That
				// rule is looked up with the fresh object, so it is resolved before any field is
				// set.
				dailybill = BusinessDataServiceHelper.newDynamicObject("yrpg_exp_sale_dailybill");
				CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dailybill.getDataEntityType().getName(),
						dailybill, null);
				String billno = CodeRuleServiceHelper.getNumber(codeRule, dailybill);
				dailybill.set("billno", billno);
				dailybill.set("billstatus","C");
				// The full run time is stored, not midnight. Later runs find this bill by
				// searching for yrpg_date inside hour-wide windows on the previous day and on the
				// same day last month, placed by their own time of day.
				dailybill.set("yrpg_date", nowDate);

				// 处理每日报表单据明细数据
				dailybill = dealBill(dailybill, nowDate);
			} else {
				// 更新单据，单号，单据状态，加载时间不变
				obj.set("yrpg_date", nowDate);

				// 删除原有明细数据
				deleteEntry(obj);

				// 处理每日报表单据明细数据
				dailybill = dealBill(obj, nowDate);
			}

			// Both branches leave dailybill pointing at the filled bill. It is saved as a
			// one-element array, after deleteEntry may already have saved the cleared version.
			list.add(dailybill);

			// 保存每日报表单据
			SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
			} catch (Exception e) {
				tx.markRollback();
				throw e;
			} finally {
				tx.close();
			}
			new CheckDataIsCorrect().Check(dailybill.getLong("id"));
		} catch (Exception e) {
			// Only the message goes to the log; the stack trace goes to standard error. The
			// exception is then rethrown, so the scheduler sees the run as failed.
			log.error(e.getMessage());
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			CommonUtils.closeDataSets(ds_total_qc, ds_hospital_qc, ds_base_qc, ds_retail_qc);
		}
	}

	/**
	 * 处理每日日报表的单据，填充医院和基层、零售、招商明细
	 * 
	 * @param dailybill
	 *            接收单据对象
	 * @param date
	 *            当前时间点，当前时间
	 */
	private DynamicObject dealBill(DynamicObject dailybill, Date date) {
		// (医院，基层)处理
		// 获取医院和基层的数据集
		DynamicObjectCollection hbEntrys = dailybill.getDynamicObjectCollection("yrpg_entry_hosandbase");
		// Fills the three entry collections in a fixed order: hospital-and-base, then retail, then
		// office. The order matters because the office step clears periodHistory down to the
		// current period through getDataSetByOffice, while the first two steps need the full list
		// for their accumulated rates. New rows are appended to whatever the collections already
		// hold, so an existing bill must go through deleteEntry first. Each row is built from the
		// collection's own DynamicObjectType, so the entries match the bill's schema.
		DynamicObjectType dynamicObjectTypeByHB = hbEntrys.getDynamicObjectType();
		DataSet ds_hospitalAndBase = getHBDataSetAfterCompare(period, periodHistory, date);
		DynamicObject entryObject;
		// ds_hospitalAndBase is iterated itself and closed afterwards. Each row becomes one entry
		// that holds the total, hospital and base figures of one org.
		Iterator iterator_hb = ds_hospitalAndBase.iterator();
		while (iterator_hb.hasNext()) {
			Row row = (Row) iterator_hb.next();

			// 基层、医院、合计的处理
			entryObject = setHospitalAndBaseEntry(row, dynamicObjectTypeByHB);
			// Rows come in the order of the DataSet, and every row becomes exactly one entry.
			// Duplicate orgs in the DataSet would therefore give duplicate entries.
			hbEntrys.add(entryObject);
		}
		ds_hospitalAndBase.close();

		// (零售)处理
		// 获取零售的数据集
		DynamicObjectCollection retailEntrys = dailybill.getDynamicObjectCollection("yrpg_entry_retail");
		DynamicObjectType dynamicObjectTypeByRetail = retailEntrys.getDynamicObjectType();
		// Retail rows are keyed by configured part rather than by company. setRetailEntry stores
		// that part under yrpg_org_r, which later runs read back as org when they compare against
		// this bill.
		DataSet ds_Retail = getRetailDataSetAfterCompare(period, periodHistory, date);
		Iterator iterator_Retail = ds_Retail.iterator();
		while (iterator_Retail.hasNext()) {
			Row row = (Row) iterator_Retail.next();

			// 零售的处理
			entryObject = setRetailEntry(row, dynamicObjectTypeByRetail);
			retailEntrys.add(entryObject);
		}
		ds_Retail.close();

		// (招商)处理
		// 获取招商的数据集
		DynamicObjectCollection officeEntrys = dailybill.getDynamicObjectCollection("yrpg_entry_office");
		DynamicObjectType dynamicObjectTypeByOffice = officeEntrys.getDynamicObjectType();
		// Runs last because building the office figures empties periodHistory in place. Nothing in
		// the rest of this run reads that list afterwards.
		DataSet ds_Office = getOfficeDataSetAfterCompare(period, periodHistory, date);
		Iterator iterator_Office = ds_Office.iterator();
		while (iterator_Office.hasNext()) {
			Row row = (Row) iterator_Office.next();

			// 招商的处理
			entryObject = setOfficeEntry(row, dynamicObjectTypeByOffice);
			officeEntrys.add(entryObject);
		}
		ds_Office.close();

		// The same object that was passed in is returned with its collections extended. In both
		// branches of execute, the caller saves it.
		return dailybill;
	}

	/**
	 * 删除销售日报表的主体结构，在已经存在需要更新的数据上使用
	 * 
	 * @param obj
	 *            需要清理的单据
	 */
	private void deleteEntry(DynamicObject obj) {

		// Empties the hospital-and-base, retail and office entry collections of an existing bill
		// by calling each non-empty collection's removeAll with the collection itself. The bill is
		// saved here only when at least one collection had rows, so an already empty bill is not
		// saved twice. The save runs in execute's transaction, so a later failure in dealBill
		// rolls it back and today's bill keeps its entries.
		List<DynamicObject> list = new ArrayList<DynamicObject>();
		Boolean isClearEntry = false;
		// 主要几个主要的业务类
		// (基层和医院)
		DynamicObjectCollection hbEntrys = obj.getDynamicObjectCollection("yrpg_entry_hosandbase");
		// The size check only decides whether a save is needed. An empty collection is left as it
		// is.
		if (hbEntrys.size() > 0) {
			hbEntrys.removeAll(hbEntrys);
			isClearEntry = true;
		}

		// (零售)
		DynamicObjectCollection retailEntrys = obj.getDynamicObjectCollection("yrpg_entry_retail");
		if (retailEntrys.size() > 0) {
			retailEntrys.removeAll(retailEntrys);
			isClearEntry = true;
		}

		// (招商)
		DynamicObjectCollection officeEntrys = obj.getDynamicObjectCollection("yrpg_entry_office");
		if (officeEntrys.size() > 0) {
			officeEntrys.removeAll(officeEntrys);
			isClearEntry = true;
		}

		// 保存处理后的单据
		if (isClearEntry) {
			// The cleared bill is saved on its own. execute saves it again after dealBill refills
			// it.
			list.add(obj);
			SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
		}
	}

	// 未被调用
	private void deleteSumEntry(DynamicObject obj) {
		List<DynamicObject> list = new ArrayList<DynamicObject>();
		Boolean isClearEntry = false;

		// 月累计（医院和基层单独累计和合计的累计）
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

		// 月累计（零售）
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

	// 获取初始数据
	private DataSet getQCDataSet(DataSet ds, String selectField) {
		// 获取初始数据
		ds = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_primarydatabill", selectField,
				new QFilter[] { new QFilter("yrpg_period", QCP.in, periodHistory) }, null);
		// Queries the primary data bill for every period in periodHistory, so execute must set
		// that list first. The select string aliases one entry collection's columns to org,
		// kp_amount and cx_amount, and the group sums them per org. For example, two rows for one
		// org with kp_amount 10 and 15 give one row with 25. An org with no rows in those periods
		// is absent, so later left joins give it null opening balances.
		return ds.groupBy(new String[] { "org" }).sum("kp_amount").sum("cx_amount").finish();
	}

	/**
	 * Copies one row of compareHBDataSet's output into a new entry, in three blocks: total (t),
	 * hospital (h) and base (b). Row names and entry names mostly match. The exceptions are the
	 * rates, where yrpg_rate_kp_t is stored as yrpg_rate_t_kp, and the indexes, where monthindex_t
	 * is stored as yrpg_monthindex_t. A column renamed upstream must be renamed here as well.
	 */
	public DynamicObject setHospitalAndBaseEntry(Row row, DynamicObjectType dynamicObjectType) {
		DynamicObject entryObject = new DynamicObject(dynamicObjectType);

		entryObject.set("yrpg_org", row.getLong("org"));
		entryObject.set("yrpg_monthindex_t", row.getBigDecimal("monthindex_t"));
		// The yrpg_amount_* fields written here are the ones getCompareDataSetByDay and
		// getCompareDataSetByMonth read back from earlier bills. Their names therefore tie this
		// method to the select strings in getHBDataSetAfterCompare.
		entryObject.set("yrpg_amount_t_kp", row.getBigDecimal("yrpg_amount_t_kp"));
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

	/**
	 * Retail counterpart with suffix r. The row's org holds the part key from
	 * compareRetailDataSet, and monthindex is the index summed over that part's companies. range
	 * is not stored; it only orders the rows, and so the order of the entries.
	 */
	public DynamicObject setRetailEntry(Row row, DynamicObjectType dynamicObjectType) {
		DynamicObject entryObject = new DynamicObject(dynamicObjectType);
		entryObject.set("yrpg_org_r", row.getLong("org"));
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

	/**
	 * Office rows carry both an org id and an office id. Unlike the other two entry types, no year
	 * accumulation or accumulated rate is stored, because compareOfficeDataSet produces none.
	 */
	public DynamicObject setOfficeEntry(Row row, DynamicObjectType dynamicObjectType) {
		DynamicObject entryObject = new DynamicObject(dynamicObjectType);
		entryObject.set("yrpg_org_o", row.getLong("org"));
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
	 * Builds this period's figures per org for three views, using only the current period id.
	 * Teams 03 and 04 with index field yrpg_baseindex give the base set. Adding 01 and switching
	 * to yrpg_hosindex gives the combined set. Hospital amounts are the combined amount minus the
	 * base amount, or the combined amount itself when the org has no base row. For example,
	 * combined yrpg_sykpxssr 150 and base 50 give hospital 100.
	 */
	private DataSet getHospitalAndBaseDataSet(DynamicObject period) {
		DataSet ds = null;
		ArrayList<Long> periodId = new ArrayList<Long>();
		// Only the current period is used here. Accumulation over earlier periods comes from the
		// opening balances joined later in compareHBDataSet.
		periodId.add(period.getLong("id"));
		ArrayList<String> saleTeams = new ArrayList<String>();
		// 基层
		saleTeams.add("03");
		saleTeams.add("04");
		// 查询基层数据集
		DataSet BaseDs = getDataSet(period, periodId, saleTeams, "yrpg_baseindex", "yrpg_totalsale_BT");
		// 医院和基层合计数据集
		saleTeams.add("01");
		// saleTeams now holds 03, 04 and 01. The index read from this combined set is named
		// monthindex_h in the join below, and monthindex_t is monthindex_h plus monthindex_b, if any.
		// Amounts follow a different rule: _t is the combined figure and _h is derived by
		// subtraction.
		DataSet hospitalAndBaseDs = getDataSet(period, periodId, saleTeams, "yrpg_hosindex", "yrpg_totalsale_BT");
		// 与基层数据集比较，获取医院数据集
		ds = hospitalAndBaseDs.leftJoin(BaseDs).on("org", "org")
				.select(new String[] { "org", "monthindex monthindex_h", "yrpg_sykpxse yrpg_sykpxse_t",
						"yrpg_sykpxssr yrpg_sykpxssr_t", "yrpg_cxxssr yrpg_cxxssr_t", "yrpg_cxxse yrpg_cxxse_t" }, new String[] {
								"monthindex monthindex_b", "yrpg_sykpxse yrpg_sykpxse_b", "yrpg_sykpxssr yrpg_sykpxssr_b",
								"yrpg_cxxssr yrpg_cxxssr_b", "yrpg_cxxse yrpg_cxxse_b" })
				.finish();
		// 计算合计、医院、基层的指标数、销售（开票）额、销售（开票）收入、促销（开票）额，促销（开票）收入
		ds = ds.select(new String[] { "org", "monthindex_h", "monthindex_b", "case when monthindex_b is null then monthindex_h else monthindex_h+monthindex_b end monthindex_t",
				"case when yrpg_sykpxse_b is null then yrpg_sykpxse_t else yrpg_sykpxse_t-yrpg_sykpxse_b end yrpg_sykpxse_h",
				"case when yrpg_sykpxssr_b is null then yrpg_sykpxssr_t else yrpg_sykpxssr_t-yrpg_sykpxssr_b end yrpg_sykpxssr_h",
				"case when yrpg_cxxssr_b is null then yrpg_cxxssr_t else yrpg_cxxssr_t-yrpg_cxxssr_b end yrpg_cxxssr_h",
				"case when yrpg_cxxse_b is null then yrpg_cxxse_t else yrpg_cxxse_t-yrpg_cxxse_b end yrpg_cxxse_h",
				"yrpg_sykpxse_t", "yrpg_sykpxssr_t", "yrpg_cxxssr_t", "yrpg_cxxse_t", "yrpg_sykpxse_b",
				"yrpg_sykpxssr_b", "yrpg_cxxssr_b", "yrpg_cxxse_b" });
		// 计算达成率
		ds = ds.select(new String[] { "org", "monthindex_t", "monthindex_h", "monthindex_b", "yrpg_sykpxse_h",
				"yrpg_sykpxssr_h", "yrpg_cxxssr_h", "yrpg_cxxse_h", "yrpg_sykpxse_t", "yrpg_sykpxssr_t", "yrpg_cxxssr_t",
				"yrpg_cxxse_t", "yrpg_sykpxse_b", "yrpg_sykpxssr_b", "yrpg_cxxssr_b", "yrpg_cxxse_b",
				"yrpg_sykpxssr_t/monthindex_t yrpg_rate_kp_t", "yrpg_cxxssr_t/monthindex_t yrpg_rate_cx_t",
				"yrpg_sykpxssr_h/monthindex_h yrpg_rate_kp_h", "yrpg_cxxssr_h/monthindex_h yrpg_rate_cx_h",
				"yrpg_sykpxssr_b/monthindex_b yrpg_rate_kp_b", "yrpg_cxxssr_b/monthindex_b yrpg_rate_cx_b" });
		// Rates are revenue over month index for each view. For example, yrpg_sykpxssr_t 120 with
		// monthindex_t 400 gives yrpg_rate_kp_t 0.3. The promotion rate uses yrpg_cxxssr the same
		// way.
		return ds;
	}

	// 累计、计算（医院和基层）同环比
	private DataSet getHBDataSetAfterCompare(DynamicObject period, ArrayList periodId, Date date) {
		// 获取医院和基层的月数据
		DataSet ds_hospitalAndBase = getHospitalAndBaseDataSet(period);

		// 获取昨天和上月同期数据
		String selectField = "yrpg_entry_hosandbase.yrpg_org org,yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp,yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx,"
				+ "yrpg_entry_hosandbase.yrpg_amount_t_kp_x yrpg_amount_t_kp_x,yrpg_entry_hosandbase.yrpg_amount_t_cx_x yrpg_amount_t_cx_x,"
				+ "yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp,yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx,"
				+ "yrpg_entry_hosandbase.yrpg_amount_h_kp_x yrpg_amount_h_kp_x,yrpg_entry_hosandbase.yrpg_amount_h_cx_x yrpg_amount_h_cx_x,"
				+ "yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp,yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx,"
				+ "yrpg_entry_hosandbase.yrpg_amount_b_kp_x yrpg_amount_b_kp_x,yrpg_entry_hosandbase.yrpg_amount_b_cx_x yrpg_amount_b_cx_x";
		// Pairs this period's figures with two earlier report bills: the one saved nearest the
		// same time yesterday and the one saved nearest the same time last month. selectField
		// flattens their hospital-and-base entries into rows whose columns are named the way
		// compareHBDataSet selects them. periodId.size() is the count of periods in the year so
		// far, including the current one, and becomes monthcount for the accumulated rates.
		DataSet dataSetByDay = getCompareDataSetByDay(selectField, date);
		DataSet dataSetByMonth = getCompareDataSetByMonth(selectField, date);

		// 整合数据
		ds_hospitalAndBase = compareHBDataSet(ds_hospitalAndBase, dataSetByDay, dataSetByMonth, periodId.size());
		return ds_hospitalAndBase;
	}

	// 累计、计算零售的同环比
	public DataSet getRetailDataSetAfterCompare(DynamicObject period, ArrayList periodId, Date date) {
		// 获取零售的月数据
		DataSet ds_Retail = getRetailDataSet(period);

		// 获取昨天和上月同期数据
		String selectField = "yrpg_entry_retail.yrpg_org_r org,yrpg_entry_retail.yrpg_amount_r_kp yrpg_amount_r_kp,"
				+ "yrpg_entry_retail.yrpg_amount_r_cx yrpg_amount_r_cx,"
				+ "yrpg_entry_retail.yrpg_amount_r_kp_x yrpg_amount_r_kp_x,"
				+ "yrpg_entry_retail.yrpg_amount_r_cx_x yrpg_amount_r_cx_x";
		// Same two earlier bills as in the hospital-and-base step, read through the retail
		// entries. Their org column is the stored part key, so compareRetailDataSet joins it
		// against parts, not companies.
		DataSet dataSetByDay = getCompareDataSetByDay(selectField, date);
		DataSet dataSetByMonth = getCompareDataSetByMonth(selectField, date);

		// periodId is still the full periodHistory here, so monthcount is the number of periods in
		// the year so far.
		ds_Retail = compareRetailDataSet(ds_Retail, dataSetByDay, dataSetByMonth, periodId.size());
		return ds_Retail;
	}

	// 取零售的月数据（包含零售自营电商）
	public DataSet getRetailDataSet(DynamicObject period) {
		// Combines two row sources. Team 02 companies come from the retail config through
		// getDataSet with the yrpg_monindex index. The second source reads team 01 for the
		// companies configured under the organisation named in getDataSetZYDS, and carries no
		// index. The union keeps both sets of rows, and compareRetailDataSet later sums every row
		// of a company into its configured part.
		ArrayList<Long> periodId = new ArrayList<Long>();
		periodId.add(period.getLong("id"));
		ArrayList<String> saleTeams = new ArrayList<String>();
		// 零售指标
		saleTeams.add("02");
		// Because saleTeams contains 02, getDataSet takes its company list from the retail config
		// rather than the business report config.
		DataSet retailDs = getDataSet(period, periodId, saleTeams, "yrpg_monindex", "yrpg_totalsale_sale_BT");
		retailDs = retailDs.select(
				new String[] { "org", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse",
						"yrpg_sykpxssr/monthindex yrpg_rate_kp_r", "yrpg_cxxssr/monthindex yrpg_rate_cx_r" });

		// 取零售自营电商的月数据
		saleTeams.clear();
		// The list is reused: it is cleared and refilled with 01, so the second source reads only
		// that team.
		saleTeams.add("01");
		// 获取数据集
		DataSet retailZYDs = getDataSetZYDS(periodId, saleTeams, "yrpg_monindex", "yrpg_totalsale_sale_BT");

		// Rates for these rows divide by a null monthindex. compareRetailDataSet recomputes the
		// retail rates from part totals, so only the amount columns of these rows feed the result.
		retailZYDs = retailZYDs.select(
				new String[] { "org", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse",
						"yrpg_sykpxssr/monthindex yrpg_rate_kp_r", "yrpg_cxxssr/monthindex yrpg_rate_cx_r" });

		// 合并零售等类型的数据
		retailDs = retailDs.union(retailZYDs);

		// Both inputs have the same column list, in the same order, which the union relies on.
		return retailDs;
	}

	// 取招商数据
	public DataSet getOfficeDataSet(DynamicObject period, ArrayList periodId) {
		// Office figures cover teams 03, 04 and 01 and are keyed by org and office. The periodId
		// passed in is the shared periodHistory, and getDataSetByOffice clears it in place; after
		// this call the list holds only the current period id.
		DataSet ds = null;
		ArrayList<String> saleTeams = new ArrayList<String>();
		// 基层和医院
		saleTeams.add("03");
		saleTeams.add("04");
		// The same three team codes as the combined hospital-and-base set, but split by office
		// instead of by the hospital and base views.
		saleTeams.add("01");
		// 按办事处查询数据集
		ds = getDataSetByOffice(period, periodId, saleTeams);

		// Rates are revenue over the office's month index. For example, yrpg_sykpxssr 30 with
		// monthindex 120 gives yrpg_rate_kp_o 0.25.
		ds = ds.select(new String[] { "org", "office", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr",
				"yrpg_cxxse", "yrpg_sykpxssr/monthindex yrpg_rate_kp_o", "yrpg_cxxssr/monthindex yrpg_rate_cx_o" });

		return ds;
	}

	// 计算招商同环比
	public DataSet getOfficeDataSetAfterCompare(DynamicObject period, ArrayList periodId, Date date) {
		// getOfficeDataSet shrinks periodId first, so periodId.size() read afterwards is 1,
		// whatever the list held when dealBill called this method.
		DataSet ds_Office = getOfficeDataSet(period, periodId);
		// 获取昨天和上月同期数据
		String selectField = "yrpg_entry_office.yrpg_org_o org,yrpg_entry_office.yrpg_office office,yrpg_entry_office.yrpg_amount_o_kp yrpg_amount_o_kp,"
				+ "yrpg_entry_office.yrpg_amount_o_cx yrpg_amount_o_cx,"
				+ "yrpg_entry_office.yrpg_amount_o_kp_x yrpg_amount_o_kp_x,"
				+ "yrpg_entry_office.yrpg_amount_o_cx_x yrpg_amount_o_cx_x";
		DataSet dataSetByDay = getCompareDataSetByDay(selectField, date);
		DataSet dataSetByMonth = getCompareDataSetByMonth(selectField, date);

		ds_Office = compareOfficeDataSet(ds_Office, dataSetByDay, dataSetByMonth, periodId.size());
		// Drops rows whose org is null. In getDataSetByOffice the full joins keep org from the
		// left side only, so rows present only in the revenue or adjustment data arrive with a
		// null org and are removed here.
		return ds_Office.where("org is not null");
	}

	// 定义获取同环比的数据集的过程,返回结构为：公司组织，月指标值，合计开票销售额，合计开票销售收入，合计促销销售额，合计促销销售收入
	public DataSet getDataSet(DynamicObject period, ArrayList periodId, ArrayList saleTeams, String indexField,
			String indexType) {
		// Builds one row per company with this period's index and four amount totals. The company
		// list comes from the retail config when saleTeams contains 02, and otherwise from the
		// business report config filtered by those teams. Every other set is left-joined onto that
		// list. A company without config is dropped, while a configured company without sales
		// keeps its row with null amounts. indexField picks the month column of the index sheet,
		// and indexType picks the sheet's bill type.
		DataSet ds = null;
		DataSet orgDataSet = null;

		// 取公司集合
		if (saleTeams.contains("02")) {
			// Retail config rows can repeat a company, so grouping on yrpg_branchorg alone leaves
			// one row per company. Only enabled rows count.
			orgDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_saledaily_retail", "yrpg_companynum yrpg_branchorg",
					new QFilter[] {  new QFilter("enable", QCP.equals, "1") },
					null);
			orgDataSet = orgDataSet.groupBy(new String[] { "yrpg_branchorg" })
					.finish().select("yrpg_branchorg org");
		} else {
			// Config rows match when their sales team number is in saleTeams. With 03, 04 and 01,
			// a company configured for any of those teams is included.
			orgDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_totalbusinessrpt",
					"yrpg_number,yrpg_branchorg,yrpg_branchname",
					new QFilter[] { new QFilter("yrpg_view_salesteam.number", QCP.in, saleTeams),
							new QFilter("enable", QCP.equals, "1") },
					null);
			// Grouping by org and name with max(yrpg_number) leaves one row per company, ordered
			// by that number. Only org survives the next select, so the name and number go no
			// further.
			orgDataSet = orgDataSet.groupBy(new String[] { "yrpg_branchorg", "yrpg_branchname" })
					.max("yrpg_number").finish().orderBy(new String[] { "yrpg_number" })
					.select(new String[] { "yrpg_number number", "yrpg_branchorg org", "yrpg_branchname orgname" });
		}
		// 取月指标值
		DataSet totalsaleDataSet = getIndex(period, indexType, indexField);
		// Index rows are keyed by yrpg_hoscode, renamed to org in getIndex. A company with no
		// positive index for the year gets a null monthindex.
		ds = orgDataSet.leftJoin(totalsaleDataSet).on("org", "org").select(new String[] { "org" },
				new String[] { "monthindex" }).finish();

		// 取开票(包含累计销售额，累计销售收入，进销存累计销售额，进销存累计销售收入)
		// 查询销售账单copy表
		String bill = "yrpg_exp_accountbill_copy";
		// 获取累计开票金额数据集
		DataSet commercialDataSet = getCommercialInvoicing(saleTeams, periodId, bill);

		// 取销售收入(包含本月销售毛额正，本月销售毛额负，本月销售额，进销存本月销售毛额正，进销存本月销售毛额负，进销存本月销售额)
		// 获取累计销售账单数据集
		DataSet saleRevenueDs = getSalesRevenue(saleTeams, periodId, bill);

		// 取调价开票(包含调价金额，上月调价金额，进销存调价金额，进销存上月调价金额，实际调价金额，实际上月调价金额，进销存实际调价金额，进销存实际上月调价金额)
		// 获取调价开票数据集
		DataSet ajustDataSet = getAjustInvoicing(saleTeams, periodId, bill);
		// 把开票集合合并到主集合
		ds = ds.leftJoin(commercialDataSet).on("org", "org")
				.select(new String[] { "org", "monthindex" }, new String[] { "salerevenueamount", "lxsalerevenueamount" })
				.finish();
		// 把销售收入集合合并到主集合
		ds = ds.leftJoin(saleRevenueDs).on("org", "org").select(
				new String[] { "org", "monthindex", "salerevenueamount", "lxsalerevenueamount" },
				new String[] { "posgrossamount", "neggrossamount", "nowmonthamount", "revposgrossamount",
						"revneggrossamount", "revnowmonthamount" })
				.finish();
		// 把调价数据集合并到主集合
		ds = ds.leftJoin(ajustDataSet).on("org", "org")
				.select(new String[] { "org", "monthindex", "salerevenueamount", "lxsalerevenueamount", "posgrossamount",
						"neggrossamount", "nowmonthamount", "revposgrossamount", "revneggrossamount",
						"revnowmonthamount" },
						new String[] { "adjustamount", "lastadjustamount", "lxadjustamount", "lxlastadjustamount",
								"actadjustamount", "actlastadjustamount", "lxactadjustamount", "lxactlastadjustamount" })
				.finish();
		// 重新计算各字段
		ds = ds.select(new String[] { "org", "monthindex",
				"nowmonthamount+actadjustamount+actlastadjustamount yrpg_sykpxse",
				"salerevenueamount+adjustamount+lastadjustamount yrpg_sykpxssr",
				"lxsalerevenueamount+lxadjustamount+lxlastadjustamount yrpg_cxxssr",
				"revnowmonthamount+lxactadjustamount+lxactlastadjustamount yrpg_cxxse" });

		// The four report amounts were formed just above. yrpg_sykpxse = nowmonthamount +
		// actadjustamount + actlastadjustamount, and yrpg_sykpxssr = salerevenueamount +
		// adjustamount + lastadjustamount. yrpg_cxxssr and yrpg_cxxse use the lx and rev
		// counterparts. For example, with salerevenueamount 80, adjustamount 5 and
		// lastadjustamount -2, yrpg_sykpxssr is 83. All inputs are already divided by 10000 in
		// their queries.
		ds = ds.select(new String[] { "org", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse" });

		return ds;
	}

	/**
	 * Uses the same amount pipeline as getDataSet, with two differences. The company list is the
	 * enabled retail-config rows whose organisation name equals the literal in the filter, taken
	 * without grouping. No index lookup is made. monthindex is selected as a null literal, so the
	 * columns line up with getDataSet's output for the union in getRetailDataSet.
	 */
	public DataSet getDataSetZYDS(ArrayList periodId, ArrayList saleTeams, String indexField, String indexType) {
		DataSet ds = null;
		DataSet orgDataSet = null;

		// 从配置项设置
		// 取公司集合
		orgDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_saledaily_retail", "yrpg_companynum org",
				new QFilter[] { new QFilter("yrpg_org.name", QCP.equals, "零售自营电商"),
						new QFilter("enable", QCP.equals, "1") },
				null);
		// 查询销售账单copy表
		String bill = "yrpg_exp_accountbill_copy";
		// 获取累计开票金额数据集
		DataSet commercialDataSet = getCommercialInvoicing(saleTeams, periodId, bill);
		// 获取累计销售账单数据集
		DataSet saleRevenueDs = getSalesRevenue(saleTeams, periodId, bill);
		// 获取调价开票数据集
		DataSet ajustDataSet = getAjustInvoicing(saleTeams, periodId, bill);
		// 把开票集合合并到公司集合
		ds = orgDataSet.leftJoin(commercialDataSet).on("org", "org")
				.select(new String[] { "org" }, new String[] { "salerevenueamount", "lxsalerevenueamount" })
				.finish();
		// 把销售收入集合合并到主集合
		ds = ds.leftJoin(saleRevenueDs).on("org", "org").select(
				new String[] { "org", "salerevenueamount", "lxsalerevenueamount" },
				new String[] { "posgrossamount", "neggrossamount", "nowmonthamount", "revposgrossamount",
						"revneggrossamount", "revnowmonthamount" })
				.finish();
		// 把调价数据集合并到主集合
		ds = ds.leftJoin(ajustDataSet).on("org", "org")
				.select(new String[] { "org", "salerevenueamount", "lxsalerevenueamount", "posgrossamount",
						"neggrossamount", "nowmonthamount", "revposgrossamount", "revneggrossamount",
						"revnowmonthamount" },
						new String[] { "adjustamount", "lastadjustamount", "lxadjustamount", "lxlastadjustamount",
								"actadjustamount", "actlastadjustamount", "lxactadjustamount", "lxactlastadjustamount" })
				.finish();
		// 重新计算各字段
		ds = ds.select(new String[] { "org", "null monthindex",
				"nowmonthamount+actadjustamount+actlastadjustamount yrpg_sykpxse",
				"salerevenueamount+adjustamount+lastadjustamount yrpg_sykpxssr",
				"lxsalerevenueamount+lxadjustamount+lxlastadjustamount yrpg_cxxssr",
				"revnowmonthamount+lxactadjustamount+lxactlastadjustamount yrpg_cxxse" });

		// The column order matches getDataSet exactly: org, monthindex and then the four amounts.
		// getRetailDataSet's union depends on that order.
		ds = ds.select(new String[] { "org", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse" });

		return ds;
	}

	/**
	 * Office version of getDataSet, keyed by org and office. It first clears periodId and puts
	 * only the current period in it; in a normal run that list is periodHistory itself. Companies
	 * and offices come from the daily-set config, and the index comes from getIndexByOffice. The
	 * commercial set is left-joined, but the revenue and adjustment sets are full-joined, so extra
	 * rows can appear with a null org. getOfficeDataSetAfterCompare removes those rows.
	 */
	public DataSet getDataSetByOffice(DynamicObject period, ArrayList periodId, ArrayList<String> saleTeams) {
		DataSet ds = null;
		// 只取当前营销期间
		periodId.clear();
		periodId.add(period.getLong("id"));
		// 查询招商公司集合
		DataSet orgDataSet = null;
		// Each enabled config row names an org and an office. A pair that repeats is collapsed by
		// the grouping below.
		orgDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_saledailyset", 
				"yrpg_number,yrpg_org,yrpg_officeorg",
				new QFilter[] { new QFilter("enable", QCP.equals, "1") }, null);
		// One row per org and office pair, ordered by the highest config number of that pair.
		orgDataSet = orgDataSet.groupBy(new String[] { "yrpg_org", "yrpg_officeorg" }).max("yrpg_number")
				.finish().orderBy(new String[] { "yrpg_number" })
				.select(new String[] { "yrpg_number number", "yrpg_org org", "yrpg_officeorg office" });

		// 取月指标值
		DataSet totalsaleDataSet = getIndexByOffice(period);
		// Index rows are summed per org and office in getIndexByOffice, so each pair gets at most
		// one monthindex. A pair with no index sheet gets null.
		ds = orgDataSet.leftJoin(totalsaleDataSet).on("org", "org").on("office", "office")
				.select(new String[] { "org", "office" }, new String[] { "monthindex" })
				.finish();

		// 取开票(包含累计销售额，累计销售收入，进销存累计销售额，进销存累计销售收入)
		// 查询销售账单copy表
		String bill = "yrpg_exp_accountbill_copy";
		// 获取累计开票金额数据集
		DataSet commercialDataSet = getCommercialInvoicingByOffice(saleTeams, periodId, bill);
		// 获取销售收入数据集
		DataSet saleRevenueDs = getSalesRevenueByOffice(saleTeams, periodId, bill);
		// 获取调价开票数据集
		DataSet ajustDataSet = getAjustInvoicingByOffice(saleTeams, periodId, bill);

		// The commercial sums are left-joined, so office pairs missing from the config gain no
		// rows at this step.
		ds = ds.leftJoin(commercialDataSet).on("org", "org").on("office", "office")
				.select(new String[] { "org", "office", "monthindex" },
						new String[] { "salerevenueamount", "lxsalerevenueamount" })
				.finish();
		// From here on the joins are full, and org, office and monthindex come from the left side
		// only. A pair found only in the revenue data therefore gets a null org, office and
		// monthindex.
		ds = ds.fullJoin(saleRevenueDs).on("org", "org").on("office", "office")
				.select(new String[] { "org", "office", "monthindex", "salerevenueamount", "lxsalerevenueamount" },
						new String[] { "posgrossamount", "neggrossamount", "nowmonthamount", "revposgrossamount",
								"revneggrossamount", "revnowmonthamount" })
				.finish();
		// The adjustment sums follow the same full-join rule, adding rows with a null org for
		// pairs that exist only in the adjustment data.
		ds = ds.fullJoin(ajustDataSet).on("org", "org").on("office", "office")
				.select(new String[] { "org", "office", "monthindex", "salerevenueamount", "lxsalerevenueamount",
						"posgrossamount", "neggrossamount", "nowmonthamount", "revposgrossamount", "revneggrossamount",
						"revnowmonthamount" },
						new String[] { "adjustamount", "lastadjustamount", "lxadjustamount", "lxlastadjustamount",
								"actadjustamount", "actlastadjustamount", "lxactadjustamount", "lxactlastadjustamount" })
				.finish();
		// 重新计算各字段
		ds = ds.select(
				new String[] { "org", "office", "monthindex",
						"nowmonthamount+actadjustamount+actlastadjustamount yrpg_sykpxse",
						"salerevenueamount+adjustamount+lastadjustamount yrpg_sykpxssr",
						"lxsalerevenueamount+lxadjustamount+lxlastadjustamount yrpg_cxxssr",
						"revnowmonthamount+lxactadjustamount+lxactlastadjustamount yrpg_cxxse" });

		return ds;
	}

	// 由指标表取月指标值
	public DataSet getIndex(DynamicObject period, String type, String indexField) {
		// 指标表 yrpg_year
		int year = period.getInt("periodyear");
		// 指标值>0
		QFilter indexFilter = new QFilter("entryentity." + indexField, QCP.large_than, 0);
		// getIndex reads the annual index sheets of bill type type with status C whose indexField
		// entry is above zero. It then keeps the rows whose yrpg_year formats to the current
		// period's periodyear. A company's index is summed across its sheets: two sheets with 100
		// and 50 give 150. The year is checked on the DataSet rather than in a QFilter, so sheets
		// of every year are read first and then discarded.
		QFilter statusFilter = new QFilter("billstatus", QCP.equals, "C");
		QFilter typeFilter = new QFilter("yrpg_billtypefield.number", QCP.equals, type);
		DataSet totalsaleDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_totalsale",
				"entryentity.yrpg_hoscode yrpg_hoscode,"
						+ "entryentity.yrpg_hoscode.name name,yrpg_year,entryentity." + indexField + " " + indexField,
				new QFilter[] { indexFilter, statusFilter, typeFilter }, null);
		// 按年份过滤后汇总，江苏零售的指标减半
		totalsaleDataSet = totalsaleDataSet.filter("TO_CHAR(yrpg_year,'yyyy')=" + "'" + String.valueOf(year) + "'")
				.groupBy(new String[] { "yrpg_hoscode", "name" }).sum(indexField).finish()
				.select(new String[] { "yrpg_hoscode org", "name", indexField + " monthindex" })
				.select(new String[] { "org",
						"case when name='江苏零售' then monthindex/2 else monthindex end monthindex" });

		// One organisation, matched by the name in the case expression, has its monthindex halved:
		// 300 becomes 150. Because the match is by name, renaming that organisation stops the
		// halving.
		return totalsaleDataSet;
	}

	/**
	 * Reads the provincial income sheets with status C and a positive month index, keeps those for
	 * the current period's year, and sums monthindex per org and office. Unlike getIndex, there is
	 * no bill-type filter and no halving.
	 */
	public DataSet getIndexByOffice(DynamicObject period) {
		// 指标表 yrpg_year
		int year = period.getInt("periodyear");
		// 指标值>0
		QFilter indexFilter = new QFilter("yrpg_entryentity.yrpg_monindex", QCP.large_than, 0);
		QFilter statusFilter = new QFilter("billstatus", QCP.equals, "C");
		DataSet totalsaleDataSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_provincialincome",
				"org,yrpg_year,yrpg_entryentity.yrpg_agencycode office,yrpg_entryentity.yrpg_monindex monthindex",
				new QFilter[] { indexFilter, statusFilter }, null);

		// The year test formats yrpg_year as four digits and compares it as a string with
		// periodyear. A periodyear of Y keeps only the sheets of year Y.
		totalsaleDataSet = totalsaleDataSet.filter("TO_CHAR(yrpg_year,'yyyy')=" + "'" + String.valueOf(year) + "'")
				.groupBy(new String[] { "org", "office" }).sum("monthindex").finish();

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
		default:
			break;
		}
		return monthindex;
	}

	/**
	 * Finds the report bill saved nearest the same moment yesterday and returns selectField read
	 * from it. The window runs yesterday from hour 13 to hour 14, with the run's own minutes and
	 * seconds. A run at 15:42:10 searches 13:42:10 to 14:42:10 the day before and takes the latest
	 * bill in that window. If no bill falls there, the latest bill saved before the window start
	 * is used instead.
	 */
	public DataSet getCompareDataSetByDay(String selectField, Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// 当前时间点减去一天
		calendar.add(Calendar.DATE, -1);
		// Only the hour is replaced. Minutes, seconds and milliseconds stay as they were in date,
		// which is nowDate from execute and is not truncated.
		calendar.set(Calendar.HOUR_OF_DAY, 14);
		Date comparedate1 = calendar.getTime();
		calendar.set(Calendar.HOUR_OF_DAY, 13);
		Date comparedate2 = calendar.getTime();
		QFilter dateFilter1 = new QFilter("yrpg_date", QCP.less_than_or_equals, comparedate1);
		QFilter dateFilter2 = new QFilter("yrpg_date", QCP.large_than_or_equals, comparedate2);
		// 获取最接近日报的dailybill对象
		DataSet dsYesterdayId = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", "id",
				new QFilter[] { dateFilter1, dateFilter2 }, "yrpg_date desc", 1);
		// Stays 0 when neither query finds a bill, and that value then goes into the id filter of
		// the final query.
		Long yesterdayId = 0L;
		if (!dsYesterdayId.isEmpty()) {
			// Each query asks for one row ordered by yrpg_date descending, so next() returns the
			// latest bill in range.
			yesterdayId = dsYesterdayId.next().getLong("id");
		} else {
			dsYesterdayId.close();
			// The fallback has no lower bound, so any older bill qualifies, including one from
			// several days or months back.
			QFilter dateFilter3 = new QFilter("yrpg_date", QCP.less_than, comparedate2);
			dsYesterdayId = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", "id",
					new QFilter[] { dateFilter3 }, "yrpg_date desc", 1);

			if (!dsYesterdayId.isEmpty()) {
				yesterdayId = dsYesterdayId.next().getLong("id");
			}
		}
		dsYesterdayId.close();
		// 获取数据集
		DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectField,
				new QFilter[] { new QFilter("id", QCP.equals, yesterdayId) }, null);
		// The select strings are prefixed with an entry collection, so the result has one row per
		// entry of that single bill, with its org and amount columns.
		return ds;
	}

	/**
	 * Same search one month back, with the window between hours 19 and 20 and the run's own
	 * minutes and seconds. A run at 15:42:10 searches 19:42:10 to 20:42:10 on the same day last
	 * month, then falls back to the latest earlier bill. Calendar.add on MONTH keeps the day of
	 * the month when it exists and otherwise clamps it to the last day of the shorter month.
	 */
	public DataSet getCompareDataSetByMonth(String selectField, Date date) {
		// 获取当前时间减去一个月
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// 获取上月同日20:00
		calendar.add(Calendar.MONTH, -1);
		calendar.set(Calendar.HOUR_OF_DAY, 20);
		Date comparedate1 = calendar.getTime();
		calendar.set(Calendar.HOUR_OF_DAY, 19);
		Date comparedate2 = calendar.getTime();
		// 获取上月同日日报
		QFilter dateFilter1 = new QFilter("yrpg_date", QCP.less_than_or_equals, comparedate1);
		QFilter dateFilter2 = new QFilter("yrpg_date", QCP.large_than_or_equals, comparedate2);
		DataSet dsLastMonthdayId = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", "id",
				new QFilter[] { dateFilter1, dateFilter2 }, "yrpg_date desc", 1);

		Long lastMonthDayId = 0L;
		// As in the daily search, the single row ordered by date descending is the latest bill
		// inside the window.
		if (!dsLastMonthdayId.isEmpty()) {
			lastMonthDayId = dsLastMonthdayId.next().getLong("id");
		} else {
			dsLastMonthdayId.close();
			QFilter dateFilter3 = new QFilter("yrpg_date", QCP.less_than, comparedate2);
			dsLastMonthdayId = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", "id",
					new QFilter[] { dateFilter3 }, "yrpg_date desc", 1);
			if (!dsLastMonthdayId.isEmpty()) {
				lastMonthDayId = dsLastMonthdayId.next().getLong("id");
			}
		}
		dsLastMonthdayId.close();
		// 获取数据集
		DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_exp_sale_dailybill", selectField,
				new QFilter[] { new QFilter("id", QCP.equals, lastMonthDayId) }, null);
		return ds;
	}

	/**
	 * Adds accumulated and comparison figures to the output of getHospitalAndBaseDataSet, then
	 * renames everything to the entry's column names. The three opening-balance sets are joined
	 * per org first, then yesterday's amounts (suffix _d) and last month's amounts (suffix _m)
	 * from the earlier bills. day and month must carry org plus the yrpg_amount_* columns selected
	 * here. Earlier bills supply them because setHospitalAndBaseEntry stored the values under
	 * those names.
	 */
	public DataSet compareHBDataSet(DataSet ds, DataSet day, DataSet month, int monthcount) {
		// 数据格式化
		ds = ds.leftJoin(ds_total_qc).on("org", "org").select(new String[] { "org", "monthindex_h", "monthindex_b",
				"monthindex_t", "yrpg_sykpxse_h", "yrpg_sykpxse_b", "yrpg_sykpxse_t", "yrpg_sykpxssr_h", "yrpg_sykpxssr_b",
				"yrpg_sykpxssr_t", "yrpg_cxxssr_h", "yrpg_cxxssr_b", "yrpg_cxxssr_t", "yrpg_cxxse_h", "yrpg_cxxse_b",
				"yrpg_cxxse_t", "yrpg_rate_kp_t", "yrpg_rate_kp_h", "yrpg_rate_kp_b", "yrpg_rate_cx_t", "yrpg_rate_cx_h",
				"yrpg_rate_cx_b" },
				new String[] { "kp_amount yrpg_year_acc_t_kp", "cx_amount yrpg_year_acc_t_cx" }).finish();
		ds = ds.leftJoin(ds_base_qc).on("org", "org")
				.select(new String[] { "org", "monthindex_h", "monthindex_b", "monthindex_t", "yrpg_sykpxse_h",
						"yrpg_sykpxse_b", "yrpg_sykpxse_t", "yrpg_sykpxssr_h", "yrpg_sykpxssr_b", "yrpg_sykpxssr_t",
						"yrpg_cxxssr_h", "yrpg_cxxssr_b", "yrpg_cxxssr_t", "yrpg_cxxse_h", "yrpg_cxxse_b", "yrpg_cxxse_t",
						"yrpg_rate_kp_t", "yrpg_rate_kp_h", "yrpg_rate_kp_b", "yrpg_rate_cx_t", "yrpg_rate_cx_h",
						"yrpg_rate_cx_b", "yrpg_year_acc_t_kp", "yrpg_year_acc_t_cx" },
						new String[] { "kp_amount yrpg_year_acc_b_kp", "cx_amount yrpg_year_acc_b_cx" })
				.finish();
		// After this join, each org row holds the t, b and h opening balances under
		// yrpg_year_acc_* names. An org without opening data gets nulls.
		ds = ds.leftJoin(ds_hospital_qc).on("org", "org")
				.select(new String[] { "org", "monthindex_h", "monthindex_b", "monthindex_t", "yrpg_sykpxse_h",
						"yrpg_sykpxse_b", "yrpg_sykpxse_t", "yrpg_sykpxssr_h", "yrpg_sykpxssr_b", "yrpg_sykpxssr_t",
						"yrpg_cxxssr_h", "yrpg_cxxssr_b", "yrpg_cxxssr_t", "yrpg_cxxse_h", "yrpg_cxxse_b", "yrpg_cxxse_t",
						"yrpg_rate_kp_t", "yrpg_rate_kp_h", "yrpg_rate_kp_b", "yrpg_rate_cx_t", "yrpg_rate_cx_h",
						"yrpg_rate_cx_b", "yrpg_year_acc_t_kp", "yrpg_year_acc_t_cx", "yrpg_year_acc_b_kp",
						"yrpg_year_acc_b_cx" },
						new String[] { "kp_amount yrpg_year_acc_h_kp", "cx_amount yrpg_year_acc_h_cx" })
				.finish();
		// Year accumulation is the opening balance plus this period's revenue. For example, an
		// opening yrpg_year_acc_t_kp of 900 plus yrpg_sykpxssr_t of 120 gives 1020. Promotion
		// accumulation adds yrpg_cxxssr in the same way.
		ds = ds.leftJoin(day).on("org", "org")
				.select(new String[] { "org", "monthindex_h", "monthindex_b", "monthindex_t", "yrpg_sykpxse_h",
						"yrpg_sykpxse_b", "yrpg_sykpxse_t", "yrpg_sykpxssr_h", "yrpg_sykpxssr_b", "yrpg_sykpxssr_t",
						"yrpg_cxxssr_h", "yrpg_cxxssr_b", "yrpg_cxxssr_t", "yrpg_cxxse_h", "yrpg_cxxse_b", "yrpg_cxxse_t",
						"yrpg_rate_kp_t", "yrpg_rate_kp_h", "yrpg_rate_kp_b", "yrpg_rate_cx_t", "yrpg_rate_cx_h",
						"yrpg_rate_cx_b", "yrpg_year_acc_t_kp+yrpg_sykpxssr_t yrpg_year_acc_t_kp",
						"yrpg_year_acc_t_cx+yrpg_cxxssr_t yrpg_year_acc_t_cx",
						"yrpg_year_acc_h_kp+yrpg_sykpxssr_h yrpg_year_acc_h_kp",
						"yrpg_year_acc_h_cx+yrpg_cxxssr_h yrpg_year_acc_h_cx",
						"yrpg_year_acc_b_kp+yrpg_sykpxssr_b yrpg_year_acc_b_kp",
						"yrpg_year_acc_b_cx+yrpg_cxxssr_b yrpg_year_acc_b_cx" },
						new String[] { "yrpg_amount_t_kp yrpg_amount_t_kp_d", "yrpg_amount_t_cx yrpg_amount_t_cx_d",
								"yrpg_amount_h_kp yrpg_amount_h_kp_d", "yrpg_amount_h_cx yrpg_amount_h_cx_d",
								"yrpg_amount_b_kp yrpg_amount_b_kp_d", "yrpg_amount_b_cx yrpg_amount_b_cx_d" })
				.finish();
		// Daily change is today's revenue minus yesterday's saved amount, divided by the month
		// index: (120 - 110) / 400 = 0.025. Yesterday's yrpg_amount_t_kp holds that bill's revenue
		// figure, because the final rename below stores yrpg_sykpxssr_t under that name.
		ds = ds.select(new String[] { "org", "monthindex_h", "monthindex_b", "monthindex_t", "yrpg_sykpxse_h",
				"yrpg_sykpxse_b", "yrpg_sykpxse_t", "yrpg_sykpxssr_h", "yrpg_sykpxssr_b", "yrpg_sykpxssr_t",
				"yrpg_cxxssr_h", "yrpg_cxxssr_b", "yrpg_cxxssr_t", "yrpg_cxxse_h", "yrpg_cxxse_b", "yrpg_cxxse_t",
				"(yrpg_sykpxssr_t-yrpg_amount_t_kp_d)/monthindex_t yrpg_compare_t_y_kp",
				"(yrpg_sykpxssr_h-yrpg_amount_h_kp_d)/monthindex_h yrpg_compare_h_y_kp",
				"(yrpg_sykpxssr_b-yrpg_amount_b_kp_d)/monthindex_b yrpg_compare_b_y_kp",
				"(yrpg_cxxssr_t-yrpg_amount_t_cx_d)/monthindex_t yrpg_compare_t_y_cx",
				"(yrpg_cxxssr_h-yrpg_amount_h_cx_d)/monthindex_h yrpg_compare_h_y_cx",
				"(yrpg_cxxssr_b-yrpg_amount_b_cx_d)/monthindex_b yrpg_compare_b_y_cx", "yrpg_rate_kp_t",
				"yrpg_rate_kp_h", "yrpg_rate_kp_b", "yrpg_rate_cx_t", "yrpg_rate_cx_h", "yrpg_rate_cx_b",
				"yrpg_year_acc_t_kp", "yrpg_year_acc_t_cx", "yrpg_year_acc_h_kp", "yrpg_year_acc_h_cx",
				"yrpg_year_acc_b_kp", "yrpg_year_acc_b_cx" });
		// Last month's bill supplies both the revenue amounts and the _x sales amounts. The _x
		// amounts feed the four extra month-on-month ratios.
		ds = ds.leftJoin(month).on("org", "org")
				.select(new String[] { "org", "monthindex_h", "monthindex_b", "monthindex_t", "yrpg_sykpxse_h",
						"yrpg_sykpxse_b", "yrpg_sykpxse_t", "yrpg_sykpxssr_h", "yrpg_sykpxssr_b", "yrpg_sykpxssr_t",
						"yrpg_cxxssr_h", "yrpg_cxxssr_b", "yrpg_cxxssr_t", "yrpg_cxxse_h", "yrpg_cxxse_b", "yrpg_cxxse_t",
						"yrpg_compare_t_y_kp", "yrpg_compare_h_y_kp", "yrpg_compare_b_y_kp", "yrpg_compare_t_y_cx",
						"yrpg_compare_h_y_cx", "yrpg_compare_b_y_cx", "yrpg_rate_kp_t", "yrpg_rate_kp_h", "yrpg_rate_kp_b",
						"yrpg_rate_cx_t", "yrpg_rate_cx_h", "yrpg_rate_cx_b", "yrpg_year_acc_t_kp", "yrpg_year_acc_t_cx",
						"yrpg_year_acc_h_kp", "yrpg_year_acc_h_cx", "yrpg_year_acc_b_kp", "yrpg_year_acc_b_cx" },
						new String[] { "yrpg_amount_t_kp yrpg_amount_t_kp_m", "yrpg_amount_t_cx yrpg_amount_t_cx_m",
								"yrpg_amount_t_kp_x yrpg_amount_t_kp_x_m", "yrpg_amount_t_cx_x yrpg_amount_t_cx_x_m",
								"yrpg_amount_h_kp yrpg_amount_h_kp_m", "yrpg_amount_h_cx yrpg_amount_h_cx_m",
								"yrpg_amount_h_kp_x yrpg_amount_h_kp_x_m", "yrpg_amount_h_cx_x yrpg_amount_h_cx_x_m",
								"yrpg_amount_b_kp yrpg_amount_b_kp_m", "yrpg_amount_b_cx yrpg_amount_b_cx_m",
								"yrpg_amount_b_kp_x yrpg_amount_b_kp_x_m", "yrpg_amount_b_cx_x yrpg_amount_b_cx_x_m" })
				.finish();
		// The month-on-month ratio is this period's figure over last month's saved figure, minus
		// one: 120 against 100 gives 0.2. Only an exact zero takes the 0 branch. The _x ratios
		// compare yrpg_sykpxse and yrpg_cxxse with the stored kp_x and cx_x amounts. The
		// accumulated rate divides the year accumulation by the month index times monthcount: 1020
		// / (400 * 4) = 0.6375.
		ds = ds.select(new String[] { "org", "monthindex_h", "monthindex_b", "monthindex_t", "yrpg_sykpxse_h",
				"yrpg_sykpxse_b", "yrpg_sykpxse_t", "yrpg_sykpxssr_h", "yrpg_sykpxssr_b", "yrpg_sykpxssr_t",
				"yrpg_cxxssr_h", "yrpg_cxxssr_b", "yrpg_cxxssr_t", "yrpg_cxxse_h", "yrpg_cxxse_b", "yrpg_cxxse_t",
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
				"yrpg_compare_t_y_kp", "yrpg_compare_h_y_kp", "yrpg_compare_b_y_kp", "yrpg_compare_t_y_cx",
				"yrpg_compare_h_y_cx", "yrpg_compare_b_y_cx", "yrpg_rate_kp_t", "yrpg_rate_kp_h", "yrpg_rate_kp_b",
				"yrpg_rate_cx_t", "yrpg_rate_cx_h", "yrpg_rate_cx_b", "yrpg_year_acc_t_kp", "yrpg_year_acc_t_cx",
				"yrpg_year_acc_h_kp", "yrpg_year_acc_h_cx", "yrpg_year_acc_b_kp", "yrpg_year_acc_b_cx",
				"yrpg_year_acc_t_kp/(monthindex_t*" + monthcount + ") yrpg_accrate_t_kp",
				"yrpg_year_acc_h_kp/(monthindex_h*" + monthcount + ") yrpg_accrate_h_kp",
				"yrpg_year_acc_b_kp/(monthindex_b*" + monthcount + ") yrpg_accrate_b_kp",
				"yrpg_year_acc_t_cx/(monthindex_t*" + monthcount + ") yrpg_accrate_t_cx",
				"yrpg_year_acc_h_cx/(monthindex_h*" + monthcount + ") yrpg_accrate_h_cx",
				"yrpg_year_acc_b_cx/(monthindex_b*" + monthcount + ") yrpg_accrate_b_cx" });
		/*** 字段排序 ***/
		ds = ds.select(new String[]{
				"org","monthindex_h","monthindex_b","monthindex_t",
				"yrpg_sykpxse_h yrpg_amount_h_kp_x","yrpg_sykpxse_b yrpg_amount_b_kp_x","yrpg_sykpxse_t yrpg_amount_t_kp_x",
				"yrpg_sykpxssr_h yrpg_amount_h_kp","yrpg_sykpxssr_b yrpg_amount_b_kp","yrpg_sykpxssr_t yrpg_amount_t_kp",
				"yrpg_cxxssr_h yrpg_amount_h_cx","yrpg_cxxssr_b yrpg_amount_b_cx","yrpg_cxxssr_t yrpg_amount_t_cx",
				"yrpg_cxxse_h yrpg_amount_h_cx_x","yrpg_cxxse_b yrpg_amount_b_cx_x","yrpg_cxxse_t yrpg_amount_t_cx_x",
				"yrpg_compare_t_lm_kp","yrpg_compare_t_lm_cx","yrpg_compare_t_lm_kp_x","yrpg_compare_t_lm_cx_x",
				"yrpg_compare_h_lm_kp","yrpg_compare_h_lm_cx","yrpg_compare_h_lm_kp_x","yrpg_compare_h_lm_cx_x",
				"yrpg_compare_b_lm_kp","yrpg_compare_b_lm_cx","yrpg_compare_b_lm_kp_x","yrpg_compare_b_lm_cx_x",
				"yrpg_compare_t_y_kp","yrpg_compare_h_y_kp","yrpg_compare_b_y_kp","yrpg_compare_t_y_cx",
				"yrpg_compare_h_y_cx","yrpg_compare_b_y_cx","yrpg_rate_kp_t","yrpg_rate_kp_h",
				"yrpg_rate_kp_b","yrpg_rate_cx_t","yrpg_rate_cx_h","yrpg_rate_cx_b",
				"yrpg_year_acc_t_kp","yrpg_year_acc_t_cx","yrpg_year_acc_h_kp","yrpg_year_acc_h_cx",
				"yrpg_year_acc_b_kp","yrpg_year_acc_b_cx","yrpg_accrate_t_kp","yrpg_accrate_t_cx",
				"yrpg_accrate_h_kp","yrpg_accrate_h_cx","yrpg_accrate_b_kp","yrpg_accrate_b_cx"
		});
		// The final select maps yrpg_sykpxse to amount_*_kp_x, yrpg_sykpxssr to amount_*_kp,
		// yrpg_cxxssr to amount_*_cx and yrpg_cxxse to amount_*_cx_x. These are the names
		// setHospitalAndBaseEntry reads and the names the next run's comparisons read back.
		return ds;
	}

	/**
	 * Rolls retail figures up from company to configured part. The retail config supplies each
	 * company's part (yrpg_org) and a range number. Config rows drive the left join, so a company
	 * with figures but no enabled config row is left out, and one part can gather several
	 * companies. Opening balances are joined per company before grouping, so they are summed into
	 * the part along with the amounts.
	 */
	public DataSet compareRetailDataSet(DataSet ds, DataSet day, DataSet month, int monthcount) {
		DataSet ds_part = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_saledaily_retail",
				"yrpg_companynum org,yrpg_org part,yrpg_number range", new QFilter[] { new QFilter("enable", QCP.equals, "1") },
				null);
		// ds_part is on the left, so every enabled config row appears even when its company has no
		// figures. Such a row contributes nulls to the part sums.
		ds = ds_part.leftJoin(ds).on("org", "org")
				.select(new String[] { "part", "range" }, new String[] { "org", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr", "yrpg_cxxse" })
				.finish();
		ds = ds.leftJoin(ds_retail_qc).on("org", "org")
				.select(new String[] { "part", "range", "org", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr",
						"yrpg_cxxssr", "yrpg_cxxse" },
						new String[] { "kp_amount yrpg_year_acc_r_kp", "cx_amount yrpg_year_acc_r_cx" })
				.finish();

		// Grouping by part and range sums every company row of a part. For example, two companies
		// with yrpg_sykpxssr 30 and 45 give 75. A company present in both union sources of
		// getRetailDataSet adds both of its rows.
		ds = ds.groupBy(new String[]{"part", "range"})
				.sum("monthindex")
				.sum("yrpg_sykpxse")
				.sum("yrpg_sykpxssr")
				.sum("yrpg_cxxssr")
				.sum("yrpg_cxxse")
				.sum("yrpg_year_acc_r_kp")
				.sum("yrpg_year_acc_r_cx")
				.finish();
		// Earlier bills stored the part under yrpg_org_r, which is read back as org, so the join
		// matches part to org.
		ds = ds.leftJoin(day).on("part", "org")
				.select(new String[] { "part", "range", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr",
						"yrpg_cxxse", "yrpg_year_acc_r_kp", "yrpg_year_acc_r_cx" },
						new String[] { "yrpg_amount_r_kp yrpg_amount_r_kp_d", "yrpg_amount_r_cx yrpg_amount_r_cx_d" })
				.finish();
		ds = ds.select(new String[] { "part", "range", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr",
				"yrpg_cxxse", "yrpg_amount_r_kp_d", "yrpg_amount_r_cx_d", "yrpg_year_acc_r_kp", "yrpg_year_acc_r_cx" });
		ds = ds.leftJoin(month).on("part", "org")
				.select(new String[] { "part", "range", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr",
						"yrpg_cxxse", "yrpg_amount_r_kp_d", "yrpg_amount_r_cx_d", "yrpg_year_acc_r_kp", "yrpg_year_acc_r_cx" },
						new String[] { "yrpg_amount_r_kp yrpg_amount_r_kp_m", "yrpg_amount_r_cx yrpg_amount_r_cx_m",
								"yrpg_amount_r_kp_x yrpg_amount_r_kp_x_m", "yrpg_amount_r_cx_x yrpg_amount_r_cx_x_m" })
				.finish();
		// Uses the same formulas as compareHBDataSet on the part totals. The rate is revenue over
		// monthindex. The daily change is (revenue - yesterday) / monthindex. The month ratio is
		// revenue / last month - 1, with 0 on an exact zero. The accumulated rate is (opening +
		// revenue) / (monthindex * monthcount). The second select renames part to org and
		// yrpg_sykpxssr to yrpg_amount_r_kp, and rows are ordered by range.
		ds = ds.select(
				new String[] { "part", "range", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr",
						"yrpg_cxxse", "yrpg_amount_r_kp_d", "yrpg_amount_r_cx_d", "yrpg_amount_r_kp_m", "yrpg_amount_r_cx_m",
						"yrpg_amount_r_kp_x_m", "yrpg_amount_r_cx_x_m", "yrpg_year_acc_r_kp", "yrpg_year_acc_r_cx" })
				.select(new String[] { "part org", "range", "monthindex", "yrpg_sykpxssr yrpg_amount_r_kp",
						"yrpg_cxxssr yrpg_amount_r_cx", "yrpg_cxxse yrpg_amount_r_cx_x", "yrpg_sykpxse yrpg_amount_r_kp_x",
						"case when yrpg_amount_r_kp_m=0 then 0 else (yrpg_sykpxssr/yrpg_amount_r_kp_m-1) end yrpg_compare_r_lm_kp",
						"case when yrpg_amount_r_cx_m=0 then 0 else (yrpg_cxxssr/yrpg_amount_r_cx_m-1) end yrpg_compare_r_lm_cx",
						"case when yrpg_amount_r_kp_x_m=0 then 0 else (yrpg_sykpxse/yrpg_amount_r_kp_x_m-1) end yrpg_compare_r_lm_kp_x",
						"case when yrpg_amount_r_cx_x_m=0 then 0 else (yrpg_cxxse/yrpg_amount_r_cx_x_m-1) end yrpg_compare_r_lm_cx_x",
						"(yrpg_sykpxssr-yrpg_amount_r_kp_d)/monthindex yrpg_compare_r_y_kp",
						"(yrpg_cxxssr-yrpg_amount_r_cx_d)/monthindex yrpg_compare_r_y_cx",
						"yrpg_sykpxssr/monthindex yrpg_rate_kp_r", "yrpg_cxxssr/monthindex yrpg_rate_cx_r",
						"(yrpg_year_acc_r_kp+yrpg_sykpxssr) yrpg_year_acc_r_kp",
						"(yrpg_year_acc_r_cx+yrpg_cxxssr) yrpg_year_acc_r_cx",
						"(yrpg_year_acc_r_kp+yrpg_sykpxssr)/(monthindex*" + monthcount + ") yrpg_accrate_r_kp",
						"(yrpg_year_acc_r_cx+yrpg_cxxssr)/(monthindex*" + monthcount + ") yrpg_accrate_r_cx" })
				.orderBy(new String[]{"range asc"});
		return ds;
	}

	/**
	 * Joins yesterday's and last month's office entries on both org and office. It then computes
	 * the daily change over monthindex and the month-on-month ratios, with the same zero rule as
	 * the other compare methods. No opening balances or accumulated rates are involved.
	 */
	public DataSet compareOfficeDataSet(DataSet ds, DataSet day, DataSet month, int monthcount) {
		ds = ds.leftJoin(day).on("org", "org").on("office", "office")
				.select(new String[] { "org", "office", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr",
						"yrpg_cxxse", "yrpg_rate_kp_o", "yrpg_rate_cx_o" },
						new String[] { "yrpg_amount_o_kp yrpg_amount_o_kp_d", "yrpg_amount_o_cx yrpg_amount_o_cx_d" })
				.finish();
		// Daily change per office pair: (yrpg_sykpxssr - yesterday's amount) / monthindex, so 50
		// against 40 with index 200 gives 0.05.
		ds = ds.select(new String[] { "org", "office", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr",
				"yrpg_cxxse", "(yrpg_sykpxssr-yrpg_amount_o_kp_d)/monthindex yrpg_compare_o_y_kp",
				"(yrpg_cxxssr-yrpg_amount_o_cx_d)/monthindex yrpg_compare_o_y_cx", "yrpg_rate_kp_o", "yrpg_rate_cx_o" });
		ds = ds.leftJoin(month).on("org", "org").on("office", "office")
				.select(new String[] { "org", "office", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr",
						"yrpg_cxxse", "yrpg_compare_o_y_kp", "yrpg_compare_o_y_cx", "yrpg_rate_kp_o", "yrpg_rate_cx_o" },
						new String[] { "yrpg_amount_o_kp yrpg_amount_o_kp_m", "yrpg_amount_o_cx yrpg_amount_o_cx_m",
								"yrpg_amount_o_kp_x yrpg_amount_o_kp_x_m", "yrpg_amount_o_cx_x yrpg_amount_o_cx_x_m" })
				.finish();

		ds = ds.select(new String[] { "org", "office", "monthindex", "yrpg_sykpxse", "yrpg_sykpxssr", "yrpg_cxxssr",
				"yrpg_cxxse",
				"case when yrpg_amount_o_kp_m=0 then 0 else (yrpg_sykpxssr/yrpg_amount_o_kp_m-1) end yrpg_compare_o_lm_kp",
				"case when yrpg_amount_o_cx_m=0 then 0 else (yrpg_cxxssr/yrpg_amount_o_cx_m-1) end yrpg_compare_o_lm_cx",
				"case when yrpg_amount_o_kp_x_m=0 then 0 else (yrpg_sykpxse/yrpg_amount_o_kp_x_m-1) end yrpg_compare_o_lm_kp_x",
				"case when yrpg_amount_o_cx_x_m=0 then 0 else (yrpg_cxxse/yrpg_amount_o_cx_x_m-1) end yrpg_compare_o_lm_cx_x",
				"yrpg_compare_o_y_kp", "yrpg_compare_o_y_cx", "yrpg_rate_kp_o", "yrpg_rate_cx_o" });
		// Renames the amounts to the entry names that setOfficeEntry reads and that later runs
		// compare against.
		ds = ds.select(new String[] { 
				"org","office","monthindex",
				"yrpg_sykpxssr yrpg_amount_o_kp","yrpg_cxxssr yrpg_amount_o_cx","yrpg_cxxse yrpg_amount_o_cx_x","yrpg_sykpxse yrpg_amount_o_kp_x",
				"yrpg_compare_o_lm_kp","yrpg_compare_o_lm_cx","yrpg_compare_o_lm_kp_x","yrpg_compare_o_lm_cx_x",
				"yrpg_compare_o_y_kp","yrpg_compare_o_y_cx","yrpg_rate_kp_o","yrpg_rate_cx_o"
			});
		return ds;
	}

	/**
	 * 函数说明：获取累计开票集合（商业公司）
	 * 
	 * @param saleteamlist 经销类型集合
	 * @param periodid 营销期间
	 * @param bill 单据对象
	 */
	private DataSet getCommercialInvoicing(ArrayList saleteamlist, ArrayList periodid, String bill) {

		// Sums yrpg_sale_revenue per org, divided by 10000, for the given teams and periods. It
		// keeps only status C rows and sums bill type FP (salerevenueamount) and bill type LX
		// (lxsalerevenueamount) separately. A raw revenue of 2,500,000 becomes 250. The two sums
		// are full-joined, so an org with only one kind keeps its row, with null in the other
		// column.
		QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.number", QCP.in, saleteamlist);
		invoiceFilter.and("yrpg_period", QCP.in, periodid);
		invoiceFilter.and("yrpg_billtype.number", QCP.equals, "yrpg_exp_accountbill_copy_FP");
		invoiceFilter.and("billstatus", QCP.equals, "C");
		String invoiceField = "yrpg_sale_revenue/10000 salerevenueamount ,org";
		// 累计销售额
		DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
				invoiceField, new QFilter[] { invoiceFilter }, null);
		invoiceDataSet = invoiceDataSet.groupBy(new String[] { "org" }).sum("salerevenueamount").finish();
		// 进销存累计销售额
		QFilter lxinvoiceFilter = new QFilter("yrpg_sale_team_code.number", QCP.in, saleteamlist);
		lxinvoiceFilter.and("yrpg_period", QCP.in, periodid);
		lxinvoiceFilter.and("yrpg_billtype.number", QCP.equals, "yrpg_exp_accountbill_copy_LX");
		lxinvoiceFilter.and("billstatus", QCP.equals, "C");
		String lxinvoiceField = "yrpg_sale_revenue/10000 salerevenueamount,org";
		DataSet lxinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
				lxinvoiceField, new QFilter[] { lxinvoiceFilter }, null);
		// The LX sum is renamed before the join, so the two amount columns stay apart in the
		// joined result.
		lxinvoiceDataSet = lxinvoiceDataSet.groupBy(new String[] { "org" }).sum("salerevenueamount").finish()
				.select("org,salerevenueamount lxsalerevenueamount");
		// 全外合并数据集
		invoiceDataSet = invoiceDataSet.fullJoin(lxinvoiceDataSet).on("org", "org")
				.select(new String[] { "salerevenueamount", "org" }, new String[] { "lxsalerevenueamount", "org borg" })
				.finish();
		// 从两个字段中取不为null的那个
		invoiceDataSet = invoiceDataSet.select(new String[] {
				"salerevenueamount",
				"lxsalerevenueamount",
				"CASE "
						+ " WHEN org IS NULL THEN borg "
						+ " ELSE org "
						+ " END AS org" });

		// The right side's org is carried as borg, so the case expression can fill org for rows
		// that exist only in the LX sums.
		return invoiceDataSet;
	}

	/**
	 * 函数说明：获取销售账单集合
	 * 
	 * @param saleteamlist 经销类型集合
	 * @param periodid 营销期间
	 * @param bill 单据对象
	 */
	private DataSet getSalesRevenue(ArrayList saleteamlist, ArrayList periodid, String bill) {

		// 销售毛额正
		QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.number", QCP.in, saleteamlist);
		// Builds gross amounts per org with the same filters. For FP rows, yrpg_amount1/10000
		// counts as positive gross when yrpg_ordertype is SO or YB, and as negative gross
		// otherwise; nowmonthamount is their sum. For LX rows, yrpg_qty * yrpg_price1 / 10000 is
		// split by the sign of the quantity. For example, qty -5 at price 2000 puts -1 in
		// neggrossamount, and qty 0 adds 0 to both columns.
		invoiceFilter.and("yrpg_period", QCP.in, periodid);
		invoiceFilter.and("yrpg_billtype.number", QCP.equals, "yrpg_exp_accountbill_copy_FP");
		invoiceFilter.and("billstatus", QCP.equals, "C");
		String invoiceField = "case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_amount1/10000 else 0 end as posgrossamount, case when yrpg_ordertype!='SO' and  yrpg_ordertype!='YB' then yrpg_amount1/10000 else 0 end as neggrossamount,org";
		DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
				invoiceField, new QFilter[] { invoiceFilter }, null);
		// nowmonthamount is formed per row before the grouping, so after grouping it equals
		// posgrossamount plus neggrossamount for each org.
		invoiceDataSet = invoiceDataSet.select(new String[] { "posgrossamount",
				"neggrossamount",
				"posgrossamount+neggrossamount nowmonthamount", "org" });
		invoiceDataSet = invoiceDataSet.groupBy(new String[] { "org" })
				.sum("posgrossamount").sum("neggrossamount").sum("nowmonthamount").finish();
		// 进销存
		QFilter lxFilter = new QFilter("yrpg_sale_team_code.number", QCP.in, saleteamlist);
		lxFilter.and("yrpg_period", QCP.in, periodid);
		lxFilter.and("yrpg_billtype.number", QCP.equals, "yrpg_exp_accountbill_copy_LX");
		lxFilter.and("billstatus", QCP.equals, "C");
		String lxField = "yrpg_price1,case when yrpg_qty>0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as posgrossamount, case when yrpg_qty<0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as neggrossamount,org";
		// 销售收入进销存
		DataSet lxDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, lxField,
				new QFilter[] { lxFilter }, null);

		lxDataSet = lxDataSet.select(new String[] { "posgrossamount",
				"neggrossamount",
				"posgrossamount+neggrossamount as nowmonthamount", "org" });
		lxDataSet = lxDataSet.groupBy(new String[] { "org" }).sum("posgrossamount")
				.sum("neggrossamount").sum("nowmonthamount").finish();
		// 合并data集
		invoiceDataSet = invoiceDataSet.fullJoin(lxDataSet).on("org", "org")
				.select(new String[] { "org", "posgrossamount", "neggrossamount",
						"nowmonthamount" },
						new String[] { "org borg", "posgrossamount revposgrossamount",
								"neggrossamount revneggrossamount",
								"nowmonthamount revnowmonthamount" })
				.finish();
		// The LX sums are renamed with the rev prefix. getDataSet uses revnowmonthamount for
		// yrpg_cxxse and nowmonthamount for yrpg_sykpxse.
		invoiceDataSet = invoiceDataSet.select(new String[] {
				"CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org",
				"posgrossamount",
				"neggrossamount",
				"nowmonthamount",
				"revposgrossamount",
				"revneggrossamount",
				"revnowmonthamount" });

		return invoiceDataSet;
	}

	/**
	 * 函数说明：获取调价开票集合
	 * 
	 * @param saleteamlist 经销类型集合
	 * @param periodid 营销期间
	 * @param bill 单据对象
	 */
	private DataSet getAjustInvoicing(ArrayList saleteamlist, ArrayList periodid, String bill) {

		// 调价金额，legal enity+经销商类型+营销期间+订单类型 = 调价金额 - 上期实际调价（上期）
		QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.number", QCP.in, saleteamlist);
		// Collects adjustment amounts from bill type BBTZ rows with status C, one column per
		// yrpg_adjust_type: 04 adjustamount, 08 lastadjustamount, 01 lxadjustamount, 07
		// lxlastadjustamount, 05 actadjustamount, 06 actlastadjustamount, 02 lxactadjustamount, 03
		// lxactlastadjustamount. Every amount is divided by 10000. The types are handled in pairs:
		// each pair is summed per sale team and org and full-joined. The pairs are then
		// full-joined on org, filling org from borg whenever the left side is missing.
		invoiceFilter.and("yrpg_period", QCP.in, periodid);
		invoiceFilter.and("yrpg_billtype.number", QCP.equals, "yrpg_exp_accountbill_BBTZ");
		invoiceFilter.and("yrpg_adjust_type", QCP.equals, "04");
		invoiceFilter.and("billstatus", QCP.equals, "C");
		String invoiceField = "yrpg_adjust_amount/10000 adjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
		DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
				invoiceField, new QFilter[] { invoiceFilter }, null);
		invoiceDataSet = invoiceDataSet.groupBy(new String[] { "yrpg_sale_team_code", "org" })
				.sum("adjustamount").finish();

		// 上期调价
		QFilter lastinvoiceFilter = new QFilter("yrpg_sale_team_code.number", QCP.in, saleteamlist);
		lastinvoiceFilter.and("yrpg_period", QCP.in, periodid);
		lastinvoiceFilter.and("yrpg_billtype.number", QCP.equals, "yrpg_exp_accountbill_BBTZ");
		lastinvoiceFilter.and("yrpg_adjust_type", QCP.equals, "08");
		lastinvoiceFilter.and("billstatus", QCP.equals, "C");
		String lastinvoiceField = "yrpg_adjust_amount/10000 lastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
		DataSet lastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
				lastinvoiceField, new QFilter[] { lastinvoiceFilter }, null);
		// The type 08 sums pair with the type 04 sums on team and org. A team and org present in
		// only one of them keeps a null in the other column.
		lastinvoiceDataSet = lastinvoiceDataSet.groupBy(new String[] { "yrpg_sale_team_code", "org" })
				.sum("lastadjustamount").finish();
		// 全外合并调价(现在与上期)
		invoiceDataSet = invoiceDataSet
				.fullJoin(lastinvoiceDataSet)
				.on("yrpg_sale_team_code", "yrpg_sale_team_code")
				.on("org", "org")
				.select(new String[] { "adjustamount", "yrpg_sale_team_code", "org" },
						new String[] { "lastadjustamount", "org borg",
								"yrpg_sale_team_code saleteam" })
				.finish();
		// 从两个字段中取不为null的那个
		invoiceDataSet = invoiceDataSet
				.select(new String[] {
						"adjustamount",
						"lastadjustamount",
						"CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
						"CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org" });


		// 进销存调价金额，legal enity+经销商类型+营销期间+订单类型 = 调价金额 - 上期实际调价
		QFilter lxinvoiceFilter = new QFilter("yrpg_sale_team_code.number", QCP.in, saleteamlist);
		// Types 01 and 07 feed yrpg_cxxssr in getDataSet, together with lxsalerevenueamount.
		lxinvoiceFilter.and("yrpg_period", QCP.in, periodid);
		lxinvoiceFilter.and("yrpg_billtype.number", QCP.equals, "yrpg_exp_accountbill_BBTZ");
		lxinvoiceFilter.and("yrpg_adjust_type", QCP.equals, "01");
		lxinvoiceFilter.and("billstatus", QCP.equals, "C");
		String lxinvoiceField = "yrpg_adjust_amount/10000 lxadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
		DataSet lxinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, lxinvoiceField,
				new QFilter[] { lxinvoiceFilter }, null);
		lxinvoiceDataSet = lxinvoiceDataSet.groupBy(new String[] { "yrpg_sale_team_code", "org" })
				.sum("lxadjustamount").finish();

		// 上期调价进销存
		QFilter lxlastinvoiceFilter = new QFilter("yrpg_sale_team_code.number", QCP.in, saleteamlist);
		lxlastinvoiceFilter.and("yrpg_period", QCP.in, periodid);
		lxlastinvoiceFilter.and("yrpg_billtype.number", QCP.equals, "yrpg_exp_accountbill_BBTZ");
		lxlastinvoiceFilter.and("yrpg_adjust_type", QCP.equals, "07");
		lxlastinvoiceFilter.and("billstatus", QCP.equals, "C");
		String lxlastinvoiceField = "yrpg_adjust_amount/10000 lxlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
		DataSet lxlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
				lxlastinvoiceField, new QFilter[] { lxlastinvoiceFilter }, null);
		lxlastinvoiceDataSet = lxlastinvoiceDataSet.groupBy(new String[] { "yrpg_sale_team_code", "org" })
				.sum("lxlastadjustamount").finish();

		// 全外合并调价开票集合
		lxinvoiceDataSet = lxinvoiceDataSet
				.fullJoin(lxlastinvoiceDataSet)
				.on("yrpg_sale_team_code", "yrpg_sale_team_code")
				.on("org", "org")
				.select(new String[] { "lxadjustamount", "yrpg_sale_team_code", "org" },
						new String[] { "lxlastadjustamount", "org borg",
								"yrpg_sale_team_code saleteam" })
				.finish();
		// 从两个字段中取不为null的那个
		lxinvoiceDataSet = lxinvoiceDataSet
				.select(new String[] {
						"lxadjustamount",
						"lxlastadjustamount",
						"CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code "
								+ " END AS yrpg_sale_team_code",
						"CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org" });
		// 全外合并调价
		invoiceDataSet = invoiceDataSet.groupBy(new String[] { "org" }).sum("adjustamount").sum("lastadjustamount").finish()
				.fullJoin(lxinvoiceDataSet.groupBy(new String[] { "org" }).sum("lxadjustamount").sum("lxlastadjustamount").finish())
				.on("org", "org")
				.select(new String[] { "adjustamount", "lastadjustamount", "org" },
						new String[] { "lxadjustamount", "lxlastadjustamount", "org borg" })
				.finish();
		// 从两个字段中取不为null的那个
		invoiceDataSet = invoiceDataSet
				.select(new String[] {
						"adjustamount",
						"lastadjustamount",
						"lxadjustamount",
						"lxlastadjustamount",
						"CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org" });

		// 实际调价金额，legal enity+经销商类型+营销期间+订单类型 = 调价金额 - 上期实际调价
		QFilter actinvoiceFilter = new QFilter("yrpg_sale_team_code.number", QCP.in, saleteamlist);
		// Types 05 and 06 feed yrpg_sykpxse in getDataSet, together with nowmonthamount.
		actinvoiceFilter.and("yrpg_period", QCP.in, periodid);
		actinvoiceFilter.and("yrpg_billtype.number", QCP.equals, "yrpg_exp_accountbill_BBTZ");
		actinvoiceFilter.and("yrpg_adjust_type", QCP.equals, "05");
		actinvoiceFilter.and("billstatus", QCP.equals, "C");
		String actinvoiceField = "yrpg_adjust_amount/10000 actadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
		DataSet actinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, actinvoiceField,
				new QFilter[] { actinvoiceFilter }, null);
		actinvoiceDataSet = actinvoiceDataSet.groupBy(new String[] { "yrpg_sale_team_code", "org" })
				.sum("actadjustamount").finish();

		// 上期实际调价
		QFilter actlastinvoiceFilter = new QFilter("yrpg_sale_team_code.number", QCP.in, saleteamlist);
		actlastinvoiceFilter.and("yrpg_period", QCP.in, periodid);
		actlastinvoiceFilter.and("yrpg_billtype.number", QCP.equals, "yrpg_exp_accountbill_BBTZ");
		actlastinvoiceFilter.and("yrpg_adjust_type", QCP.equals, "06");
		actlastinvoiceFilter.and("billstatus", QCP.equals, "C");
		String actlastinvoiceField = "yrpg_adjust_amount/10000 actlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
		DataSet actlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
				actlastinvoiceField, new QFilter[] { actlastinvoiceFilter }, null);
		actlastinvoiceDataSet = actlastinvoiceDataSet.groupBy(new String[] { "yrpg_sale_team_code", "org" })
				.sum("actlastadjustamount").finish();
		// 全外合并实际调价
		actinvoiceDataSet = actinvoiceDataSet
				.fullJoin(actlastinvoiceDataSet)
				.on("yrpg_sale_team_code", "yrpg_sale_team_code")
				.on("org", "org")
				.select(new String[] { "actadjustamount", "yrpg_sale_team_code", "org" },
						new String[] { "actlastadjustamount", "org borg",
								"yrpg_sale_team_code saleteam" })
				.finish();
		// 从两个字段中取不为null的那个
		actinvoiceDataSet = actinvoiceDataSet
				.select(new String[] {
						"actadjustamount",
						"actlastadjustamount",
						"CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
						"CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org" });
		// 全外合并实际调价
		invoiceDataSet = invoiceDataSet.fullJoin(actinvoiceDataSet.groupBy(new String[] { "org" })
				.sum("actadjustamount").sum("actlastadjustamount").finish()).on("org", "org")
				.select(new String[] { "adjustamount", "lastadjustamount", "lxadjustamount",
						"lxlastadjustamount", "org" },
						new String[] { "actadjustamount", "actlastadjustamount", "org borg" })
				.finish();
		// After this step the set carries six adjustment columns plus org. The last pair, types 02
		// and 03, is added below.
		invoiceDataSet = invoiceDataSet.select(new String[] {
				"adjustamount",
				"lastadjustamount",
				"lxadjustamount",
				"lxlastadjustamount",
				"actadjustamount",
				"actlastadjustamount",
				"CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org" });

		// 进销存实际调价，legal enity+经销商类型+营销期间+订单类型 = 调价金额 - 上期实际调价
		QFilter lxactinvoiceFilter = new QFilter("yrpg_sale_team_code.number", QCP.in, saleteamlist);
		// Types 02 and 03 feed yrpg_cxxse in getDataSet, together with revnowmonthamount.
		lxactinvoiceFilter.and("yrpg_period", QCP.in, periodid);
		lxactinvoiceFilter.and("yrpg_billtype.number", QCP.equals, "yrpg_exp_accountbill_BBTZ");
		lxactinvoiceFilter.and("yrpg_adjust_type", QCP.equals, "02");
		lxactinvoiceFilter.and("billstatus", QCP.equals, "C");
		String lxactinvoiceField = "yrpg_adjust_amount/10000 lxactadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
		DataSet lxactinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, lxactinvoiceField,
				new QFilter[] { lxactinvoiceFilter }, null);
		lxactinvoiceDataSet = lxactinvoiceDataSet.groupBy(new String[] { "yrpg_sale_team_code", "org" })
				.sum("lxactadjustamount").finish();

		// 上期实际调价进销存
		QFilter lxactlastinvoiceFilter = new QFilter("yrpg_sale_team_code.number", QCP.in, saleteamlist);
		lxactlastinvoiceFilter.and("yrpg_period", QCP.in, periodid);
		lxactlastinvoiceFilter.and("yrpg_billtype.number", QCP.equals, "yrpg_exp_accountbill_BBTZ");
		lxactlastinvoiceFilter.and("yrpg_adjust_type", QCP.equals, "03");
		lxactlastinvoiceFilter.and("billstatus", QCP.equals, "C");
		String lxactlastinvoiceField = "yrpg_adjust_amount/10000 lxactlastadjustamount ,yrpg_sale_team_code.number yrpg_sale_team_code,yrpg_period,org";
		DataSet lxactlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
				lxactlastinvoiceField, new QFilter[] { lxactlastinvoiceFilter }, null);
		lxactlastinvoiceDataSet = lxactlastinvoiceDataSet.groupBy(new String[] { "yrpg_sale_team_code", "org" })
				.sum("lxactlastadjustamount").finish();
		// 全外合并实际调价进销存
		lxactinvoiceDataSet = lxactinvoiceDataSet
				.fullJoin(lxactlastinvoiceDataSet)
				.on("yrpg_sale_team_code", "yrpg_sale_team_code")
				.on("org", "org")
				.select(new String[] { "lxactadjustamount", "yrpg_sale_team_code", "org" },
						new String[] { "lxactlastadjustamount", "org borg",
								"yrpg_sale_team_code saleteam" })
				.finish();
		// 从两个字段中取不为null的那个
		lxactinvoiceDataSet = lxactinvoiceDataSet
				.select(new String[] {
						"lxactadjustamount",
						"lxactlastadjustamount",
						"CASE  WHEN yrpg_sale_team_code IS NULL THEN saleteam  ELSE yrpg_sale_team_code  END AS yrpg_sale_team_code",
						"CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org" });
		// 全外合并实际调价
		invoiceDataSet = invoiceDataSet.fullJoin(lxactinvoiceDataSet.groupBy(new String[] { "org" })
				.sum("lxactadjustamount").sum("lxactlastadjustamount").finish()).on("org", "org")
				.select(new String[] { "adjustamount", "lastadjustamount", "lxadjustamount",
						"lxlastadjustamount", "actadjustamount", "actlastadjustamount", "org" },
						new String[] { "lxactadjustamount", "lxactlastadjustamount", "org borg" })
				.finish();
		// 从两个字段中取不为null的那个
		invoiceDataSet = invoiceDataSet
				.select(new String[] {
						"adjustamount",
						"lastadjustamount",
						"lxadjustamount",
						"lxlastadjustamount",
						"actadjustamount",
						"actlastadjustamount",
						"lxactadjustamount",
						"lxactlastadjustamount",
						"CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org" });
		// Output columns are the eight adjustment sums and org. A type with no rows for an org
		// shows as null, not 0.
		return invoiceDataSet;
	}

	/**
	 * 函数说明：按办事处获取累计开票集合（商业公司）
	 * 
	 * @param saleteamlist 经销类型集合
	 * @param periodid 营销期间
	 * @param bill 单据对象
	 */
	private DataSet getCommercialInvoicingByOffice(ArrayList saleteamlist, ArrayList periodid, String bill) {

		// Office version of getCommercialInvoicing: the same FP and LX revenue sums, grouped by
		// org and yrpg_office_code. They are full-joined on both keys, and the case expressions
		// fill org and office from whichever side has them.
		QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.number", QCP.in, saleteamlist);
		invoiceFilter.and("yrpg_period", QCP.in, periodid);
		invoiceFilter.and("yrpg_billtype.number", QCP.equals, "yrpg_exp_accountbill_copy_FP");
		invoiceFilter.and("billstatus", QCP.equals, "C");
		String invoiceField = "yrpg_sale_revenue/10000 salerevenueamount,org,yrpg_office_code office";
		DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, invoiceField,
				new QFilter[] { invoiceFilter }, null);
		invoiceDataSet = invoiceDataSet.groupBy(new String[] { "org", "office" })
				.sum("salerevenueamount").finish();

		QFilter lxinvoiceFilter = new QFilter("yrpg_sale_team_code.number", QCP.in, saleteamlist);
		lxinvoiceFilter.and("yrpg_period", QCP.in, periodid);
		lxinvoiceFilter.and("yrpg_billtype.number", QCP.equals, "yrpg_exp_accountbill_copy_LX");
		lxinvoiceFilter.and("billstatus", QCP.equals, "C");
		String lxinvoiceField = "yrpg_sale_revenue/10000 salerevenueamount,org,yrpg_office_code office";
		DataSet lxinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, lxinvoiceField,
				new QFilter[] { lxinvoiceFilter }, null);
		lxinvoiceDataSet = lxinvoiceDataSet.groupBy(new String[] { "org", "office" })
				.sum("salerevenueamount").finish()
				.select(new String[] { "org", "office", "salerevenueamount" });

		// The LX revenue column has the same name as the FP column on the right side, so it is
		// renamed to lxsalerevenueamount inside the join's select.
		invoiceDataSet = invoiceDataSet
				.fullJoin(lxinvoiceDataSet)
				.on("org", "org")
				.on("office", "office")
				.select(new String[] { "salerevenueamount", "org", "office" },
						new String[] { "salerevenueamount lxsalerevenueamount", "org borg",
								"office boffice" })
				.finish();
		// 从两个字段中取不为null的那个
		invoiceDataSet = invoiceDataSet.select(new String[] {
				"salerevenueamount",
				"lxsalerevenueamount",
				"CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org",
				"CASE  WHEN office IS NULL THEN boffice ELSE office END AS office" });

		return invoiceDataSet;
	}

	/**
	 * 函数说明：按办事处获取销售账单集合
	 * 
	 * @param saleteamlist 经销类型集合
	 * @param periodid 营销期间
	 * @param bill 单据对象
	 */
	private DataSet getSalesRevenueByOffice(ArrayList saleteamlist, ArrayList periodid, String bill) {

		// 销售毛额正
		QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.number", QCP.in, saleteamlist);
		// Office version of getSalesRevenue, with the same positive and negative gross rules. It
		// groups and joins on both org and office.
		invoiceFilter.and("yrpg_period", QCP.in, periodid);
		invoiceFilter.and("yrpg_billtype.number", QCP.equals, "yrpg_exp_accountbill_copy_FP");
		invoiceFilter.and("billstatus", QCP.equals, "C");
		String invoiceField = "case when yrpg_ordertype='SO' or yrpg_ordertype='YB' then yrpg_amount1/10000 else 0 end as posgrossamount, case when yrpg_ordertype!='SO' and  yrpg_ordertype!='YB' then yrpg_amount1/10000 else 0 end as neggrossamount,org,yrpg_office_code office";
		DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
				invoiceField, new QFilter[] { invoiceFilter }, null);
		invoiceDataSet = invoiceDataSet.select(new String[] { "posgrossamount",
				"neggrossamount",
				"posgrossamount+neggrossamount nowmonthamount", "org", "office" });
		invoiceDataSet = invoiceDataSet.groupBy(new String[] { "org", "office" })
				.sum("posgrossamount").sum("neggrossamount").sum("nowmonthamount").finish();
		// 进销存
		QFilter lxFilter = new QFilter("yrpg_sale_team_code.number", QCP.in, saleteamlist);
		lxFilter.and("yrpg_period", QCP.in, periodid);
		lxFilter.and("yrpg_billtype.number", QCP.equals, "yrpg_exp_accountbill_copy_LX");
		lxFilter.and("billstatus", QCP.equals, "C");
		String lxField = "yrpg_price1,case when yrpg_qty>0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as posgrossamount, case when yrpg_qty<0 then (yrpg_qty*yrpg_price1)/10000 else 0 end as neggrossamount,org,yrpg_office_code office";
		// 销售收入进销存
		DataSet lxDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, lxField,
				new QFilter[] { lxFilter }, null);

		lxDataSet = lxDataSet.select(new String[] { "posgrossamount",
				"neggrossamount",
				"posgrossamount+neggrossamount as nowmonthamount", "org", "office" });
		lxDataSet = lxDataSet.groupBy(new String[] { "org", "office" }).sum("posgrossamount")
				.sum("neggrossamount").sum("nowmonthamount").finish();
		// 合并data集
		invoiceDataSet = invoiceDataSet
				.fullJoin(lxDataSet)
				.on("org", "org")
				.on("office", "office")
				.select(new String[] { "org", "office", "posgrossamount", "neggrossamount", "nowmonthamount" },
						new String[] { "org borg", "office boffice", "posgrossamount revposgrossamount",
								"neggrossamount revneggrossamount",
								"nowmonthamount revnowmonthamount" })
				.finish();
		invoiceDataSet = invoiceDataSet
				.select(new String[] {
						"CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org",
						"CASE  WHEN office IS NULL THEN boffice  ELSE office  END AS office",
						"posgrossamount", "neggrossamount", "nowmonthamount", "revposgrossamount",
						"revneggrossamount", "revnowmonthamount" });

		return invoiceDataSet;
	}

	/**
	 * 函数说明：按办事处获取调价开票集合
	 * 
	 * @param saleteamlist 经销类型集合
	 * @param periodid 营销期间
	 * @param bill 单据对象
	 */
	private DataSet getAjustInvoicingByOffice(ArrayList saleteamlist, ArrayList periodid, String bill) {

		// 调价金额，legal enity+经销商类型+营销期间+订单类型 = 调价金额 - 上期实际调价（上期）
		QFilter invoiceFilter = new QFilter("yrpg_sale_team_code.number", QCP.in, saleteamlist);
		// Office version of getAjustInvoicing, using the same eight adjust types and output
		// columns, but grouped by office and org instead of sale team and org.
		invoiceFilter.and("yrpg_period", QCP.in, periodid);
		invoiceFilter.and("yrpg_billtype.number", QCP.equals, "yrpg_exp_accountbill_BBTZ");
		invoiceFilter.and("yrpg_adjust_type", QCP.equals, "04");
		invoiceFilter.and("billstatus", QCP.equals, "C");
		String invoiceField = "yrpg_adjust_amount/10000 adjustamount,org,yrpg_office_code office";
		DataSet invoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, invoiceField,
				new QFilter[] { invoiceFilter }, null);
		invoiceDataSet = invoiceDataSet.groupBy(new String[] { "office", "org" })
				.sum("adjustamount").finish();

		// 上期调价
		QFilter lastinvoiceFilter = new QFilter("yrpg_sale_team_code.number", QCP.in, saleteamlist);
		lastinvoiceFilter.and("yrpg_period", QCP.in, periodid);
		lastinvoiceFilter.and("yrpg_billtype.number", QCP.equals, "yrpg_exp_accountbill_BBTZ");
		lastinvoiceFilter.and("yrpg_adjust_type", QCP.equals, "08");
		lastinvoiceFilter.and("billstatus", QCP.equals, "C");
		String lastinvoiceField = "yrpg_adjust_amount/10000 lastadjustamount,org,yrpg_office_code office";
		DataSet lastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
				lastinvoiceField, new QFilter[] { lastinvoiceFilter }, null);
		lastinvoiceDataSet = lastinvoiceDataSet.groupBy(new String[] { "office", "org" })
				.sum("lastadjustamount").finish();
		// 全外合并调价(现在与上期)
		invoiceDataSet = invoiceDataSet
				.fullJoin(lastinvoiceDataSet)
				.on("office", "office")
				.on("org", "org")
				.select(new String[] { "adjustamount", "office", "org" },
						new String[] { "lastadjustamount", "org borg", "office boffice" })
				.finish();
		// The case expressions take office and org from the right side when the left side has no
		// row for that pair.
		invoiceDataSet = invoiceDataSet
				.select(new String[] {
						"adjustamount",
						"lastadjustamount",
						"CASE  WHEN office IS NULL THEN boffice ELSE office  END AS office",
						"CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org" });

		// 进销存调价金额，legal enity+经销商类型+营销期间+订单类型 = 调价金额 - 上期实际调价
		QFilter lxinvoiceFilter = new QFilter("yrpg_sale_team_code.number", QCP.in, saleteamlist);
		lxinvoiceFilter.and("yrpg_period", QCP.in, periodid);
		lxinvoiceFilter.and("yrpg_billtype.number", QCP.equals, "yrpg_exp_accountbill_BBTZ");
		lxinvoiceFilter.and("yrpg_adjust_type", QCP.equals, "01");
		lxinvoiceFilter.and("billstatus", QCP.equals, "C");
		String lxinvoiceField = "yrpg_adjust_amount/10000 lxadjustamount,org,yrpg_office_code office";
		DataSet lxinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, lxinvoiceField,
				new QFilter[] { lxinvoiceFilter }, null);
		lxinvoiceDataSet = lxinvoiceDataSet.groupBy(new String[] { "office", "org" }).sum("lxadjustamount")
				.finish();

		// 上期调价进销存
		QFilter lxlastinvoiceFilter = new QFilter("yrpg_sale_team_code.number", QCP.in, saleteamlist);
		lxlastinvoiceFilter.and("yrpg_period", QCP.in, periodid);
		lxlastinvoiceFilter.and("yrpg_billtype.number", QCP.equals, "yrpg_exp_accountbill_BBTZ");
		lxlastinvoiceFilter.and("yrpg_adjust_type", QCP.equals, "07");
		lxlastinvoiceFilter.and("billstatus", QCP.equals, "C");
		String lxlastinvoiceField = "yrpg_adjust_amount/10000 lxlastadjustamount,org,yrpg_office_code office";
		DataSet lxlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
				lxlastinvoiceField, new QFilter[] { lxlastinvoiceFilter }, null);
		lxlastinvoiceDataSet = lxlastinvoiceDataSet.groupBy(new String[] { "office", "org" })
				.sum("lxlastadjustamount").finish();

		// 全外合并调价开票集合
		lxinvoiceDataSet = lxinvoiceDataSet
				.fullJoin(lxlastinvoiceDataSet)
				.on("office", "office")
				.on("org", "org")
				.select(new String[] { "lxadjustamount", "office", "org" },
						new String[] { "lxlastadjustamount", "org borg", "office boffice" })
				.finish();
		// 从两个字段中取不为null的那个
		lxinvoiceDataSet = lxinvoiceDataSet
				.select(new String[] {
						"lxadjustamount",
						"lxlastadjustamount",
						"CASE  WHEN office IS NULL THEN boffice  ELSE office "
								+ " END AS office",
						"CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org" });
		// 全外合并调价
		invoiceDataSet = invoiceDataSet
				.fullJoin(lxinvoiceDataSet)
				.on("org", "org")
				.on("office", "office")
				.select(new String[] { "adjustamount", "lastadjustamount", "org", "office" },
						new String[] { "lxadjustamount", "lxlastadjustamount", "org borg",
								"office boffice" })
				.finish();
		// 从两个字段中取不为null的那个
		invoiceDataSet = invoiceDataSet.select(new String[] {
				"adjustamount",
				"lastadjustamount",
				"lxadjustamount",
				"lxlastadjustamount",
				"CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org",
				"CASE  WHEN office IS NULL THEN boffice ELSE office  END AS office" });

		// 实际调价金额，legal enity+经销商类型+营销期间+订单类型 = 调价金额 - 上期实际调价
		QFilter actinvoiceFilter = new QFilter("yrpg_sale_team_code.number", QCP.in, saleteamlist);
		actinvoiceFilter.and("yrpg_period", QCP.in, periodid);
		actinvoiceFilter.and("yrpg_billtype.number", QCP.equals, "yrpg_exp_accountbill_BBTZ");
		actinvoiceFilter.and("yrpg_adjust_type", QCP.equals, "05");
		actinvoiceFilter.and("billstatus", QCP.equals, "C");
		String actinvoiceField = "yrpg_adjust_amount/10000 actadjustamount,org,yrpg_office_code office";
		DataSet actinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, actinvoiceField,
				new QFilter[] { actinvoiceFilter }, null);
		actinvoiceDataSet = actinvoiceDataSet.groupBy(new String[] { "office", "org" }).sum("actadjustamount")
				.finish();

		// 上期实际调价
		QFilter actlastinvoiceFilter = new QFilter("yrpg_sale_team_code.number", QCP.in, saleteamlist);
		actlastinvoiceFilter.and("yrpg_period", QCP.in, periodid);
		actlastinvoiceFilter.and("yrpg_billtype.number", QCP.equals, "yrpg_exp_accountbill_BBTZ");
		actlastinvoiceFilter.and("yrpg_adjust_type", QCP.equals, "06");
		actlastinvoiceFilter.and("billstatus", QCP.equals, "C");
		String actlastinvoiceField = "yrpg_adjust_amount/10000 actlastadjustamount,org,yrpg_office_code office";
		DataSet actlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
				actlastinvoiceField, new QFilter[] { actlastinvoiceFilter }, null);
		actlastinvoiceDataSet = actlastinvoiceDataSet.groupBy(new String[] { "office", "org" })
				.sum("actlastadjustamount").finish();
		// 全外合并实际调价
		actinvoiceDataSet = actinvoiceDataSet
				.fullJoin(actlastinvoiceDataSet)
				.on("office", "office")
				.on("org", "org")
				.select(new String[] { "actadjustamount", "office", "org" },
						new String[] { "actlastadjustamount", "org borg", "office boffice" })
				.finish();
		// 从两个字段中取不为null的那个
		actinvoiceDataSet = actinvoiceDataSet.select(
				new String[] { "actadjustamount", "actlastadjustamount",
						"CASE  WHEN office IS NULL THEN boffice  ELSE office  END AS office",
						"CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org" });
		// 全外合并实际调价
		invoiceDataSet = invoiceDataSet
				.fullJoin(actinvoiceDataSet)
				.on("org", "org")
				.on("office", "office")
				.select(new String[] { "adjustamount", "lastadjustamount", "lxadjustamount",
						"lxlastadjustamount", "org", "office" },
						new String[] { "actadjustamount", "actlastadjustamount", "org borg",
								"office boffice" })
				.finish();
		invoiceDataSet = invoiceDataSet
				.select(new String[] {
						"adjustamount",
						"lastadjustamount",
						"lxadjustamount",
						"lxlastadjustamount",
						"actadjustamount",
						"actlastadjustamount",
						"CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org",
						"CASE  WHEN office IS NULL THEN boffice ELSE office  END AS office" });

		// 进销存实际调价，legal enity+经销商类型+营销期间+订单类型 = 调价金额 - 上期实际调价
		QFilter lxactinvoiceFilter = new QFilter("yrpg_sale_team_code.number", QCP.in, saleteamlist);
		lxactinvoiceFilter.and("yrpg_period", QCP.in, periodid);
		lxactinvoiceFilter.and("yrpg_billtype.number", QCP.equals, "yrpg_exp_accountbill_BBTZ");
		lxactinvoiceFilter.and("yrpg_adjust_type", QCP.equals, "02");
		lxactinvoiceFilter.and("billstatus", QCP.equals, "C");
		String lxactinvoiceField = "yrpg_adjust_amount/10000 lxactadjustamount,org,yrpg_office_code office";
		DataSet lxactinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill, lxactinvoiceField,
				new QFilter[] { lxactinvoiceFilter }, null);
		lxactinvoiceDataSet = lxactinvoiceDataSet.groupBy(new String[] { "office", "org" })
				.sum("lxactadjustamount").finish();

		// 上期实际调价进销存
		QFilter lxactlastinvoiceFilter = new QFilter("yrpg_sale_team_code.number", QCP.in, saleteamlist);
		lxactlastinvoiceFilter.and("yrpg_period", QCP.in, periodid);
		lxactlastinvoiceFilter.and("yrpg_billtype.number", QCP.equals, "yrpg_exp_accountbill_BBTZ");
		lxactlastinvoiceFilter.and("yrpg_adjust_type", QCP.equals, "03");
		lxactlastinvoiceFilter.and("billstatus", QCP.equals, "C");
		String lxactlastinvoiceField = "yrpg_adjust_amount/10000 lxactlastadjustamount,org,yrpg_office_code office";
		DataSet lxactlastinvoiceDataSet = QueryServiceHelper.queryDataSet(algoKey, bill,
				lxactlastinvoiceField, new QFilter[] { lxactlastinvoiceFilter }, null);
		lxactlastinvoiceDataSet = lxactlastinvoiceDataSet.groupBy(new String[] { "office", "org" })
				.sum("lxactlastadjustamount").finish();
		// 全外合并实际调价进销存
		lxactinvoiceDataSet = lxactinvoiceDataSet
				.fullJoin(lxactlastinvoiceDataSet)
				.on("office", "office")
				.on("org", "org")
				.select(new String[] { "lxactadjustamount", "office", "org" },
						new String[] { "lxactlastadjustamount", "org borg", "office boffice" })
				.finish();
		// 从两个字段中取不为null的那个
		lxactinvoiceDataSet = lxactinvoiceDataSet.select(
				new String[] { "lxactadjustamount", "lxactlastadjustamount",
						"CASE  WHEN office IS NULL THEN boffice  ELSE office  END AS office",
						"CASE  WHEN org IS NULL THEN borg  ELSE org  END AS org" });
		// 全外合并实际调价
		invoiceDataSet = invoiceDataSet
				.fullJoin(lxactinvoiceDataSet)
				.on("org", "org")
				.on("office", "office")
				.select(new String[] { "adjustamount", "lastadjustamount", "lxadjustamount",
						"lxlastadjustamount", "actadjustamount", "actlastadjustamount", "org",
						"office" },
						new String[] { "lxactadjustamount", "lxactlastadjustamount", "org borg",
								"office boffice" })
				.finish();
		invoiceDataSet = invoiceDataSet
				.select(new String[] {
						"adjustamount",
						"lastadjustamount",
						"lxadjustamount",
						"lxlastadjustamount",
						"actadjustamount",
						"actlastadjustamount",
						"lxactadjustamount",
						"lxactlastadjustamount",
						"CASE WHEN org IS NULL THEN borg "
								+ " ELSE org  END AS org",
						"CASE  WHEN office IS NULL THEN boffice"
								+ " ELSE office END AS office"
		});
		return invoiceDataSet;
	}

	/**
	 * 获取（传入日期所在年份中已结束的所有营销期间）
	 */
	private ArrayList<Long> getPeriodList(Date date) {

		// Returns the ids of non-adjusting periods whose type name is the one in the filter, whose
		// periodyear equals the calendar year of date, and whose enddate is before date. With the
		// midnight value that execute passes, a period that ended yesterday counts and the running
		// period does not. A null date uses the current time for both the year and the end-date
		// test.
		DynamicObject[] periods = null;

		if (date != null) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			QFilter periodQFilter = new QFilter("enddate", QCP.less_than, date);
			// The year comes from the calendar date, not from the current period's periodyear.
			QFilter yearQFilter = new QFilter("periodyear", QCP.equals, calendar.get(Calendar.YEAR));
			QFilter typeQf = new QFilter("periodtype.name", QCP.equals, "营销期间");
			QFilter isadjustQf = new QFilter("isadjustperiod", QCP.equals, '0');

			periods = BusinessDataServiceHelper.load("bd_period", "id",
					new QFilter[] { yearQFilter, periodQFilter, typeQf, isadjustQf });

		} else {
			Calendar calendar = Calendar.getInstance();

			QFilter periodQFilter = new QFilter("enddate", QCP.less_than, new Date());
			QFilter yearQFilter = new QFilter("periodyear", QCP.equals, calendar.get(Calendar.YEAR));
			QFilter typeQf = new QFilter("periodtype.name", QCP.equals, "营销期间");
			QFilter isadjustQf = new QFilter("isadjustperiod", QCP.equals, '0');
			// 查询符合当前时间
			periods = BusinessDataServiceHelper.load("bd_period", "id",
					new QFilter[] { yearQFilter, periodQFilter, typeQf, isadjustQf });

		}

		ArrayList<Long> periodId = new ArrayList<Long>();
		// execute adds the current period to this list afterwards, so the monthcount it produces
		// is at least 1.
		for (DynamicObject periodObj : periods) {
			periodId.add(periodObj.getLong("id"));
		}

		return periodId;
	}
}
