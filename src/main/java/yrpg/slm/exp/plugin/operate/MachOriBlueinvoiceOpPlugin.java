/*
 * Prices the original business expense of red invoice-account bills. Bills qualify when their
 * accounting date is before a fixed cutoff and their base quantity is negative. For each one, the
 * plugin looks for the audited, positive-quantity yrpg_invoice_account bill that has the same
 * original order number, row, type and company. It prorates that bill's marketing expense to the
 * red quantity. Bills with no match or several matches are logged through LogService and set an
 * error flag. The bills and the logs are saved in a new transaction, and after it ends the flag
 * raises a business exception.
 */
package yrpg.slm.exp.plugin.operate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.business.LogService;
import yrpg.slm.exp.common.CommonUtils;

public class MachOriBlueinvoiceOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    /**
     * Gathers error logs while the loop runs. batchSave writes them out.
     */
    private LogService logService;


    public MachOriBlueinvoiceOpPlugin(){
        super();
        this.logService = new LogService();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        String billEntityTypename = this.billEntityType.getName();
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(CommonUtils.getAllFieldSet(billEntityTypename));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Read only after the transaction block, so saved bills and logs commit before the
        // exception is thrown.
        Boolean error = false;
        // Runs in a transaction of its own. Any exception marks it for rollback and is rethrown,
        // so neither the bills nor the logs are kept.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                Calendar newDateTime = Calendar.getInstance();
                // Calendar months are zero-based. The cutoff is 25
                // December 2023, at 00:00:00 local time.
                newDateTime.set(2023, Calendar.DECEMBER, 25, 0, 0, 0);
                Date mrDate = newDateTime.getTime();
                DynamicObject[] bills = e.getDataEntities();
                // Only bills dated before the cutoff with base quantity below zero are priced. All
                // other bills pass through unchanged.
                Stream<DynamicObject> dynamicObjectStream = Arrays.stream(bills).filter(w -> w.getDate("yrpg_accounting_date").compareTo(mrDate) < 0)
                        .filter(w -> w.getBigDecimal("yrpg_base_qty").compareTo(new BigDecimal(0)) < 0);
                Iterator<DynamicObject> dynamicObjectIteratoriterator = dynamicObjectStream.iterator();
                while (dynamicObjectIteratoriterator.hasNext()) {
                    DynamicObject bill = dynamicObjectIteratoriterator.next();
                    String billno = bill.getString("billno");
                    // Makes the red quantity positive, so -3 becomes 3.
                    BigDecimal qty = bill.getBigDecimal("yrpg_base_qty").negate();
                    String yrpg_ordernumber_o = bill.getString("yrpg_ordernumber_o");
                    String yrpg_orderrownum_o = bill.getString("yrpg_orderrownum_o");
                    String yrpg_ordertype_o = bill.getString("yrpg_ordertype_o");
                    String yrpg_ordercompany_o = bill.getString("yrpg_ordercompany_o");
                    QFilter orifilter = new QFilter("yrpg_ordernumber", "=", yrpg_ordernumber_o);
                    orifilter.and("yrpg_orderrownum", "=", yrpg_orderrownum_o);
                    orifilter.and("yrpg_ordertype", "=", yrpg_ordertype_o);
                    orifilter.and("yrpg_ordercompany", "=", yrpg_ordercompany_o);
                    // Positive quantity and status C limit the match to audited original blue
                    // bills, which also keeps the divisor below above zero.
                    orifilter.and("yrpg_base_qty", ">", 0);
                    orifilter.and("billstatus", "=", "C");
                    DynamicObject[] oribills = BusinessDataServiceHelper
                            .load("yrpg_invoice_account",
                                    "yrpg_base_qty,yrpg_marketing_exp,yrpg_ordernumber_o,yrpg_orderrownum_o,yrpg_ordertype_o,yrpg_ordercompany_o",
                                    new QFilter[] { orifilter });
                    if(oribills.length > 0){
                        if(oribills.length==1){
                            BigDecimal marketing = oribills[0].getBigDecimal("yrpg_marketing_exp");
                            BigDecimal baseqty = oribills[0].getBigDecimal("yrpg_base_qty");
                            // Unit expense is rounded to 6 places HALF_UP. For example, marketing
                            // 100 over quantity 3 gives 33.333333, and 3 units give 99.999999.
                            BigDecimal price = marketing.divide(baseqty, 6, RoundingMode.HALF_UP);
                            bill.set("yrpg_origibusiness_exp",price.multiply(qty));
                        }else{
                            // A bill that matches several originals keeps its expense field unset,
                            // and the whole operation fails after the save.
                            error = true;
                            logService.addErrorLog4Ori("yrpg_invoice_account",billno,"根据原蓝票定单号、原蓝票定单行号、原蓝票定单类型、原蓝票定单公司，查找到多张业务清单，请检查数据!");
                        }
                    }else{
                        error = true;
                        logService.addErrorLog4Ori("yrpg_invoice_account",billno,"根据原蓝票定单号、原蓝票定单行号、原蓝票定单类型、原蓝票定单公司，查找不到业务清单，请检查数据!");
                    }
                }
                // Saves every operated bill, the unmatched and unfiltered ones included, and then
                // flushes the gathered logs.
                SaveServiceHelper.save(bills);
                logService.batchSave();
            } catch (Exception ex) {
                tx.markRollback();
                throw ex;
            }
        }
        if(error){
            throw new KDBizException(ResManager.loadKDString("存在业务清单匹配失败，请查看业务清单处理日志", "BusinessPriceMatchOpPlugin_0", "slm-exp"));
        }
    }
}
