/*
 * Computes amounts per source record and per expense item from configured formulas, then pushes
 * source records into accounting bills and writes amounts, periods, status, call logs and
 * price-setting flags back. execute loads the yrpg_exp_calculate_co_jh configs for an entity and
 * tries each config's entry rules in order against records not yet matched. It returns source id
 * -> (expense item id -> amount) and records display text in matchDisplayMap. The *ToAccountBill*
 * methods split source ids into batches and call createNewAccountBill per batch; that method
 * pushes, sets yrpg_period, saves, and writes bill numbers back to yrpg_hesuan. Afterwards the
 * callers fill amounts on the saved bills and update flags. secondCalculate reruns execute and
 * writes the amounts straight onto the entity's own records.
 */
package yrpg.slm.exp.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.json.JSONObject;

import yrpg.slm.exp.common.CommonUtils;
import yrpg.slm.exp.common.ConditionAndCaculate;

/**
 * @Description 核算执行器
 */
public class CaculateExecutor {

	/**
	 * Shared by execute and createNewAccountBill: errors are added through addErrorLog4Cal and
	 * addErrorLog4Pull, and batchSave is called at the end of execute and at the end of each
	 * createNewAccountBill call.
	 */
	private LogService logService = new LogService();
	
	/**
	 * Source id -> expense item id -> {match rule display, formula display}. Only execute fills
	 * it, and only when a formula ran without error. It is never cleared, so it grows across
	 * execute calls on the same instance, and a later hit for the same pair overwrites the earlier
	 * one. createCalLogs reads index 0 as the match text and index 1 as the formula text.
	 */
	private Map<Long, Map<Long, String[]>> matchDisplayMap = new HashMap<>();
	
	/**
	 * 核算执行器入口
	 * 
	 * @param qfs，待核算的核算单
	 * @param entityName，核算单实体标示
	 */
	public Map<Long, Map<Long, BigDecimal>> execute(QFilter qfs, String entityName) {
		// Outer key is the source record id, inner key is the expense item id. Two configs for the
		// same expense item write to the same inner key, so the config processed later wins.
		Map<Long, Map<Long, BigDecimal>> result = new HashMap<Long, Map<Long, BigDecimal>>();
		ConditionAndCaculate conditionAndCaculate = new ConditionAndCaculate();
		// Entity metadata that ConditionAnalysis needs to turn the rule JSON into a QFilter on
		// this entity's fields.
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
		// Configs are tied to an entity by the number of their yrpg_sourcebill, which must equal
		// entityName.
		QFilter sourceBillFilter = new QFilter("yrpg_sourcebill.number", "=", entityName);
		// Ids of every record selected by qfs are read once here, and each config starts again
		// from this full list.
		DynamicObjectCollection businessListIds = QueryServiceHelper.query(entityName, "id", qfs.toArray(), null);
		// Besides all normal fields, the two tag fields are requested explicitly because the
		// formula script and the match rule JSON are read from them below.
		DynamicObject[] caculateConfig = BusinessDataServiceHelper.load("yrpg_exp_calculate_co_jh",
				CommonUtils.getAllFields4Load("yrpg_exp_calculate_co_jh") + ",yrpg_formulascriptbig_tag,yrpg_matchrule_json_tag",
				new QFilter[] { sourceBillFilter }, null);
		// Each config yields amounts for exactly one expense item. Within a config, a record is
		// priced by the first entry whose rule selects it.
		for (DynamicObject config : caculateConfig) {
			// This list is rebuilt for every config, so a record matched under one expense item is
			// still a candidate for the next config.
			List<Long> needToCaculateId = new ArrayList<>();
			// 待核算的业务清单id，每执行完一个规则都需要过滤一次
			for (DynamicObject obj : businessListIds) {
				needToCaculateId.add(obj.getLong("id"));
			}
			Long expenseItemId = config.getDynamicObject("yrpg_expenseitem").getLong("id");
			DynamicObjectCollection entry = config.getDynamicObjectCollection("yrpg_caculateconfentry");
			// Entry order is priority order. Example: remaining ids {1,2,3}; entry A selects 1 and
			// 2, which are removed; entry B then only queries id in {3}.
			for (DynamicObject entryobj : entry) {
				// 如果所有的业务清单id已经匹配完毕（即所有业务清单每个费用行都有核算金额）,则提前结束核算
				if (needToCaculateId.size() == 0) break;
				String formulascript = entryobj.getString("yrpg_formulascriptbig_tag");
				String matchruleJson = entryobj.getString("yrpg_matchrule_json_tag");
				String formulaDisplay = entryobj.getString("yrpg_formula");
				String matchDisplay = entryobj.getString("yrpg_match_rule");
				QFilter qf = null;
				// An empty rule JSON produces the always-true filter 1 = 1, so the entry takes
				// every record that is still remaining.
				if (matchruleJson.isEmpty()) {
					qf = QFilter.of("1 = 1");
				} else {
					// Only the filterCondition object inside the stored JSON is handed to
					// ConditionAnalysis, as a string.
					JSONObject jsonObject = new JSONObject(matchruleJson);
					JSONObject filterCondition = jsonObject.getJSONObject("filterCondition");
					qf = conditionAndCaculate.ConditionAnalysis(entityType, filterCondition.toString());
				}
				// Restricts the query to records no earlier entry of this config has taken.
				QFilter ids = new QFilter("id", "in", needToCaculateId);
				// The query ANDs the caller's filter, the rule filter and the remaining ids. All
				// fields are read, so the formula can reference any field of the record.
				DynamicObjectCollection sourcebillList = QueryServiceHelper.query(this.getClass().getName(), entityName,
						CommonUtils.getAllFields4Query(entityName, ""), new QFilter[] {qfs, qf, ids},
						null);
				for (DynamicObject obj : sourcebillList) {
					Long flowId = (Long) obj.get("id");
					// flowId is a Long, so List.remove(Object) is chosen and the id is removed by
					// value, not by index. The removal happens before the formula runs, so a
					// record whose formula throws is not retried by later entries of this config.
					needToCaculateId.remove(flowId);
					String flowNumber = (String) obj.get("billno");
					BigDecimal money = BigDecimal.ZERO;
					// runFormula's result goes through toString into BigDecimal. A non-numeric
					// result makes the constructor throw, which lands in the catch below like any
					// formula error.
					try {
						// 执行公式，返回核算金额
						money = new BigDecimal(conditionAndCaculate
								.runFormula(formulascript, obj, entityName).toString());
						// Merges into the record's existing inner map, so amounts from several
						// configs accumulate per record.
						if (result.containsKey(flowId)) {
							Map<Long, BigDecimal> result_inner = result.get(flowId);
							result_inner.put(expenseItemId, money);
						} else {
							Map<Long, BigDecimal> result_inner = new HashMap<Long, BigDecimal>();
							result_inner.put(expenseItemId, money);
							result.put(flowId, result_inner);
						}
						// Lazily creates the inner display map for this record, mirroring the
						// result map above.
						Map<Long,String[]> matchDisplay_inner = matchDisplayMap.get(flowId);
						if(null == matchDisplay_inner) {
							matchDisplay_inner = new HashMap<Long, String[]>();
							matchDisplayMap.put(flowId, matchDisplay_inner);
						}
						matchDisplay_inner.put(expenseItemId, new String[]{matchDisplay,formulaDisplay});
					} catch (Exception e) {
						String log = ResManager.loadKDString("公式匹配异常:%1$s",
								"BusinessListFormulaCaculate_0", "slm-exp", new Object[] { formulascript });
						logService.addErrorLog4Cal(entityName, flowNumber, expenseItemId + log);
					}
				}
			}
		}
		// Flushes the error logs collected over all configs before returning.
		logService.batchSave();
		// Records that no entry of any config selected are absent from the result. So are records
		// whose formulas all failed.
		return result;
	}
	
