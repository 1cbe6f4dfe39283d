/*
 * Matches business-list records against target-entity rows by configured rules and writes target
 * values back into those records. For each rule whose source bill is the records' entity, it
 * builds aliased select lists (source fields end in "_s", target fields in "_t") from the rule's
 * write-back and match entries. It then queries the filtered source records and the target rows,
 * joins them on the "=" pairs, and keeps rows that pass the ordering comparisons. The id of each
 * surviving row decides which record is updated. The first rule that matches a record writes it,
 * and records left unwritten are logged as failures and returned.
 */
package yrpg.slm.exp.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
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

/**
 * 
 * 匹配和反写算法：该类用来匹配规则的匹配规则分录和回写规则分录
 */
public class MatchReWriteRuleTestExecutor {
	
	/**
	 * Collects one failure entry per unmatched record, and all of them are saved together at the
	 * end of execute.
	 */
	private LogService logService = new LogService();
	
	private Set<DynamicObject> saveInfos = new HashSet<>();

	/**
	 * infos must be non-empty, because the entity name is read from the first element. Returns the
	 * ids of the records no rule wrote back.
	 */
	public List<Long> execute(DynamicObject[] infos) {
		String entitynumber = infos[0].getDataEntityType().getName();
		String matchRuleEntity = "yrpg_exp_match_rule";
		// Ids already written by an earlier rule, so a later rule never overwrites them.
		List<Long> idHasExecute = new ArrayList<>();
		List<Long> idAll = new ArrayList<>();
		List<DynamicObject> list_update = new ArrayList<>();
		List<Long> reduceid = new ArrayList<>();
		for (DynamicObject obj : infos) {
			idAll.add(obj.getLong("id"));
		}

		// 获取业务实体的元数据
		MainEntityType businessEntityType = MetadataServiceHelper.getDataEntityType(entitynumber);
		// 规则
		QFilter sourceQFilter = new QFilter("yrpg_sourcebill.number", "=", entitynumber);
		// Only rules whose source bill number equals the records' entity name are run, in the
		// order this load returns them.
		DynamicObject[] rules = BusinessDataServiceHelper.load(matchRuleEntity,
				"id,yrpg_targetbill,yrpg_filtertext_tag", new QFilter[] { sourceQFilter }, null);
		for (DynamicObject object : rules) {
			Map<String, String> reWriteReflection = new HashMap<>();// 回写的映射，存的是目标实体标签和源实体标签
			StringBuilder selectSourceField = new StringBuilder();// 要查询出来的源实体字段
			StringBuilder selectTargetField = new StringBuilder();// 要查询出来的目标实体字段
			StringBuilder selectSourceFieldinner = new StringBuilder();// 要查询出来的源实体字段
			StringBuilder selectTargetFieldinner = new StringBuilder();
			Long ruleId = object.getLong("id");
			QFilter ruleQFilter = new QFilter("id", "=", ruleId);
			// One row per match entry of this rule, each holding a source tag, a comparison code
			// and a target tag.
			DataSet matchReflectionEntry = QueryServiceHelper.queryDataSet(this.getClass().getName(), matchRuleEntity,
					"id,number,name,"
							+ "yrpg_targetbill,yrpg_filtertext_tag,"
							+ "yrpg_source_tar_ref.yrpg_sourcebilltag,"
							+ "yrpg_source_tar_ref.yrpg_comparetag,"
							+ "yrpg_source_tar_ref.yrpg_targetbilltag",
					new QFilter[] { ruleQFilter }, null);
			String targetEntity = object.getDynamicObject("yrpg_targetbill").getString("number");// 目标实体名

			// Comparison map keyed by "=", ">=", ">", "<=", "<"; each value maps a source field to
			// a target field.
			Map<String, Map<String, String>> match = matchReflection(matchReflectionEntry);

			DataSet reWriteReflectionEntry = QueryServiceHelper.queryDataSet(this.getClass().getName(), matchRuleEntity,
					"id,number,name,"
							+ "yrpg_backwrite_ref.yrpg_targettag," + "yrpg_backwrite_ref.yrpg_sourcetag",
					new QFilter[] { ruleQFilter }, null);
			// Example: source tag "amount" and target tag "price" add "amount amount_s," and
			// "price price_t," to the select lists and "amount_s," and "price_t," to the
			// alias-only lists. reWriteReflection then maps "price_t" to "amount_s".
			for (Row row : reWriteReflectionEntry) {
				selectSourceField.append(row.getString("yrpg_backwrite_ref.yrpg_sourcetag")).append(" ")
						.append(row.getString("yrpg_backwrite_ref.yrpg_sourcetag")).append("_s").append(",");
				selectTargetField.append(row.getString("yrpg_backwrite_ref.yrpg_targettag")).append(" ")
						.append(row.getString("yrpg_backwrite_ref.yrpg_targettag")).append("_t").append(",");
				selectSourceFieldinner.append(row.getString("yrpg_backwrite_ref.yrpg_sourcetag")).append("_s").append(",");
				selectTargetFieldinner.append(row.getString("yrpg_backwrite_ref.yrpg_targettag")).append("_t").append(",");
				reWriteReflection.put(row.getString("yrpg_backwrite_ref.yrpg_targettag") + "_t",
						row.getString("yrpg_backwrite_ref.yrpg_sourcetag") + "_s");
			}

			// 组装匹配过程要查询出来的字段 select氛围源实体面和目标实体的
			for (Entry<String, Map<String, String>> entry : match.entrySet()) {
				// Operators with no entries add no fields.
				if (!entry.getValue().isEmpty()) {
					Map<String, String> entry1 = entry.getValue();
					for (Entry<String, String> entry2 : entry1.entrySet()) {
						// The check looks for the whole alias in the list of added aliases, so each
						// field is added once with its own alias.
						if (!("," + selectSourceFieldinner).contains("," + entry2.getKey() + "_s,")) {
							selectSourceField.append(entry2.getKey()).append(" ").append(entry2.getKey()).append("_s")
									.append(",");
							selectSourceFieldinner.append(entry2.getKey()).append("_s").append(",");
						}
						if (!("," + selectTargetFieldinner).contains("," + entry2.getValue() + "_t,")) {
							selectTargetField.append(entry2.getValue()).append(" ").append(entry2.getValue())
									.append("_t").append(",");
							selectTargetFieldinner.append(entry2.getValue()).append("_t").append(",");
						}
					}
				}
			}
			
			// Stored visual filter condition in JSON form, applied to the source records.
			String filterStr = object.getString("yrpg_filtertext_tag");
			QFilter sourcebillFilter = null;
			// With no filter text, "1 = 1" lets every passed record through.
			if (StringUtils.isEmpty(filterStr)) {
				sourcebillFilter = QFilter.of("1 = 1");
			} else {
				// 解析可视化条件，获取QFilter对象
				FilterCondition conditon = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
				// The condition is resolved against the business entity's metadata, so its fields
				// must belong to that entity.
				FilterBuilder filterBuilder = new FilterBuilder(businessEntityType, conditon);
				filterBuilder.buildFilter(false);
				sourcebillFilter = filterBuilder.getQFilter();
			}
			// Falls back to an always-true filter if the builder produced no QFilter.
			if (sourcebillFilter == null) {
				sourcebillFilter = QFilter.of("1 = 1");
			}

			// The trailing comma is cut off here; a rule with neither write-back nor match rows
			// leaves the select text empty and is skipped.
			if (selectSourceField.length() == 0) continue;
			// Only the passed records that also satisfy the rule filter take part in matching.
			DataSet bussinessListDs = splitDynamicOject(infos, sourcebillFilter,
					selectSourceField.substring(0, selectSourceField.length() - 1));
			// 该dataset是源实体的过滤出来的
			// 目标实体的查询结果
			DataSet targetDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), targetEntity,
					selectTargetField.substring(0, selectTargetField.length() - 1), null, null);

