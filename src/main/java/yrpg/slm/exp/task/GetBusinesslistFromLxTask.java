/*
 * Pushes rm_mkt_finish_sell_flow rows for one organisation, date range and period into the entity
 * named by the "type" parameter, using BOTP conversion. execute reads the ids of all matching
 * source rows and maps every "YXQJ" period by "year_month". It then calls pushbusinesslist on
 * batches no larger than the configured size. pushbusinesslist converts the rows, sets each
 * produced bill's period from the bill's own year and month, and saves with options that ignore
 * warnings and interaction and skip permission checks. It records failures in the shared
 * LogService and runs the price-setting, rewrite-rule and average-price matchers on the bills that
 * saved. Collected errors are written in one batch at the end of execute.
 */
package yrpg.slm.exp.task;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.business.LogService;
import yrpg.slm.exp.business.MatchPriceSettingExecutor;
import yrpg.slm.exp.business.MatchRewriteRuleExecutor;

/**
 *  推送财务之前的流水数据获取
 */
public class GetBusinesslistFromLxTask extends AbstractTask implements Plugin {

    public static final Log log = LogFactory.getLog(GetBusinesslistFromLxTask.class);
    /**
     * A single LogService per task instance collects error entries from every batch. They are only
     * persisted by batchSave at the end of execute, so an exception thrown earlier leaves them
     * unsaved.
     */
    private LogService logService = new LogService();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // "type" must be a target entity number because it becomes the push target. "org" is
        // matched against org.number on the source rows.
        String type = (String)map.get("type");
        String orgNumber = (String)map.get("org");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date startdate=null;
        Date enddate=null;
        try {
            // Both dates must use the "yyyy-MM-dd HH:mm:ss" format, and a parse failure aborts the
            // task with a RuntimeException.
            startdate = sdf.parse((String)map.get("startdate"));
            enddate = sdf.parse((String)map.get("enddate"));
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        // taskNumber labels save-level and matcher error entries in the form org_start_end, built
        // from the raw parameter strings.
        String taskNumber = orgNumber+"_"+(String)map.get("startdate")+"_"+(String)map.get("enddate");
        long periodid = Long.parseLong((String)map.get("period"));
        //查找周期
        DynamicObject period = BusinessDataServiceHelper.loadSingle(
                Long.valueOf(periodid), "bd_period");
        // The batch size comes from the system property yrpg.pushlx.number and defaults to 10000.
        // A non-numeric value throws NumberFormatException.
        int number = Integer.parseInt(System.getProperty("yrpg.pushlx.number", "10000"));//每次最多处理的数据量，防止内存溢出
        QFilter qFilter = new QFilter("org.number","=",orgNumber);
        qFilter.and(new QFilter("biz_date",">=",startdate));
        qFilter.and(new QFilter("biz_date","<=",enddate));
        qFilter.and(new QFilter("year","=",period.getString("periodyear")));
        qFilter.and(new QFilter("month","=",period.getString("periodnumber")));
        ArrayList<Object> idlists =new ArrayList<>();
        Row row;
        // Only ids are read here, and whole rows are handled later one batch at a time.
        DataSet flowbusinessinfos = QueryServiceHelper.queryDataSet(this.getClass().getName(), "rm_mkt_finish_sell_flow", "id",new QFilter[]{qFilter},null);
        try {
            Iterator iterator = flowbusinessinfos.iterator();
            while (iterator.hasNext()){
                row=(Row)iterator.next();
                idlists.add(row.get("id"));
            }
        } finally {
            flowbusinessinfos.close();
        }
        Map<String, DynamicObject> periodMap = new HashMap<>();
        DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type", "id,number", new QFilter[]{
                new QFilter("number", "=", "YXQJ")
        });
        long periodtypeid = periodtype[0].getLong("id");
        // Every period of the type is loaded so that each bill can be given the period of its own
        // year and month, not the job's period.
        DynamicObject[] periodByMonthYear = BusinessDataServiceHelper.load("bd_period", "id,periodyear,periodnumber", new QFilter[]{
                new QFilter("periodtype", "=", periodtypeid)
        }, null);
        for (DynamicObject obj : periodByMonthYear) {
            // Keys are built from unpadded integers. pushbusinesslist parses the bill's text
            // fields to int before building its key, so a month stored as "03" still matches
            // period number 3.
            String key = String.valueOf(obj.getInt("periodyear")) + '_' + String.valueOf(obj.getInt("periodnumber"));
            periodMap.put(key, obj);
        }
        // When no ids match, nothing is pushed and only batchSave runs.
        if (idlists.size()<=number && idlists.size()>0){
            pushbusinesslist(idlists,period,taskNumber,type,periodMap);
        }else if(idlists.size()>number){
            int temp = 1;
            // Example: 25000 ids with a batch size of 10000 give i = 0, 10000 and 20000. The first
            // two calls take 10000 ids each and the last takes the remaining 5000 through the else
            // branch.
            for (int i=0;i<idlists.size();i=i+number){
                log.info("=================进行批处理第:{"+temp+"}次=================");
                if ((idlists.size()-i)>number){
                    // The sublist is copied into a new ArrayList, so each batch no longer depends
                    // on the backing list.
                    ArrayList<Object> newidlists = new ArrayList<>(idlists.subList(i,i+number));
                    pushbusinesslist(newidlists,period,taskNumber,type,periodMap);
                }else if((idlists.size()-i)>0){

                    ArrayList<Object> newidlists = new ArrayList<>(idlists.subList(i,idlists.size()));
                    pushbusinesslist(newidlists,period,taskNumber,type,periodMap);
                }
                temp++;
            }
        }
        logService.batchSave();
    }

    /**
     * 推送流水到财务云中
     */
    @SuppressWarnings({"unchecked"})
    private void pushbusinesslist(ArrayList<Object> idlists,DynamicObject period,String taskNumber,
            String type, Map<String, DynamicObject> periodMap){
        List<ListSelectedRow> selectedRows = new ArrayList<>(idlists.size());

        for (int i = 0; i < idlists.size(); i++) {
            ListSelectedRow selectedRow = new ListSelectedRow(idlists.get(i));
            selectedRows.add(selectedRow);
        }
        // Every selected row is converted from rm_mkt_finish_sell_flow into the "type" entity, and
        // a conversion report is built for it.
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("rm_mkt_finish_sell_flow");
        //获取目标单据
        String targetCode = type;
        pushArgs.setTargetEntityNumber(targetCode);
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        // When the push fails, the overall message and each failed source bill's number and reason
        // are logged. Processing still continues, so any targets that were produced are loaded and
        // saved.
        if(!pushResult.isSuccess()) {
            String errMessage = pushResult.getMessage();
            if (!StringUtils.isEmpty(errMessage)) {
                logService.addErrorLog4Pull(targetCode, "", errMessage);
            }
            String billMessage = "";
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    billMessage = billReport.getFailMessage();
                    logService.addErrorLog4Pull(targetCode, billReport.getBillNo(), billMessage);
                }
            }
        }
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetCode);
        // Loads the produced target objects and fills their referenced data through
        // BusinessDataReader.loadRefence.
        List<DynamicObject> targetBillObjs = (List<DynamicObject>) pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                BusinessDataReader.loadRefence(objs, dType);
            }
        }, targetMainType);

        OperateOption saveOption = OperateOption.create();
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("ishasright", String.valueOf(true));
        saveOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));

        DynamicObject[] bills;
        bills = targetBillObjs.toArray(new DynamicObject[]{});
        for(DynamicObject bill : bills) {
            // The bill's yrpg_year and yrpg_month text must parse as integers. A year-month with
            // no matching key in periodMap sets yrpg_period to null.
            int year = Integer.valueOf(bill.getString("yrpg_year"));
            int month = Integer.valueOf(bill.getString("yrpg_month"));
            bill.set("yrpg_period", periodMap.get(String.valueOf(year) + '_' + String.valueOf(month)));
        }

        OperationResult saveResult=SaveServiceHelper.saveOperate(targetCode,targetBillObjs.toArray(new DynamicObject[]{}),saveOption);
        // Validation errors report only a primary key, so this id-to-bill map lets them be logged
        // with the bill number. An unknown key is logged with an empty number.
        Map<Long, DynamicObject> billMap = new HashMap<>();
        for (DynamicObject bill : targetBillObjs) {
            billMap.put(bill.getLong("id"), bill);
        }
        if(!saveResult.isSuccess()) {
            String errMessage = saveResult.getMessage();
            if (!StringUtils.isEmpty(errMessage)) {
                logService.addErrorLog4Pull(targetCode, taskNumber, errMessage);
            }
            String detailMessage = "";
            for (IOperateInfo errInfo : saveResult.getAllErrorOrValidateInfo()) {
                detailMessage = errInfo.getMessage();
                DynamicObject bill = billMap.get((Long)errInfo.getPkValue());
                String billNum = "";
                if (bill != null) {
                    billNum = bill.getString("billno");
                }
                logService.addErrorLog4Pull(targetCode, billNum, detailMessage);
            }
        }

        List<Object> successPkIds = saveResult.getSuccessPkIds();
        //匹配价格设置、重写规则及平均价格
        try {
            // Only bills that saved successfully are reloaded from the store. Their matchers run
            // in a fixed order: price settings with the job's period, then rewrite rules, then
            // average price.
            if (!successPkIds.isEmpty()) {
                DynamicObject[] targetBills = BusinessDataServiceHelper.load(successPkIds.toArray(), targetMainType);
                new MatchPriceSettingExecutor().execute(targetBills, period);
                new MatchRewriteRuleExecutor().execute(targetBills);
                new MatchRewriteRuleExecutor().matchAveragePrice(targetBills);
            }
        } catch (Exception e) {
            logService.addErrorLog4Pull(targetCode,taskNumber, e.getLocalizedMessage());
            log.error(e);
        }
    }
}