	/**
	 * Hands out the instance's own map, not a copy, so callers see and share later changes made by
	 * execute.
	 */
	public Map<Long, Map<Long,String[]>> getMatchDisplayMap(){
		return this.matchDisplayMap;
	}
	
	/**
	 * Adds one yrpg_exp_callog object per expense item in displayMap to calLogSet; the caller
	 * saves the set. All logs from one call share a single timestamp. A null or empty map adds
	 * nothing, which covers records that have no display entries.
	 */
	private void createCalLogs(Map<Long, String[]> displayMap,String accountbillNum,String entityName,Set<DynamicObject> calLogSet){
		if (displayMap != null && !displayMap.isEmpty()) {
			Date date = TimeServiceHelper.now();
			for (Entry<Long, String[]> e : displayMap.entrySet()) {
				DynamicObject calLog = BusinessDataServiceHelper.newDynamicObject("yrpg_exp_callog");
				calLog.set("yrpg_billno", accountbillNum);
				calLog.set("yrpg_expenseitem_id", e.getKey());
				calLog.set("yrpg_matchdisplay", e.getValue()[0]);
				calLog.set("yrpg_formuladisplay", e.getValue()[1]);
				calLog.set("yrpg_srcentity", entityName);
				calLog.set("yrpg_date", date);
				calLogSet.add(calLog);
			}
		}
	}