			// "id" is added only to the source-side alias list so that each joined row carries the
			// business-list id it belongs to.
			selectSourceFieldinner.append("id").append(",");
			// 调用匹配方法
			DataSet result = matchDataSet(bussinessListDs, targetDs, match, reWriteReflection,
					selectSourceFieldinner.substring(0, selectSourceFieldinner.length() - 1),
					selectTargetFieldinner.substring(0,selectTargetFieldinner.length() - 1));
			// 根据结果回写业务流水
			if (result == null) {
				continue;
			}
			
			// If one record joins several target rows, only its first row is used, and later rows
			// for the same id are skipped.
			for (Row row : result) {	
				Long flowid = row.getLong("id");
				if (idHasExecute.contains(flowid)) {
					continue;
				}
				idHasExecute.add(flowid);
				// The object is built with just its primary key set, so the update carries only
				// the fields set below.
				DynamicObject newData = BusinessDataServiceHelper.newDynamicObject("yrpg_exp_businesslist");
				MainEntityType entityType = EntityMetadataCache.getDataEntityType("yrpg_exp_businesslist");
				entityType.getPrimaryKey().setValue(newData,flowid);
				newData.beginResetDirtyFlag();
				for (Entry<String, String> entry : reWriteReflection.entrySet()) {
					// Strips the two-character "_s" suffix, so "amount_s" becomes field "amount",
					// which receives the row's value under the target alias, e.g. "price_t".
					String sorceEntityName = entry.getValue().substring(0, entry.getValue().length() - 2);
					String targetEntityName = entry.getKey();
					newData.set(sorceEntityName, row.get(targetEntityName));
				}
				newData.endResetDirtyFlag();	
				list_update.add(newData);
			}

