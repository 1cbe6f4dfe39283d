/*
 * Selects the account bills of one organisation and accounting period, optionally narrowed by a
 * JSON match condition, and pushes them into settlement bills once for each configured conversion
 * rule. execute builds the query filter from the task parameters, collects the matching bill ids,
 * and passes them with the rule list to pushbusinesslist. For each rule, pushbusinesslist converts
 * every id, loads the generated settlement objects, saves them with prompts and permission checks
 * turned off, and records push and save failures in the shared LogService. Those error entries are
 * only queued during the loop and are written together by batchSave at the end of execute.
 */
package yrpg.slm.exp.task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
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
import yrpg.slm.exp.common.ConditionAndCaculate;

/**
 * @description 下推任务
 */
public class AccountPushTask extends AbstractTask implements Plugin {
    public static final Log log = LogFactory.getLog(AccountPushTask.class);

    /**
     * Holds the error entries from every rule's push and save; nothing is persisted until
     * batchSave runs at the end of execute.
     */
    private LogService logService = new LogService();
    /**
     * Key passed to queryDataSet, taken from the runtime class name.
     */
    private final String algoKey = getClass().getName();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //获取账单数据
        //组织
        String orgNumber = ((String) map.get("org"));
        // 定义日期格式
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Used as the bill number in save-failure logs, e.g. org "A01" and period "123" give
        // "A01_123".
        String taskNumber = orgNumber + "_" + (String) map.get("period");
        //获取下推转换规则
        DynamicObject[] billconverset = BusinessDataServiceHelper.load("yrpg_exp_billconverset","yrpg_rule",null,null);
        // Only the first loaded settings record is read, and its yrpg_rule must be non-null or
        // split throws.
        String rule = billconverset[0].getString("yrpg_rule");
        // yrpg_rule holds comma-separated conversion rule ids, so "r1,r2" gives two full pushes of
        // the same bills.
        String[] strArray = rule.split(",");
        List<String> ruleList = Arrays.asList(strArray);
        //会计期间
        long periodid = Long.parseLong((String) map.get("period"));
        DynamicObject firstperiod = BusinessDataServiceHelper.loadSingle(periodid,"bd_period");
        //默认值
        Integer defaultlx = Integer.parseInt(System.getProperty("yrpg.pushlx.number", "10000"));
        //任务设置的过滤条件
        String matchruleJson = (String) map.get("matchruleJson");
        //查询条件
        QFilter qFilter = new QFilter("org.number", QCP.equals,orgNumber);
        // Org is matched by number but period by id; "period" must parse as a long, or parseLong
        // has already thrown before any query runs.
        qFilter.and(new QFilter("yrpg_period.id", QCP.equals,periodid));
        //匹配条件
        ConditionAndCaculate conditionAndCaculate = new ConditionAndCaculate();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("yrpg_exp_accountbill");
        // An empty matchruleJson adds nothing; otherwise its filterCondition object is turned into
        // a QFilter by ConditionAnalysis against the account bill metadata and ANDed onto the org
        // and period filter.
        if(!matchruleJson.isEmpty()){
            JSONObject conditionjson = new JSONObject(matchruleJson);
            JSONObject filterCondition =  conditionjson.getJSONObject("filterCondition");
            QFilter errQfilter = conditionAndCaculate.ConditionAnalysis(entityType,filterCondition.toString());
            qFilter.and(errQfilter);
        }

        // Only the id column is read from each row to build the push list.
        DataSet accountDateSet = QueryServiceHelper.queryDataSet(algoKey,"yrpg_exp_accountbill","id,yrpg_receipt_no",
                new QFilter[]{qFilter},null);
        List<Row> rows = new ArrayList<>();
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
        pushbusinesslist(accountids, taskNumber,ruleList);