	// 下推业务处理清单生成核算单，回填核算金额并更新已核算状态(for 业务清单)
	public List<Long> flowToAccountBill(Map<Long, Map<Long, BigDecimal>> result,
			Map<Long, DynamicObject> flowidAndDynamicObject, String entityName, Map<Long, Long> period,Map<String, Long> billType, String type, String bill, Map<Long, Map<Long, String[]>> matchDisplayMap) {
		 // Collects five price-setting numbers per saved bill. The same number may be added more
		 // than once, and empty values are kept.
		 List<String> pricesetting = new ArrayList<>();
		ArrayList<DynamicObject> list = new ArrayList<>();
		ArrayList<DynamicObject> list_update = new ArrayList<>();
		ArrayList<DynamicObject> account_update = new ArrayList<>();
		Set< DynamicObject> calLogSet = new HashSet<>();
		// Maps every expense item id to a field name taken from yrpg_accountbill. Amounts are
		// later set on the bill under that property name.
		DynamicObjectCollection expense = QueryServiceHelper.query("yrpg_exp_enseproject", "id,yrpg_accountbill",
				null,null);
		Map<Long, String> expenseItemReflection = new HashMap<>();
		for (DynamicObject obj : expense) {
			expenseItemReflection.put(obj.getLong("id"), obj.getString("yrpg_accountbill"));
		}
	
		Set<Entry<Long, Map<Long, BigDecimal>>> entrys = result.entrySet();

		ArrayList idlist = new ArrayList<Long>();

		// Builds a partial source object holding only its primary key and yrpg_is_accountbill =
		// true for each record in result. These objects are saved only if at least one bill is
		// saved further below.
		for (Entry<Long, Map<Long, BigDecimal>> outer : entrys) {// 核算结果如果有数据则回填业务清单不论核算失败还是成功都要回填
			Long flowid = outer.getKey();
			DynamicObject newData = BusinessDataServiceHelper.newDynamicObject(entityName);
			MainEntityType entityType=EntityMetadataCache.getDataEntityType(entityName);
			entityType.getPrimaryKey().setValue(newData, flowid);
			
			newData.beginResetDirtyFlag();
			newData.set("yrpg_is_accountbill", true);
			newData.endResetDirtyFlag();
			list_update.add(newData);
			idlist.add(flowid);
		}
		// 回填实际核算字段
		Set<Long> idSet = new HashSet();
		Stream<Long> stream = idlist.stream();
		Iterator<Long> iterator = stream.iterator();
		while (iterator.hasNext()) {
			idSet.add(iterator.next());
		}
		List<Set<Long>> idSetList = CommonUtils.getSplitList(idSet);

		for (Set<Long> partId : idSetList) {
			// Repacks the batch as ArrayList<Object>, which is the parameter type of
			// createNewAccountBill.
			ArrayList<Object> idArray = new ArrayList<>();
			for (Long idInner : partId) {
				idArray.add(idInner);
			}
			
			// Returns null when nothing was saved for this batch. In that case the batch adds
			// no call logs, amounts or price setting numbers.
			DynamicObject[] accountbills = createNewAccountBill(idArray, flowidAndDynamicObject, period, billType, type,entityName ,bill);
			if(accountbills != null) {//推单成功后的下推核算单数据需要回填到核算字段，并且核算日志的源单id需要回填，配合两次核算，回填业务清单的核算，账单原核算
				for (DynamicObject accountbill : accountbills) {
					// yrpg_sourcebillid links the saved bill back to the source record. That id
					// keys result, matchDisplayMap and flowidAndDynamicObject below.
					long flowid = accountbill.getLong("yrpg_sourcebillid");
					// A partial bill object keyed by the saved bill's id carries only the fields
					// set here into the update.
					DynamicObject newData = BusinessDataServiceHelper.newDynamicObject(bill);
					MainEntityType entityType=EntityMetadataCache.getDataEntityType(bill);
					entityType.getPrimaryKey().setValue(newData, accountbill.getLong("id"));
					
					newData.beginResetDirtyFlag();
					// Saved bills get billstatus C.
					newData.set("billstatus", "C");
					// Repeats the period rule of createNewAccountBill. In 重核 mode the period comes
					// from the period map keyed by an org id; otherwise it comes from a period
					// field of the source. Example: 重核, yrpg_provincial_company 100, period {100
					// -> 900} gives yrpg_period 900. An org id missing from the map gives null.
					if("yrpg_exp_businesslist".equals(entityName)) {
						if ("重核".equals(type)) {
							Long orgid = (Long) flowidAndDynamicObject.get(flowid).getLong("yrpg_provincial_company");
							newData.set("yrpg_period", period.get(orgid));
						}else {	
							newData.set("yrpg_period", (Long) flowidAndDynamicObject.get(flowid).getLong("yrpg_period"));// 当期直接使用业务清单的当期取出对应的期间
						}
					}else if(!"yrpg_exp_businesslist".equals(entityName) && !"yrpg_exp_businesslis_copy".equals(entityName)) {
						Long orgid = (Long) flowidAndDynamicObject.get(flowid).getLong("yrpg_org");
						if ("重核".equals(type)) {
							newData.set("yrpg_period", period.get(orgid));
						}else {	
							newData.set("yrpg_period", (Long) flowidAndDynamicObject.get(flowid).getLong("yrpg_invoice_period"));// 当期直接使用账单的当期取出对应的期间
						}
					}else if("yrpg_exp_businesslis_copy".equals(entityName)) {
						Long orgid = (Long) flowidAndDynamicObject.get(flowid).getLong("yrpg_provincial_company");
						if ("重核".equals(type)) {
							newData.set("yrpg_period", period.get(orgid));
						}else {	
							newData.set("yrpg_period", (Long) flowidAndDynamicObject.get(flowid).getLong("yrpg_period"));// 业务清单使用当期对应期间
						}
					}
					
					// May be null when no formula succeeded for this record; createCalLogs then
					// adds nothing.
					Map<Long, String[]> displayMap = matchDisplayMap.get(flowid);
					String accountbillNum = accountbill.getString("billno");
					createCalLogs(displayMap,accountbillNum,entityName,calLogSet);
					
					// These five numbers select the price-setting rows that get flagged
					// yrpg_isdeal after the loop.
					pricesetting.add(flowidAndDynamicObject.get(flowid).getString("yrpg_salepricesetnum"));// 核算成功后更改改网签值
					pricesetting.add(flowidAndDynamicObject.get(flowid).getString("yrpg_marketpricesetnum"));// 市场核算单据编号
					pricesetting.add(flowidAndDynamicObject.get(flowid).getString("yrpg_procommafeesetnum"));// 运营CO核算单据编号
					pricesetting.add(flowidAndDynamicObject.get(flowid).getString("yrpg_businessfeesetnum"));// 传输商务核算单据编号
					pricesetting.add(flowidAndDynamicObject.get(flowid).getString("yrpg_headcomsetnum"));// 公司核算单据编号
					
					 // Each expense item amount is set on the bill field its mapping names.
					 // Example: item 7 mapped to field F with amount 12.50 sets F = 12.50. The
					 // record must have an entry in result, which holds because the batches were
					 // built from result's keys.
					 Map<Long, BigDecimal> entry = result.get(flowid);
					 List<Entry<Long, BigDecimal>> entrys_inner = new ArrayList<>(entry.entrySet());
					 for (Entry<Long, BigDecimal> single : entrys_inner) {
					 Long key = single.getKey();
					 BigDecimal value = single.getValue();
					 newData.set(expenseItemReflection.get(key), value);
					 }
	                newData.endResetDirtyFlag();
					// account_update holds the partial objects to write; list keeps the full saved
					// bills, used only for their ids.
					account_update.add(newData);
					list.add(accountbill);
				}
			}
		}

		//写入核算日志
		if(!calLogSet.isEmpty()) {
			SaveServiceHelper.save(calLogSet.toArray(new DynamicObject [0]));
		}
		// No flags, amounts or price settings are written when no bill was saved, and the method
		// then returns null.
		if (list.size() > 0) {
			// 根据核算单据编号，更新网签数据已核算
			List<DynamicObject> priceUpdate = new ArrayList<>();
			// Loads the price-setting headers that have an entry whose yrpg_tempnumber is among
			// the collected numbers.
			QFilter idQFilter = new QFilter("entryentity.yrpg_tempnumber","in", pricesetting );
			DynamicObject[] pricesettingscollection = BusinessDataServiceHelper.load(
					"yrpg_exp_pricetsettings", "id,entryentity.yrpg_tempnumber,entryentity.yrpg_isdeal",
					new QFilter[] { idQFilter }, null);
			for (DynamicObject obj : pricesettingscollection) {
				DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
				for (DynamicObject entry : entryentity) {
					String tempnumber = entry.getString("yrpg_tempnumber");
					// The contains check flags only the entry rows whose own number was collected.
					if (pricesetting.contains(tempnumber)) {
						entry.set("yrpg_isdeal", true);
					}
					
				}
				// Every loaded header is added, including those where no row changed.
				priceUpdate.add(obj);
			}
			
			SaveServiceHelper.update(priceUpdate.toArray(new DynamicObject[priceUpdate.size()]));
			
			Object[] objs = null;
			List<Long> ids = new ArrayList<Long>();
			
			// Write order: price settings, then the source flags, then the bill amounts.
			SaveServiceHelper.update(list_update.toArray(new DynamicObject[list_update.size()]));
			SaveServiceHelper.update(account_update.toArray(new DynamicObject[account_update.size()]));
			// Returns the ids of the bills saved in this call, in batch order.
			objs = list.toArray(new DynamicObject[list.size()]);
			if (objs != null && objs.length > 0) {
				for (Object obj : objs) {
					DynamicObject dynamicObject = (DynamicObject) obj;
					Long id = (Long) dynamicObject.getLong("id");
					ids.add(id);
				}
				return ids;
			}

		}
		return null;
	}
	// 下推业务处理清单生成核算单，并回填核算金额(for 日常费用账单)
		public List<Long> flowToAccountBillForDaily(Map<Long, Map<Long, BigDecimal>> result,
				Map<Long, DynamicObject> flowidAndDynamicObject, String entityName, Map<Long, Long> period,Map<String, Long> billType, String type, String bill, Map<Long, Map<Long, String[]>> matchDisplayMap) {
			// Here list holds the partial bill objects, not the saved bills. The returned ids come
			// from their primary keys, which are set from the saved bills' ids.
			ArrayList<DynamicObject> list = new ArrayList<>();
			Set< DynamicObject> calLogSet = new HashSet<>();
			DynamicObjectCollection expense = QueryServiceHelper.query("yrpg_exp_enseproject", "id,yrpg_accountbill",
					null,null);
			Map<Long, String> expenseItemReflection = new HashMap<>();
			for (DynamicObject obj : expense) {
				expenseItemReflection.put(obj.getLong("id"), obj.getString("yrpg_accountbill"));
			}
		
			Set<Entry<Long, Map<Long, BigDecimal>>> entrys = result.entrySet();

			ArrayList idlist = new ArrayList<Long>();

			// Only collects ids. This variant sets no source flag, billstatus or period, and does
			// not touch price settings.
			for (Entry<Long, Map<Long, BigDecimal>> outer : entrys) {
				Long flowid = outer.getKey();
			    idlist.add(flowid);
			}
			// 回填实际核算字段
			Set<Long> idSet = new HashSet();
			Stream<Long> stream = idlist.stream();
			Iterator<Long> iterator = stream.iterator();
			while (iterator.hasNext()) {
				idSet.add(iterator.next());
			}
			List<Set<Long>> idSetList = CommonUtils.getSplitList(idSet);

			for (Set<Long> partId : idSetList) {
				ArrayList<Object> idArray = new ArrayList<>();
				for (Long idInner : partId) {
					idArray.add(idInner);
				}
				DynamicObject[] accountbills = createNewAccountBill(idArray, flowidAndDynamicObject, period, billType, type,entityName ,bill);
				if(accountbills != null) {//推单成功后的下推核算单数据需要回填到核算字段，并且核算日志的源单id需要回填，配合两次核算，回填业务清单的核算，账单原核算
					for (DynamicObject accountbill : accountbills) {
						long flowid = accountbill.getLong("yrpg_sourcebillid");
						DynamicObject newData = BusinessDataServiceHelper.newDynamicObject(bill);
						MainEntityType entityType=EntityMetadataCache.getDataEntityType(bill);
						entityType.getPrimaryKey().setValue(newData, accountbill.getLong("id"));
						
						// Only the call logs and the expense-item amounts are filled on these
						// partial objects.
						newData.beginResetDirtyFlag();
						
						Map<Long, String[]> displayMap = matchDisplayMap.get(flowid);
						String accountbillNum = accountbill.getString("billno");
						createCalLogs(displayMap,accountbillNum,entityName,calLogSet);
						
						 Map<Long, BigDecimal> entry = result.get(flowid);
						 List<Entry<Long, BigDecimal>> entrys_inner = new ArrayList<>(entry.entrySet());
						 for (Entry<Long, BigDecimal> single : entrys_inner) {
						 Long key = single.getKey();
						 BigDecimal value = single.getValue();
						 newData.set(expenseItemReflection.get(key), value);
						 }
						list.add(newData);
					}
				}
			}

			//写入核算日志
			if(!calLogSet.isEmpty()) {
				SaveServiceHelper.save(calLogSet.toArray(new DynamicObject [0]));
			}
			// Amounts are updated and ids returned only when at least one bill was saved in some
			// batch; otherwise the result is null.
			if (list.size() > 0) {
				Object[] objs = null;
				List<Long> ids = new ArrayList<Long>();
				objs = list.toArray(new DynamicObject[list.size()]);
				SaveServiceHelper.update(list.toArray(new DynamicObject[list.size()]));
				if (objs != null && objs.length > 0) {
					for (Object obj : objs) {
						DynamicObject dynamicObject = (DynamicObject) obj;
						Long id = (Long) dynamicObject.getLong("id");
						ids.add(id);
					}
					return ids;
				}

			}
			return null;
		}

