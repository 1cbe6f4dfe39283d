/*
 * Scheduled task that turns source bills of a configurable entity into bills of a target entity
 * through the platform's bill conversion, then enriches the new bills. execute parses the job
 * parameters, builds a filter on business date and the chosen period's year and month (plus org
 * when given), collects the matching source ids and hands them to pushbusinesslist in batches.
 * pushbusinesslist converts and saves each batch, stamps each new bill with a period looked up
 * from a year_month map, and runs the price-setting and rewrite-rule executors on it. Errors are
 * queued in the shared LogService and written by batchSave at the end of execute.
 */
package yrpg.slm.exp.task;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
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

public class GetRetailFromLxTask extends AbstractTask implements Plugin {
    public  static final Log log = LogFactory.getLog(GetRetailFromLxTask.class);
    /**
     * Collects error entries from every batch; nothing is persisted until execute calls batchSave
     * after the last batch.
     */
    private LogService logService = new LogService();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

       // Job parameters arrive as strings: the two entity keys for the conversion, an org number,
       // dates in yyyy-MM-dd HH:mm:ss form and a bd_period id.
       String sourceBillKey = (String) map.get("sourceBillKey");
       String targetBillKey = (String) map.get("targetBillKey");
        String orgNumber = (String) map.get("org");
        Date startdate = null;
        Date enddate = null;

       try {
           startdate  = sdf.parse( (String) map.get("startdate") );
           enddate = sdf.parse( (String) map.get("enddate")    );
       } catch (ParseException e) {
           // A date that does not parse aborts the run before any query is made.
           throw new RuntimeException(e);
       }

