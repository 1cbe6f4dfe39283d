/*
 * Matches each source bill to price settings and writes the matched values back onto the bill.
 * execute runs doExecute, records whether every bill matched and then calls writeToDB. doExecute
 * loads the price setting entries, the plans for the bill's entity and the strategies, then walks
 * each bill's strategies in priority order until a plan yields a price entry. Bills whose
 * strategies all matched go into saveInfos, which getSuccessMatchId reads. Errors go to logService
 * and are saved in batches, before the bills.
 */
package yrpg.slm.exp.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import yrpg.slm.exp.common.CommonUtils;
import yrpg.slm.exp.common.DateUtils;

/**
 * 匹配价套
 */
public class MatchPriceSettingExecutor {

	/**
	 * Collects match error logs for all bills; they are only persisted when writeToDB calls
	 * batchSave.
	 */
	private LogService logService = new LogService();
	
	/**
	 * Bills for which every strategy found a price entry; this is the only set writeToDB saves and
	 * getSuccessMatchId reports.
	 */
	private Set<DynamicObject> saveInfos = new HashSet<DynamicObject>();
	
	/**
	 * 所有的单据是否匹配价套成功
	 */
	private boolean allSuccess = false;
	
	/**
	 * 对单据匹配价套，并保存结果和日志
	 * <p> 
	 * @param infos
	 * @param period
	 * @return void
	 */
	public void execute(DynamicObject[] infos, DynamicObject period) {
		// Null or empty input returns at once: nothing is logged or saved and allSuccess keeps its
		// previous value.
		if(infos==null || infos.length<=0) {
			return;
		}
		doExecute(infos, period);
		// A bill counts as a success only if it was added to saveInfos, so one failed bill makes
		// this false.
		this.allSuccess = saveInfos.size() == infos.length;
        this.writeToDB();
	}
	
	
	/**
	 * 执行实体中所有的单据数据，进行获取价套处理
	 * <p> 
	 * @param infos
	 * @param period
	 * @return void
	 */
	private void doExecute(DynamicObject[] infos, DynamicObject period) {
		// The entity type is taken from the first bill only, so every bill passed in must belong
		// to the same entity.
		MainEntityType businessEntityType = MetadataServiceHelper.getDataEntityType(infos[0].getDataEntityType().getName());
		//获取所有价格状态为Y的价套设置
	  	Map<Long, DynamicObject> priceMap = getPriceMap(period);
	  	
	  	//key: 价套计划id,  key2: 匹配字段的值,  value2: 当前环境下所有的匹配列值和匹配字段的值相同的价套设置
	  	Map<Long, Map<String,List<DynamicObject>>> planToPriceMap = new HashMap<>();
	  	
	  	//key:计划id,  value: 价套计划
	  	Map<Long, DynamicObject> planMap = new HashMap<>();
	  	
	  	//原始单据id集合
	  	Set<Long> businessIdSet = new HashSet<>(infos.length);
	  	for(DynamicObject info :infos) {
	  		businessIdSet.add(info.getLong("id"));
	  	}
	  	
	  	//key:plan  value:符合过滤条件的源数据id集合
	  	Map<Long,Set<Long>> planToBillIdMap = new HashMap<>();
	  	//获取所有启用且已审核的价套获取方案
	  	fetchPlanMap(priceMap, planToPriceMap, planMap, period,planToBillIdMap, businessIdSet, businessEntityType.getName());
	  	
	  	//key: 原始单据标识+销售团队, value: 价格获取策略
	  	Map<String, List<DynamicObject>> strategyMap = getStrategyMap();
	  	// The label lets failures found deep in the strategy, plan or condition loops skip
	  	// straight to the next bill without saving it.
	  	billLoop:
	  	for(DynamicObject businessInfo : infos) {
	  		if(businessInfo.getDynamicObject("yrpg_sales_team") == null) {
	  			String log = ResManager.loadKDString("销售队伍为空", "MatchPriceSettingExecutor_0", "slm-exp", new Object[0]);
	  			logService.addErrorLog4Match(businessEntityType.getName(), businessInfo.getString("billno"), log);
	  			continue;
	  		}
	  		// Strategy keys are built in getStrategyMap from the source bill id plus the team id,
	  		// so a strategy is found only when its source bill id string equals this entity name.
	  		String key = businessEntityType.getName()+businessInfo.getDynamicObject("yrpg_sales_team").getString("id");
	  		List<DynamicObject> strategyList = strategyMap.get(key);
	  		if(strategyList == null) {
	  			String log = ResManager.loadKDString("未匹配到价套获取策略，请检查销售队伍", "MatchPriceSettingExecutor_1", "slm-exp", new Object[0]);
	  			logService.addErrorLog4Match(businessEntityType.getName(), businessInfo.getString("billno"), log);
	  			continue;
	  		}
	  		
	  		// Cleared only when a strategy finds no price entry; exits through continue billLoop
	  		// skip the save without touching it.
	  		boolean isAllStrategyMatch = true;
	  		//单据对应所有策略进行匹配处理,所有策略匹配到价套才算整个单据匹配成功,否则不回写
	  		for(DynamicObject strategyInfo : strategyList) {
	  			DynamicObjectCollection priorityEntryColl = strategyInfo.getDynamicObjectCollection("yrpg_priority_entryentity");
	  			DynamicObject matchedPriceInfo = null;
	  			long matchedPlanId = 0;
	  			for(DynamicObject priorityInfo : priorityEntryColl) {
	  				//单个策略已经匹配到任意一个价套后不用继续循环后面的方案
	  				if(matchedPriceInfo != null) {
	  					break;
	  				}
	  				// Priority entries were sorted ascending in getStrategyMap, so plans with a
	  				// lower priority number are tried first.
	  				long planId = priorityInfo.getDynamicObject("yrpg_strategy").getLong("id");
	  				DynamicObject planInfo = planMap.get(planId);
	  				if(planInfo == null) {
	  					String log = ResManager.loadKDString("价套策略编码【%1$s】中的价套方案编码【%2$s】，非审核可用", "MatchPriceSettingExecutor_4", "slm-exp"
	  							, new Object[] {strategyInfo.getString("number"), priorityInfo.getDynamicObject("yrpg_strategy").getString("number")});
	  					logService.addErrorLog4Match(businessEntityType.getName(), businessInfo.getString("billno"), log);
	  					// A plan missing from planMap, meaning not enabled and audited or for
	  					// another source bill, fails this bill only; later bills still run.
	  					continue billLoop;
	  				}
	  				Set<Long> srcBillSet = planToBillIdMap.get(planId);
	  				// A null set means the plan has no source filter and applies to every bill;
	  				// otherwise only bills the filter selected may use this plan.
	  				if(srcBillSet!=null && !srcBillSet.contains(businessInfo.getLong("id"))) {
	  					continue;
	  				}
	  				
	  				// These fields come from the same condition map, in the same order, as the
	  				// target fields used to key planToPriceMap, so the parts of both keys line up.
	  				List<String> sourceKeyList = getEqualsKeyList(planInfo, "yrpg_con_sourcetag");
	  				//通过源单和价套方案的匹配字段，进行组装判断条件, 在判断的价套信息map中获取所有相同的价套设置,再进行其他比较条件的判断
	  				StringBuilder keySB = new StringBuilder();
	  				for(String col : sourceKeyList) {
	  					IDataEntityProperty property = businessEntityType.findProperty(col);
	  					if(property == null) {
	  						String log = ResManager.loadKDString("实体找不到字段%1$s", "MatchPriceSettingExecutor_2", "slm-exp", new Object[] {col});
	  						logService.addErrorLog4Match(businessEntityType.getName(), businessInfo.getString("billno"), log);
	  						// An unknown match field also fails this bill, as with the
	  						// missing plan above.
	  						continue billLoop;
	  					}
	  					
	  					if(property instanceof BasedataProp) {
	  						// Basedata fields contribute their id, with "0" when empty; e.g. team
	  						// id 12 and customer id 34 give the key "12,34".
	  						String value = businessInfo.getDynamicObject(col) ==null ? "0" :businessInfo.getDynamicObject(col).getString("id");
	  						keySB.append(value).append(",");
	  						continue;
	  					}
	  					
	  					String value = businessInfo.get(col) ==null ? "" :businessInfo.getString(col);
	  					keySB.append(value).append(",");
	  				}
	  				// Drops the trailing comma, e.g. "12,34," becomes "12,34". With no equality
	  				// conditions the builder is empty and the key is empty.
	  				String keyStr = keySB.length()==0 ? "" : keySB.substring(0,keySB.length()-1);
	  				
	  				Map<String, List<DynamicObject>> priceKeyMap = planToPriceMap.get(planId);
	  				// Only price entries whose equality fields match the bill are candidates; a
	  				// missing key means this plan cannot match and the next priority is tried.
	  				List<DynamicObject> priceList = priceKeyMap.get(keyStr);
	  				if(priceList==null || priceList.isEmpty()) {
	  					continue;
	  				}
	  				
	  				DynamicObjectCollection conditionMapColl = planInfo.getDynamicObjectCollection("yrpg_psconditionmap");
	    			// Candidates are tried in the order they were grouped, and the first one that
	    			// passes every non-equality condition wins.
	    			priceLoop:
	    			for(DynamicObject priceInfo : priceList) {
	    				boolean isMatch = true;
	    				for(DynamicObject psCondition : conditionMapColl) {
	    					String compare = psCondition.getString("yrpg_compare");
	    					if("A".equals(compare)) {
	    						continue;
	    					}
	    					// Condition tags hold a dotted path and the part after the first dot
	    					// is the field name; a tag without a dot throws here.
	    					String srcCol = psCondition.getString("yrpg_con_sourcetag").split("\\.")[1];
	    					IDataEntityProperty srcProperty = businessEntityType.findProperty(srcCol);
	    					if(srcProperty == null) {
	    						String log = ResManager.loadKDString("实体找不到字段%1$s", "MatchPriceSettingExecutor_2", "slm-exp", new Object[] {srcCol});
	    						logService.addErrorLog4Match(businessEntityType.getName(), businessInfo.getString("billno"), log);
	    						continue billLoop;
	    					}
	    					
	    					boolean isStepMatch = isStepMatch(psCondition, businessInfo, priceInfo);
	    					// Every condition is still evaluated after one fails, so a field
	    					// missing from the entity aborts the bill even if an earlier condition
	    					// already failed.
	    					isMatch = isMatch && isStepMatch;
	    				}
	    				if(isMatch) {
	    					matchedPriceInfo = priceInfo;
	    					matchedPlanId = planId;
	    					break priceLoop;
	    				}
	    			}
	  			}
	  			//单据匹配价套,如果某一个策略下没有匹配到价套,此单据无法再继续匹配下去
	  			if(matchedPriceInfo == null) {
	  				String log = ResManager.loadKDString("在价套获取策略【%1$s】下未匹配到价套，请检查该策略下所有价套方案设置", "MatchPriceSettingExecutor_3", "slm-exp", new Object[] {strategyInfo.getString("number")});
	  				logService.addErrorLog4Match(businessEntityType.getName(), businessInfo.getString("billno"), log);
	  				isAllStrategyMatch = false;
	  				break;
	  			}
	  			// Results are written onto the bill as soon as each strategy matches, so a bill
	  			// that fails a later strategy still carries these values in memory but is not
	  			// saved.
	  			DynamicObject planInfo = planMap.get(matchedPlanId);
	  			DynamicObjectCollection coll = planInfo.getDynamicObjectCollection("yrpg_psacquireresultmap");
	    		for(DynamicObject map : coll) {
	    			String srcCol = map.getString("yrpg_result_sourcetag");
	    			srcCol = srcCol.split("\\.")[1];
	    			String tarCol = map.getString("yrpg_result_targettag");
	    			tarCol = tarCol.split("\\.")[1];
	    			IDataEntityProperty srcProperty = businessEntityType.findProperty(srcCol);
	    			// Basedata targets are set through the field name with an "_id" suffix, so the
	    			// price entry's value is treated as an id.
	    			if(srcProperty instanceof BasedataProp) {
	    				businessInfo.set(srcCol+"_id", matchedPriceInfo.get(tarCol));
	    			}else {
	    				businessInfo.set(srcCol, matchedPriceInfo.get(tarCol));
	    			}
	    		}
	  		}
	  		// Bills that failed a strategy are not saved; their errors were already logged.
	  		if(isAllStrategyMatch) {
	  			saveInfos.add(businessInfo);
	  		}
	  		
	  	}
	}
	
	
	/**
	 * 把回写的数据保存到数据库中
	 * <p> 
	 * @return void
	 */
	private void writeToDB() {
		// Logs are saved first and even when no bill matched, so failure reasons are kept when
		// there is nothing to write back.
		logService.batchSave();
		if(saveInfos.isEmpty()) {
			return;
		}
        // The bills are split into batches by CommonUtils and each batch is saved on its own call.
        List<Set<DynamicObject>> splitList = CommonUtils.getSplitDynList(saveInfos);
        for(Set<DynamicObject> saveSet : splitList) {
        	CommonUtils.saveSet(saveSet);
        }
	}
	
	
	/**
	 * 获取价套方案指定列的值，当=的比较类型时,获取匹配属性列表
	 * <p> 
	 * @param planInfo
	 * @param colName
	 * @return List<String>
	 */
	private List<String> getEqualsKeyList(DynamicObject planInfo, String colName){
		DynamicObjectCollection conditionMapColl = planInfo.getDynamicObjectCollection("yrpg_psconditionmap");
		List<String> keyList = new ArrayList<>(conditionMapColl.size());
		for(DynamicObject psCondition : conditionMapColl) {
			// Compare code "A" marks an equality condition; these fields form the lookup key,
			// while codes B to E are checked later in isStepMatch.
			if("A".equals(psCondition.getString("yrpg_compare"))) {
				keyList.add(psCondition.getString(colName).split("\\.")[1]);
			}
		}
		return keyList;
	}
	
	   
    /**
     * 获取所有价格状态为Y的价套设置，有期间时按期间日期过滤
     * <p> 
     * @return Map<Long,DynamicObject>
     */
    private Map<Long, DynamicObject> getPriceMap(DynamicObject period){
    	// Price setting entries are keyed by entry id, because plans later select entries by that
    	// id.
    	QFilter q = new QFilter("entryentity.yrpg_pricestatus", "=", "Y");
    	if(period!=null) {
    		Date beginDate = period.getDate("begindate");
        	Date endDate = period.getDate("enddate");
        	beginDate = DateUtils.getDayStartTime(beginDate);
        	endDate = DateUtils.getDayStartTime(endDate);
        	
    		// The entry must cover the whole period: e.g. a 1 to 31 March period matches an entry
    		// running 1 January to 31 December but not one starting 15 March.
    		q.and("entryentity.yrpg_startdate", "<=", beginDate);
            q.and("entryentity.yrpg_enddate", ">=", endDate);
    	}
    	DynamicObjectCollection priceSettingColls = QueryServiceHelper.query("yrpg_exp_pricetsettings", CommonUtils.getAllFields4Query("yrpg_exp_pricetsettings", "entryentity"), q.toArray());
        Map<Long, DynamicObject> priceMap = new HashMap<>(priceSettingColls.size());
        for(DynamicObject info : priceSettingColls) {
        	priceMap.put(info.getLong("entryentity.id"), info);
        }
        return priceMap;
    }
    
