/*
 * Rebuilds, for one accounting period, a copy of business-list bills. It clears two tables, then
 * pushes invoice-account bills and finished sell-flow bills through conversion into the
 * yrpg_exp_businesslis_copy entity and saves them. The scheduled execute call first resolves the
 * period and its begin and end dates into fields, and only then runs the pull, so
 * getLXBusinessList depends on getPeriodDate having filled period, beginDate and endDate. Invoice
 * bills are selected per date sub-range and sell-flow bills by the period's year and month, and
 * both are pushed in batches of at most 10000 ids. Sell-flow errors are collected in a shared
 * LogService and written by batchSave, while invoice push errors only go to the class logger.
 */
package yrpg.slm.exp.task.primaryDataTasks;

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
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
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
import yrpg.slm.exp.common.CommonUtils;
import yrpg.slm.exp.common.DateUtils;
import yrpg.slm.exp.plugin.other.FlowPullToolPlugin;

/**
 * Instance fields carry the resolved period from getPeriodDate to the pull and push methods that
 * read it.
 */
public class PrimaryDataBillCopyTask extends AbstractTask implements Plugin {

    private static final Log log = LogFactory.getLog(PrimaryDataBillCopyTask.class);
    /**
     * Collects pull error entries from pushSSToBusinesslist; they are persisted only when
     * batchSave runs at the end of getLXBusinessList or in its catch block.
     */
    private LogService logService=new LogService();
    /**
     * Bounds of the period being processed, set by getPeriodDate; null until execute has run it.
     */
    private Date beginDate=null;
    private Date endDate =null;
    private DynamicObject period =null;
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // Must run before getLXBusinessList, which reads period, beginDate and endDate and would
        // fail with a NullPointerException if they were still null.
        getPeriodDate(map);
        getLXBusinessList();
    }
    private void getLXBusinessList(){
        try{
            // Period year and number are read up front and later compared as strings against the
            // year and month fields of the sell-flow entity.
            int year=period.getInt("periodyear");
            int month=period.getInt("periodnumber");
            // Both copy tables are emptied before anything is pulled, so each run starts from
            // empty tables rather than adding to the last run's rows.
            excuteSql();
            FlowPullToolPlugin.flowPull(beginDate,endDate,period,null,"yrpg_exp_businesslis_copy");
            String divideDay=System.getProperty("yrpg.exp.businesslistdivideday","10");
            int day=Integer.parseInt(divideDay);
            // The period is split into sub-ranges of about "day" days, the value from a system
            // property with default 10, so each invoice query and push stays smaller. A
            // non-numeric property value throws here and ends the run through the catch below.
            List<Date[]> dates=DateUtils.splitDate(beginDate, endDate,day);
            // Each sub-range is queried and pushed on its own; an exception in one range skips the
            // later ranges and the sell-flow step.
            for (int i = 0; i < dates.size(); i++) {
                Date newstartdate=dates.get(i)[0];
                Date newenddate=dates.get(i)[1];
                excuteBotp(newstartdate,newenddate);
            }
            //推送
            QFilter yearQf=new QFilter("year","=",String.valueOf(year));
            QFilter monthQf=new QFilter("month","=",String.valueOf(month));
            QFilter sourceQf=new QFilter("data_source","in",new String[]{"1","2"});
            // Only sell flows of data source 1 or 2 in the processed year and month are selected;
            // just their ids are loaded because the conversion reads the source bills itself.
            DynamicObject[] infos = BusinessDataServiceHelper.load("rm_mkt_finish_sell_flow", "id",
                    new QFilter[]{yearQf,monthQf,sourceQf});
            List<Long> idlists=Arrays.stream(infos).map(x->x.getLong("id")).collect(Collectors.toList());
            int number=10000;
            // Ids are pushed in slices of at most 10000: with 25000 ids the loop pushes 0 to
            // 10000, 10000 to 20000, then the remaining 20000 to 25000. Exactly 10000 ids take the
            // single-call branch, and an empty list pushes nothing.
            if(idlists.size()<=number&&idlists.size()>0){
                pushSSToBusinesslist(idlists,period,"销售日报拉取流向申诉单");
            }else if(idlists.size()>number){
                for(int i=0;i<idlists.size();i+=number){
                    if(idlists.size()-i>number){
                        // subList gives a view backed by idlists; idlists is not modified during
                        // the loop, so each view stays valid.
                        List<Long> newidlists=idlists.subList(i,i+number);
                        pushSSToBusinesslist(newidlists,period,"销售日报拉取流向申诉单");
                    }else{
                        if(idlists.size()>i){
                            List<Long> newidlists=idlists.subList(i,idlists.size());
                            pushSSToBusinesslist(newidlists,period,"销售日报拉取流向申诉单");
                        }
                    }
                }
            }
            // Called on both the normal path and in the catch, so errors collected before a
            // failure are still written.
            logService.batchSave();
        }catch (Exception e){
            log.error(e.getMessage());
            e.printStackTrace();
            logService.batchSave();
            // Wrapping and rethrowing after the log flush lets the failure propagate out of
            // execute.
            throw new RuntimeException(e);}
    }
    private void getPeriodDate(Map<String, Object> map)  {
        // The first period type numbered YXQJ supplies the type id; if none exists, indexing the
        // empty array throws.
        DynamicObject[] periodtype=BusinessDataServiceHelper.load("bd_period_type","id,number", new QFilter[]{new QFilter("number", "=", "YXQJ")});
        long periodtypeid=periodtype[0].getLong("id");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A nowDate parameter in yyyy-MM-dd HH:mm:ss form selects the period containing that
        // moment. A non-string value fails the cast, and an unparsable one is rethrown as a
        // RuntimeException.
        Object nowDateObject = map.get("nowDate");
        if (nowDateObject != null) {
            Date nowDate = null;
            try {
                nowDate = sdf.parse((String) nowDateObject);
                this.period=CommonUtils.getPeriodByDate(nowDate,null,periodtypeid);
                this.beginDate=period.getDate("beginDate");
                this.endDate=period.getDate("enddate");
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }

        } else {
            // Without nowDate, the period containing today is looked up only to step back one
            // period, so the task processes the previous month.
            Date nowDate=new Date();
            DynamicObject periodByDate = CommonUtils.getPeriodByDate(nowDate,null,periodtypeid);
            QFilter qFilterDate1 = new QFilter("id", "=", periodByDate.getPkValue());
            QFilter qFilterDate2=new QFilter("periodtype.number", "=", "YXQJ");
            DataSet dataSetDate = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "periodyear,periodnumber",
                    new QFilter[] {qFilterDate1,qFilterDate2}, null);
            Iterator<Row> iterator = dataSetDate.iterator();
            // 使用本月数据取上个月数据并更新
            Row next = iterator.next();
            Object periodyear = next.get("periodyear");
            Integer periodnumber= Integer.parseInt(next.get("periodnumber").toString());;
            dataSetDate.close();
            // Rollover example: period 1 of year Y becomes period 12 of year Y-1; any other number
            // n becomes n-1 in the same year.
            if(periodnumber==1){
                periodyear= Integer.parseInt(periodyear.toString())-1;
                periodnumber=12;
            }else{
                periodnumber=periodnumber-1;
            }
            // The previous period is looked up by year and number together with the YXQJ type
            // filter reused from the first query.
            QFilter qFilterDate3 = new QFilter("periodyear", "=", periodyear);
            QFilter qFilterDate4 = new QFilter("periodnumber", "=", periodnumber);
            DataSet dataSetDate1 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "id,beginDate,enddate",
                    new QFilter[] {qFilterDate2,qFilterDate3,qFilterDate4}, null);
            Iterator<Row> iterator1 = dataSetDate1.iterator();
            Row next1 = iterator1.next();
                beginDate=next1.getDate("beginDate");
                endDate=next1.getDate("enddate");
            dataSetDate1.close();
            // period is fetched again from the previous period's begin date, so the period object
            // and the date bounds come from the same period.
            period=CommonUtils.getPeriodByDate(beginDate,null,periodtypeid);
        }
    }
    private void excuteSql(){
    // Truncation removes every row of both tables, whatever period they belong to.
    String sql1 =String.format("/*dialect*/truncate table tk_yrpg_businesslist_copy;");
        DB.execute(DBRoute.of("slm"), sql1);
        String sql3 =String.format("/*dialect*/truncate table tk_yrpg_exp_accountbill_c;");
        DB.execute(DBRoute.of("slm"), sql3);

    }
    /**
     * Selects invoice-account bills with order type SO and customer segment 1 whose bill date lies
     * within the inclusive range. It then pushes their ids in slices of at most 10000, with the
     * same slicing as getLXBusinessList.
     */
    private void excuteBotp(Date startdate,Date enddate){
        QFilter orderType=new QFilter("yrpg_ordertype","=","SO");
        QFilter customer=new QFilter("yrpg_customer_seg","=","1");
        QFilter start=new QFilter("yrpg_billdate",">=",startdate);
        QFilter end=new QFilter("yrpg_billdate","<=",enddate);
        DynamicObject[] infos = BusinessDataServiceHelper.load("yrpg_invoice_account", "id",
                new QFilter[]{orderType,customer,start,end});
        ArrayList<Object> idlists=new ArrayList<>();
        for (DynamicObject flowbusinessinfo : infos) {
            Object id=flowbusinessinfo.get("id");
            idlists.add(id);
        }
        int number=10000;

        if(idlists.size()<=number&&idlists.size()>0){
            pushbusinesslist(idlists);
        }else if(idlists.size()>number){
            for(int i=0;i<idlists.size();i+=number){
                if(idlists.size()-i>number){
                    // Slices are copied into new ArrayLists because pushbusinesslist takes an
                    // ArrayList, which a subList view is not.
                    ArrayList<Object> newidlists= new ArrayList<>(idlists.subList(i,i+number));
                    pushbusinesslist(newidlists);
                }else{
                    if(idlists.size()>i){
                        ArrayList<Object> newidlists= new ArrayList<>(idlists.subList(i,idlists.size()));
                        pushbusinesslist(newidlists);
                    }
                }
            }
        }
    }
    /**
     * Converts the given invoice-account ids into yrpg_exp_businesslis_copy bills and saves them.
     * Push and save failures are only written to the class logger, not to logService, and none of
     * them is thrown.
     */
    private void pushbusinesslist(ArrayList<Object> idlists) {    //1 选择主数据ID，调用 Selected对象
        List<ListSelectedRow> selectedRows = new ArrayList<>(idlists.size());
        for (int i = 0; i < idlists.size(); i++) {
            ListSelectedRow selectedRow = new ListSelectedRow(idlists.get(i));
            selectedRows.add(selectedRow);
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("yrpg_invoice_account");
        String targetCode = "yrpg_exp_businesslis_copy";
        pushArgs.setTargetEntityNumber(targetCode);
        // The conversion report is requested so that per-source-bill failures can be read from
        // getBillReports below.
        pushArgs.setBuildConvReport(true);
        //最后一个上级单据调用 Selected对象,如果上级单据分录的话要把上级单据的ID传入
        pushArgs.setSelectedRows(selectedRows);
        //2 调用下推服务，传入上下单据信息，执行下推操作, 返回下推结果信息对象，包含成数据
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        if (!pushResult.isSuccess()) {
            // 拿到整单的错误信息
            String errMessage = pushResult.getMessage();
            if(!StringUtils.isEmpty(errMessage)){
                log.error(errMessage);
            }
            String billMessage = "";
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    // 拿到指定单据编码的错误信息
                    billMessage = billReport.getFailMessage();
                    log.error(billMessage);
                }
            }
        }
        // 3 加载下推生成的目标单据
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetCode);
        // Whatever target bills the push produced are loaded even when it reported failures, so
        // bills converted from the sources that succeeded are still saved. Referenced data is
        // filled through BusinessDataReader.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                BusinessDataReader.loadRefence(objs, dType);
            }
        }, targetMainType);
        //4\调用保存服务 保存上推生成的单据

        OperateOption saveOption = OperateOption.create();
        // These four options make the save ignore warnings and interactive prompts and skip the
        // right and data-permission checks.
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("ishasright", String.valueOf(true));
        saveOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
        OperationResult saveResult = SaveServiceHelper.saveOperate(targetCode, targetBillObjs.toArray(new DynamicObject[0]), saveOption);
        // The id-to-bill map lets each save error, keyed by primary key, be reported with its bill
        // number; a key missing from the map gives an empty bill number.
        Map<Long, DynamicObject> billMap = new HashMap<>();
        for (DynamicObject bill : targetBillObjs) {
            billMap.put(bill.getLong("id"), bill);
        }
        if (!saveResult.isSuccess()) {
            String errMessage = saveResult.getMessage();
            if(!StringUtils.isEmpty(errMessage)){
                log.error(errMessage);

            }
            String detailMessage = "";
            for (IOperateInfo errInfo : saveResult.getAllErrorOrValidateInfo()) {
                detailMessage = errInfo.getMessage();
                // 拿到指定单据的错误信息
                DynamicObject bill = billMap.get((Long)errInfo.getPkValue());
                String billNum = "";
                if(bill !=null){
                    billNum = bill.getString("billno");
                }
                log.error(billNum+"--------"+detailMessage);
            }
        }
    }
    /**
     * Follows the same push-and-save flow as pushbusinesslist, starting from sell-flow bills, but
     * differs in three ways. Errors go to logService under the target code, each target bill gets
     * the period before saving, and saved bills are then matched against price settings and
     * write-off rules.
     */
    private void pushSSToBusinesslist(List<Long> idlists,DynamicObject period,String taskNumber) {    //1 选择主数据ID，调用 Selected对象
        List<ListSelectedRow> selectedRows = new ArrayList<>(idlists.size());
        for (int i = 0; i < idlists.size(); i++) {
            ListSelectedRow selectedRow = new ListSelectedRow(idlists.get(i));
            selectedRows.add(selectedRow);
        }
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("rm_mkt_finish_sell_flow");
        String targetCode = "yrpg_exp_businesslis_copy";
        pushArgs.setTargetEntityNumber(targetCode);
        pushArgs.setBuildConvReport(true);
        //最后一个上级单据调用 Selected对象,如果上级单据分录的话要把上级单据的ID传入
        pushArgs.setSelectedRows(selectedRows);
        //2 调用下推服务，传入上下单据信息，执行下推操作, 返回下推结果信息对象，包含成数据
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        if (!pushResult.isSuccess()) {
            // 拿到整单的错误信息
            String errMessage = pushResult.getMessage();
            if(!StringUtils.isEmpty(errMessage)){
                // A whole-push error is logged with an empty bill number, while per-bill failures
                // in the loop below carry the source bill number.
                logService.addErrorLog4Pull(targetCode, "", errMessage);
            }
            String billMessage = "";
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    // 拿到指定单据编码的错误信息
                    billMessage = billReport.getFailMessage();
                    logService.addErrorLog4Pull(targetCode, billReport.getBillNo(), billMessage);
                }
            }
        }
        // 3 加载下推生成的目标单据
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetCode);
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                BusinessDataReader.loadRefence(objs, dType);
            }
        }, targetMainType);
        //4\调用保存服务 保存上推生成的单据

        OperateOption saveOption = OperateOption.create();
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("ishasright", String.valueOf(true));
        saveOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
        // The array holds the same objects as targetBillObjs, so setting the period here also
        // changes the bills that are later saved from the list.
        DynamicObject[] bills =targetBillObjs.toArray(new DynamicObject[0]);
        for (DynamicObject bill : bills) {
//给目标单设置期间
            bill.set("yrpg_period", period);
        }
        OperationResult saveResult = SaveServiceHelper.saveOperate(targetCode, targetBillObjs.toArray(new DynamicObject[0]), saveOption);
        Map<Long, DynamicObject> billMap = new HashMap<>();
        for (DynamicObject bill : targetBillObjs) {
            billMap.put(bill.getLong("id"), bill);
        }
        if (!saveResult.isSuccess()) {
            String errMessage = saveResult.getMessage();
            if(!StringUtils.isEmpty(errMessage)){
                // For a whole-save message, the task label is logged in the place of a bill
                // number.
                logService.addErrorLog4Pull(targetCode, taskNumber, errMessage);

            }
            String detailMessage = "";
            for (IOperateInfo errInfo : saveResult.getAllErrorOrValidateInfo()) {
                detailMessage = errInfo.getMessage();
                // 拿到指定单据的错误信息
                DynamicObject bill = billMap.get((Long)errInfo.getPkValue());
                String billNum = "";
                if(bill !=null){
                    billNum = bill.getString("billno");
                }
                logService.addErrorLog4Pull(targetCode, billNum, detailMessage);
            }
        }
        // 匹配价格设置、核销规则及平均单价
        List<Object> successPkIds = saveResult.getSuccessPkIds();
        try {
            if (!successPkIds.isEmpty()) {
                DynamicObject[] targetBills = BusinessDataServiceHelper.load(successPkIds.toArray(), targetMainType);
                // Price settings are matched for the period first, then write-off rules, then
                // average price, all on the same loaded array.
                new MatchPriceSettingExecutor().execute(targetBills, period);
                new MatchRewriteRuleExecutor().execute(targetBills);
                new MatchRewriteRuleExecutor().matchAveragePrice(targetBills);
            }
        } catch (Exception e) {
            logService.addErrorLog4Pull(targetCode, taskNumber, e.getLocalizedMessage());
            log.error(e);
        }
    }
}
