/*
 * Scheduled task that rebuilds the daily business-list copy for the current marketing period. It
 * resolves the YXQJ period containing nowDate and empties the temporary tables. It then pulls flow
 * data into yrpg_exp_businesslis_copy and pushes invoice-account bills there through BOTP, one
 * date window at a time. Finish-sell-flow records of the period follow in batches of 10,000; each
 * generated bill gets the period, is saved, and goes through price and rewrite matching. Errors
 * from the flow pushes are buffered in a LogService and written once, at the end or on failure.
 */
package yrpg.slm.exp.task.saleDailyTasks;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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

public class SaleDailyRptSourceCopyTask extends AbstractTask implements Plugin {

    private static final Log log = LogFactory.getLog(SaleDailyRptSourceCopyTask.class);
    /**
     * Buffers error entries from pushSSToBusinesslist across every batch; nothing is written until
     * execute calls batchSave.
     */
    private LogService logService=new LogService();


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date nowDate = null;


            // An optional nowDate parameter in yyyy-MM-dd HH:mm:ss sets the end of the range;
            // without it the current time is used. A value that does not parse aborts the run
            // through the outer catch.
            if (map.get("nowDate") != null) {
                try {
                    nowDate = sdf.parse(((String) map.get("nowDate")));
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
            } else {
                nowDate = new Date();
            }

            DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type",
                    "id,number", new QFilter[]{new QFilter("number", "=", "YXQJ")});
            // A missing YXQJ period type throws here, before excuteSql has truncated anything.
            long periodtypeid =  periodtype[0].getLong("id");

            //--根据nowDate获取业务期间信息
            DynamicObject period =  CommonUtils.getPeriodByDate(nowDate, null, periodtypeid);
            Date beginDate = period.getDate("beginDate");

            // Kept for the flow-record filter below, which selects records of this period year and
            // number.
            int year = period.getInt("periodyear");
            int month = period.getInt("periodnumber");
            //清空数据临时表
            excuteSql();

            //新的业务表取数
            FlowPullToolPlugin.flowPull(beginDate, nowDate,period, null,"yrpg_exp_businesslis_copy");

            //当前时间段按间隔天数分割后分段下推
            String divideDay = System.getProperty("yrpg.exp.businesslistdivideday", "10");
            // Window length in days comes from the system property yrpg.exp.businesslistdivideday,
            // default 10. A non-numeric value throws NumberFormatException and fails the run.
            int day = Integer.parseInt(divideDay);
            // DateUtils.splitDate cuts beginDate..nowDate into windows of that many days, and each
            // window gets its own load and push of invoice bills.
            List<Date[]> dates  = DateUtils.splitDate(beginDate, nowDate, day );
            for (int i = 0; i < dates.size(); i++) {
                Date newstartdate = dates.get(i)[0];
                Date newenddate = dates.get(i) [1];
                excuteBotp(newstartdate,newenddate);
            }


            // Year and month are compared as string values; data_source is limited to 1 or 2.
            QFilter yearQf = new QFilter("year", "=", String.valueOf(year));
            QFilter monthQf = new QFilter("month", "=", String.valueOf(month));
            QFilter sourceQf = new QFilter("data_source", "in", new String[]{"1" ,"2"});
            DynamicObject[] infos = BusinessDataServiceHelper.load("rm_mkt_finish_sell_flow",
                    "id", new QFilter[]{yearQf,monthQf,sourceQf});
            List<Long> idlists = Arrays.stream(infos).map(x->x.getLong("id"))
                    .collect(Collectors.toList());

            // Batch size for the pushes. For example, 25,000 ids give sublists 0–9,999 and
            // 10,000–19,999 from the first branch, and 20,000–24,999 from the else branch. Exactly
            // 20,000 ids give 0–9,999, then 10,000–19,999 through the else branch.
            int number = 10000;