        //批量保存日志
        logService.batchSave();
    }

    /**
     * 按各转换规则将账单下推生成结算单
     * @param idlists 账单id
     * @param taskNumber 任务编号
     * @param ruleList 转换规则id
     */
    private void pushbusinesslist(ArrayList<Object> idlists, String taskNumber,List<String> ruleList) {

        // The same id list is pushed under each rule in turn, so every rule can produce its own
        // settlement bills from the same account bills.
        for(int k = 0; k < ruleList.size(); k ++){
            //数据
            //下推单据↓
            List<ListSelectedRow> selectedRows = new ArrayList<>(idlists.size());
            // Rebuilt for each rule, keeping the query order of the ids.
            for (int i = 0; i < idlists.size(); i++) {
                ListSelectedRow selectedRow = new ListSelectedRow(idlists.get(i));
                selectedRows.add(selectedRow);
            }
            //设置下推参数↓
            //目标单据标识，源单据标识
            PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber("yrpg_exp_accountbill");
            String targetCode = "yrpg_exp_settlebill";
            pushArgs.setTargetEntityNumber(targetCode);//结算单
            //设置单据转化报告
            pushArgs.setBuildConvReport(true);//开启生成转化报告
            //设置下推政策
            pushArgs.setRuleId(ruleList.get(k));//转换规则id
            // setBuildConvReport must be on for getBillReports below to carry per-bill failures.
            pushArgs.setSelectedRows(selectedRows);
            //执行下推动作
            ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);//系统内部自动完成生成单据内容
            //判断失败↓
            if (!pushResult.isSuccess()) {
                //①获取下推错误
                String errMessage = pushResult.getMessage();
                // The overall push message is logged with an empty bill number, while each failed
                // bill report is logged under its source bill number.
                if (!StringUtils.isEmpty(errMessage)) {
                    logService.addErrorLog4Pull(targetCode, "", errMessage);
                }
                //②获取单据中的错误
                String billMessage = "";
                for (SourceBillReport billReport : pushResult.getBillReports()) {
                    //记录下推失败的单据
                    if (!billReport.isSuccess()) {
                        // Overwritten for each failed report, but each value is logged at once, so
                        // none are lost.
                        billMessage = billReport.getFailMessage();
                        logService.addErrorLog4Pull(targetCode, billReport.getBillNo(), billMessage);
                    }
                }

            }
            /*
            生成下游单据↓
             */
            //目标单据的实体对象
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetCode);
            //loadTargetDataObjectss:加载转化生成的实体单据对象   loadRefence:加载关联
            List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
                // Runs whether or not the push reported success; the provider fills referenced
                // data on the loaded objects through BusinessDataReader.loadRefence.
                @Override
                public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                    BusinessDataReader.loadRefence(objs, dType);
                }
            }, targetMainType);
            /**
             * 保存
             */
            //保存回写泛型对象集合↓
            OperateOption saveOption = OperateOption.create();//save方法保存
            // These flags turn off warnings, interactive prompts and permission checks, because a
            // scheduled task has no user to answer them.
            saveOption.setVariableValue("ignorewarn", String.valueOf(true));//忽略警告
            saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));//忽略用户交互
            saveOption.setVariableValue("ishasright", String.valueOf(true));
            saveOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
            //保存回写数据
            OperationResult saveResult = SaveServiceHelper.saveOperate(targetCode, targetBillObjs.toArray(new DynamicObject[0]), saveOption);
            // Save errors carry only a primary key, so this map lets them be logged with the bill
            // number.
            Map<Long, DynamicObject> billMap = new HashMap<>();
            for (DynamicObject bill : targetBillObjs) {
                billMap.put(bill.getLong("id"), bill);
            }
            //保存状态->正式单据
            //①保存失败,记录错误日志
            if (!saveResult.isSuccess()) {
                // The overall save failure is logged under the task number, not a bill number.
                String errMessage = saveResult.getMessage();
                if (!StringUtils.isEmpty(errMessage)) {
                    //保存失败异常信息
                    logService.addErrorLog4Pull(targetCode, taskNumber, errMessage);
                }
                String detailMessage = "";
                for (IOperateInfo errInfo : saveResult.getAllErrorOrValidateInfo()) {
                    detailMessage = errInfo.getMessage();
                    // A key with no matching bill leaves billNum empty in the log entry.
                    DynamicObject bill = billMap.get((Long) errInfo.getPkValue());
                    String billNum = "";
                    if (bill != null) {
                        billNum = bill.getString("billno");
                    }
                    //保存失败详情异常信息
                    logService.addErrorLog4Pull(targetCode, billNum, detailMessage);
                }

            }
        }
    }
}
