/*
 * Loads all fields of the operated bill. Before the operation's transaction, it sets
 * yrpg_pricestatus to A on every row of each bill's entryentity and saves the bills directly.
 */
package yrpg.slm.exp.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;

/**
 * 价格设置打回：将分录价格状态重置为A
 */
public class PricesetRejectOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        String billEntityTypename = this.billEntityType.getName();
        super.onPreparePropertys(e);
        // The full field set makes sure entryentity and its price status are loaded.
        e.getFieldKeys().addAll(CommonUtils.getAllFieldSet(billEntityTypename));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                entry.set("yrpg_pricestatus", "A");
            }
        }
        // The bills are saved here, apart from whatever save the operation itself performs. This
        // applies even when a bill has no entry rows.
        SaveServiceHelper.save(bills);
    }
}