            // With no ids neither branch runs and nothing is pushed; one to 10,000 ids go in a
            // single call.
            if (idlists.size() <= number && idlists.size() > 0) {
                pushSSToBusinesslist(idlists, period, "销售日报拉取流向申诉单");
            }
            else if(idlists.size() > number)
            {
                // The subList slices are passed on as views of idlists, which is not changed while
                // they are in use.
                for (int i = 0; i < idlists.size(); i += number) {
                    if (idlists.size() - i > number)
                    {
                        // 截取一万一次处理
                        List<Long> newidlists = idlists.subList(i, i + number);// 获取现有的id集合
                        // 推单
                        pushSSToBusinesslist(newidlists, period, "销售日报拉取流向申诉单");
                    }
                    else if(idlists.size() > i)
                    {
                        // 不足一万，把剩余的都处理
                        List<Long> newidlists = idlists.subList(i, idlists.size());// 获取现有的id集合
                        // 推单
                        pushSSToBusinesslist(newidlists, period, "销售日报拉取流向申诉单");
                    }
                }
            }
            // Writes the buffered error entries after all pushes finish.
            logService.batchSave();
        } catch (Exception e) {
            log.error(e.getMessage());
            e.printStackTrace();
            // Also writes the entries gathered before the failure, so they are kept when the run
            // is rethrown as failed.
            logService.batchSave();
            throw new RuntimeException(e);
        }
    }

    /**
     * Truncates the business-list copy table. Then it deletes every tk_yrpg_exp_accountbill_c row
     * whose bill type is not yrpg_exp_accountbill_copy_FP, leaving only that type's rows.
     * SaleKpDailyRptSourceCalTask deletes the other set, the rows of that type.
     */
    private void excuteSql() {
        //业务清单临时表，初始化
        String sql1 = String.format("/*dialect*/truncate table tk_yrpg_businesslist_copy;");
        DB.execute(DBRoute.of("slm"), sql1);

        // The id of this bill type is joined into the DELETE statement as a literal value.
        QFilter typeNumberQfilter = new QFilter("number", "=", "yrpg_exp_accountbill_copy_FP");
        DynamicObject billType = BusinessDataServiceHelper.loadSingle("bos_billtype",
                "id", new QFilter[]{typeNumberQfilter});
        Object fid = billType.get("id");
        String sql3 = String.format("/*dialect*/DELETE FROM tk_yrpg_exp_accountbill_c WHERE fk_yrpg_billtype != "+fid+";");
        DB.execute(DBRoute.of("slm"), sql3);
    }

    /**
     * Loads invoice-account bills with order type SO, customer segment 1 and a bill date between
     * startdate and enddate, both ends inclusive. It pushes them to the business-list copy in
     * batches of 10,000, sliced the same way as in execute.
     */
    private void excuteBotp(Date startdate, Date enddate) {

        QFilter orderType = new QFilter("yrpg_ordertype", "=", "SO");
        QFilter customer = new QFilter("yrpg_customer_seg", "=", "1");
        QFilter start = new QFilter("yrpg_billdate", ">=", startdate);
        QFilter end = new QFilter("yrpg_billdate", "<=", enddate);

        DynamicObject[] infos = BusinessDataServiceHelper.load("yrpg_invoice_account", "id",
                new QFilter[]{orderType, customer, start, end});
        ArrayList<Object> idlists = new ArrayList();

        for (DynamicObject flowbusinessinfo : infos) {
            Object id = flowbusinessinfo.get("id");
            idlists.add(id);
        }
        int number = 10000;

        if (idlists.size() <= number && idlists.size() > 0) {
            // 批量推单
            pushbusinesslist(idlists);
        }
        else if(idlists.size() > number)
        {
            // Each slice is copied into a new ArrayList because pushbusinesslist takes an
            // ArrayList and subList returns a List view.
            for (int i = 0; i < idlists.size(); i += number) {
                if (idlists.size() - i > number)
                {
                    // 截取一万一次处理
                    ArrayList<Object> newidlists = new ArrayList<>(idlists.subList(i, i + number));// 获取现有的id集合
                    // 推单
                    pushbusinesslist(newidlists);
                }
                else if(idlists.size() > i)
                {
                    // 不足一万，把剩余的都处理
                    ArrayList<Object> newidlists = new ArrayList<>(idlists.subList(i, idlists.size()));// 获取现有的id集合
                    // 推单
                    pushbusinesslist(newidlists);
                }
            }
        }
    }

    /**
     * Converts the given invoice bills to yrpg_exp_businesslis_copy through BOTP, loads the
     * generated objects with their references and saves them. Errors from the push and the save go
     * only to the task log, not to logService, and never stop later batches.
     */
    private void pushbusinesslist(ArrayList<Object> idlists) {
        // Each id becomes one selected source row for the push.
        List<ListSelectedRow> selectedRows = new ArrayList(idlists.size());
        for (int i = 0; i < idlists.size(); i++) {
            ListSelectedRow selectedRow = new ListSelectedRow(idlists.get(i));
            selectedRows.add(selectedRow);
        }

        PushArgs pushArgs = new PushArgs();
        //设置下推源单标识
        pushArgs.setSourceEntityNumber("yrpg_invoice_account");
        //设置下推目标单据标识
        final String targetCode = "yrpg_exp_businesslis_copy";
        pushArgs.setTargetEntityNumber(targetCode);
        // The conversion report supplies per-bill results, which are read through getBillReports
        // when the push fails.
        pushArgs.setBuildConvReport(true);
        //设置下推的单据列表
        pushArgs.setSelectedRows(selectedRows);

        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);

        // A failed push does not return early; whatever targets it produced are still loaded and
        // saved below.
        if (!pushResult.isSuccess()) {
            String errMessage = pushResult.getMessage();
            // The overall push message is logged here, then each failed bill report below.
            if (!StringUtils.isEmpty(errMessage)) {
                log.error(errMessage);
            }
            String billMessage = "";
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    billMessage = billReport.getFailMessage();
                    log.error(billMessage);
                }
            }
        }
        //报表明细单据
        final MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetCode);
        // BusinessDataReader.loadRefence fills the reference fields of the generated objects
        // before they are saved.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                BusinessDataReader.loadRefence(objs, dType);
            }
        }, targetMainType);
        // Save options that skip warnings, interactive prompts and the data permission check.
        OperateOption saveOption = OperateOption.create();

        //是否需要忽略提示
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        //是否需要忽略互动提示
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("ishasright", String.valueOf(true));
        saveOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));//跳过数据权限校验

        //保存单据并服务端调用插件执行保存
        OperationResult saveResult = SaveServiceHelper.saveOperate(targetCode, targetBillObjs.toArray(new DynamicObject[]{}), saveOption);

        // Maps new bill ids to objects, so save errors reported by primary key can be logged with
        // the bill number. A key not in the map is logged with an empty number.
        Map<Long, DynamicObject> billMap = new HashMap();
        for (DynamicObject bill : targetBillObjs) {
            billMap.put(bill.getLong("id"), bill);
        }
        if (!saveResult.isSuccess()) {
            String errMessage = saveResult.getMessage();
            if (!StringUtils.isEmpty(errMessage)) {
                log.error(errMessage);
            }
            String detailMessage = "";
            for (IOperateInfo errInfo : saveResult.getAllErrorOrValidateInfo()) {
                detailMessage = errInfo.getMessage();
                DynamicObject bill = billMap.get(((Long) errInfo.getPkValue()));
                String billNum = "";
                if (bill != null) {
                    billNum = bill.getString("billno");
                }
                log.error(billNum + "--------" + detailMessage);
            }
        }
    }



    /**
     * Runs the same push-and-save steps for finish-sell-flow records, with three differences. Each
     * generated bill gets yrpg_period set to the period before saving. Errors go to logService,
     * tagged with the target code and a bill number or taskNumber. The bills that saved are then
     * reloaded and run through price and rewrite-rule matching.
     */
    private void pushSSToBusinesslist(List<Long> idlists, DynamicObject period, String taskNumber) {
        List<ListSelectedRow> selectedRows = new ArrayList(idlists.size());
        for (int i = 0; i < idlists.size(); i++) {
            ListSelectedRow selectedRow = new ListSelectedRow(idlists.get(i));
            selectedRows.add(selectedRow);
        }

        PushArgs pushArgs = new PushArgs();
        //设置下推源单标识
        pushArgs.setSourceEntityNumber("rm_mkt_finish_sell_flow");
        //设置下推目标单据标识
        final String targetCode = "yrpg_exp_businesslis_copy";
        pushArgs.setTargetEntityNumber(targetCode);

        //生成转换报告（转换明细）：true
        pushArgs.setBuildConvReport(true);
        //设置下推的单据列表
        pushArgs.setSelectedRows(selectedRows);

        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);

        if (!pushResult.isSuccess()) {
            String errMessage = pushResult.getMessage();
            if (!StringUtils.isEmpty(errMessage)) {
                // The overall push message belongs to no single bill, so an empty bill number is
                // passed.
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
        //报表明细单据
        final MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetCode);
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                BusinessDataReader.loadRefence(objs, dType);
            }
        }, targetMainType);
        OperateOption saveOption = OperateOption.create();

        //是否需要忽略提示
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        //是否需要忽略互动提示
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("ishasright", String.valueOf(true));
        saveOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));//跳过数据权限校验

        // toArray copies the references, so setting the period on these elements changes the
        // objects that are saved next.
        DynamicObject[] bills = targetBillObjs.toArray(new DynamicObject[0]);
        for (DynamicObject bill : bills) {
            bill.set("yrpg_period", period);
        }

        //保存单据并服务端调用插件执行保存
        OperationResult saveResult = SaveServiceHelper.saveOperate(targetCode, targetBillObjs.toArray(new DynamicObject[]{}), saveOption);

        // Lets save errors keyed by primary key be logged with their bill number.
        Map<Long, DynamicObject> billMap = new HashMap();
        for (DynamicObject bill : targetBillObjs) {
            billMap.put(bill.getLong("id"), bill);
        }
        if (!saveResult.isSuccess()) {
            String errMessage = saveResult.getMessage();
            if (!StringUtils.isEmpty(errMessage)) {
                // The overall save message is tagged with taskNumber, not a bill number.
                logService.addErrorLog4Pull(targetCode, taskNumber, errMessage);
            }
            String detailMessage = "";
            for (IOperateInfo errInfo : saveResult.getAllErrorOrValidateInfo()) {
                detailMessage = errInfo.getMessage();
                DynamicObject bill = billMap.get(((Long) errInfo.getPkValue()));
                String billNum = "";
                if (bill != null) {
                    billNum = bill.getString("billno");
                }
                logService.addErrorLog4Pull(targetCode, billNum, detailMessage);
            }
        }
        // Only bills that saved are matched; bills that failed to save skip the matching steps.
        List<Object> successPkIds = saveResult.getSuccessPkIds();
        try {
            if (!successPkIds.isEmpty()) {

                DynamicObject[] targetBills = BusinessDataServiceHelper.load(successPkIds.toArray(), targetMainType);
                // Runs on the reloaded array in this order: price settings for the period, then
                // rewrite rules, then average price.
                new MatchPriceSettingExecutor().execute(targetBills, period);

                new MatchRewriteRuleExecutor().execute(targetBills);
                new MatchRewriteRuleExecutor().matchAveragePrice(targetBills);
            }
        } catch (Exception e) {
            // A matching failure is logged and swallowed, so later batches still run and execute
            // does not fail on it.
            logService.addErrorLog4Pull(targetCode, taskNumber, e.getLocalizedMessage());
            log.error(e);
        }
    }
}
