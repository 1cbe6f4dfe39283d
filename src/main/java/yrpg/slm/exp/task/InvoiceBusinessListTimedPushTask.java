/*
 * Scheduled task that pushes recent invoice-account bills into daily sell-flow bills through one
 * fixed conversion rule. execute filters yrpg_invoice_account on customer segment 1, order type SO
 * and a bill date within the last 60 days, and autoPush converts every matching id in one call
 * with automatic save.
 */
package yrpg.slm.exp.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.sdk.plugin.Plugin;

public class InvoiceBusinessListTimedPushTask extends AbstractTask implements Plugin {
    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        QFilter customerFilter = new QFilter("yrpg_customer_seg", "=", "1");
        QFilter orderTypeFilter = new QFilter("yrpg_ordertype", "=", "SO");
        Date endDate = TimeServiceHelper.now();
        // The window is 60*24*60*60*1000 = 5,184,000,000 ms; the final multiplication by 1000L is
        // done in long, since that value exceeds the int maximum of about 2.147 billion.
        Date startDate = new Date(endDate.getTime() - 60*24*60*60*1000L);
        QFilter startDateFilter = new QFilter("yrpg_billdate", ">=", startDate);
        QFilter endDateFilter = new QFilter("yrpg_billdate", "<=", endDate);


        QFilter[] qFilters = new QFilter[]{customerFilter,orderTypeFilter,startDateFilter,endDateFilter};
        String ruleId = "2001550893954116608";
        String srcEntityName = "yrpg_invoice_account";//invoice
        String selectfields = "id";
        String tarEntityName = "rm_mkt_sell_flow_day";//flow

        ConvertOperationResult result = autoPush(ruleId,  srcEntityName, selectfields, qFilters, tarEntityName);
        if(result.isSuccess()){
        }
    }

    @Override
    public boolean isSupportReSchedule() {
        return super.isSupportReSchedule();
    }
    /**
     * Queries the source ids, wraps each as a selected row, and runs a single conversion with the
     * given rule, building a report and saving the targets automatically.
     */
    private static ConvertOperationResult autoPush(String ruleId, String srcEntityName, String selectfields, QFilter[] qFilters, String tarEntityName) {
        DataSet srcDataset  = QueryServiceHelper.queryDataSet(InvoiceBusinessListTimedPushTask.class.getName(), srcEntityName, selectfields, qFilters, null);
        // With no matching rows the dataset is closed and an empty ConvertOperationResult is
        // returned, so no conversion is attempted.
        if (srcDataset.isEmpty()) {
            srcDataset.close();
            return new ConvertOperationResult();
        }
        List<ListSelectedRow> selectedRows = new ArrayList();
        PushArgs pushArgs = new PushArgs();
        for (Row row : srcDataset) {
            ListSelectedRow selectedRow = new ListSelectedRow();
            // Each id is read as a long and set as the selected row's primary key.
            selectedRow.setPrimaryKeyValue(row.getLong("id"));//invoice的ID
            selectedRows.add(selectedRow);
        }
        // The dataset is closed only after all rows have been copied into selectedRows.
        srcDataset.close();
        pushArgs.setSourceEntityNumber(srcEntityName);
        pushArgs.setTargetEntityNumber(tarEntityName);
        pushArgs.setRuleId(ruleId);
        pushArgs.setSelectedRows(selectedRows);
        pushArgs.setBuildConvReport(true);
        pushArgs.setAutoSave(true);
        return ConvertServiceHelper.push(pushArgs);
    }
}