    /**
     * 获取所有可用的价套获取策略,并且按优先级排序
     * <p> 
     * @return Map<String,List<DynamicObject>>
     */
    private Map<String, List<DynamicObject>> getStrategyMap(){
    	Map<String, List<DynamicObject>> strategyMap = new HashMap<>();
    	// Only enabled strategies with status "C" are loaded, and several strategies may share a
    	// key; the bill must match all of them.
    	QFilter q = new QFilter("enable", "=", "1");
    	q.and("status", "=", "C");
    	DynamicObject[] strategyColls = BusinessDataServiceHelper.load("yrpg_exp_pricegetstrategy", CommonUtils.getAllFields4Load("yrpg_exp_pricegetstrategy"), q.toArray());
    	for(DynamicObject info : strategyColls) {
    		
    		String key = info.getDynamicObject("yrpg_sourcebill").getString("id")+info.getDynamicObject("yrpg_saleteam").getString("id");
    		List<DynamicObject> list = strategyMap.get(key);
    		if(list==null) {
    			list = new ArrayList<>(8);
    			strategyMap.put(key, list);
    		}
    		list.add(info);
    		DynamicObjectCollection priorityEntryColl = info.getDynamicObjectCollection("yrpg_priority_entryentity");
    		// Sorts ascending by priority, the same order as Integer.compare, so the smallest
    		// number comes first in doExecute.
    		priorityEntryColl.sort(new Comparator<DynamicObject>() {

				@Override
				public int compare(DynamicObject o1, DynamicObject o2) {
					int priority1 = o1.getInt("yrpg_priority");
					int priority2 = o2.getInt("yrpg_priority");
					if(priority1<priority2) {
						return -1;
					}
					if(priority1==priority2) {
						return 0;
					}
					return 1;
				}
			});
    	}
    	
    	return strategyMap;
    }

	
	/**
	 * 获取所有启用可用的价套获取方案
	 * <p> 
	 * @param priceMap 价套信息
	 * @param planToPriceMap key:价套计划id, key2:匹配列的值拼接在一起  value2:价套设置信息
	 * @param planMap 价套方案信息
	 * @param period 业务期间
	 * @param planToBillIdMap 
	 * @param businessIdSet 
	 * @param srcEntityName 源实体标识
	 * @return void
	 */
	private void fetchPlanMap(Map<Long, DynamicObject> priceMap, Map<Long, Map<String, List<DynamicObject>>> planToPriceMap,
		Map<Long, DynamicObject> planMap, DynamicObject period,
		Map<Long, Set<Long>> planToBillIdMap, Set<Long> businessIdSet, String srcEntityName) {
	
		MainEntityType priceEntityType = MetadataServiceHelper.getDataEntityType("yrpg_exp_pricetsettings");
		
		// Only enabled plans with status "C" written for this source entity are loaded, so plans
		// of other entities are never found in planMap.
		QFilter q = new QFilter("enable", "=", "1");
		q.and("status", "=", "C");
		q.and("yrpg_sourcebill", "=", srcEntityName);
		DynamicObject[] planColls = BusinessDataServiceHelper.load("yrpg_exp_pricetgetplan", CommonUtils.getAllFields4Load("yrpg_exp_pricetgetplan")+",yrpg_filtertext_tag,yrpg_filtertext_src_tag", q.toArray());
		for(DynamicObject planInfo : planColls) {
			planMap.put(planInfo.getLong("id"), planInfo);
			
			String filterStr = planInfo.getString("yrpg_filtertext_tag");
			QFilter qf = null;
			if(StringUtils.isEmpty(filterStr)) {
				// A plan without a price filter selects all price setting entries that pass the
				// status and period checks below.
				qf = QFilter.of("1 = 1");
			}else {
				FilterCondition conditon = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
				FilterBuilder filterBuilder = new FilterBuilder(priceEntityType, conditon);
				filterBuilder.buildFilter(false);
				qf = filterBuilder.getQFilter();
			}
			if(qf == null) {
				qf = QFilter.of("1 = 1");
			}
			// The same status and period rules as getPriceMap are added, so the entries found here
			// are ones loaded into priceMap.
			qf.and("entryentity.yrpg_pricestatus", "=", "Y");
			if(period!=null) {
				Date beginDate = period.getDate("begindate");
	        	Date endDate = period.getDate("enddate");
	        	beginDate = DateUtils.getDayStartTime(beginDate);
	        	endDate = DateUtils.getDayStartTime(endDate);
				qf.and("entryentity.yrpg_startdate", "<=", beginDate);
				qf.and("entryentity.yrpg_enddate", ">=", endDate);
			}
			DynamicObjectCollection psColl = QueryServiceHelper.query("yrpg_exp_pricetsettings", "id,entryentity.id", qf.toArray());
			
			List<String> targetKeyList = getEqualsKeyList(planInfo, "yrpg_con_targettag");
			Map<String, List<DynamicObject>> priceKeyMap = new HashMap<>();
			for(DynamicObject psInfo : psColl) {
				long psId = psInfo.getLong("entryentity.id");
				DynamicObject priceInfo = priceMap.get(psId);
				StringBuilder key = new StringBuilder();
				for(String col : targetKeyList) {
					// The target key is built from the price entry's values in the same field
					// order as the source key built in doExecute.
					key.append(priceInfo.get(col)).append(",");
				}
				String keyStr = key.length()==0 ? "" : key.substring(0,key.length()-1);
				List<DynamicObject> priceList = priceKeyMap.get(keyStr);
				if(priceList==null) {
					priceList = new ArrayList<>(16);
					priceKeyMap.put(keyStr, priceList);
				}
				priceList.add(priceInfo);
			}
			// Each plan gets its own key map, so one price entry can be a candidate for several
			// plans.
			planToPriceMap.put(planInfo.getLong("id"), priceKeyMap);
			
			//解析原单业务数据过滤规则
			String srcFilterStr = planInfo.getString("yrpg_filtertext_src_tag");
			if(!StringUtils.isEmpty(srcFilterStr)) {
				FilterCondition conditon = SerializationUtils.fromJsonString(srcFilterStr, FilterCondition.class);
				FilterBuilder filterBuilder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(srcEntityName), conditon);
				filterBuilder.buildFilter(false);
				QFilter srcQf = filterBuilder.getQFilter();
				if(srcQf != null) {
					// The source filter is limited to the bills being processed, so the stored set
					// holds only those ids that pass the plan's filter.
					srcQf.and("id", "in", businessIdSet);
					// try-with-resources closes the DataSet once the ids are read.
					try(DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), srcEntityName, "id", srcQf.toArray(), null)){
						Set<Long> idSet = new HashSet<>();
						for(Row row : dataSet) {
							idSet.add(row.getLong("id"));
						}
						planToBillIdMap.put(planInfo.getLong("id"), idSet);
					}
				}
			}
		}
	}
	
	
	
	/**
	 * 判断业务数据与价套设置数据是否满足获取条件
	 * <p> 
	 * @param psCondition
	 * @param businessInfo
	 * @param priceInfo
	 * @return boolean
	 */
	private boolean isStepMatch(DynamicObject psCondition, DynamicObject businessInfo,
			DynamicObject priceInfo) {
		
		MainEntityType businessEntityType = MetadataServiceHelper.getDataEntityType(businessInfo.getDataEntityType().getName());
		
		boolean isStepMatch = true;
		
		String compare = psCondition.getString("yrpg_compare");
		String srcCol = psCondition.getString("yrpg_con_sourcetag");
		srcCol = srcCol.split("\\.")[1];
		String tarCol = psCondition.getString("yrpg_con_targettag");
		tarCol = tarCol.split("\\.")[1];
		
		// A missing value on either side fails the condition instead of being compared.
		if(businessInfo.get(srcCol) == null || priceInfo.get(tarCol) == null) {
			return false;
		}
		
		IDataEntityProperty srcProperty = businessEntityType.findProperty(srcCol);
		// The bill value is compared against the price value: B means bill >= price, C >, D <=, E
		// <; any other code leaves the result true.
		if(srcProperty instanceof DateTimeProp) {
			if("B".equals(compare)) {
				isStepMatch = businessInfo.getDate(srcCol).compareTo(priceInfo.getDate(tarCol)) >= 0;
			}else if("C".equals(compare)){
				isStepMatch = businessInfo.getDate(srcCol).compareTo(priceInfo.getDate(tarCol)) > 0;
			}else if("D".equals(compare)){
				isStepMatch = businessInfo.getDate(srcCol).compareTo(priceInfo.getDate(tarCol)) <= 0;
			}else if("E".equals(compare)){
				isStepMatch = businessInfo.getDate(srcCol).compareTo(priceInfo.getDate(tarCol)) < 0;
			}
		}else if(srcProperty instanceof DecimalProp) {
			if("B".equals(compare)) {
				isStepMatch = businessInfo.getBigDecimal(srcCol).compareTo(priceInfo.getBigDecimal(tarCol)) >= 0;
			}else if("C".equals(compare)){
				isStepMatch = businessInfo.getBigDecimal(srcCol).compareTo(priceInfo.getBigDecimal(tarCol)) > 0;
			}else if("D".equals(compare)){
				isStepMatch = businessInfo.getBigDecimal(srcCol).compareTo(priceInfo.getBigDecimal(tarCol)) <= 0;
			}else if("E".equals(compare)){
				isStepMatch = businessInfo.getBigDecimal(srcCol).compareTo(priceInfo.getBigDecimal(tarCol)) < 0;
			}
		}else if(businessInfo.get(srcCol) instanceof Number && priceInfo.get(tarCol) instanceof Number) {
			// Other numeric types are compared through BigDecimal of their text form, so e.g. an
			// Integer 5 and a Long 5 compare as equal.
			int cmp = new BigDecimal(String.valueOf(businessInfo.get(srcCol))).compareTo(new BigDecimal(String.valueOf(priceInfo.get(tarCol))));
			if("B".equals(compare)) {
				isStepMatch = cmp >= 0;
			}else if("C".equals(compare)){
				isStepMatch = cmp > 0;
			}else if("D".equals(compare)){
				isStepMatch = cmp <= 0;
			}else if("E".equals(compare)){
				isStepMatch = cmp < 0;
			}
		}else {
			// Remaining types compare as strings, lexically, so e.g. "10" is less than "9".
			if("B".equals(compare)) {
				isStepMatch = businessInfo.getString(srcCol).compareTo(priceInfo.getString(tarCol)) >= 0;
			}else if("C".equals(compare)){
				isStepMatch = businessInfo.getString(srcCol).compareTo(priceInfo.getString(tarCol)) > 0;
			}else if("D".equals(compare)){
				isStepMatch = businessInfo.getString(srcCol).compareTo(priceInfo.getString(tarCol)) <= 0;
			}else if("E".equals(compare)){
				isStepMatch = businessInfo.getString(srcCol).compareTo(priceInfo.getString(tarCol)) < 0;
			}
		}
		return isStepMatch;
	}
	
	/**
	 * 成功匹配到价套的原始单据id集合
	 * <p> 
	 * @return Set<Long>
	 */
	public Set<Long> getSuccessMatchId(){
		// Ids of bills saved by the last run of writeToDB; empty if none matched or execute
		// returned early.
		Set<Long> ids = new HashSet<>();
		if(!saveInfos.isEmpty()) {
			for(DynamicObject info : saveInfos) {
				ids.add(info.getLong("id"));
			}
		}
		return ids;
	}
	
	
	/**
	 * 是否所有单据获取价套全部成功
	 * <p> 
	 * @return boolean true全部获取成功
	 */
	public boolean isAllSuccess(){
		// False until execute has processed a non-empty array.
		return this.allSuccess;
	}
}
