/*
 * Turns one organisation's business-list or invoice records for one period and date range into
 * expense accounting bills, driven by the job's parameter map. execute builds a filter from the
 * entity name and the match rule, and appends the rule's parsed condition. It then asks
 * CaculateExecutor which records match and with what amounts. Matched ids go through the entity's
 * bill-generation method followed by secondCalculate. Ids that the filter found but the executor
 * did not match go through the entity's NoMatch method. Each of the two groups runs in its own
 * TX.required block, which is rolled back and rethrown on any exception.
 */
package yrpg.slm.exp.task;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import org.json.JSONObject;

import yrpg.slm.exp.business.CaculateExecutor;
import yrpg.slm.exp.business.LogService;
import yrpg.slm.exp.common.CommonUtils;
import yrpg.slm.exp.common.ConditionAndCaculate;

/**
 * 业务清单计算生成费用核算单（组织，开始日期-结束日期，匹配规则，流程[businesslist]/手工[businesslist_copy]）
 */
public class BusinessListCaculateTask extends AbstractTask implements Plugin{
    private LogService logService=new LogService();
    /**
     * Filled during execute with the full row of each matched record, keyed by record id, and
     * handed to the bill-generation method together with result.
     */
    Map<Long, DynamicObject> idAndDynamicObject = new HashMap<>();
    /**
     * Filled during execute with the full row of each record that passed the filter but was not
     * matched, keyed by record id.
     */
    Map<Long, DynamicObject> idAndDynamicObjectNoMatch = new HashMap<>();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Map<Long, Map<Long, BigDecimal>> result = new HashMap<>();

        QFilter qfs = null;

        // entityName selects both the filter fields and the generation method; the branches below
        // handle yrpg_exp_businesslis_copy, yrpg_exp_businesslist and yrpg_invoice_account.
        String entityName=(String)map.get("entityName");
        String bill="";

        Long org1=Long.valueOf(map.get("org").toString());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startdate=null;
        Date enddate=null;
        // period arrives as a String and is parsed with Long.parseLong, so a non-numeric value
        // throws NumberFormatException before any query runs.
        long periodid=Long.parseLong((String)map.get("period"));
        BusinessDataServiceHelper.loadSingle(periodid,"bd_period");
        // qf carries the match rule: the literal Daily, an empty string, or JSON text holding a
        // filterCondition object.
        String matchrule=map.get("qf").toString();

        // Both dates must use the yyyy-MM-dd HH:mm:ss pattern that CreateBusinessListTask writes;
        // a ParseException is rethrown unchecked and ends the task.
        try {
            startdate=sdf.parse((String)map.get("startdate"));
            enddate=sdf.parse((String)map.get("enddate"));
        } catch (ParseException e) {
            throw new  RuntimeException(e);
        }

        // Both business-list forms use the same filter: not yet turned into an accounting bill,
        // provincial company equal to the org, business date within the inclusive range, and the
        // given period.
        if (entityName.equals("yrpg_exp_businesslis_copy")) {
            qfs = new QFilter("yrpg_is_accountbill", QCP.equals, false);
            QFilter orgQFilter = new QFilter("yrpg_provincial_company.id", QCP.equals, org1);
            qfs.and(orgQFilter);
            QFilter startDate = new QFilter("yrpg_bizdate", QCP.large_equals, startdate);
            qfs.and(startDate);
            QFilter endDate = new QFilter("yrpg_bizdate", QCP.less_equals, enddate);
            qfs.and(endDate);
            QFilter periodFilter = new QFilter("yrpg_period", QCP.equals, periodid);
            qfs.and(periodFilter);

        }

        if (entityName.equals("yrpg_exp_businesslist")) {
            qfs = new QFilter("yrpg_is_accountbill", QCP.equals, false);
            QFilter orgQFilter = new QFilter("yrpg_provincial_company.id", QCP.equals, org1);
            qfs.and(orgQFilter);
            QFilter startDate = new QFilter("yrpg_bizdate", QCP.large_equals, startdate);
            qfs.and(startDate);
            QFilter endDate = new QFilter("yrpg_bizdate", QCP.less_equals, enddate);
            qfs.and(endDate);
            QFilter periodFilter = new QFilter("yrpg_period", QCP.equals, periodid);
            qfs.and(periodFilter);
        }