	// 下推账单生成核算单，回填核算金额并更新已核算状态
	public List<Long> invoiceToAccountBill(Map<Long, Map<Long, BigDecimal>> result,
			Map<Long, DynamicObject> idAndDynamicObject, String entityName, Map<Long, Long> period,Map<String, Long> billType, String type, String bill, Map<Long, Map<Long, String[]>> matchDisplayMap) {
        // Same flow as flowToAccountBill, but the price-setting numbers come from the invoice
        // field names and the source flag depends on bill.
        List<String> pricesetting = new ArrayList<>();
		ArrayList<DynamicObject> list = new ArrayList<>();
		ArrayList<DynamicObject> list_update = new ArrayList<>();
		ArrayList<DynamicObject> account_update = new ArrayList<>();
		Set< DynamicObject> calLogSet = new HashSet<>();
		DynamicObjectCollection expense = QueryServiceHelper.query("yrpg_exp_enseproject", "id,yrpg_accountbill",
				null,null);
		Map<Long, String> expenseItemReflection = new HashMap<>();
		for (DynamicObject obj : expense) {
			expenseItemReflection.put(obj.getLong("id"), obj.getString("yrpg_accountbill"));
		}
		Set<Entry<Long, Map<Long, BigDecimal>>> entrys = result.entrySet();

		ArrayList idlist = new ArrayList<Long>();
		// Every record in result gets a partial source object, whether or not its bill is saved
		// later.
		for (Entry<Long, Map<Long, BigDecimal>> outer : entrys) {// 核算结果如果有数据则回填业务清单不论核算失败还是成功都要回填
			Long id = outer.getKey();
			idlist.add(id);
			DynamicObject newData = BusinessDataServiceHelper.newDynamicObject(entityName);
			MainEntityType entityType=EntityMetadataCache.getDataEntityType(entityName);
			entityType.getPrimaryKey().setValue(newData, id);
			
			newData.beginResetDirtyFlag();
			// yrpg_exp_accountbill_copy sets yrpg_is_accountbill_d and yrpg_exp_accountbill sets
			// yrpg_is_accountbill. For any other bill the object carries only its key.
			if ("yrpg_exp_accountbill_copy".equals(bill)) {
				newData.set("yrpg_is_accountbill_d", true);
			} else if ("yrpg_exp_accountbill".equals(bill)) {
				newData.set("yrpg_is_accountbill", true);
			}
			newData.endResetDirtyFlag();
			
			list_update.add(newData);
		}
		// 回填实际核算字段
		Set<Long> idSet = new HashSet();
		Stream<Long> stream = idlist.stream();
		Iterator<Long> iterator = stream.iterator();
		while (iterator.hasNext()) {
			idSet.add(iterator.next());
		}
		List<Set<Long>> idSetList = CommonUtils.getSplitList(idSet);

		for (Set<Long> partId : idSetList) {
			ArrayList<Object> idArray = new ArrayList<>();
			for (Long idInner : partId) {
				idArray.add(idInner);
			}
			DynamicObject[] accountbills = createNewAccountBill(idArray, idAndDynamicObject, period, billType, type,entityName ,bill);
			if(accountbills != null) {//推单成功后的下推核算单数据需要回填到核算字段，并且核算日志的源单id需要回填，配合两次核算，回填业务清单的核算，账单原核算
				for (DynamicObject accountbill : accountbills) {
					// yrpg_sourcebillid of the saved bill is the invoice id used to look up
					// idAndDynamicObject, matchDisplayMap and result.
					long id = accountbill.getLong("yrpg_sourcebillid");
					DynamicObject newData = BusinessDataServiceHelper.newDynamicObject(bill);
					MainEntityType entityType=EntityMetadataCache.getDataEntityType(bill);
					entityType.getPrimaryKey().setValue(newData, accountbill.getLong("id"));
					
					newData.beginResetDirtyFlag();
					newData.set("billstatus", "C");
					// The same three-way period rule as createNewAccountBill, chosen by entityName
					// and type.
					if("yrpg_exp_businesslist".equals(entityName)) {
						if ("重核".equals(type)) {
							Long orgid = (Long) idAndDynamicObject.get(id).getLong("yrpg_provincial_company");
							newData.set("yrpg_period", period.get(orgid));
						}else {	
							newData.set("yrpg_period", (Long) idAndDynamicObject.get(id).getLong("yrpg_period"));// 当期直接使用业务清单的当期取出对应的期间
						}
					}else if(!"yrpg_exp_businesslist".equals(entityName) && !"yrpg_exp_businesslis_copy".equals(entityName)) {
						Long orgid = (Long) idAndDynamicObject.get(id).getLong("yrpg_org");
						if ("重核".equals(type)) {
							newData.set("yrpg_period", period.get(orgid));
						}else {	
							newData.set("yrpg_period", (Long) idAndDynamicObject.get(id).getLong("yrpg_invoice_period"));// 当期直接使用账单的当期取出对应的期间
						}
					}else if("yrpg_exp_businesslis_copy".equals(entityName)) {
						Long orgid = (Long) idAndDynamicObject.get(id).getLong("yrpg_provincial_company");
						if ("重核".equals(type)) {
							newData.set("yrpg_period", period.get(orgid));
						}else {	
							newData.set("yrpg_period", (Long) idAndDynamicObject.get(id).getLong("yrpg_period"));// 业务清单使用当期对应期间
						}
					}
					
					Map<Long, String[]> displayMap = matchDisplayMap.get(id);
					String accountbillNum = accountbill.getString("billno");
					createCalLogs(displayMap,accountbillNum,entityName,calLogSet);					
					
			        // The invoice's five price-setting numbers, used for the yrpg_isdeal update
			        // below.
			        pricesetting.add(idAndDynamicObject.get(id).getString("yrpg_salepricenum"));//核算成功后更改改网签值
					pricesetting.add(idAndDynamicObject.get(id).getString("yrpg_markepricenum"));// 市场核算单据编号
					pricesetting.add(idAndDynamicObject.get(id).getString("yrpg_operat_pricenum"));// 运营CO核算单据编号
					pricesetting.add(idAndDynamicObject.get(id).getString("yrpg_pco_pricenum"));// 传输商务核算单据编号
					pricesetting.add(idAndDynamicObject.get(id).getString("yrpg_comp_pricenum"));// 公司核算单据编号
					
					// Fills amounts through the expense-item-to-field mapping, as in
					// flowToAccountBill.
					Map<Long, BigDecimal> entry = result.get(id);
					List<Entry<Long, BigDecimal>> entrys_inner = new ArrayList<>(entry.entrySet());
					for (Entry<Long, BigDecimal> single : entrys_inner) {
					Long key = single.getKey();
					BigDecimal value = single.getValue();
					newData.set(expenseItemReflection.get(key), value);
					}
	                newData.endResetDirtyFlag();
			    account_update.add(newData);
					list.add(accountbill);
				}
			}
		}
		//写入核算日志
		if(!calLogSet.isEmpty()) {
			SaveServiceHelper.save(calLogSet.toArray(new DynamicObject [0]));
		}
		// All writes depend on at least one saved bill; without one the method returns null.
		if (list.size() > 0) {
			// 根据核算单据编号，更新网签数据已核算
			List<DynamicObject> priceUpdate = new ArrayList<>();
			QFilter idQFilter = new QFilter("entryentity.yrpg_tempnumber","in", pricesetting );
			DynamicObject[] pricesettingscollection = BusinessDataServiceHelper.load(
					"yrpg_exp_pricetsettings", "id,entryentity.yrpg_tempnumber,entryentity.yrpg_isdeal",
					new QFilter[] { idQFilter }, null);
			for (DynamicObject obj : pricesettingscollection) {
				DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
				for (DynamicObject entry : entryentity) {
					String tempnumber = entry.getString("yrpg_tempnumber");
					if (pricesetting.contains(tempnumber)) {
						entry.set("yrpg_isdeal", true);
					}
					
				}
				priceUpdate.add(obj);
			}
			
			SaveServiceHelper.update(priceUpdate.toArray(new DynamicObject[priceUpdate.size()]));
			
			Object[] objs = null;
			List<Long> ids = new ArrayList<Long>();
			
			// The source flags are written here, together with the bill amounts in the next call.
			SaveServiceHelper.update(list_update.toArray(new DynamicObject[list_update.size()]));
			SaveServiceHelper.update(account_update.toArray(new DynamicObject[account_update.size()]));
			
			// Returns the ids of the saved bills.
			objs = list.toArray(new DynamicObject[list.size()]);
			if (objs != null && objs.length > 0) {
				for (Object obj : objs) {
					DynamicObject dynamicObject = (DynamicObject) obj;
					Long id = (Long) dynamicObject.getLong("id");
					ids.add(id);
				}
				return ids;
			}

		}
		return null;
	}

