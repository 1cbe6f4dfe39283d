/*
 * Calculates the selected logistics or invoice list rows after the operation's transaction.
 * CaculateExecutor.execute returns results keyed by row id. Rows with a result are reloaded,
 * turned into accounting results and passed to a second calculation. Rows without a result are
 * reloaded and sent down the no-match path. The first row's entity decides which branch all rows
 * take, and each write step runs in its own transaction block that marks rollback and rethrows on
 * failure.
 */
package yrpg.slm.exp.plugin.operate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.business.CaculateExecutor;
import yrpg.slm.exp.common.CommonUtils;

public class BusinessListManualCalOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds every field of the logistics list entity to the loaded fields.
        e.getFieldKeys().addAll(CommonUtils.getAllFieldSet("yrpg_exp_businesslist"));
    }
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        Map<Long, DynamicObject> idAndDynamicObject = new HashMap<>();
        Map<Long, DynamicObject> idAndDynamicObjectNoMatch = new HashMap<>();
        // The close period per org and the accounting-result bill types are built the same way as
        // in the re-accounting plugin, and passed to every executor call.
        Map<Long, Long> orgPeriod = CaculateExecutor.getMonthEndClosePeriod();
        QFilter billformid = new QFilter("billformid.number", "=", "yrpg_exp_accountbill");
        DynamicObject[] billType = BusinessDataServiceHelper.load("bos_billtype", "id,number", new QFilter[]{billformid}, null);
        Map<String, Long> billTypeMap=new HashMap<>();
        for(DynamicObject obj:billType){
            billTypeMap.put(obj.getString("number"),obj.getLong("id"));
        }
        Map<Long, Map<Long, BigDecimal>> result =new HashMap<>();
        Set<Long> needToCaculateId=new HashSet<>();
        DynamicObject[] infos = e.getDataEntities();
        // Takes the entity name from the first row, so the selection must be non-empty. All rows
        // are treated as the same entity.
        String entityName=infos[0].getDataEntityType().getName();
        for(DynamicObject obj:infos){
            needToCaculateId.add(obj.getLong("id"));
        }
        QFilter idFilter = new QFilter("id", "in", needToCaculateId);
        CaculateExecutor caculateExecutor=new CaculateExecutor();
        // Computes results only for the selected ids; the map is keyed by list row id.
        result=caculateExecutor.execute(idFilter,entityName);
        // Leaves the ids with no result. Example: selected {5,6,7} with result keys {5,7} leave
        // {6}.
        needToCaculateId.removeAll(result.keySet());
        if (result.size()>0) {
            QFilter qFilter = new QFilter("id", "in", result.keySet());
            DynamicObjectCollection objectCollection = QueryServiceHelper.query(this.getClass().getName(), entityName, CommonUtils.getAllFields4Query(entityName, ""), new QFilter[]{qFilter}, null);
            for (DynamicObject obj : objectCollection) {
                Long flowId = obj.getLong("id");
                idAndDynamicObject.put(flowId, obj);
            }
            // Joins the surrounding transaction or opens one. A failure marks it for rollback and
            // rethrows, so the no-match step below does not run.
            try (TXHandle tx = TX.required()) {
                try {
                    // Logistics lists go through flowToAccountBill; any other entity is handled as
                    // an invoice list.
                    if(entityName.equals("yrpg_exp_businesslist")){
                        List<Long> ids = caculateExecutor.flowToAccountBill(result, idAndDynamicObject, entityName, orgPeriod, billTypeMap,"计算", "yrpg_exp_accountbill",caculateExecutor.getMatchDisplayMap());
                        caculateExecutor.secondCalculate(ids, "yrpg_exp_accountbill");
                    }else{
                        List<Long> ids = caculateExecutor.invoiceToAccountBill(result, idAndDynamicObject, entityName, orgPeriod, billTypeMap,"计算", "yrpg_exp_accountbill",caculateExecutor.getMatchDisplayMap());
                        caculateExecutor.secondCalculate(ids, "yrpg_exp_accountbill");
                    }

                }catch (Exception ex){
                    tx.markRollback();
                    throw ex;
                }
            }
        }
        // Unlike the re-accounting plugin, there is no price-setting matching here, so only rows
        // the executor could not calculate land in this set.
        if(needToCaculateId.size()>0){
            // 未计算出结果的清单按未匹配处理
            QFilter qFilter = new QFilter("id", "in", needToCaculateId);
            DynamicObjectCollection objectCollection = QueryServiceHelper.query(this.getClass().getName(), entityName, CommonUtils.getAllFields4Query(entityName, ""), new QFilter[]{qFilter}, null);
            for (DynamicObject obj : objectCollection) {
                Long flowId = obj.getLong("id");
                idAndDynamicObjectNoMatch.put(flowId, obj);
            }
            try (TXHandle tx = TX.required()) {
                try{
                    if(entityName.equals("yrpg_exp_businesslist")){
                        // Logistics rows without a result go through the logistics no-match path,
                        // and invoice rows through the invoice one, both with the "计算" marker.
                        caculateExecutor.flowToAccountBillNoMatch(idAndDynamicObjectNoMatch, entityName, orgPeriod, billTypeMap,"计算", "yrpg_exp_accountbill");
                    }else {
                        caculateExecutor.invoiceToAccountBillNoMatch(idAndDynamicObjectNoMatch, entityName, orgPeriod, billTypeMap,"计算", "yrpg_exp_accountbill");
                    }
                }catch (Exception ex){
                    tx.markRollback();
                    throw ex;
                }
            }
        }
    }
}
