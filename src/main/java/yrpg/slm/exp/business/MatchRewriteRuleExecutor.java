/*
 * Copies field values from matching target-entity rows back into business bills, and fills a
 * calculated average price on bills. In execute, the rules whose source bill is the incoming
 * entity are loaded. Each rule's compare and write-back relations become aliased field lists, with
 * source fields ending in _s and target fields in _t. The incoming bills are queried in batches
 * and joined to every row of the target entity by matchDataSet, and each matched bill is updated
 * by primary key with the target values. matchAveragePrice instead looks up the newest adjusted
 * price per customer, sales team, material and provincial company, and saves the bills through
 * writeToDB.
 */
package yrpg.slm.exp.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import yrpg.slm.exp.common.CommonUtils;

public class MatchRewriteRuleExecutor {
	/**
	 * judgeNullToLog hands it one error entry per skipped bill, and writeToDB calls batchSave on
	 * it before any bill is saved.
	 */
	private LogService logService = new LogService();
	/**
	 * Instance state that is never cleared, so bills added by one matchAveragePrice call stay here
	 * and are passed to the save again by later calls on the same instance.
	 */
	private Set<DynamicObject> saveInfos = new HashSet<>();
	//执行匹配后,反写
	public void execute(DynamicObject[] infos) {
		// ---------------1.通过获取入参业务实体来获取所有可以执行的规则----------------------
		List<Long> idHasExecute = new ArrayList<>();
		// Declared outside the rule loop and never emptied between rules, so each batch update
		// sends every object gathered so far in this call, including those from earlier rules.
		List<DynamicObject> list_update = new ArrayList<>();
		// A null or empty array does nothing. The entity type is taken from the first bill only,
		// so every bill in the array is read as that entity.
		if(infos != null && infos.length > 0){
		MainEntityType businessEntityType = (MainEntityType) MetadataServiceHelper
				.getDataEntityType(infos[0].getDataEntityType().getName());
		// 获取业务实体编码
		String entityName = businessEntityType.getName();
		// Only rules whose source bill number equals this entity's name run; if none is found, the
		// loop body never executes.
		QFilter qf = new QFilter("yrpg_sourcebill.number", "=", entityName);
		// 通过来源单据获取匹配反写规则，反写规则的请求条件为动态表单
		DynamicObject[] dyobj = BusinessDataServiceHelper.load("yrpg_exp_match_rule",
				"id,yrpg_targetbill,yrpg_filtertext_tag", new QFilter[] { qf }, null);
		// Per rule, two builders hold "field alias," pairs for the queries and two hold bare
		// aliases for the column lists that matchDataSet keeps.
		for (DynamicObject object : dyobj) {
			StringBuilder selectSourceField = new StringBuilder();
			StringBuilder selectTargetField = new StringBuilder();
			StringBuilder selectSourceFieldinner = new StringBuilder();
			StringBuilder selectTargetFieldinner = new StringBuilder();
			Long ruleId = object.getLong("id");
			// ---------------2.执行匹配规则中的匹配条件---------------------
			QFilter rule = new QFilter("id", "=", ruleId);
			// 查询匹配和反写的关系
			DataSet matchReflectionDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
					"yrpg_exp_match_rule",
					"id,number,name,yrpg_targetbill,yrpg_filtertext_tag,yrpg_source_tar_ref.yrpg_sourcebilltag,yrpg_source_tar_ref.yrpg_comparetag,yrpg_source_tar_ref.yrpg_targetbilltag",
					new QFilter[] { rule }, null);
			// 获取匹配的目标单据
			String targetEntityNumber = object.getDynamicObject("yrpg_targetbill").getString("number");
			// 查询匹配条件,返回map中保存匹配关系
			Map<String, Map<String, String>> match = matchReflection(matchReflectionDs);
			matchReflectionDs.close();

			// 查询反写关系的
			DataSet reWriteReflectionDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
					"yrpg_exp_match_rule",
					"id,number,name,yrpg_backwrite_ref.yrpg_targettag,yrpg_backwrite_ref.yrpg_sourcetag", new QFilter[] { rule },
					null);
			// 保存每个反写关系
			Map<String, String> reWriteReflection = new HashMap<>();
			for (Row row : reWriteReflectionDs) {
				// For source tag amount and target tag price, this adds "amount amount_s," and
				// "price price_t," to the query lists, adds "amount_s," and "price_t," to the bare
				// lists, and maps price_t to amount_s.
				selectSourceField.append(row.getString("yrpg_backwrite_ref.yrpg_sourcetag")).append(" ")
						.append(row.getString("yrpg_backwrite_ref.yrpg_sourcetag")).append("_s").append(",");
				selectTargetField.append(row.getString("yrpg_backwrite_ref.yrpg_targettag")).append(" ")
						.append(row.getString("yrpg_backwrite_ref.yrpg_targettag")).append("_t").append(",");
				selectSourceFieldinner.append(row.getString("yrpg_backwrite_ref.yrpg_sourcetag")).append("_s").append(",");
				selectTargetFieldinner.append(row.getString("yrpg_backwrite_ref.yrpg_targettag")).append("_t").append(",");
				// Keyed by the target alias with the source alias as value; a target tag that
				// appears twice keeps the source from the last row read.
				reWriteReflection.put(row.getString("yrpg_backwrite_ref.yrpg_targettag") + "_t",
						row.getString("yrpg_backwrite_ref.yrpg_sourcetag") + "_s");
			}
			reWriteReflectionDs.close();
			// 遍历查询关系
			for (Map.Entry<String, Map<String, String>> entry : match.entrySet()) {
				// Skips an empty operator key; the keys here are operators such as "=" or ">="
				// from matchReflection.
				if(entry.getKey().length() == 0)continue;
				Map<String, String> entry1 = entry.getValue();
				for (Map.Entry<String, String> entry2 : entry1.entrySet()) {
					// The contains check is on whole aliased entries, so a field already listed
					// is not added again.
					if (!selectSourceField.toString().contains(" " + entry2.getKey() + "_s,"))
						selectSourceField.append(entry2.getKey()).append(" ").append(entry2.getKey()).append("_s").append(",");
					if (!selectTargetField.toString().contains(" " + entry2.getValue() + "_t,"))
						selectTargetField.append(entry2.getValue()).append(" ").append(entry2.getValue()).append("_t").append(",");
					// The leading comma lets the first entry also be matched as a whole name, so
					// ",qty_s," is not found inside "bigqty_s,".
					if(!("," + selectSourceFieldinner).contains("," + entry2.getKey() + "_s,"))
						selectSourceFieldinner.append(entry2.getKey()).append("_s").append(",");
					if(!("," + selectTargetFieldinner).contains("," + entry2.getValue() + "_t,"))
						selectTargetFieldinner.append(entry2.getValue()).append("_t").append(",");
				}
			}

			// 拿到了业务实体编码entityName,再获取业务数据包,
			String filterStr = object.getString("yrpg_filtertext_tag");
			// 获取过滤条件
			QFilter sourcebillFilter = null;
			// With no filter text, the source query is limited only by the ids of the incoming
			// bills.
			if (StringUtils.isEmpty(filterStr)) {
				// 如果过滤条件为空,则查询所有
				sourcebillFilter = QFilter.of("1 = 1");
			}else {
				// 把json字符串转化为FilterCondition
				FilterCondition conditon = (FilterCondition) SerializationUtils.fromJsonString(filterStr,
						FilterCondition.class);
				// The JSON condition is rebuilt as a QFilter against the source entity's metadata.
				FilterBuilder filterBuilder = new FilterBuilder(businessEntityType, conditon);
				filterBuilder.buildFilter(false);
				// 获取到qfilter
				sourcebillFilter = filterBuilder.getQFilter();
			}
			// sourcebillFilter 为null,则查询所有
			if(sourcebillFilter == null){
				sourcebillFilter = QFilter.of("1 = 1");
			}


			// The trailing comma is cut before use. A rule with no write-back or match fields
			// leaves the builders empty and is skipped.
			if (selectSourceField.length() == 0) continue;
			// Source rows are restricted to the incoming bills and the rule filter, while the
			// target query has no filter, so every target row is read.
			DataSet bussinessListDs = splitDynamicOject(infos, sourcebillFilter,
					selectSourceField.substring(0, selectSourceField.length() - 1),entityName);
			DataSet targetDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), targetEntityNumber,
					selectTargetField.substring(0, selectTargetField.length() - 1), null, null);
			// id is added so each joined row carries the source bill's primary key used for the
			// update; the target column list gets no id.
			selectSourceFieldinner.append("id").append(",");
			// 匹配dataset
			
			DataSet result = matchDataSet(bussinessListDs, targetDs, match,reWriteReflection, selectSourceFieldinner.substring(0,selectSourceFieldinner.length() - 1),
					selectTargetFieldinner.substring(0,selectTargetFieldinner.length() - 1));
			// ---------------3.执行反写,实现反写字段相等----------------------
			if(result != null) {
				for(Row row : result) {
					Long flowid = row.getLong("id");
					// idHasExecute spans all rules of this call, so a bill matched by several
					// target rows or several rules is written once, from the first matching row.
					if(idHasExecute.contains(flowid)) {
						continue;
					}
					idHasExecute.add(flowid);
					// 只设置主键和反写字段,按主键更新
					DynamicObject newData = BusinessDataServiceHelper.newDynamicObject(entityName);
					MainEntityType entityType = (MainEntityType) EntityMetadataCache.getDataEntityType(entityName);
					entityType.getPrimaryKey().setValue(newData, flowid);
					newData.beginResetDirtyFlag();
					for(Map.Entry<String,String> entry : reWriteReflection.entrySet()) {
						// Drops the two-character _s suffix to get the source field name, so
						// amount_s becomes amount, which is set from the row's value under the
						// target alias, such as price_t.
						String sorceEntityName = entry.getValue().substring(0,entry.getValue().length()-2);
						String targetEntityName = entry.getKey();
						newData.set(sorceEntityName, row.get(targetEntityName));
					}
					newData.endResetDirtyFlag();
					list_update.add(newData);
				}
				//批量保存
				if(list_update.size()>0){
					// The update joins or opens a required transaction; an exception marks it for
					// rollback and is rethrown, which also stops the remaining rules.
					try (TXHandle tx = TX.required()) {
						try {
							SaveServiceHelper.update(list_update.toArray(new DynamicObject[list_update.size()]));
						}catch (Exception e) {
							tx.markRollback();
							throw e;
						}
					}
				}
			}
			if (result != null) result.close();
			// This can be null when the split produced no batch, hence the check before closing.
			if (bussinessListDs != null) bussinessListDs.close();
			targetDs.close();
		}
		}
	}

	/**
	 * Queries entityname for the ids of infos in batches from CommonUtils.getSplitDynList, each
	 * batch also limited by qf, and unions them into one data set with columns id plus
	 * selectField. Bills equal under the set are queried once, and null is returned when no batch
	 * is produced.
	 */
	public DataSet splitDynamicOject(DynamicObject[] infos,QFilter qf,String selectField,String entityname) {
		Set<DynamicObject> splitSet = new HashSet<>();
		// 获取dynamicobject的分批次数据
		DataSet bussinessListDs = null;
		for (DynamicObject obj : infos) {
			splitSet.add(obj);
		}

		List<Set<DynamicObject>> SplitDynList = CommonUtils.getSplitDynList(splitSet);
		for (Set<DynamicObject> setDynamicObject : SplitDynList) {
			List<Long> ids = new ArrayList<Long>();
			for(DynamicObject obj : setDynamicObject) {
				ids.add(obj.getLong("id"));
			}
			// 业务数据
			QFilter id = new QFilter("id","in", ids);
			// The first batch starts the data set; each later batch is unioned onto it.
			if(bussinessListDs == null) {
				bussinessListDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityname,
						"id," + selectField, new QFilter[] {id ,qf}, null);
				continue;
			}
			bussinessListDs = bussinessListDs.union(QueryServiceHelper.queryDataSet(this.getClass().getName(), entityname,
					"id," + selectField, new QFilter[] {id ,qf}, null));
		}
		return bussinessListDs;
	}

	/**
	 * Joins source to target on every "=" pair, keeps the columns listed in left and right, then
	 * narrows the joined rows with one where clause per inequality pair. condition needs all five
	 * operator keys, as matchReflection always supplies, or the loops get a null map.
	 */
	public DataSet matchDataSet(DataSet sourceDs, DataSet targetDs, Map<String, Map<String, String>> condition,Map<String,String> select, String left,
			String right) {

		// 获取各个集合
		Map<String, String> equal = condition.get("=");
		Map<String, String> moreAndEqual = condition.get(">=");
		Map<String, String> more = condition.get(">");
		Map<String, String> lessAndEqual = condition.get("<=");
		Map<String, String> less = condition.get("<");
		StringBuilder leftSelect = new StringBuilder();
		StringBuilder rightSelect = new StringBuilder();
		for (Map.Entry<String,String> entry : select.entrySet()) {
			leftSelect.append(entry.getKey()).append(",");
			rightSelect.append(entry.getValue()).append(",");
		}

		// 遍历集合一一校验
		DataSet result = null;
		JoinDataSet union = sourceDs.join(targetDs);
		for (Map.Entry<String, String> entry : equal.entrySet()) {
			// Each equal pair adds a join key; code mapped to number gives on("code_s",
			// "number_t").
			union = union.on(entry.getKey() + "_s", entry.getValue() + "_t");
		}
		// left and right are comma lists of the bare aliases, and split turns them into the
		// columns kept from each side.
		union = union.select(left.split(","), right.split(","));
		if (union == null)
			return null;
		result = union.finish();
		for (Map.Entry<String, String> entry : moreAndEqual.entrySet()) {
			// A pair qty mapped to limit under ">=" adds the condition "qty_s>=limit_t"; the four
			// loops below follow the same pattern.
			result = result.where(entry.getKey() + "_s>=" + entry.getValue() + "_t");
		}
		for (Map.Entry<String, String> entry : more.entrySet()) {
			result = result.where(entry.getKey() + "_s>" + entry.getValue() + "_t");
		}
		for (Map.Entry<String, String> entry : lessAndEqual.entrySet()) {
			result = result.where(entry.getKey() + "_s<=" + entry.getValue() + "_t");
		}
		for (Map.Entry<String, String> entry : less.entrySet()) {
			result = result.where(entry.getKey() + "_s<" + entry.getValue() + "_t");
		}
		return result;
	}

	/**
	 * Splits a rule's relation rows by compare tag, with A, B, C, D and E giving "=", ">=", ">",
	 * "<=" and "<". Each map goes from source field tag to target field tag, and all five keys are
	 * put even when a map is empty. A source tag listed twice under one tag keeps the target from
	 * the last row read.
	 */
	public Map<String, Map<String, String>> matchReflection(DataSet matchReflectionDs) {
		// 创建map用来保存匹配
		Map<String, Map<String, String>> match = new HashMap<>();
		// 复制查询集
		DataSet matchReflectionDscopy = matchReflectionDs.copy();
		DataSet select = null;
		// 获取=对照关系
		select = matchReflectionDscopy.select(
				"id,number,name,yrpg_source_tar_ref.yrpg_sourcebilltag,yrpg_source_tar_ref.yrpg_comparetag,yrpg_source_tar_ref.yrpg_targetbilltag")
				.where("yrpg_source_tar_ref.yrpg_comparetag='A'").copy();
		Map<String, String> tag = new HashMap<>();
		for (Row row : select) {
			tag.put(row.getString("yrpg_source_tar_ref.yrpg_sourcebilltag"),
					row.getString("yrpg_source_tar_ref.yrpg_targetbilltag"));
		}
		match.put("=", tag);
		// 获取>=对照关系
		select = matchReflectionDscopy.select(
				"id,number,name,yrpg_source_tar_ref.yrpg_sourcebilltag,yrpg_source_tar_ref.yrpg_comparetag,yrpg_source_tar_ref.yrpg_targetbilltag")
				.where("yrpg_source_tar_ref.yrpg_comparetag='B'").copy();
		tag = new HashMap<>();
		for (Row row : select) {
			tag.put(row.getString("yrpg_source_tar_ref.yrpg_sourcebilltag"),
					row.getString("yrpg_source_tar_ref.yrpg_targetbilltag"));
		}
		match.put(">=", tag);
		// 获取>对照关系
		select = matchReflectionDscopy.select(
				"id,number,name,yrpg_source_tar_ref.yrpg_sourcebilltag,yrpg_source_tar_ref.yrpg_comparetag,yrpg_source_tar_ref.yrpg_targetbilltag")
				.where("yrpg_source_tar_ref.yrpg_comparetag='C'").copy();
		tag = new HashMap<>();
		for (Row row : select) {
			tag.put(row.getString("yrpg_source_tar_ref.yrpg_sourcebilltag"),
					row.getString("yrpg_source_tar_ref.yrpg_targetbilltag"));
		}
		match.put(">", tag);
		// 获取<=对照关系
		select = matchReflectionDscopy.select(
				"id,number,name,yrpg_source_tar_ref.yrpg_sourcebilltag,yrpg_source_tar_ref.yrpg_comparetag,yrpg_source_tar_ref.yrpg_targetbilltag")
				.where("yrpg_source_tar_ref.yrpg_comparetag='D'").copy();
		tag = new HashMap<>();
		for (Row row : select) {
			tag.put(row.getString("yrpg_source_tar_ref.yrpg_sourcebilltag"),
					row.getString("yrpg_source_tar_ref.yrpg_targetbilltag"));
		}
		match.put("<=", tag);
		// 获取<对照关系
		select = matchReflectionDscopy.select(
				"id,number,name,yrpg_source_tar_ref.yrpg_sourcebilltag,yrpg_source_tar_ref.yrpg_comparetag,yrpg_source_tar_ref.yrpg_targetbilltag")
				.where("yrpg_source_tar_ref.yrpg_comparetag='E'").copy();
		tag = new HashMap<>();
		for (Row row : select) {
			tag.put(row.getString("yrpg_source_tar_ref.yrpg_sourcebilltag"),
					row.getString("yrpg_source_tar_ref.yrpg_targetbilltag"));
		}
		match.put("<", tag);
		matchReflectionDscopy.close();
		return match;

	}
	
	/**
	 * Sets yrpg_calprice on each bill from the newest enabled adjusted price for its customer,
	 * sales team, material and provincial company. Bills whose sales team number contains 03 or 04
	 * fall back to a price of their own when no entry matches. Bills with a missing field are
	 * logged and skipped, and everything is saved by writeToDB.
	 */
	public void matchAveragePrice(DynamicObject[] infos) {
		if(infos != null && infos.length > 0){
		String infoEntity = infos[0].getDataEntityType().getName();
		// Bills of the invoice account entity are left untouched.
		if("yrpg_invoice_account".equals(infoEntity) ) {
			return;
		}
		String entity = "yrpg_exp_aveticketcount";
		Set<Long> customerIds = new HashSet<>();
		Set<Long> saleteamIds = new HashSet<>();
		Set<Long> materialIds = new HashSet<>();
		Set<Long> orgIds = new HashSet<>();
		Iterator<DynamicObject> iterator = Arrays.stream(infos).iterator();
		String baseGL = "03";//工垦
		String baseMY = "04";//美营
		while(iterator.hasNext()) {
			DynamicObject obj = iterator.next();
			// 获取客户为一级商,材料为标准商品,省级为省级公司,时间维度上的上月以后的
			//基础原则,料品包含了匹配小类
			// 为空的字段在下面记录日志
			if(obj.getDynamicObject("yrpg_onecustomer") != null)
				customerIds.add(obj.getDynamicObject("yrpg_onecustomer").getLong("id"));
			if(obj.getDynamicObject("yrpg_sales_team") != null)
				saleteamIds.add(obj.getDynamicObject("yrpg_sales_team").getLong("id"));
			if(obj.getDynamicObject("yrpg_goods_name") != null)
				materialIds.add(obj.getDynamicObject("yrpg_goods_name").getLong("id"));
			if(obj.getDynamicObject("yrpg_provincial_company") != null)
				orgIds.add(obj.getDynamicObject("yrpg_provincial_company").getLong("id"));
		}
		
		Map<String,BigDecimal> reflection = new HashMap<>();
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		// The filter reads the current month M of year Y as year Y-1 with month at least M, or any
		// month of year Y; for M = 3 that is months 3 to 12 of the previous year plus all of this
		// year.
		QFilter qFilter1 = new QFilter("yrpg_year", "=", year-1);
		QFilter qFilter2 = new QFilter("yrpg_month", ">=", month);
		QFilter qFilter3 = new QFilter("yrpg_year", "=", year);
		QFilter hasCustomer = new QFilter ("yrpg_customer","in",customerIds);
		QFilter hasMaterial = new QFilter ("yrpg_material","in",materialIds);
		QFilter hasOrg = new QFilter ("yrpg_org","in",orgIds);
		QFilter isUse = new QFilter ("enable","=",'1');
		qFilter1.and(qFilter2).or(qFilter3);
		// Sorted by year and month descending within each key, so the first row met for a key is
		// the newest.
		DataSet config = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, "yrpg_customer,yrpg_saleteam.number num,yrpg_saleteam,yrpg_material,yrpg_org,yrpg_year,yrpg_month,yrpg_adjustprice", new QFilter[] {qFilter1,hasCustomer,hasMaterial,hasOrg,isUse}, "yrpg_customer,yrpg_saleteam,yrpg_material,yrpg_org,yrpg_year desc,yrpg_month desc");
		for(Row obj : config) {
			String key = "";
			// Sales teams numbered 03 or 04 are keyed by that number instead of their id; customer
			// 12, team 03, material 7, org 5 give "120375".
			if("03".equals(obj.getString("num")) || "04".equals(obj.getString("num")) ) {
				key = String.valueOf(obj.getLong("yrpg_customer")) + String.valueOf(obj.getString("num")) + String.valueOf(obj.getLong("yrpg_material")) + String.valueOf(obj.getLong("yrpg_org"));
			}else {
				key = String.valueOf(obj.getLong("yrpg_customer")) + String.valueOf(obj.getLong("yrpg_saleteam")) + String.valueOf(obj.getLong("yrpg_material")) + String.valueOf(obj.getLong("yrpg_org"));
			}
			// Only the first, newest price for a key is kept.
			if(reflection.containsKey(key))continue;
			reflection.put(key, obj.getBigDecimal("yrpg_adjustprice"));
		}
		config.close();
		// 判断签收类型 注意工垦和美营
		Set<DynamicObject> baseInfos = Arrays.stream(infos).filter(x -> x.getDynamicObject("yrpg_sales_team") != null && (x.getDynamicObject("yrpg_sales_team").getString("number").contains("03") || x.getDynamicObject("yrpg_sales_team").getString("number").contains("04"))).collect(Collectors.toSet());
		// The remaining bills include those with no sales team, which are then logged and skipped
		// by the null checks.
		Set<DynamicObject> otherInfos = Arrays.stream(infos).filter(x ->!baseInfos.contains(x)).collect(Collectors.toSet());
		String errorBillNo = ""; 
		for(DynamicObject obj : otherInfos) {
			errorBillNo = obj.getString("billno");
			// The fields are checked in order, and only the first missing one is logged before the
			// bill is skipped.
			if(judgeNullToLog(obj.getDynamicObject("yrpg_onecustomer"),errorBillNo,infoEntity,"匹配平均价反写失败,一级商为空"))continue;
			else if(judgeNullToLog(obj.getDynamicObject("yrpg_sales_team"),errorBillNo,infoEntity,"匹配平均价反写失败,销售队伍为空"))continue;
			else if(judgeNullToLog(obj.getDynamicObject("yrpg_goods_name"),errorBillNo,infoEntity,"匹配平均价反写失败,标准商品为空"))continue;
			else if(judgeNullToLog(obj.getDynamicObject("yrpg_provincial_company"),errorBillNo,infoEntity,"匹配平均价反写失败,省级公司为空"))continue;
			// Built like the id-based key at the top, so only config rows whose team number is not
			// 03 or 04 can match here.
			String key = String.valueOf(obj.getDynamicObject("yrpg_onecustomer").getLong("id")) + String.valueOf(obj.getDynamicObject("yrpg_sales_team").getLong("id")) + String.valueOf(obj.getDynamicObject("yrpg_goods_name").getLong("id")) + String.valueOf(obj.getDynamicObject("yrpg_provincial_company").getLong("id"));
			if(!reflection.containsKey(key)) {
				continue;
			}
			obj.set("yrpg_calprice", reflection.get(key));
			saveInfos.add(obj);
		}
		for(DynamicObject obj : baseInfos) {
			//对于基础客户小类有用
			errorBillNo = obj.getString("billno");
			if(judgeNullToLog(obj.getDynamicObject("yrpg_onecustomer"),errorBillNo,infoEntity,"匹配平均价反写失败,一级商为空"))continue;
			else if(judgeNullToLog(obj.getDynamicObject("yrpg_sales_team"),errorBillNo,infoEntity,"匹配平均价反写失败,销售队伍为空"))continue;
			else if(judgeNullToLog(obj.getDynamicObject("yrpg_goods_name"),errorBillNo,infoEntity,"匹配平均价反写失败,标准商品为空"))continue;
			else if(judgeNullToLog(obj.getDynamicObject("yrpg_provincial_company"),errorBillNo,infoEntity,"匹配平均价反写失败,省级公司为空"))continue;
			// The 04 key is tried before the 03 key, so a price under 04 wins when both exist.
			String key1 = String.valueOf(obj.getDynamicObject("yrpg_onecustomer").getLong("id")) + String.valueOf(baseMY) + String.valueOf(obj.getDynamicObject("yrpg_goods_name").getLong("id")) + String.valueOf(obj.getDynamicObject("yrpg_provincial_company").getLong("id"));
			if(reflection.containsKey(key1)) {
				obj.set("yrpg_calprice", reflection.get(key1));
				saveInfos.add(obj);
				continue;
			}
			String key2 = String.valueOf(obj.getDynamicObject("yrpg_onecustomer").getLong("id")) + String.valueOf(baseGL) + String.valueOf(obj.getDynamicObject("yrpg_goods_name").getLong("id")) + String.valueOf(obj.getDynamicObject("yrpg_provincial_company").getLong("id"));
			if(reflection.containsKey(key2)) {
				obj.set("yrpg_calprice", reflection.get(key2));
				saveInfos.add(obj);
				continue;
			}
			// With no price entry, a zero or positive examine price is used and a negative one
			// falls back to the standard price; for example 0 stays 0, while -1 takes the standard
			// price.
			if(obj.getBigDecimal("yrpg_examineprice").compareTo(BigDecimal.ZERO) >= 0)
				obj.set("yrpg_calprice", obj.getBigDecimal("yrpg_examineprice"));
			else
				obj.set("yrpg_calprice", obj.getBigDecimal("yrpg_standardprice"));
			saveInfos.add(obj);
		}
		writeToDB();
		}
	}
	/**
	 * Returns true and logs the message against the bill number when object is null, letting
	 * callers skip that bill with continue.
	 */
	public boolean judgeNullToLog(Object object,String errorBillNo,String entityName,String logMessage) {
		if(object == null) {
			logService.addErrorLog4Match(entityName,errorBillNo,logMessage);
			return true;
		}
		return false;
		
	}
	/**
	 * The log is saved first, even when there are no bills; bills are then saved in the batches
	 * that CommonUtils.getSplitDynList produces.
	 */
	private void writeToDB() {
		logService.batchSave();

		// 非空检查
		if (saveInfos.isEmpty()) {
			return;
		}
		// 保存
		// 获取保存数据的分批次数据
		List<Set<DynamicObject>> splitList = CommonUtils.getSplitDynList(saveInfos);
		for (Set<DynamicObject> saveSet : splitList) {
			CommonUtils.saveSet(saveSet);
		}
	}
}