        // Invoice records filter on their own org, bill date and invoice-period fields. Only this
        // non-Daily case adds yrpg_is_accountbill = false, so the Daily case below also takes
        // records that were already accounted.
        if (!"Daily".equals(matchrule) && entityName.equals("yrpg_invoice_account")) {
            qfs = new QFilter("yrpg_is_accountbill", QCP.equals, false);
            QFilter orgQFilter = new QFilter("yrpg_org.id", QCP.equals, org1);
            qfs.and(orgQFilter);
            QFilter startDate = new QFilter("yrpg_billdate", QCP.large_equals, startdate);
            qfs.and(startDate);
            QFilter endDate = new QFilter("yrpg_billdate", QCP.less_equals, enddate);
            qfs.and(endDate);
            QFilter periodFilter = new QFilter("yrpg_invoice_period", QCP.equals, periodid);
            qfs.and(periodFilter);
        }

        if ("Daily".equals(matchrule) && entityName.equals("yrpg_invoice_account")) {
            qfs = new QFilter("yrpg_org.id", QCP.equals, org1);
            QFilter startDate = new QFilter("yrpg_billdate", QCP.large_equals, startdate);
            qfs.and(startDate);
            QFilter endDate = new QFilter("yrpg_billdate", QCP.less_equals, enddate);
            qfs.and(endDate);
            QFilter periodFilter = new QFilter("yrpg_invoice_period", QCP.equals, periodid);
            qfs.and(periodFilter);
        }




        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
        ConditionAndCaculate conditionAndCaculate = new ConditionAndCaculate();
        QFilter qf=null;

        // The rule picks the target form and the extra condition. With qf "" the target is
        // yrpg_exp_accountbill and the condition is 1 = 1, so every record of the base filter is a
        // candidate. With qf Daily the target is yrpg_exp_accountbill_copy, also with 1 = 1. Any
        // other text is parsed as JSON, and its filterCondition is turned into a QFilter against
        // the entity's metadata.
        if (!"Daily".equals(matchrule)) {
            bill = "yrpg_exp_accountbill";
        if (!matchrule.isEmpty()) {
            JSONObject jsonObject = new JSONObject(matchrule);
            JSONObject filterCondition = jsonObject.getJSONObject("filterCondition");
            qf = conditionAndCaculate.ConditionAnalysis(entityType, filterCondition.toString());
        } else {
            qf = QFilter.of("1 = 1");
        }
        }else {
             bill = "yrpg_exp_accountbill_copy";
            qf = QFilter.of("1 = 1");
        }
        // The same combined filter feeds both the id query and CaculateExecutor.execute below.
        qfs.and(qf);//加上匹配规则

        Map<Long,Long> orgPeriod = CaculateExecutor.getMonthEndClosePeriod();//所有组织的实际期间结账封账期间

        //加载所选单据类型

        QFilter billformid = new QFilter("billformid.number", QCP.equals,bill);
        // Bill types are looked up by the target form chosen above and passed on as a map from
        // number to id.
        DynamicObject[] billType = BusinessDataServiceHelper.load("bos_billtype", "id,number", new QFilter[]{billformid} ,null);
        Map<String,Long> billTypeMap = new HashMap<>();
        for (DynamicObject obj : billType) {
            billTypeMap.put(obj.getString("number"), obj.getLong("id"));
        }


        // Every id that passes the filter is collected first. After matching, the matched ids are
        // removed, so what remains is generated as unmatched.
        DynamicObjectCollection businessListIds = QueryServiceHelper.query(entityName, "id",qfs.toArray() ,null);
        Set<Long> needToCaculateId = new HashSet<>();//获取所有流水
        for (DynamicObject obj : businessListIds) {
            needToCaculateId.add(obj.getLong("id"));
        }
        CaculateExecutor caculateExecutor = new CaculateExecutor();
        result = caculateExecutor.execute(qfs,entityName);//获得匹配栏目
        // Fetched after execute and passed with result into the matched-bill methods.
        Map<Long, Map<Long, String[]>> matchDisplayMap = caculateExecutor.getMatchDisplayMap();//匹配规则记录的字段

        // Example: the filter yields ids 1, 2 and 3, and result has key 2; needToCaculateId is
        // left with 1 and 3.
        needToCaculateId.removeAll(result.keySet());

