/*
 * Selects the settlement bills of one organisation, period and sales team that have an entry whose
 * target bill number is null or a single space, and pushes them into budget ledger bills. execute
 * builds the filter, optionally adds a JSON match condition, collects the ids, and calls
 * pushbusinesslist once. That method runs pushAndSave with no rule id set, reloads the generated
 * ledgers by id, and saves them again with prompts suppressed. It then moves the period of each
 * ledger that saved to the next period and saves those ledgers once more. Push and save failures
 * are written only to the class logger.
 */
package yrpg.slm.exp.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

import org.json.JSONObject;

import yrpg.slm.exp.business.LogService;
import yrpg.slm.exp.common.CommonUtils;
import yrpg.slm.exp.common.ConditionAndCaculate;

/**
 * @description 下推任务
 */
public class BudgetAccountPushTask extends AbstractTask implements Plugin {
    public static final Log log = LogFactory.getLog(BudgetAccountPushTask.class);

    private LogService logService = new LogService();
    /**
     * Key passed to queryDataSet, taken from the runtime class name.
     */
    private final String algoKey = getClass().getName();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //获取结算单数据
        //组织
        String orgNumber = ((String) map.get("org"));

        // Passed to pushbusinesslist along with the ids.
        String taskNumber = orgNumber + "_" + (String) map.get("period");
        //会计期间
        long periodid = Long.parseLong((String) map.get("period"));
        DynamicObject firstperiod = BusinessDataServiceHelper.loadSingle(periodid,"bd_period");
        //默认值
        Integer defaultlx = Integer.parseInt(System.getProperty("yrpg.pushlx.number", "10000"));
        // "saleteamid" must parse as a long; it is compared with the entries' yrpg_sale_team_code.
        long saleteamid = Long.parseLong((String) map.get("saleteamid"));
        //任务设置的过滤条件
        String matchruleJson = (String) map.get("matchruleJson");
        //查询条件
        QFilter qFilter = new QFilter("org.number", QCP.equals,orgNumber);
        // The source period is matched on yrpg_period1 by id, while the period on each generated
        // ledger is set later from the ledger itself.
        qFilter.and(new QFilter("yrpg_period1", QCP.equals,periodid));
        // The null and single-space tests are joined by OR inside this one filter and then ANDed
        // with the rest, so either form counts as having no target bill number.
        qFilter.and(new QFilter("entryentity.yrpg_targetbillnumber2", QCP.equals,null).or(new QFilter("entryentity.yrpg_targetbillnumber2", QCP.equals," ")));
        qFilter.and(new QFilter("entryentity.yrpg_sale_team_code", QCP.equals,saleteamid));
        //匹配条件
        ConditionAndCaculate conditionAndCaculate = new ConditionAndCaculate();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("yrpg_exp_settlebill");
        // Same match-condition handling as the account push, but the condition is analysed against
        // the settlement bill metadata.
        if(!matchruleJson.isEmpty()){
            JSONObject conditionjson = new JSONObject(matchruleJson);
            JSONObject filterCondition =  conditionjson.getJSONObject("filterCondition");
            QFilter errQfilter = conditionAndCaculate.ConditionAnalysis(entityType,filterCondition.toString());
            qFilter.and(errQfilter);
        }