        long periodid = Long.parseLong( (String) map.get("period") );
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodid, "bd_period");

        // Batch size comes from the JVM property yrpg.pushlx.number and defaults to 10000 ids per
        // conversion call.
        int number = Integer.parseInt(System.getProperty("yrpg.pushlx.number", "10000"));
        // Both date bounds are inclusive, and the year and month fields must also equal the
        // selected period's periodyear and periodnumber.
        QFilter qFilter = new QFilter("biz_date", ">=", startdate);
       qFilter.and(  new QFilter("biz_date", "<=", enddate));
       qFilter.and( new QFilter("year", "=", period.getString("periodyear")));
       qFilter.and( new QFilter("month", "=", period.getString("periodnumber")));
         String taskNumber = "";
        // An empty org number leaves the org filter off and puts a fixed prefix in the task
        // number; otherwise the task number starts with the org number, so org 01 gives
        // 01_<startdate>_<enddate>.
        if(orgNumber.isEmpty()){
            taskNumber = "不区分组织"+ "_" + (String) map.get("startdate") + "_" + (String) map.get("enddate");
        }else{
            taskNumber = orgNumber + "_" + (String) map.get("startdate") + "_" + (String) map.get("enddate");
            qFilter.and(  new QFilter("org.number", "=", orgNumber));
        }

        //获取全部的期间
        Map<String, DynamicObject> periodMap = new HashMap<>();
       //获取期间类型为月年期间的id，编码为YXQJ
        DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type", "id,number", new QFilter[]{new QFilter("number", "=", "YXQJ")});
       // Expects at least one period type with this number; only the first match's id is used.
       long periodtypeid =  periodtype[0].getLong("id");
       //根据期间类型的id查询全部的期间
       DynamicObject[] periodByMonthYear= BusinessDataServiceHelper.load("bd_period", "id,periodyear,periodnumber", new QFilter[]{new QFilter("periodtype", "=", periodtypeid)}, null);
        for (DynamicObject obj: periodByMonthYear) {
           // Keys join year and period number as ints with an underscore, so periodnumber 5 gives
           // a key ending in _5 with no leading zero; pushbusinesslist builds its lookup keys the
           // same way.
           String key = String.valueOf( obj.getInt("periodyear") ) + '_' + String.valueOf(obj.getInt("periodnumber"));
            periodMap.put(key, obj);
       }

        //根据过滤条件查询单据的id
        ArrayList<Object> idlists = new ArrayList<>();
        DataSet flowbusinessinfos =   QueryServiceHelper.queryDataSet(getClass().getName(), sourceBillKey, "id", new  QFilter[]{qFilter}, null);
        try {
            Iterator iterator = flowbusinessinfos.iterator();
            while ( iterator.hasNext() ){
                Row row = (Row) iterator.next();
                idlists.add(row.get("id"));
            }
        } finally {
            flowbusinessinfos.close();
        }
        // No matching ids means no conversion at all; up to number ids go in a single call.
        if(idlists.size() <= number && idlists.size() > 0){
            pushbusinesslist(idlists, period, taskNumber, sourceBillKey, targetBillKey, periodMap);
        }else if(idlists.size() > number ){
            int temp = 1;
            // Walks the ids in windows of number: with 25000 ids and number 10000, i takes 0,
            // 10000 and 20000, giving slices 0-9999 and 10000-19999 from the first branch and a
            // last 5000-id slice from the else branch.
            for (int i = 0; i < idlists.size() ; i += number) {
                log.info("=================进行批处理第:{"+  temp+"}次=================");
                if(idlists.size() - i >  number  ){
                    ArrayList<Object> newidlists = (ArrayList) idlists.subList(i, i + number).stream().collect(Collectors.toList());
                    pushbusinesslist(newidlists, period, taskNumber, sourceBillKey, targetBillKey, periodMap);
                }else if(idlists.size() > i){
                    ArrayList<Object> newidlists = (ArrayList)idlists.subList(i, idlists.size()).stream().collect(Collectors.toList());
                    pushbusinesslist(newidlists, period, taskNumber, sourceBillKey, targetBillKey, periodMap);
                }
                temp++;
            }
        }
        // Runs once after all batches, so the errors from every batch are written together.
        logService.batchSave();
    }

    /**
     * Converts one batch with pushAndSave and a conversion report, logs failures, and then
     * post-processes whichever target bills were created.
     */
    private void pushbusinesslist(ArrayList<Object> idlists, DynamicObject period, String taskNumber, String sourceBillKey, String targetBillKey, Map<String, DynamicObject> periodMap) {
        List<ListSelectedRow> selectedRows = new ArrayList<ListSelectedRow>(idlists.size());
        for (int i = 0; i < idlists.size(); i++) {
            ListSelectedRow selectedRow = new ListSelectedRow(idlists.get(i));
            selectedRows.add(selectedRow);
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceBillKey);
        pushArgs.setTargetEntityNumber(targetBillKey);
        //单据转换报告
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);
        // A failed result is logged at two levels: the overall message with an empty bill number,
        // then each failed source bill's number and reason.
        if (!pushResult.isSuccess()){
            String errMessage = pushResult.getMessage();
            if (!StringUtils.isEmpty(errMessage)) {
                logService.addErrorLog4Pull(targetBillKey,"", errMessage );
            }
            String billMessage = "";
            for(SourceBillReport billReport: pushResult.getBillReports()){
                if(!billReport.isSuccess()){
                    //报错处理
                    billMessage = billReport.getFailMessage();
                    logService.addErrorLog4Pull( targetBillKey,billReport.getBillNo(), billMessage);
                }
            }
        }
        // Target ids are read even after a failure, so bills created for the successful part of a
        // batch are still processed.
        List<Object> successPkIds = Arrays.asList(pushResult.getTargetBillIds().toArray());
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType( targetBillKey );
        try{
            if ( !successPkIds.isEmpty() ){
                DynamicObject[] targetBills = BusinessDataServiceHelper.load(successPkIds.toArray(), targetMainType );
                for (DynamicObject bill : targetBills) {
                    // yrpg_year and yrpg_month are parsed to ints, so a month stored as 05 becomes
                    // 5 and matches the key built from periodnumber 5; a combination absent from
                    // periodMap sets the period to null.
                    int year = Integer.valueOf(bill.getString("yrpg_year"));
                    int month = Integer.valueOf(bill.getString("yrpg_month"));
                    bill.set("yrpg_period", periodMap.get(String.valueOf(year) + '_' + String.valueOf(month)));
                }
                // The period is saved before the executors run, and price-setting matching runs
                // before rewrite-rule matching on the same array.
                SaveServiceHelper.save(targetBills);
                //为单据匹配价格方案
                MatchPriceSettingExecutor matchPriceSettingExecutor = new MatchPriceSettingExecutor();
                matchPriceSettingExecutor.execute(targetBills, period);
                //为单据匹配政策规则
                MatchRewriteRuleExecutor matchRewriteRuleExecutor = new MatchRewriteRuleExecutor();
                matchRewriteRuleExecutor.execute(targetBills);

            }
        }catch (Exception e){
            // Any exception in post-processing is logged with the task number in the bill-number
            // slot and does not stop later batches.
            logService.addErrorLog4Pull(targetBillKey, taskNumber, e.getLocalizedMessage() );
            log.error(e);

        }
    }


}
