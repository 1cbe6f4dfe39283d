package yrpg.slm.exp.business;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yrpg.slm.exp.common.CommonUtils;

/**
 * 日志服务
 */
public class LogService {

	
	/**
	 * Buffers log rows in memory; nothing reaches the database until batchSave is called, so a
	 * lost instance loses its logs.
	 */
	private Set<DynamicObject> logSet = new HashSet<>();
	
	/**
	 * 新增日志
	 * <p> 
	 * @param entityName
	 * @param billNumber
	 * @param log
	 * @param operation
	 * @return void
	 */
	public void addLog(String entityName, String billNumber, String log, String operation) {
		DynamicObject logInfo = BusinessDataServiceHelper.newDynamicObject("yrpg_exp_business_log");
		logInfo.set("yrpg_number", billNumber);
		logInfo.set("yrpg_status", "A");
		logInfo.set("yrpg_entity", entityName);
		logInfo.set("yrpg_operation", operation);
		logInfo.set("yrpg_datetime", TimeServiceHelper.now());
		logInfo.set("yrpg_log_tag", log);
		
		// A HashSet keeps every new object even when all field values repeat, since each call
		// creates a fresh instance.
		logSet.add(logInfo);
	}
	
	
	/**
	 * 新增拉取数据错误日志 
	 * <p> 
	 * @param entityName
	 * @param billNumber
	 * @param log
	 * @return void
	 */
	public void addErrorLog4Pull(String entityName, String billNumber, String log) {
		// Operation codes A to D tell the log sources apart: A pull, B price-set match, C fee
		// calculation, D non-expense method.
		addLog(entityName, billNumber, log, "A");
	}
	
	
	/**
	 * 新增获取价套错误日志
	 * <p> 
	 * @param entityName
	 * @param billNumber
	 * @param log
	 * @return void
	 */
	public void addErrorLog4Match(String entityName, String billNumber, String log) {
		addLog(entityName, billNumber, log, "B");
	}
	
	/**
	 * 新增费用计算错误日志
	 * <p> 
	 * @param entityName
	 * @param billNumber
	 * @param log
	 * @return void
	 */
	public void addErrorLog4Cal(String entityName, String billNumber, String log) {
		addLog(entityName, billNumber, log, "C");
	}
	
	/**
	 * 费用支出时，非支出方式，新增错误日志
	 * <p> 
	 * @param entityName
	 * @param billNumber
	 * @param log
	 * @return void
	 */
	public void addErrorLog4Ori(String entityName, String billNumber, String log) {
		addLog(entityName, billNumber, log, "D");
	}
	
	
	/**
	 * 批量保存日志
	 * <p> 
	 * @return void
	 */
	public void batchSave() {
		// Returns early on an empty buffer so no empty save is issued.
		if(logSet.isEmpty()) {
			return;
		}
        // Saves in chunks split by CommonUtils rather than one call; the buffer is not cleared
        // afterwards, so a second call saves the same rows again.
        List<Set<DynamicObject>> splitList = CommonUtils.getSplitDynList(logSet);
        for(Set<DynamicObject> saveSet : splitList) {
        	SaveServiceHelper.save(saveSet.toArray(new DynamicObject[0]));
        }
	}
	
}
