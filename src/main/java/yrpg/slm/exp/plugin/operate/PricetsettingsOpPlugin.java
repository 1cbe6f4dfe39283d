/*
 * Operation plugin for the price-setting bill that, before each operation's transaction, stamps
 * the bill's detail rows according to the operation key. onPreparePropertys declares the header
 * and entry fields that beforeExecuteOperationTransaction reads or writes, so they are loaded on
 * the bills it receives. On submit, audit, checkaudit and nextaudit, every entry gets a fixed
 * yrpg_pricestatus code, and audit and checkaudit also record the current user and time. On save,
 * each entry gets a number built from the bill number and its row sequence, and the header's
 * mobile fields are copied from the first entry. Any other operation key leaves the bills
 * unchanged.
 */
package yrpg.slm.exp.plugin.operate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 价格设置单-操作插件
 */
public class PricetsettingsOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("billno");
        // The entry id and seq are listed with the other entry fields; seq is read on save to
        // build yrpg_tempnumber.
        e.getFieldKeys().add("entryentity.id");
        e.getFieldKeys().add("entryentity.seq");
        e.getFieldKeys().add("entryentity.yrpg_pricestatus");
        e.getFieldKeys().add("entryentity.yrpg_provinceorg");
        e.getFieldKeys().add("entryentity.yrpg_pricerank");
        e.getFieldKeys().add("entryentity.yrpg_startdate");
        e.getFieldKeys().add("entryentity.yrpg_enddate");
        e.getFieldKeys().add("entryentity.yrpg_tempnumber");
        e.getFieldKeys().add("entryentity.yrpg_entryauditor");
        e.getFieldKeys().add("entryentity.yrpg_entrychecker");
        e.getFieldKeys().add("entryentity.yrpg_checkdate");
        e.getFieldKeys().add("entryentity.yrpg_auditdate");
        e.getFieldKeys().add("entryentity.yrpg_entrycancel");//作废人
        e.getFieldKeys().add("entryentity.yrpg_canceldate");//作废日期
        e.getFieldKeys().add("yrpg_mobprovinceorg");//移动端总单省份
        e.getFieldKeys().add("yrpg_mobpricerank");//移动端总单级别
        e.getFieldKeys().add("yrpg_mobstartdate");//移动端总单有效开始日期
        e.getFieldKeys().add("yrpg_mobenddate");//移动端总单有效结束日期
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // The current user is loaded for every operation key, but only audit and checkaudit store
        // it, as a reference to the bos_user record.
        long currentUserId = UserServiceHelper.getCurrentUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(Long.valueOf(currentUserId), "bos_user");
        // 获取当前操作
        String operationKey = e.getOperationKey();
        // Submit only sets the status code; unlike checkaudit and nextaudit, this branch does not
        // call SaveServiceHelper.save itself.
        if ("submit".equals(operationKey)) {
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    entry.set("yrpg_pricestatus","P");
                }
            }
        }else if ("audit".equals(operationKey)){
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    // Audit also records the auditor and a timestamp; new Date() is evaluated per
                    // entry, so rows of one bill can differ by milliseconds.
                    entry.set("yrpg_pricestatus","Z");
                    entry.set("yrpg_entryauditor",user);
                    entry.set("yrpg_auditdate",new Date());
                }
            }
        }else if ("save".equals(operationKey)){
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill :bills) {
                String billno = bill.getString("billno");
                DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    int seq = entry.getInt("seq");
                    // For billno "PS001" and row seq 3, the temporary number becomes "PS001-3".
                    String tempnumber = billno +"-"+ String.valueOf(seq);
                    entry.set("yrpg_tempnumber",tempnumber);
                    //为移动端新增字段赋值
                    DynamicObject mobprovinceorg = entryentity.get(0).getDynamicObject("yrpg_provinceorg");
                    // If the first row has no province org, the code falls back to the
                    // bos_adminorg whose number is "CUORG"; if none is found, null is stored.
                    if (mobprovinceorg == null){
                        DynamicObject[] load = BusinessDataServiceHelper.load("bos_adminorg", "id,number", new QFilter[]{new QFilter("number", "=", "CUORG")});
                        if (load.length > 0){
                            mobprovinceorg = load[0];
                        }
                    }
                    bill.set("yrpg_mobprovinceorg",mobprovinceorg);

                    // The rank and both dates are copied as they are, including null.
                    DynamicObject mobpricerank = entryentity.get(0).getDynamicObject("yrpg_pricerank");
                    bill.set("yrpg_mobpricerank",mobpricerank);

                    Date mobstartdate = entryentity.get(0).getDate("yrpg_startdate");
                    bill.set("yrpg_mobstartdate",mobstartdate);

                    Date mobenddate = entryentity.get(0).getDate("yrpg_enddate");
                    bill.set("yrpg_mobenddate",mobenddate);

                }
            }
        }else if ("checkaudit".equals(operationKey)){
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    entry.set("yrpg_pricestatus","Y");
                    entry.set("yrpg_entrychecker",user);
                    entry.set("yrpg_checkdate",new Date());
                }
            }
            // Checkaudit saves the bills explicitly after setting status, checker and check date
            // on every entry.
            SaveServiceHelper.save(bills);
        }else if ("nextaudit".equals(operationKey)){
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    entry.set("yrpg_pricestatus","S");
                }
            }
            // Nextaudit sets the "S" code on every entry and saves the bills at once.
            SaveServiceHelper.save(bills);
        }
    }
}
