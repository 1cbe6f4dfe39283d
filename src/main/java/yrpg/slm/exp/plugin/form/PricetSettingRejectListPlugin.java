/*
 * Handles the reject and cancel buttons on the price-setting list. Both read the selected rows,
 * deduplicate the bill ids and entry ids, load those bills and act only on the selected entries.
 * Reject moves entries with status S out of their bill into a cloned new bill marked X, saves
 * both, then deletes bills left without entries. Cancel marks Y or X entries as F with the current
 * user and time, and refuses entries already used in accounting. Each click ends with a list
 * refresh, and afterDoOperation also refreshes the grid after the audit and reject operations.
 */
package yrpg.slm.exp.plugin.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

public class PricetSettingRejectListPlugin extends AbstractListPlugin implements Plugin {
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();//取到按钮标识
        //取到当前登录用户id
        long currentUserId = UserServiceHelper.getCurrentUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(currentUserId, "bos_user");
        //取驳回按钮点击事件
        if ("yrpg_reject".equals(itemKey)) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            ArrayList idsList = new ArrayList();
            ArrayList entryidsList = new ArrayList();
            HashMap idsMap = new HashMap();
            ListSelectedRowCollection rs = billList.getSelectedRows();
            // Selecting several entries of one bill repeats its id. For example, three entries of
            // bill A and one of bill B give ids [A, A, A, B], which are reduced below to [A, B].
            // Entry ids from all bills share one list.
            for (ListSelectedRow listSelectedRow : rs) {
                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();//获取主表主键id
                Object entrypk = listSelectedRow.getEntryPrimaryKeyValue();//获取分录主键id
                idsList.add(primaryKeyValue);
                entryidsList.add(entrypk);
                idsMap.put(primaryKeyValue, entryidsList);
            }
            idsList = (ArrayList) idsList.stream().distinct().collect(Collectors.toList());//去重后的表单主键id
            entryidsList = (ArrayList) entryidsList.stream().distinct().collect(Collectors.toList());//去重后的表单分录主键id
            // An empty selection only shows a tip; the refresh after this block still runs.
            if (idsList.size() > 0) {
                DynamicObject[] oldpricebills = new DynamicObject[idsList.size()];
                DynamicObject[] saveNewPriceInfos = new DynamicObject[idsList.size()];
                ArrayList nameList = new ArrayList<>();
                for (int i = 0; i < idsList.size(); i++) {
                    ArrayList seqList = new ArrayList<>();
                    // Each bill is loaded in full, since its whole entry set is cloned and
                    // rewritten below.
                    DynamicObject pricebills = BusinessDataServiceHelper.loadSingle(idsList.get(i), "yrpg_exp_pricetsettings");//获取表单
                    DynamicObjectCollection pricebillentryentity = pricebills.getDynamicObjectCollection("entryentity");//获取表单分录
                    for (DynamicObject pricebillentry : pricebillentryentity) {
                        // The entry ids come from every selected bill, but only this bill's
                        // entries can match. Of those, only entries in status S are collected, by
                        // seq, so other selected entries are left alone.
                        if (entryidsList.contains(pricebillentry.get("id"))) {
                            String pricestatus = pricebillentry.getString("yrpg_pricestatus");
                            if ("S".equals(pricestatus)) {
                                seqList.add(pricebillentry.get("seq"));
                            }
                        }
                    }
                    // A bill with no S entry leaves slot i of both arrays null, and the filtering
                    // after the loop drops it.
                    if (seqList.size() > 0) {
                        // The clone is taken before the source loses its entries, so it still
                        // holds the rows to move. Example: a bill has entries seq 1, 2 and 3, and
                        // entry 2 is selected and in status S. The source keeps 1 and 3, and the
                        // new bill holds only 2, now in status X.
                        DynamicObject saveNewPriceInfo = saveNewPrice(pricebills);//克隆原表单
                        String billNumber = CodeRuleServiceHelper.getNumber("yrpg_exp_pricetsettings", saveNewPriceInfo, null);//生成新表单单据编码
                        saveNewPriceInfo.set("billno", billNumber);
                        saveNewPriceInfo.set("billstatus", "A");//新数据单据状态为暂存
                        DynamicObjectCollection entryentity = saveNewPriceInfo.getDynamicObjectCollection("entryentity");//获取新数据分录
                        Iterator<DynamicObject> iterator = pricebillentryentity.iterator();//获取原表单分录集合
                        while (iterator.hasNext()) {//原表单迭代
                            DynamicObject next = iterator.next();
                            if (seqList.contains(next.get("seq"))) {
                                iterator.remove();
                            }
                        }
                        Iterator<DynamicObject> newiterator = entryentity.iterator();//获取新表单分录集合
                        while (newiterator.hasNext()) {//新表单迭代
                            DynamicObject next = newiterator.next();
                            if (!seqList.contains(next.get("seq"))) {
                                newiterator.remove();

                            } else {
                                next.set("yrpg_pricestatus", "X");//修改新单据分录价格状态为驳回
                                next.set("yrpg_entryauditor", null);//审核人员清空
                                next.set("yrpg_auditdate", null);//审核时间清空
                            }
                        }
                        oldpricebills[i] = pricebills;
                        saveNewPriceInfos[i] = saveNewPriceInfo;
                    }

                }
                //只保存实际处理过的单据
                DynamicObject[] newPriceInfos = Arrays.stream(saveNewPriceInfos).filter(Objects::nonNull).toArray(DynamicObject[]::new);
                DynamicObject[] changedPriceBills = Arrays.stream(oldpricebills).filter(Objects::nonNull).toArray(DynamicObject[]::new);
                if (newPriceInfos.length > 0) {
                    SaveServiceHelper.save(newPriceInfos);
                }
                if (changedPriceBills.length > 0) {
                    // The trimmed sources are saved before the delete below. That delete's filter
                    // names no ids, so it applies to every yrpg_exp_pricetsettings bill that
                    // matches it, not only those touched here.
                    SaveServiceHelper.save(changedPriceBills);//保存修改原单据后的数据
                    //删除原表单分录为空的数据
                    DeleteServiceHelper.delete("yrpg_exp_pricetsettings", new QFilter[]{new QFilter("entryentity", "=", null)});
                }
            } else {
                this.getView().showTipNotification("请选择至少一条数据驳回！");
            }
            this.getView().invokeOperation("refresh");
        }
        //取作废按钮点击事件
        else if ("yrpg_cancel".equals(itemKey)) {
            BillList billList = (BillList) this.getView().getControl("billlistap");
            ArrayList idsList = new ArrayList();
            ArrayList entryidsList = new ArrayList();
            HashMap idsMap = new HashMap();
            ListSelectedRowCollection rs = billList.getSelectedRows();
            for (ListSelectedRow listSelectedRow : rs) {
                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();//获取主表主键id
                Object entrypk = listSelectedRow.getEntryPrimaryKeyValue();//获取分录主键id
                idsList.add(primaryKeyValue);
                entryidsList.add(entrypk);
                idsMap.put(primaryKeyValue, entryidsList);
            }
            idsList = (ArrayList) idsList.stream().distinct().collect(Collectors.toList());//去重后的表单主键id
            entryidsList = (ArrayList) entryidsList.stream().distinct().collect(Collectors.toList());//去重后的表单分录主键id
            if (idsList.size() > 0) {
                // Only the listed entry fields are loaded: enough to read the status, the
                // accounting flag and the template number, and to write the cancel fields.
                DynamicObject[] pricebills = BusinessDataServiceHelper.load("yrpg_exp_pricetsettings", "entryentity.yrpg_isdeal,entryentity.yrpg_pricestatus,entryentity.yrpg_tempnumber,entryentity.yrpg_canceldate,entryentity.yrpg_entrycancel,entryentity.yrpg_pricestatus", new QFilter[]{new QFilter("id", "in", idsList)});//获取单据
                for (DynamicObject pricebill : pricebills) {
                    DynamicObjectCollection pricebillentryentity = pricebill.getDynamicObjectCollection("entryentity");//获取表单分录
                    for (DynamicObject pricebillentry : pricebillentryentity) {
                        if (entryidsList.contains(pricebillentry.get("id"))) {
                            String pricestatus = pricebillentry.getString("yrpg_pricestatus");
                            boolean isdeal = pricebillentry.getBoolean("yrpg_isdeal");
                            String tempnumber = pricebillentry.getString("yrpg_tempnumber");
                            // Only entries in status Y or X can be cancelled; selected entries in
                            // other statuses are skipped without a message.
                            if ("Y".equals(pricestatus)||"X".equals(pricestatus)) {
                                // The exception ends the click before the save, so no entry of any
                                // selected bill is cancelled, including ones already changed in
                                // memory. The refresh is skipped too.
                                if(isdeal){
                                    throw new KDBizException("模板号:"+tempnumber+"的价套申请已参与核算,不允许作废!");
                                }
                                pricebillentry.set("yrpg_pricestatus", "F");
                                pricebillentry.set("yrpg_entrycancel", user);//作废人员
                                pricebillentry.set("yrpg_canceldate", new Date());//作废时间
                            }
                        }
                    }

                }
                // Every loaded bill is saved, whether or not any of its entries changed.
                SaveServiceHelper.save(pricebills);
            } else {
                this.getView().showTipNotification("请选择至少一条数据作废！");
            }
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only the audit and reject operations trigger this grid refresh; other operations leave
        // the list as it is.
        if ("checkaudit".equals(operateKey)||"reject".equals(operateKey)) {
            //调用此方法，对grid刷新！
            ((BillList) this.getControl("billlistap")).refresh();
        }

    }

    /**
     * Returns a CloneUtils copy of oldDyn. The reject branch gives it a new number and status,
     * then strips it down to the rejected entries, so the copy must start with all entries.
     */
    private DynamicObject saveNewPrice(DynamicObject oldDyn) {
        //克隆动态对象
        CloneUtils cloneUtils = new CloneUtils(true, true);
        DynamicObject newDyn = (DynamicObject) cloneUtils.clone(oldDyn);
        return newDyn;
    }
}