        if (result.size() > 0) {
            QFilter qFilter = new QFilter("id", "in", result.keySet());
            // Matched records are reloaded with every field that CommonUtils.getAllFields4Query
            // lists, because the query above fetched only ids.
            DynamicObjectCollection objectCollection = QueryServiceHelper.query(this.getClass().getName(),entityName, CommonUtils.getAllFields4Query(entityName, ""), new QFilter[]{qFilter}, null);
            for (DynamicObject obj : objectCollection) {
                Long flowId = obj.getLong("id");
                idAndDynamicObject.put(flowId, obj);
            }
            // Generation and secondCalculate share one transaction. An exception marks it for
            // rollback and is rethrown, so the unmatched group below is not processed.
            try (TXHandle tx = TX.required()) {
                try {
                    if (entityName.equals("yrpg_exp_businesslis_copy")) {//生成费用核算单
                        List<Long> ids = caculateExecutor.flowToAccountBillForDaily(result, idAndDynamicObject, entityName, orgPeriod, billTypeMap, "计算",bill,matchDisplayMap);
                        // secondCalculate receives the ids returned by generation, so it must
                        // follow it.
                        caculateExecutor.secondCalculate(ids, bill);//生成后再计算来进行通用
                    }else if(entityName.equals("yrpg_exp_businesslist")) {//生成费用核算单
                        List<Long> ids = caculateExecutor.flowToAccountBill(result, idAndDynamicObject,  entityName, orgPeriod, billTypeMap, "计算",bill,matchDisplayMap);
                        caculateExecutor.secondCalculate(ids, bill);//生成后再计算来进行通用
                    }
                    else if("yrpg_invoice_account".equals(entityName) && "Daily".equals(matchrule)){//日常计费
                        List<Long> ids =caculateExecutor.invoiceToAccountBill(result, idAndDynamicObject,  entityName, orgPeriod,billTypeMap,"计算",bill,matchDisplayMap );
                        caculateExecutor.secondCalculate(ids,bill);
                    }
                    else {//生成费用核算单
                        List<Long> ids = caculateExecutor.invoiceToAccountBill(result, idAndDynamicObject, entityName, orgPeriod, billTypeMap, "计算",bill,matchDisplayMap);
                        caculateExecutor.secondCalculate(ids, bill);//生成后再计算来进行通用
                    }
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }

        if (needToCaculateId.size() > 0) {
            // Unmatched records are reloaded with all fields in the same way as the matched ones,
            // then generated in a separate transaction.
            QFilter qFilter = new QFilter("id", "in", needToCaculateId);
            DynamicObjectCollection objectCollection = QueryServiceHelper.query(this.getClass().getName(),entityName, CommonUtils.getAllFields4Query(entityName, ""), new QFilter[]{qFilter}, null);
            for (DynamicObject obj : objectCollection) {
                Long flowId = obj.getLong("id");
                idAndDynamicObjectNoMatch.put(flowId, obj);
            }
            try (TXHandle tx = TX.required()) {
                try {
                    if (entityName.equals("yrpg_exp_businesslis_copy")) {//生成费用核算单
                        // Here the target form follows bill, the same as in the matched branch
                        // above.
                        caculateExecutor.flowToAccountBillNoMatchForDaily(idAndDynamicObjectNoMatch, entityName, orgPeriod, billTypeMap, "计算",bill);
                    }
                    else if(entityName.equals("yrpg_exp_businesslist")) {//生成费用核算单
                        caculateExecutor.flowToAccountBillNoMatch(idAndDynamicObjectNoMatch, entityName, orgPeriod, billTypeMap, "计算",bill);

                    }else if("yrpg_invoice_account".equals(entityName) && "Daily".equals(matchrule)){//日常计费
                        // The form id is written out here, but it equals bill, since a Daily rule
                        // set bill to yrpg_exp_accountbill_copy.
                        caculateExecutor.invoiceToAccountBillNoMatch(idAndDynamicObjectNoMatch, entityName, orgPeriod, billTypeMap, "计算","yrpg_exp_accountbill_copy");
                    }
                    else {//生成费用核算单
                        // Likewise equal to bill, which a non-Daily rule set to
                        // yrpg_exp_accountbill.
                        caculateExecutor.invoiceToAccountBillNoMatch(idAndDynamicObjectNoMatch, entityName, orgPeriod, billTypeMap, "计算","yrpg_exp_accountbill");
                    }
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }


    }

    private void sum() {
    }
}
