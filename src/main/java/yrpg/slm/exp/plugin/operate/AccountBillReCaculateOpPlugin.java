/*
 * Re-accounts the selected accounting results. For each one it flags the original and builds a red
 * copy with its amounts negated. It also flags the logistics or invoice list row the result came
 * from, and builds a red copy and a new copy of that row. All flag updates and new records are
 * written in one new transaction. The new list copies are then matched against price settings,
 * rewrite rules and average prices and recalculated. Copies that get a result become new
 * accounting results and go through a second calculation, and the rest take the no-match path.
 */
package yrpg.slm.exp.plugin.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.business.CaculateExecutor;
import yrpg.slm.exp.business.LogService;
import yrpg.slm.exp.business.MatchPriceSettingExecutor;
import yrpg.slm.exp.business.MatchRewriteRuleExecutor;
import yrpg.slm.exp.common.CommonUtils;

/**
 * 重核算结果
 */
public class AccountBillReCaculateOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    /**
     * Filled by reCaculate with the re-queried list rows that passed price-setting matching, keyed
     * by id, and handed to flowToAccountBill or invoiceToAccountBill. The logistics pass and the
     * invoice pass share this map, so after both run it can hold rows of both entities.
     */
    Map<Long, DynamicObject> idAndDynamicObject = new HashMap<>();
    public ArrayList<DynamicObject> listUpate = new ArrayList();
    public ArrayList<DynamicObject> listNew = new ArrayList();
    public ArrayList<DynamicObject> listNewBusinessList = new ArrayList();

    /**
     * Source list ids gathered from the selected results. Whether an id lands in flowId or
     * invoiceId depends on whether yrpg_flow_no1 is empty. Both lists are instance fields, so they
     * keep what was added for as long as this plugin instance lives.
     */
    public ArrayList<Long> flowId = new ArrayList();
    public ArrayList<Long> invoiceId = new ArrayList();
    private LogService logService = new LogService();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads every accounting-result field so that DynamicObjectUtils.copy in copyAccountBill
        // gets full values and the negate calls there read loaded amounts.
        e.getFieldKeys().addAll(CommonUtils.getAllFieldSet("yrpg_exp_accountbill"));
    }

    /**
     * Builds every update and new record first, saves them all, and only then recalculates. The
     * recalculation needs the ids that the save assigns to the new list copies.
     */
    public void endOperationTransaction(EndOperationTransactionArgs e) {

        String flowEntity = "yrpg_exp_businesslist";//物流清单
        String invoiceEntity = "yrpg_invoice_account";//发票清单
        //修改数据
        List<DynamicObject> updateFlowList = new ArrayList<>();//物流洗出的更新数据
        List<DynamicObject> updateInvoiceList = new ArrayList<>();//发票洗出的更新数据
        List<DynamicObject> updateAccountBill = new ArrayList<>();//核算结果的更新数据
        //新增数据
        List<DynamicObject> newredFlowList = new ArrayList<>();//物流洗出的红冲数据
        List<DynamicObject> newredInvoiceList = new ArrayList<>();//发票洗出的红冲数据
        List<DynamicObject> newredAccountBill = new ArrayList<>();//核算结果的红冲数据

        List<DynamicObject> newFlowList = new ArrayList<>();//物流洗出的新单数据
        List<DynamicObject> newInvoiceList = new ArrayList<>();//发票洗出的新单数据
        DynamicObject[] dataEntities=e.getDataEntities();

        // Maps org id to its month-end close period id. An org missing from this map yields null,
        // which copyAccountBill turns into an empty period and copyBusinessList stores as a null
        // yrpg_recalperiod.
        Map<Long, Long> orgPeriod = CaculateExecutor.getMonthEndClosePeriod();

        QFilter billformid = new QFilter("billformid.number", "=", "yrpg_exp_accountbill");
        // Bill types registered for the accounting-result form, keyed by number. They are only
        // passed on to the executor calls that create accounting results.
        DynamicObject[] billType = BusinessDataServiceHelper.load("bos_billtype", "id,number", new QFilter[]{billformid}, null);
        Map<String, Long> billTypeMap = new HashMap<>();
        for (DynamicObject obj : billType) {
            billTypeMap.put(obj.getString("number"), obj.getLong("id"));
        }


        for (DynamicObject obj : dataEntities) {
            String yrpg_flow_no1 = obj.getString("yrpg_flow_no1");
            // The org reference must be set on each selected result, or this chained call fails.
            Long orgid = obj.getDynamicObject("org").getLong("id");
            Long businessListId = null;
            // A non-empty logistics number means the result came from a logistics list; otherwise
            // its source is an invoice list. isEmpty needs a non-null string here.
            if (!yrpg_flow_no1.isEmpty()) {
                //物流洗出
                businessListId = obj.getLong("yrpg_flowid");
                flowId.add(businessListId);
            } else {
                //发票洗出
                businessListId = obj.getLong("yrpg_invoiceid");
                invoiceId.add(businessListId);
            }
            //变更核算结果的标识位
            DynamicObject rawAccountBill = updateAccountBill(obj);
            // Holds only the primary key and the flag, and is later written with
            // SaveServiceHelper.update.
            updateAccountBill.add(rawAccountBill);

            //生成的核算结果的红冲数据
            DynamicObject redAccountBill = copyAccountBill(obj, orgPeriod.get(orgid));
            // The red copy takes the close period of the result's own org.
            newredAccountBill.add(redAccountBill);


        }
        // Skipped when no selected result came from a logistics list, so no query runs with an
        // empty IN list.
        if (flowId.size() > 0) {
            QFilter flowIdQFilter = new QFilter("id", "in", flowId);
            DynamicObjectCollection rawFlowListCollection = QueryServiceHelper.query(this.getClass().getName(), flowEntity, CommonUtils.getAllFields4Query(flowEntity, ""), new QFilter[]{flowIdQFilter}, null);

            for (DynamicObject obj : rawFlowListCollection) {
                // A logistics list takes its org from yrpg_provincial_company, while the invoice
                // loop below uses yrpg_org. That org id picks the period for both copies.
                Long orgid = obj.getLong("yrpg_provincial_company");
                //变更物流清单的标识位
                DynamicObject rawBusinessList = updateBusinessList(obj, flowEntity);
                updateFlowList.add(rawBusinessList);
                //物流清单的红冲数据
                DynamicObject redBusinessList = copyBusinessList(obj, orgPeriod.get(orgid), "red", flowEntity);
                // Each source row yields two new rows. The red copy has a negated quantity and tag
                // "2", and the new copy has tag "3" and is recalculated after saving.
                newredFlowList.add(redBusinessList);
                //物流清单的新增数据
                DynamicObject BusinessListNew = copyBusinessList(obj, orgPeriod.get(orgid), "new", flowEntity);
                newFlowList.add(BusinessListNew);
            }
        }
        if (invoiceId.size() > 0) {
            QFilter invoiceIdQFilter = new QFilter("id", "in", invoiceId);
            // Same handling as the logistics branch, applied to invoice lists.
            DynamicObjectCollection rawInvoiceListCollection = QueryServiceHelper.query(this.getClass().getName(), invoiceEntity, CommonUtils.getAllFields4Query(invoiceEntity, ""), new QFilter[]{invoiceIdQFilter}, null);
            for (DynamicObject obj : rawInvoiceListCollection) {
                Long orgid = obj.getLong("yrpg_org");
                //变更发票清单的标识位
                DynamicObject rawBusinessList = updateBusinessList(obj, invoiceEntity);
                updateInvoiceList.add(rawBusinessList);
                //发票清单的红冲数据
                DynamicObject redBusinessList = copyBusinessList(obj, orgPeriod.get(orgid), "red", invoiceEntity);
                newredInvoiceList.add(redBusinessList);
                //发票清单的新增数据
                DynamicObject BusinessListNew = copyBusinessList(obj, orgPeriod.get(orgid), "new", invoiceEntity);
                newInvoiceList.add(BusinessListNew);
            }
        }
        // These stay null unless the save below succeeds, and a null value skips the matching
        // recalculation block.
        Object[] newFlowListObjs=null;
        Object[] newInvoiceListObjs=null;

        //保存所有数据
        if (updateAccountBill.size() > 0) {
            // Runs all eight writes in a new transaction. On any exception the transaction is
            // marked for rollback and the exception is rethrown, so none of the flags or copies
            // persist and no recalculation follows.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    //修改
                    SaveServiceHelper.update(updateAccountBill.toArray(new DynamicObject[updateAccountBill.size()]));
                    SaveServiceHelper.update(updateFlowList.toArray(new DynamicObject[updateFlowList.size()]));
                    SaveServiceHelper.update(updateInvoiceList.toArray(new DynamicObject[updateInvoiceList.size()]));
                    //新增
                    SaveServiceHelper.save(newredAccountBill.toArray(new DynamicObject[newredAccountBill.size()]));
                    SaveServiceHelper.save(newredFlowList.toArray(new DynamicObject[newredFlowList.size()]));
                    SaveServiceHelper.save(newredInvoiceList.toArray(new DynamicObject[newredInvoiceList.size()]));
                    // The saved new copies are kept because their ids, assigned by the save, are
                    // what gets recalculated.
                    newFlowListObjs=SaveServiceHelper.save(newFlowList.toArray(new DynamicObject[newFlowList.size()]));
                    newInvoiceListObjs=SaveServiceHelper.save(newInvoiceList.toArray(new DynamicObject[newInvoiceList.size()]));
                }catch (Exception ex){
                    tx.markRollback();
                    throw ex;
                }
            }
        }

        //开始重跑新物流
        if(newFlowListObjs!=null&&newFlowListObjs.length>0){
            // Ids of the saved new logistics copies. Red copies are never recalculated.
            Set<Long> recalculateids=new HashSet<>();
            for(Object obj:newFlowListObjs){
                DynamicObject BusinessListNew=(DynamicObject) obj;
                Long id=BusinessListNew.getLong("id");
                recalculateids.add(id);
            }
            CaculateExecutor calculate= new CaculateExecutor();
            // Returns results keyed by list id. Only ids that passed price-setting matching can
            // appear here.
            Map<Long, Map<Long, BigDecimal>> result = reCaculate(recalculateids,flowEntity,calculate);
            //未匹配到的需要另行处理
            recalculateids.removeAll(result.keySet());
            if (result.size() > 0) {
                // The ids returned by flowToAccountBill feed the second calculation on the
                // accounting-result entity.
                List<Long> ids = calculate.flowToAccountBill(result, idAndDynamicObject, flowEntity, orgPeriod, billTypeMap, "重核", "yrpg_exp_accountbill", calculate.getMatchDisplayMap());
                calculate.secondCalculate(ids, "yrpg_exp_accountbill");
            }
            if(recalculateids.size()>0){
                //没有匹配到的情况(也分为两种情况，完全没有匹配到和匹配到了但是未计算出结果)
                calculate.flowToAccountBillNoMatch(noMatchMap(recalculateids, flowEntity), flowEntity, orgPeriod, billTypeMap, "重核", "yrpg_exp_accountbill");
            }
        }
        //开始重核发票
        if(newInvoiceListObjs!=null&&newInvoiceListObjs.length>0){
            Set<Long> recalculateids=new HashSet<>();
            for(Object obj:newInvoiceListObjs){
                DynamicObject BusinessListNew=(DynamicObject) obj;
                Long id=BusinessListNew.getLong("id");
                recalculateids.add(id);
            }
            // A separate executor from the logistics pass, so the match display map is read from
            // this invoice run only.
            CaculateExecutor calculate= new CaculateExecutor();
            Map<Long, Map<Long, BigDecimal>> result = reCaculate(recalculateids,invoiceEntity,calculate);
            //未匹配到的需要另行处理
            recalculateids.removeAll(result.keySet());
            if (result.size() > 0) {
                List<Long> ids = calculate.invoiceToAccountBill(result, idAndDynamicObject, invoiceEntity, orgPeriod, billTypeMap, "重核", "yrpg_exp_accountbill", calculate.getMatchDisplayMap());
                calculate.secondCalculate(ids, "yrpg_exp_accountbill");
            }
            if(recalculateids.size()>0){
                //没有匹配到的情况(也分为两种情况，完全没有匹配到和匹配到了但是未计算出结果)
                calculate.invoiceToAccountBillNoMatch(noMatchMap(recalculateids, invoiceEntity), invoiceEntity, orgPeriod, billTypeMap, "重核", "yrpg_exp_accountbill");
            }
        }
    }

    // 未匹配到的清单，按id查询
    private Map<Long, DynamicObject> noMatchMap(Set<Long> ids, String entityName) {
        // Queries all fields of the given ids and keys the rows by id. Ids with no row are simply
        // absent from the map.
        Map<Long, DynamicObject> idAndDynamicObjectNoMatch = new HashMap<>();
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection objectCollection = QueryServiceHelper.query(this.getClass().getName(), entityName, CommonUtils.getAllFields4Query(entityName, ""), new QFilter[]{qFilter}, null);
        for (DynamicObject obj : objectCollection) {
            idAndDynamicObjectNoMatch.put(obj.getLong("id"), obj);
        }
        return idAndDynamicObjectNoMatch;
    }

    //修改核算结果的标识位
    private DynamicObject updateAccountBill(DynamicObject obj) {
        // Builds an empty accounting-result object that carries only the source id and
        // yrpg_re_condition "1". The caller writes it through update, so only these values are set
        // here.
        Long pkValue = obj.getLong("id");
        DynamicObject newData_accountBill = BusinessDataServiceHelper.newDynamicObject("yrpg_exp_accountbill");
        MainEntityType entityType_accountBill = EntityMetadataCache.getDataEntityType("yrpg_exp_accountbill");
        entityType_accountBill.getPrimaryKey().setValue(newData_accountBill, pkValue);
        newData_accountBill.beginResetDirtyFlag();
        newData_accountBill.set("yrpg_re_condition", "1");
        newData_accountBill.endResetDirtyFlag();
        return newData_accountBill;
    }
    //修改货票单的标识位
    private DynamicObject updateBusinessList(DynamicObject obj, String entityName) {
        // Same pattern for a list row, but the flag is yrpg_recalculationtag "1" on whichever
        // entity is passed in.
        Long pkValue = obj.getLong("id");
        DynamicObject newData = BusinessDataServiceHelper.newDynamicObject(entityName);
        MainEntityType entityType_accountBill = EntityMetadataCache.getDataEntityType(entityName);
        entityType_accountBill.getPrimaryKey().setValue(newData, pkValue);
        newData.beginResetDirtyFlag();
        newData.set("yrpg_recalculationtag", "1");
        newData.endResetDirtyFlag();
        return newData;
    }
    /**
     * Copies every field into a new result, assigns a new bill number from the code rule, and
     * links it to the original through yrpg_old_hesuan. Quantities and money fields are negated,
     * so a result with qty 10 and amount 500 yields a red copy with -10 and -500. Each negated
     * field must hold a non-null value.
     */
    private DynamicObject copyAccountBill(DynamicObject obj, Long period) {
        DynamicObject dynamicObjectNew = BusinessDataServiceHelper.newDynamicObject("yrpg_exp_accountbill");
        DynamicObjectUtils.copy(obj, dynamicObjectNew);
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicObjectNew.getDataEntityType().getName(), dynamicObjectNew, null);
        String billno = CodeRuleServiceHelper.getNumber(codeRule, dynamicObjectNew);
        dynamicObjectNew.set("billno", billno);

        // A null period, from an org missing in orgPeriod, clears the period instead of loading
        // one.
        DynamicObject periodObj = period == null ? null : BusinessDataServiceHelper.loadSingle(period, "bd_period");

        dynamicObjectNew.set("yrpg_period", periodObj);
        dynamicObjectNew.set("yrpg_old_hesuan", obj.getString("billno"));
        dynamicObjectNew.set("yrpg_rep_invoicebillno", obj.getString("yrpg_rep_invoicebillno"));
        dynamicObjectNew.set("yrpg_hesuan_date", new Date());
        dynamicObjectNew.set("yrpg_qty", obj.getBigDecimal("yrpg_qty").negate());//数量
        dynamicObjectNew.set("yrpg_amount1", obj.getBigDecimal("yrpg_amount1").negate());//金额
        dynamicObjectNew.set("yrpg_averageamount", obj.getBigDecimal("yrpg_averageamount").negate());//单价

        // The share ratio is copied with its sign unchanged, as are the two price fields below.
        dynamicObjectNew.set("yrpg_procostsettings", obj.getBigDecimal("yrpg_procostsettings"));//项目分金额占比
        dynamicObjectNew.set("yrpg_sale_revenue", obj.getBigDecimal("yrpg_sale_revenue").negate());//销售收入
        dynamicObjectNew.set("yrpg_production_expense", obj.getBigDecimal("yrpg_production_expense").negate());//生产成本

        // The profit margin is negated too, unlike the ratio and price fields.
        dynamicObjectNew.set("yrpg_profit_margin1", obj.getBigDecimal("yrpg_profit_margin1").negate());//利润率
        dynamicObjectNew.set("yrpg_cale_expense", obj.getBigDecimal("yrpg_cale_expense").negate());//结算费用
        dynamicObjectNew.set("yrpg_main_business", obj.getBigDecimal("yrpg_main_business").negate());//主营业收入

        dynamicObjectNew.set("yrpg_manage_expense1", obj.getBigDecimal("yrpg_manage_expense1").negate());//管理费用
        dynamicObjectNew.set("yrpg_incom_tax", obj.getBigDecimal("yrpg_incom_tax").negate());//所得税
        dynamicObjectNew.set("yrpg_net_return", obj.getBigDecimal("yrpg_net_return").negate());//净利润

        dynamicObjectNew.set("yrpg_standardprice", obj.getBigDecimal("yrpg_standardprice"));//标杆收益价
        dynamicObjectNew.set("yrpg_examineprice", obj.getBigDecimal("yrpg_examineprice"));//考核价

        dynamicObjectNew.set("yrpg_manage_expense", obj.getBigDecimal("yrpg_manage_expense").negate());//基表管理费用
        dynamicObjectNew.set("yrpg_business_expense", obj.getBigDecimal("yrpg_business_expense").negate());//基表营业费用
        dynamicObjectNew.set("yrpg_market_expense1", obj.getBigDecimal("yrpg_market_expense1").negate());//营销费用


        // "2" marks the red copy, while the original gets "1" in updateAccountBill.
        dynamicObjectNew.set("yrpg_re_condition", "2");

        return dynamicObjectNew;
    }
    /**
     * operate is "red" or "new". Any other value only copies the row and renumbers it. The new row
     * is linked to the source through yrpg_billno_raw, and to its old accounting result through
     * yrpg_old_hesuan.
     */
    private DynamicObject copyBusinessList(DynamicObject obj, Long period, String operate, String entityName) {
        DynamicObject dynamicObjectNew = BusinessDataServiceHelper.newDynamicObject(entityName);
        DynamicObjectUtils.copy(obj, dynamicObjectNew);
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicObjectNew.getDataEntityType().getName(), dynamicObjectNew, null);
        String billno = CodeRuleServiceHelper.getNumber(codeRule, dynamicObjectNew);
        dynamicObjectNew.set("billno", billno);

        // The quantity field differs by entity: yrpg_org_qty on logistics lists and yrpg_qty on
        // invoice lists. Only the red copy negates it.
        if (operate.equals("red")) {
            if("yrpg_exp_businesslist".equals(entityName)){
                dynamicObjectNew.set("yrpg_org_qty", obj.getBigDecimal("yrpg_org_qty").negate());
            }else{
                dynamicObjectNew.set("yrpg_qty", obj.getBigDecimal("yrpg_qty").negate());
            }
            dynamicObjectNew.set("yrpg_recalculationtag", "2");//表示红冲数据
            dynamicObjectNew.set("yrpg_billno_raw", obj.getString("billno"));
            dynamicObjectNew.set("yrpg_recalperiod", period);
            // Set to true on red copies and false on new copies.
            dynamicObjectNew.set("yrpg_is_accountbill", true);
            dynamicObjectNew.set("yrpg_old_hesuan", obj.getString("yrpg_hesuan"));
        } else if (operate.equals("new")) {
            // The new copy keeps the source quantities unchanged and is the one passed on to
            // reCaculate.
            dynamicObjectNew.set("yrpg_recalculationtag", "3");//表示新增数据
            dynamicObjectNew.set("yrpg_billno_raw", obj.getString("billno"));
            dynamicObjectNew.set("yrpg_recalperiod", period);
            dynamicObjectNew.set("yrpg_is_accountbill", false);
            dynamicObjectNew.set("yrpg_old_hesuan", obj.getString("yrpg_hesuan"));
        }
        return dynamicObjectNew;
    }

    private Map<Long, Map<Long, BigDecimal>> reCaculate(Set<Long> recalculateids,String entityName,CaculateExecutor caculateExecutor){
        Map<Long, Map<Long, BigDecimal>> result = new HashMap<>();
        QFilter idFilter = new QFilter("id", "in", recalculateids);
        // Loads full objects, because the three matchers below work on these instances.
        DynamicObject[] businessListObjs = BusinessDataServiceHelper.load(entityName,
                CommonUtils.getAllFields4Load(entityName),
                new QFilter[]{idFilter},
                null);

        //开始匹配基本定价规则
        MatchPriceSettingExecutor matchPriceSettingExecutor = new MatchPriceSettingExecutor();
        // Records which ids matched a price setting. The second argument is passed as null.
        matchPriceSettingExecutor.execute(businessListObjs, null);
        //开始匹配清洗规则
        new MatchRewriteRuleExecutor().execute(businessListObjs);
        //开始匹配季度平均标杆价规则
        new MatchRewriteRuleExecutor().matchAveragePrice(businessListObjs);
        //重新获取物流清单，查看匹配情况
        Set<Long> ids = matchPriceSettingExecutor.getSuccessMatchId();
        idFilter = new QFilter("id", "in", ids.toArray());
        // Re-queries the matched rows after the matchers have run, and stores them in the shared
        // idAndDynamicObject map.
        DynamicObjectCollection businessListObjsNew = QueryServiceHelper.query(entityName, CommonUtils.getAllFields4Query(entityName, ""), new QFilter[]{idFilter}, null);
        for (Object obj : businessListObjsNew) {
            DynamicObject BusinessListNew = (DynamicObject) obj;
            Long id = BusinessListNew.getLong("id");
            idAndDynamicObject.put(id, BusinessListNew);
        }
        //计算结果
        result=caculateExecutor.execute(idFilter, entityName);
        return result;
    }
}