	// 下推业务处理清单生成核算单，成功后更新已核算状态
	public void flowToAccountBillNoMatch(Map<Long, DynamicObject> flowidAndDynamicObject, String entityName,
			Map<Long, Long> period,Map<String, Long> billType, String type, String bill) {
	 // Pushes without amounts. Every given source is flagged yrpg_is_accountbill, and the flags
	 // are written once at least one bill was generated.
	 List<String> pricesetting = new ArrayList<>();
	// Holds the partial source objects carrying yrpg_is_accountbill = true.
	ArrayList<DynamicObject> list_update = new ArrayList<>();
	ArrayList<DynamicObject> list = new ArrayList<>();
	Set<Entry<Long, DynamicObject>> entrys = flowidAndDynamicObject.entrySet();
	ArrayList idlist = new ArrayList<Long>();
	for (Entry<Long, DynamicObject> outer : entrys) {
		Long flowid = outer.getKey();
		idlist.add(flowid);
		DynamicObject newData = BusinessDataServiceHelper.newDynamicObject(entityName);
		MainEntityType entityType=EntityMetadataCache.getDataEntityType(entityName);
		entityType.getPrimaryKey().setValue(newData, flowid);
		
		newData.beginResetDirtyFlag();
		newData.set("yrpg_is_accountbill", true);
		newData.endResetDirtyFlag();
		
		list_update.add(newData);
	}
	Set<Long> idSet = new HashSet();
	Stream<Long> stream = idlist.stream();
	Iterator<Long> iterator = stream.iterator();
	while (iterator.hasNext()) {
		idSet.add(iterator.next());
	}
	List<Set<Long>> idSetList = CommonUtils.getSplitList(idSet);

	for (Set<Long> partId : idSetList) {
		ArrayList<Object> idArray = new ArrayList<>();
		for (Long idInner : partId) {
			idArray.add(idInner);
		}
		//下推核算单数据
		DynamicObject[] accountbills = createNewAccountBill(idArray, flowidAndDynamicObject, period, billType, type,entityName ,bill);
		if(accountbills != null) {
			for (DynamicObject accountbill : accountbills) {
				long flowid = accountbill.getLong("yrpg_sourcebillid");
				// Numbers of the price settings to mark yrpg_isdeal, taken from the source of each
				// saved bill.
				pricesetting.add(flowidAndDynamicObject.get(flowid).getString("yrpg_salepricesetnum"));// 核算成功后更改改网签值
				pricesetting.add(flowidAndDynamicObject.get(flowid).getString("yrpg_marketpricesetnum"));// 市场核算单据编号
				pricesetting.add(flowidAndDynamicObject.get(flowid).getString("yrpg_procommafeesetnum"));// 运营CO核算单据编号
				pricesetting.add(flowidAndDynamicObject.get(flowid).getString("yrpg_businessfeesetnum"));// 传输商务核算单据编号
				pricesetting.add(flowidAndDynamicObject.get(flowid).getString("yrpg_headcomsetnum"));// 公司核算单据编号
				list.add(accountbill);
			}
		}
	

	}
	// Price settings and source flags are written only if some batch saved a bill. The saved bills
	// themselves are not updated again here.
	if (list.size() > 0) {
		List<DynamicObject> priceUpdate = new ArrayList<>();
		QFilter idQFilter = new QFilter("entryentity.yrpg_tempnumber", "in", pricesetting);
		DynamicObject[] pricesettingscollection = BusinessDataServiceHelper.load("yrpg_exp_pricetsettings",
				"id,entryentity.yrpg_tempnumber,entryentity.yrpg_isdeal", new QFilter[] { idQFilter }, null);
		for (DynamicObject obj : pricesettingscollection) {
			DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryentity) {
				String tempnumber = entry.getString("yrpg_tempnumber");
				if (pricesetting.contains(tempnumber)) {
					entry.set("yrpg_isdeal", true);
				}

			}
			priceUpdate.add(obj);
		}
		// Price settings are updated first, then the source flags.
		SaveServiceHelper.update(priceUpdate.toArray(new DynamicObject[priceUpdate.size()]));
		SaveServiceHelper.update(list_update.toArray(new DynamicObject[list_update.size()]));
	}
}
	// 下推业务处理清单生成核算单
	public void flowToAccountBillNoMatchForDaily(Map<Long, DynamicObject> flowidAndDynamicObject, String entityName,
				Map<Long, Long> period,Map<String, Long> billType, String type, String bill) {
		 
		// Pushes each batch through createNewAccountBill, which sets periods, saves and writes
		// yrpg_hesuan back; nothing else is written afterwards.
		ArrayList<DynamicObject> list = new ArrayList<>();
		Set<Entry<Long, DynamicObject>> entrys = flowidAndDynamicObject.entrySet();
		ArrayList idlist = new ArrayList<Long>();
		for (Entry<Long, DynamicObject> outer : entrys) {
			Long flowid = outer.getKey();
			idlist.add(flowid);
		}
		Set<Long> idSet = new HashSet();
		Stream<Long> stream = idlist.stream();
		Iterator<Long> iterator = stream.iterator();
		while (iterator.hasNext()) {
			idSet.add(iterator.next());
		}
		List<Set<Long>> idSetList = CommonUtils.getSplitList(idSet);

		for (Set<Long> partId : idSetList) {
			ArrayList<Object> idArray = new ArrayList<>();
			for (Long idInner : partId) {
				idArray.add(idInner);
			}
			//下推核算单数据
			DynamicObject[] accountbills = createNewAccountBill(idArray, flowidAndDynamicObject, period, billType, type,entityName ,bill);
			if(accountbills != null) {
				for (DynamicObject accountbill : accountbills) {
					list.add(accountbill);
				}
			}
		}
	}
	// 下推账单生成核算单，成功后更新已核算状态
		public void invoiceToAccountBillNoMatch( Map<Long, DynamicObject> idAndDynamicObject, String entityName,
			 Map<Long, Long> period,Map<String, Long> billType, String type, String bill) {
		 // Unlike flowToAccountBillNoMatch, a source is flagged only when its own bill was saved.
		 List<String> pricesetting = new ArrayList<>();
		ArrayList<DynamicObject> list = new ArrayList<>();
		ArrayList<DynamicObject> list_update = new ArrayList<>();
		Set<Entry<Long, DynamicObject>> entrys = idAndDynamicObject.entrySet();
		ArrayList idlist = new ArrayList<Long>();
		for (Entry<Long, DynamicObject> outer : entrys) {
			Long id = outer.getKey();
	        idlist.add(id);
		}
		Set<Long> idSet = new HashSet();
		Stream<Long> stream = idlist.stream();
		Iterator<Long> iterator = stream.iterator();
		while (iterator.hasNext()) {
			idSet.add(iterator.next());
		}
		List<Set<Long>> idSetList = CommonUtils.getSplitList(idSet);

		for (Set<Long> partId : idSetList) {
			ArrayList<Object> idArray = new ArrayList<>();
			for (Long idInner : partId) {
				idArray.add(idInner);
			}

			//下推核算单数据
			DynamicObject[] accountbills = createNewAccountBill(idArray, idAndDynamicObject, period, billType, type,entityName ,bill);
			// A batch that saved nothing is skipped, so its sources stay unflagged.
			if (accountbills == null) {
				continue;
			}
			for (DynamicObject accountbill : accountbills) {
				long id = accountbill.getLong("yrpg_sourcebillid");
				// The invoice's five price-setting numbers, flagged yrpg_isdeal below.
				pricesetting.add(idAndDynamicObject.get(id).getString("yrpg_salepricenum"));
				pricesetting.add(idAndDynamicObject.get(id).getString("yrpg_markepricenum"));
				pricesetting.add(idAndDynamicObject.get(id).getString("yrpg_operat_pricenum"));
				pricesetting.add(idAndDynamicObject.get(id).getString("yrpg_pco_pricenum"));
				pricesetting.add(idAndDynamicObject.get(id).getString("yrpg_comp_pricenum"));
				list.add(accountbill);
				
				
				// The flag field is chosen by bill in the same way as in invoiceToAccountBill.
				DynamicObject newData = BusinessDataServiceHelper.newDynamicObject(entityName);
				MainEntityType entityType=EntityMetadataCache.getDataEntityType(entityName);
				entityType.getPrimaryKey().setValue(newData, id);
				
				newData.beginResetDirtyFlag();
				if ("yrpg_exp_accountbill_copy".equals(bill)) {
					newData.set("yrpg_is_accountbill_d", true);
				} else if ("yrpg_exp_accountbill".equals(bill)) {
					newData.set("yrpg_is_accountbill", true);
				}
				newData.endResetDirtyFlag();
				
				list_update.add(newData);
			}

		}
		// Price settings, source flags and the saved bills are written only when at least one bill
		// was saved.
		if (list.size() > 0) {
			List<DynamicObject> priceUpdate = new ArrayList<>();
			QFilter idQFilter = new QFilter("entryentity.yrpg_tempnumber", "in", pricesetting);
			DynamicObject[] pricesettingscollection = BusinessDataServiceHelper.load("yrpg_exp_pricetsettings",
					"id,entryentity.yrpg_tempnumber,entryentity.yrpg_isdeal", new QFilter[] { idQFilter }, null);
			for (DynamicObject obj : pricesettingscollection) {
				DynamicObjectCollection entryentity = obj.getDynamicObjectCollection("entryentity");
				for (DynamicObject entry : entryentity) {
					String tempnumber = entry.getString("yrpg_tempnumber");
					if (pricesetting.contains(tempnumber)) {
						entry.set("yrpg_isdeal", true);
					}

				}
				priceUpdate.add(obj);
			}
			SaveServiceHelper.update(priceUpdate.toArray(new DynamicObject[priceUpdate.size()]));
			Object[] objs = null;
			List<Long> ids = new ArrayList<Long>();
			
			SaveServiceHelper.update(list_update.toArray(new DynamicObject[list_update.size()]));
			// The saved bills are updated as loaded, after the price settings and source flags.
			SaveServiceHelper.update(list.toArray(new DynamicObject[list.size()]));
			objs = list.toArray(new DynamicObject[list.size()]);
			if (objs != null && objs.length > 0) {
				for (Object obj : objs) {
					DynamicObject dynamicObject = (DynamicObject) obj;
					Long id = (Long) dynamicObject.getLong("id");
					ids.add(id);
				}
			}

		}
	}
		// 执行推单操作，设置期间后保存目标单，并将核算单号回写源单
		public DynamicObject[] createNewAccountBill(ArrayList<Object> idlists,Map<Long, DynamicObject> idAndDynamicObject,Map<Long, Long> period,Map<String, Long> billType,String type,String entityName ,String bill) {
			
			// Re-reads the batch ids from the entity so that only ids that still exist are pushed.
			// The dataset is closed right after reading.
			DataSet dsIds = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName, "id", new QFilter[] {new QFilter("id", "in",idlists)}, null);
			
			ArrayList ids = new ArrayList<Long>();
			while(dsIds.hasNext()) {
				Row row = dsIds.next();
				ids.add(row.getLong("id"));
			}
			dsIds.close();
			
			// Used as the bill-number label on the save-level error log.
			String taskNumber = "业务清单生成费用核算单";
	         // One selected row per id forms the push selection.
	         List<ListSelectedRow> selectedRows = new ArrayList<ListSelectedRow>(ids.size());
	         for (int i = 0; i < ids.size(); i++) {
	             ListSelectedRow selectedRow = new ListSelectedRow(ids.get(i));
	             selectedRows.add(selectedRow);
	         }
	    // 源单实体标识
	    PushArgs pushArgs = new PushArgs();
	    // Conversion runs from entityName to bill; the rule the platform applies for this pair is
	    // not chosen here.
	    pushArgs.setSourceEntityNumber(entityName);
	    // 目标单实标识
	    String targetCode = bill;
	    pushArgs.setTargetEntityNumber(targetCode);
	    // 构建转换报告
	    pushArgs.setBuildConvReport(true);
	    // 勾选列表
	    pushArgs.setSelectedRows(selectedRows);
	    // The push result is used even if it reports failure; whatever targets it produced are
	    // still loaded and saved below.
	    ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
	  //在日志中记录推单失败的详细原因
        if (!pushResult.isSuccess()) {
            // The batch's first id is appended to the message so the log can be tied to a batch.
            String errMessage = pushResult.getMessage();
            if (!StringUtils.isEmpty(errMessage)) {
                logService.addErrorLog4Pull(targetCode, "", errMessage+String.valueOf(idlists.get(0)));
            }
            String billMessage = "";
            // Each failed source bill is logged under its own bill number.
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    billMessage = billReport.getFailMessage();
                    logService.addErrorLog4Pull(targetCode, billReport.getBillNo(), billMessage+String.valueOf(idlists.get(0)));
                }
            }
        }
	    /**
	     * 由于ConvertOperationResult返回的转换结果是仅保存了目标单的DynamicObjectTYpe， 需调用方如果需要使用到目标单的DynamicObject，
	     * 则需手动调用 loadTargetDataObjects()方法加载目标单的DynamicObject， 再调用如下代码，保存目标单；
	     * 如果使用backRun()方法，则内部已帮助完成相关操作。
	     */
	    MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetCode);
	    // Reference data of the targets is filled through BusinessDataReader.loadRefence while
	    // they are loaded.
	    List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
			
			@Override
			public void fillReferenceData(Object[] objs, IDataEntityType dType) {
				 BusinessDataReader.loadRefence(objs, dType);	
			}
		}, targetMainType);
    // 保存目标单据
	OperateOption saveOption = OperateOption.create();
	// The four save variables are passed as the string "true".
	saveOption.setVariableValue("ignorewarn", String.valueOf(true));
	saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
	saveOption.setVariableValue("ishasright", String.valueOf(true));
	saveOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
	DynamicObject[] bills = targetBillObjs.toArray(new DynamicObject[0]);
	
	ArrayList<Long> sourceidlist = new ArrayList<>();
	HashMap<Long,String> idnumbermap = new HashMap<>();
	
	// Sets yrpg_period on every target before saving, choosing the source by yrpg_sourcebillid.
	// The businesslist entity and its copy use yrpg_provincial_company, or yrpg_period; all other
	// entities use yrpg_org, or yrpg_invoice_period.
	for (DynamicObject billdetail : bills) {
		long id = billdetail.getLong("yrpg_sourcebillid");
		if ("yrpg_exp_businesslist".equals(entityName)) {
			if ("重核".equals(type)) {
				Long orgid = (Long) idAndDynamicObject.get(id).getLong("yrpg_provincial_company");
				billdetail.set("yrpg_period", period.get(orgid));
			} else {
				billdetail.set("yrpg_period", idAndDynamicObject.get(id).getLong("yrpg_period"));// 当期直接使用业务清单的当期取出对应的期间
			}

		} else if (!"yrpg_exp_businesslist".equals(entityName) && !"yrpg_exp_businesslis_copy".equals(entityName)) {
			Long orgid = idAndDynamicObject.get(id).getLong("yrpg_org");
			if ("重核".equals(type)) {
				billdetail.set("yrpg_period", period.get(orgid));
			} else {
				billdetail.set("yrpg_period", idAndDynamicObject.get(id).getLong("yrpg_invoice_period"));// 当期直接使用账单使用当期对应期间
			}
		} else if ("yrpg_exp_businesslis_copy".equals(entityName)) {
			Long orgid = idAndDynamicObject.get(id).getLong("yrpg_provincial_company");
			if ("重核".equals(type)) {
				billdetail.set("yrpg_period", period.get(orgid));
			} else {
				billdetail.set("yrpg_period", idAndDynamicObject.get(id).getLong("yrpg_period"));// 业务清单使用当期对应期间
			}
		}
	}
	// The save may succeed for only part of the targets; saveResult lists the successful primary
	// keys.
	OperationResult saveResult = SaveServiceHelper.saveOperate(targetCode, targetBillObjs
				.toArray(new DynamicObject[0]), saveOption);
	
	// Keeps only the targets whose primary key was saved. Example: 3 targets, 2 keys succeed, so 2
	// bills go on and are returned.
	Set<Object> savedPkIds = new HashSet<>(saveResult.getSuccessPkIds());
	List<DynamicObject> savedBills = new ArrayList<>();
	for (DynamicObject billdetail : bills) {
		if (savedPkIds.contains(billdetail.getPkValue())) {
			savedBills.add(billdetail);
		}
	}
	// The generated bill numbers are written back to yrpg_hesuan on the source. This happens only
	// for yrpg_exp_businesslist and yrpg_invoice_account, and only for bills that were saved.
	for (DynamicObject billdetail : savedBills) {
		long id = billdetail.getLong("yrpg_sourcebillid");
		sourceidlist.add(id);
		idnumbermap.put(id, billdetail.getString("billno"));
	}
	// Loads only yrpg_hesuan of the sources and sets each to its saved bill's billno before saving
	// the sources.
	if("yrpg_exp_businesslist".equals(entityName)) {
		DynamicObject[] invoices = BusinessDataServiceHelper.load("yrpg_exp_businesslist","yrpg_hesuan", new QFilter[]{new QFilter("id","in",sourceidlist)});
		for(DynamicObject invoice : invoices) {
			invoice.set("yrpg_hesuan", idnumbermap.get(invoice.getLong("id")));
		}
		SaveServiceHelper.save(invoices);
	}else if("yrpg_invoice_account".equals(entityName)) {
		DynamicObject[] invoices = BusinessDataServiceHelper.load("yrpg_invoice_account","yrpg_hesuan", new QFilter[]{new QFilter("id","in",sourceidlist)});
		for(DynamicObject invoice : invoices) {
			invoice.set("yrpg_hesuan", idnumbermap.get(invoice.getLong("id")));
		}
		SaveServiceHelper.save(invoices);
	}
	
	// Indexes all targets by id so that save errors can be logged with the bill's number.
	Map<Long, DynamicObject> billMap = new HashMap<>();
	for (DynamicObject billinfo : targetBillObjs) {
	    billMap.put(billinfo.getLong("id"), billinfo);
	}
	
	if (!saveResult.isSuccess()) {
	    String errMessage = saveResult.getMessage();
	    if (!StringUtils.isEmpty(errMessage)) {
	        logService.addErrorLog4Pull(targetCode, taskNumber, errMessage);
	    }
	    String detailMessage = "";
	    for (IOperateInfo errInfo : saveResult.getAllErrorOrValidateInfo()) {
	        detailMessage = errInfo.getMessage();
	        // A bill not found for the error's key is logged with an empty number.
	        DynamicObject billinfo = billMap.get((Long) errInfo.getPkValue());
	        String billNum = "";
	        if (billinfo != null) {
	            billNum = billinfo.getString("billno");
	        }
	        logService.addErrorLog4Pull(targetCode, billNum, detailMessage);
	    }
	}
	
	// Flushes this batch's push and save error logs.
	logService.batchSave();
	
			// Returns only the targets that were saved. Null means no target was saved.
			if (savedBills.size() > 0) {
				return savedBills.toArray(new DynamicObject[0]);
			} else {
				return null;
			}
		}
		
		// 重核执行方法，重新核算后并将金额回填业务清单和账单
		public void secondCalculate(List<Long> ids, String entityName) {
			// Overwritten by execute below.
			Map<Long, Map<Long, BigDecimal>> result = new HashMap<Long, Map<Long, BigDecimal>>();
			ArrayList<DynamicObject> list_update = new ArrayList<>();
			// 再次核算
			QFilter qFilter = new QFilter("id", "in", ids);
			// A fresh executor is used, so the display text of this recalculation stays in that
			// instance and no call logs are written.
			CaculateExecutor caculateExecutor = new CaculateExecutor();
			result = caculateExecutor.execute(qFilter, entityName);
			
			// The expense-item-to-field mapping of the accounting bill is applied to entityName
			// here, so that entity must have properties with those names.
			DynamicObjectCollection expense = QueryServiceHelper.query("yrpg_exp_enseproject", "id,yrpg_accountbill",
					null,null);
			Map<Long, String> expenseItemReflection = new HashMap<>();
			for (DynamicObject obj : expense) {
				expenseItemReflection.put(obj.getLong("id"), obj.getString("yrpg_accountbill"));
			}
			
			List<Entry<Long, Map<Long, BigDecimal>>> entrys = new ArrayList<>(result.entrySet());
			for (Entry<Long, Map<Long, BigDecimal>> outer : entrys) {
				Long flowid = outer.getKey();
				Map<Long, BigDecimal> entry = outer.getValue();
				List<Entry<Long, BigDecimal>> entrys_inner = new ArrayList<>(entry.entrySet());
				// A partial object of entityName keyed by the record id carries only the
				// recalculated amounts into the update.
				DynamicObject accountbill = BusinessDataServiceHelper.newDynamicObject(entityName);
				MainEntityType entityType=EntityMetadataCache.getDataEntityType(entityName);
				entityType.getPrimaryKey().setValue(accountbill, flowid);
				
				accountbill.beginResetDirtyFlag();
				for (Entry<Long, BigDecimal> single : entrys_inner) {
					Long key = single.getKey();
					BigDecimal value = single.getValue();
					accountbill.set(expenseItemReflection.get(key), value);
				}
			    accountbill.endResetDirtyFlag();
				
				list_update.add(accountbill);

			}
			// Records the recalculation did not match are left unchanged.
			if (list_update.size() > 0) {
				// 调用保存操作
				SaveServiceHelper.update(list_update.toArray(new DynamicObject[list_update.size()]));

			}

		}
		
