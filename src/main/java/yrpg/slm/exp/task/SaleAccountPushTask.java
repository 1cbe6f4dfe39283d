/*
 * Scheduled task that converts settlement bills into sale-account bills for one org, period and
 * sales team. execute builds a filter on the settlement bill (org, period, entries with no target
 * bill number and the given sales team), optionally narrows it with a condition parsed from a rule
 * JSON, and collects the matching ids. pushbusinesslist converts them in one push, loads the
 * resulting target objects and saves them with warnings, interaction and permission checks
 * switched off. Conversion and save errors are queued in the shared LogService, which execute
 * flushes with batchSave.
 */
package yrpg.slm.exp.task;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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

public class SaleAccountPushTask extends AbstractTask implements Plugin {

    public  static final Log log = LogFactory.getLog(SaleAccountPushTask.class);
    /**
     * Holds error entries until execute calls batchSave after the push.
     */
    private LogService logService = new LogService();
    private final String algoKey = this.getClass().getName();
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String orgNumber = (String) map.get("org");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
        // The task number joins the org number and the period id string, so org 01 and period 100
        // give 01_100; it fills the bill-number slot of the general save-error log.
        String taskNumber = orgNumber + "_" + (String) map.get("period");
        long periodid = Long.parseLong( (String) map.get("period") );
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodid, "bd_period");
        int number = Integer.parseInt(System.getProperty("yrpg.pushlx.number", "10000"));
        long saleteamid = Long.parseLong( (String) map.get("saleteamid") );
        String matchruleJson = (String) map.get("matchruleJson");
        QFilter qFilter = new QFilter("org.number", "=", orgNumber);
        qFilter.and(new QFilter("yrpg_period1", "=", periodid));
        // A target bill number counts as empty when it is null or a single space.
        qFilter.and( new QFilter("entryentity.yrpg_targetbillnumber", "=",null).or(new QFilter("entryentity.yrpg_targetbillnumber", "=", " ")) );
        // The sales team is compared at entry level with the parsed saleteamid parameter.
        qFilter.and(new QFilter("entryentity.yrpg_sale_team_code", "=", saleteamid));
        //解析规则
        //判断是否需要过滤 1、匹配规则
        ConditionAndCaculate conditionAndCaculate = new ConditionAndCaculate();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("yrpg_exp_settlebill");

        // An empty matchruleJson adds no extra filter; otherwise its filterCondition object is
        // passed as a string to ConditionAnalysis with the settlement bill metadata, and the
        // returned filter is ANDed in.
        if(!matchruleJson.isEmpty()){
            //开始解析规则JSON
            JSONObject conditionjson = new JSONObject(matchruleJson);
            JSONObject filterCondition = conditionjson.getJSONObject("filterCondition");
            qFilter.and(conditionAndCaculate.ConditionAnalysis(entityType, filterCondition.toString() ));
        }
        DataSet accountDateSet = QueryServiceHelper.queryDataSet(algoKey, "yrpg_exp_settlebill",
                "id", new QFilter[]{qFilter}, null);
        ArrayList<Object> accountids = new ArrayList<>();
        try {
            // Ids are read as Long; the dataset is closed in finally even if reading fails.
            for (Row row: accountDateSet) {
                  Long accountid = row.getLong("id");
                accountids.add(accountid );
            }
        } finally {
            accountDateSet.close();
        }
        // All matching ids go to one push call, with no batching by size.
        pushbusinesslist(accountids, taskNumber);
        //保存日志数据。
        logService.batchSave();
    }

    /**
     * Conversion and saving are separate steps: push is called without autoSave set, and
     * saveOperate then stores the loaded targets with explicit options.
     */
    private void pushbusinesslist(ArrayList<Object> idlists, String taskNumber ) {
        List<ListSelectedRow> selectedRows = new ArrayList(idlists.size());
        for(int i = 0; i < idlists.size(); ++i) {
            ListSelectedRow selectedRow = new ListSelectedRow(idlists.get(i));
            selectedRows.add(selectedRow);
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("yrpg_exp_settlebill");
        String targetCode = "yrpg_exp_sale_account";
        pushArgs.setTargetEntityNumber( targetCode );
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        // A failed push is logged overall with an empty bill number, then per failed source bill
        // with its number and reason; processing goes on with whatever targets were produced.
        if(!pushResult.isSuccess()) {
            String errMessage = pushResult.getMessage();
            if(!StringUtils.isEmpty(errMessage)) {
                logService.addErrorLog4Pull(targetCode,"", errMessage );
            }
            String billMessage = "";
            Iterator reportIterator = pushResult.getBillReports().iterator();
            while(reportIterator.hasNext()) {
                SourceBillReport billReport = (SourceBillReport)reportIterator.next();
                if(!billReport.isSuccess()) {
                    //报错处理
                    billMessage = billReport.getFailMessage();
                    logService.addErrorLog4Pull( targetCode,billReport.getBillNo(), billMessage);
                }
            }
        }
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType( targetCode );
        // The provider fills referenced data into the loaded target objects through
        // BusinessDataReader.loadRefence before they are saved.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                BusinessDataReader.loadRefence(objs, dType);
            }
        }, targetMainType);
        // These option variables ask the save to ignore warnings and interactive prompts and to
        // skip the right and data-permission checks, so the unattended run is not stopped by them.
        OperateOption saveOption = OperateOption.create();
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("ishasright", String.valueOf(true));
        saveOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
        OperationResult saveResult = SaveServiceHelper.saveOperate(targetCode, targetBillObjs.toArray(new DynamicObject[0]), saveOption);

        // Maps each target object's id to the object so that save errors, which carry only a
        // primary key, can be logged with the bill's billno.
        Map<Long, DynamicObject> billMap = new HashMap();
        Iterator billIterator = targetBillObjs.iterator();
        while(billIterator.hasNext()) {
            DynamicObject bill = (DynamicObject)billIterator.next();
            billMap.put(bill.getLong("id"), bill);
        }

        // Save failures are logged once overall under the task number, then once per error or
        // validation message, with an empty bill number when the key is not in billMap.
        if(!saveResult.isSuccess()) {
            String errMessage = saveResult.getMessage();
            if(!StringUtils.isEmpty(errMessage)) {
                logService.addErrorLog4Pull(targetCode, taskNumber,  errMessage);
            }
            String detailMessage = "";
            Iterator errorIterator = saveResult.getAllErrorOrValidateInfo().iterator();
            while(errorIterator.hasNext()) {
                IOperateInfo errInfo = (IOperateInfo)errorIterator.next();
                detailMessage = errInfo.getMessage();
                DynamicObject bill = billMap.get( (Long)errInfo.getPkValue());
                String billNum = "";
                if(bill != null) {
                    billNum = bill.getString("billno");
                }
                logService.addErrorLog4Pull(targetCode,billNum, detailMessage);
            }
        }


    }
}