        // Only ids are selected, since they are all the push needs.
        DataSet accountDateSet = QueryServiceHelper.queryDataSet(algoKey,"yrpg_exp_settlebill","id",
                new QFilter[]{qFilter},null);
        ArrayList<Object> accountids = new ArrayList<>();
        try {
            for (Row row : accountDateSet){
                Long accountid = row.getLong("id");
                accountids.add(accountid);
            }
        } finally {
            // Closed in finally so the DataSet is released even if reading a row throws.
            accountDateSet.close();
        }
        //批量下推
        pushbusinesslist(accountids, taskNumber);
    }

    /**
     * 结算单下推生成预算台账
     * @param idlists 结算单id
     * @param taskNumber 任务编号
     */
    private void pushbusinesslist(ArrayList<Object> idlists, String taskNumber) {

         //数据
            //下推单据↓
            List<ListSelectedRow> selectedRows = new ArrayList<>(idlists.size());
            for (int i = 0; i < idlists.size(); i++) {
                ListSelectedRow selectedRow = new ListSelectedRow(idlists.get(i));
                selectedRows.add(selectedRow);
            }
            //设置下推参数↓
            //目标单据标识，源单据标识
            PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber("yrpg_exp_settlebill");
            // Unlike the account push, no rule id is set on these push arguments.
            String targetCode = "yrpg_ebgt_budget_account";
            pushArgs.setTargetEntityNumber(targetCode);
            //设置单据转化报告
            pushArgs.setBuildConvReport(true);//开启生成转化报告
            pushArgs.setSelectedRows(selectedRows);
            //执行下推并保存
            ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);//系统内部自动完成生成单据内容
            //判断失败↓
            if (!pushResult.isSuccess()) {
                //①获取下推错误
                String errMessage = pushResult.getMessage();
                // Push problems are only logged here; the method goes on to load whatever target
                // ids the push returned.
                if (!StringUtils.isEmpty(errMessage)) {
                    log.info("BudgetAccountPushTask 下推错误摘要:{}",errMessage+"targetCode:"+targetCode);
                }
                //②获取单据中的错误
                String billMessage = "";
                for (SourceBillReport billReport : pushResult.getBillReports()) {
                    //记录下推失败的单据
                    if (!billReport.isSuccess()) {
                        billMessage = billReport.getFailMessage();
                        log.info("BudgetAccountPushTask 下推错误摘要2:{}",billMessage+"targetCode:"+targetCode+" billno:"+billReport.getBillNo());
                    }
                }
            }
            //生成下游单据↓
            Object[] targetids = pushResult.getTargetBillIds().toArray();
            // Ledgers are reloaded by the ids that pushAndSave reports, so only ledgers the push
            // created are saved again.
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetCode);
            //目标单据的实体对象
            DynamicObject[] targetBillObjs  = BusinessDataServiceHelper.load(targetids, targetMainType);

            /*
            保存
             */
            //保存回写泛型对象集合↓
            OperateOption saveOption = OperateOption.create();//save方法保存
            // These flags turn off warnings, interactive prompts and permission checks, because no
            // user is present to answer them.
            saveOption.setVariableValue("ignorewarn", String.valueOf(true));//忽略警告
            saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));//忽略用户交互
            saveOption.setVariableValue("ishasright", String.valueOf(true));
            saveOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
            //保存回写数据
            OperationResult saveResult = SaveServiceHelper.saveOperate(targetCode, targetBillObjs , saveOption);
            // Lets save errors, which carry only a primary key, be logged with the bill number.
            Map<Long, DynamicObject> billMap = new HashMap<>();
            // Only ledgers whose key is in the success list get their period moved and are saved
            // again; for ids 1, 2 and 3, if 2 fails saveOperate, only 1 and 3 change.
            Set<Object> savedPkIds = new HashSet<>(saveResult.getSuccessPkIds());
            List<DynamicObject> savedBills = new ArrayList<>();
            for (DynamicObject bill : targetBillObjs) {
                billMap.put(bill.getLong("id"), bill);
                if (!savedPkIds.contains(bill.getPkValue())) {
                    continue;
                }
                savedBills.add(bill);
                //对下推会计期间设置
                DynamicObject period = bill.getDynamicObject("yrpg_period");
                if(period != null){
                    Object pkValue = period.getPkValue();
                    // Each saved bill's period is moved to the next period after the one the
                    // conversion set; bills without a period, or not saved above, are left as is.
                    DynamicObject nextPeriod = CommonUtils.getNextPeriod(pkValue);
                    bill.set("yrpg_period",nextPeriod);
                }
            }
            //对会计期间进行根本赋值
            SaveServiceHelper.save(savedBills.toArray(new DynamicObject[0]));

            //保存状态->正式单据
            //①保存失败,记录错误信息
            if (!saveResult.isSuccess()) {
                // The overall save message is logged once, and then each error or validation entry
                // is logged.
                String errMessage = saveResult.getMessage();
                if (!StringUtils.isEmpty(errMessage)) {
                    log.info("BudgetAccountPushTask 保存错误摘要:{}",errMessage+"targetCode:"+targetCode);
                }
                String detailMessage = "";
                for (IOperateInfo errInfo : saveResult.getAllErrorOrValidateInfo()) {
                    detailMessage = errInfo.getMessage();
                    // The error's key is cast to Long to find the reloaded ledger; a key with no
                    // match leaves billNum empty.
                    DynamicObject bill = billMap.get((Long) errInfo.getPkValue());
                    String billNum = "";
                    if (bill != null) {
                        billNum = bill.getString("billno");
                    }
                    //保存失败详情异常信息
                    log.info("BudgetAccountPushTask 保存错误摘要:{}",detailMessage+"targetCode:"+targetCode+" billNum:"+billNum);
                }

            }
    }
}