/********************取出匹配月结关账的基础资料中设置的业务期间***************************/
		/**
		 * 返回 匹配月结关账的组织-期间 map
		 * @return
		 */
		public static Map<Long,Long> getMonthEndClosePeriod(){
			// Org id -> current period id, the shape of the period map the push methods read in 重核
			// mode.
			Map<Long,Long> orgPeriod = new HashMap<>();
			// Only enabled closing records are read. If an org has several, the one read last
			// wins.
			QFilter isUseQFilter = new QFilter("enable","=",true);
			DynamicObjectCollection period = QueryServiceHelper.query(
					"yrpg_closingendmonth", "useorg,yrpg_nowperiod", new QFilter[] {isUseQFilter},null);
			for (DynamicObject object : period) {
				Long orgid=(Long)object.getLong("useorg");
				Long periodId=(Long)object.getLong("yrpg_nowperiod");
				orgPeriod.put(orgid, periodId);				
			}
		return orgPeriod;
		}
	/********************取出匹配月结关账的基础资料对象***************************/
		/**
		 * 返回 匹配月结关账的组织-月结关账对象 map
		 * @return
		 */
		public static Map<Long,DynamicObject> getMonthEndClosePeriodObj(){
			// Org id -> the full closing record, for callers that need more than the period id.
			Map<Long,DynamicObject> orgPeriod = new HashMap<>();
			QFilter isUseQFilter = new QFilter("enable","=",true);
			DynamicObject[] period = BusinessDataServiceHelper.load(
					"yrpg_closingendmonth", "useorg,yrpg_nowperiod", new QFilter[] {isUseQFilter}, null);
			for (DynamicObject object : period) {
				// Here useorg is loaded as a reference object, so its id is read from the object
				// rather than as a plain value.
				Long orgid=(Long)object.getDynamicObject("useorg").getLong("id");
				orgPeriod.put(orgid, object);				
			}
		return orgPeriod;
		}

}