			// list_update is declared outside the rule loop, so each save passes every object
			// added so far.
			if (list_update.size() > 0) {
				// Runs the update in a required transaction. On failure it marks a rollback and
				// rethrows, so execute stops before any failure log is written.
				try (TXHandle tx = TX.required()) {
			          try {
			        	  SaveServiceHelper.update(list_update.toArray(new DynamicObject[list_update.size()]));
			          }
			          catch (Exception e) {
			            tx.markRollback();
			            throw e;
			          }
				 }
			}
		}			
		// Example: with ids [1,2,3] and 2 written back, reduceid is [1,3].
		reduceid = idAll.stream().filter(item->!idHasExecute.contains(item))
				.collect(Collectors.toList());
		QFilter qFilter = new QFilter("id", "in", reduceid);
		// Reads bill numbers of the unwritten records so each failure log names its bill.
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), 
				"yrpg_exp_businesslist", "billno", new QFilter[] {qFilter}, null);
		for (Row row : dataSet) {
			logService.addErrorLog4Match("yrpg_exp_businesslist", row.getString("billno"), "匹配反写失败");
		}
		logService.batchSave();
		return reduceid;
	}

	/**
	 * @param infos
	 *            选择的数据
	 */
	public DataSet splitDynamicOject(DynamicObject[] infos, QFilter qf, String selectField) {
		// The query always targets the business-list entity, whatever the type of the passed
		// objects.
		String entityName = "yrpg_exp_businesslist";
		Set<DynamicObject> splitSet = new HashSet<>();
		DataSet bussinessListDs = null;
		for (DynamicObject obj : infos) {
			splitSet.add(obj);
		}
		// Records are grouped into the sets returned by CommonUtils, and each set becomes its own
		// "id in" query.
		List<Set<DynamicObject>> SplitDynList = CommonUtils.getSplitDynList(splitSet);
		for (Set<DynamicObject> setDynamicObject : SplitDynList) {
			List<Long> ids = new ArrayList<>();
			for (DynamicObject obj : setDynamicObject) {
				ids.add(obj.getLong("id"));
			}
			QFilter id = new QFilter("id", "in", ids);
			// The first batch's result starts the DataSet, and each later batch is unioned onto
			// it. If there are no batches, null is returned.
			if (bussinessListDs == null) {
				bussinessListDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName,
						"id," + selectField, new QFilter[] { id, qf }, null);
				continue;
			}
			bussinessListDs = bussinessListDs
					.union(QueryServiceHelper.queryDataSet(this.getClass().getName(), entityName,
							"id," + selectField, new QFilter[] { id, qf }, null));
		}
		return bussinessListDs;
	}

	/**
	 * 
	 * @param sourceDs
	 *            源实体
	 * @param targetDs
	 *            目标实体
	 * @param condition
	 *            匹配映射 Map(=/>=/>/<=/<,Map(源实体字段,目标实体字段))
	 * @param select
	 *            反写映射 Map(目标实体字段,源实体字段)
	 * @param left
	 *            源实体的select字段
	 * @param right
	 *            目标实体的select字段
	 */
	public DataSet matchDataSet(DataSet sourceDs, DataSet targetDs, Map<String, Map<String, String>> condition,
			Map<String, String> select, String left, String right) {

		// All five operator keys are read and iterated below without null checks, so the map must
		// contain every key; matchReflection always puts all five.
		Map<String, String> equal = condition.get("=");
		Map<String, String> moreAndEqual = condition.get(">=");
		Map<String, String> more = condition.get(">");
		Map<String, String> lessAndEqual = condition.get("<=");
		Map<String, String> less = condition.get("<");

		StringBuilder leftSelect = new StringBuilder();
		StringBuilder rightSelect = new StringBuilder();
		for (Entry<String, String> entry : select.entrySet()) {
			leftSelect.append(entry.getKey()).append(",");
			rightSelect.append(entry.getValue()).append(",");
		}

		// 开始join查询
		DataSet result = null;
		// Joins each source row with target rows; the "=" pairs become join keys below.
		JoinDataSet union = sourceDs.join(targetDs);

		for (Entry<String, String> entry : equal.entrySet()) {
			// Example: "=" entry orgcode to org joins on orgcode_s equal to org_t.
			union = union.on(entry.getKey() + "_s", entry.getValue() + "_t");
		}

		// Output columns are the source aliases (including id) followed by the target aliases, so
		// the write-back can read "_t" values by name.
		union = union.select(left.split(","), right.split(","));

		if (union == null) {
			return null;
		}

		// Ordering comparisons are applied as filters on the finished join instead of as join
		// keys.
		result = union.finish();

		for (Entry<String, String> entry : moreAndEqual.entrySet()) {
			// Example: ">=" entry amount to price keeps rows where amount_s>=price_t.
			result = result.where(entry.getKey() + "_s" + ">=" + entry.getValue() + "_t");
		}

		for (Entry<String, String> entry : more.entrySet()) {
			result = result.where(entry.getKey() + "_s" + ">" + entry.getValue() + "_t");
		}

		for (Entry<String, String> entry : lessAndEqual.entrySet()) {
			result = result.where(entry.getKey() + "_s" + "<=" + entry.getValue() + "_t");
		}

		for (Entry<String, String> entry : less.entrySet()) {
			result = result.where(entry.getKey() + "_s" + "<" + entry.getValue() + "_t");
		}
		// Rows that passed all the filters, one per matched pair.
		return result;
	}

	/**
	 * @param matchReflectionDs
	 *            匹配的映射分录
	 * @return Map(=/>=/>/<=/<,Map(源实体字段,目标实体字段))
	 * 
	 */
	public Map<String, Map<String, String>> matchReflection(DataSet matchReflectionDs) {
		// Every one of the five operators gets a map, possibly empty, so matchDataSet can iterate
		// all five.
		Map<String, Map<String, String>> match = new HashMap<>();
		Map<String, String> tag = null;

		// Each pass filters its own copy of the entry rows, so each code is read from the full set
		// of entries.
		DataSet matchReflectionDscopy = matchReflectionDs.copy();
		DataSet s = null;
		s = matchReflectionDscopy.copy()
				.select("id,number,name,"
						+ "yrpg_source_tar_ref.yrpg_sourcebilltag,"
						+ "yrpg_source_tar_ref.yrpg_comparetag,"
						+ "yrpg_source_tar_ref.yrpg_targetbilltag")
				.where("yrpg_source_tar_ref.yrpg_comparetag='A'").copy();
		tag = new HashMap<>();
		for (Row row : s) {
			tag.put(row.getString("yrpg_source_tar_ref.yrpg_sourcebilltag"),
					row.getString("yrpg_source_tar_ref.yrpg_targetbilltag"));
		}
		match.put("=", tag);

		s = matchReflectionDscopy.copy()
				.select("id,number,name,"
						+ "yrpg_source_tar_ref.yrpg_sourcebilltag,"
						+ "yrpg_source_tar_ref.yrpg_comparetag,"
						+ "yrpg_source_tar_ref.yrpg_targetbilltag")
				.where("yrpg_source_tar_ref.yrpg_comparetag='B'").copy();
		tag = new HashMap<>();
		for (Row row : s) {
			tag.put(row.getString("yrpg_source_tar_ref.yrpg_sourcebilltag"),
					row.getString("yrpg_source_tar_ref.yrpg_targetbilltag"));
		}
		match.put(">=", tag);

		s = matchReflectionDscopy.copy()
				.select("id,number,name,"
						+ "yrpg_source_tar_ref.yrpg_sourcebilltag,"
						+ "yrpg_source_tar_ref.yrpg_comparetag,"
						+ "yrpg_source_tar_ref.yrpg_targetbilltag")
				.where("yrpg_source_tar_ref.yrpg_comparetag='C'").copy();
		tag = new HashMap<>();
		for (Row row : s) {
			tag.put(row.getString("yrpg_source_tar_ref.yrpg_sourcebilltag"),
					row.getString("yrpg_source_tar_ref.yrpg_targetbilltag"));
		}
		match.put(">", tag);

		s = matchReflectionDscopy.copy()
				.select("id,number,name,"
						+ "yrpg_source_tar_ref.yrpg_sourcebilltag,"
						+ "yrpg_source_tar_ref.yrpg_comparetag,"
						+ "yrpg_source_tar_ref.yrpg_targetbilltag")
				.where("yrpg_source_tar_ref.yrpg_comparetag='D'").copy();
		tag = new HashMap<>();
		for (Row row : s) {
			tag.put(row.getString("yrpg_source_tar_ref.yrpg_sourcebilltag"),
					row.getString("yrpg_source_tar_ref.yrpg_targetbilltag"));
		}
		match.put("<=", tag);

		s = matchReflectionDscopy.copy()
				.select("id,number,name,"
						+ "yrpg_source_tar_ref.yrpg_sourcebilltag,"
						+ "yrpg_source_tar_ref.yrpg_comparetag,"
						+ "yrpg_source_tar_ref.yrpg_targetbilltag")
				.where("yrpg_source_tar_ref.yrpg_comparetag='E'").copy();
		tag = new HashMap<>();
		for (Row row : s) {
			tag.put(row.getString("yrpg_source_tar_ref.yrpg_sourcebilltag"),
					row.getString("yrpg_source_tar_ref.yrpg_targetbilltag"));
		}
		match.put("<", tag);
		return match;
	}	
}
