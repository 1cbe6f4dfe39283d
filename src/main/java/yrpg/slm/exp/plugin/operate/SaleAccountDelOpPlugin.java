/*
 * Delete operation plugin for the sales account bill that, before the delete transaction, clears
 * references to the bills being deleted from settlement bill entries. It collects the ids of the
 * bills being deleted, loads each yrpg_exp_settlebill that has an entry pointing at one of them,
 * sets those entry links to null and saves the settlement bills.
 */
package yrpg.slm.exp.plugin.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 销售账单-删除操作插件
 */
public class SaleAccountDelOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("entryentity.id");
        e.getFieldKeys().add("entryentity.yrpg_pricestatus");
        e.getFieldKeys().add("entryentity.yrpg_tempnumber");
        e.getFieldKeys().add("entryentity.yrpg_entryauditor");
        e.getFieldKeys().add("entryentity.yrpg_entrychecker");
        e.getFieldKeys().add("entryentity.yrpg_checkdate");
        e.getFieldKeys().add("entryentity.yrpg_auditdate");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        List<Long> idlists = new ArrayList<>();
        for (DynamicObject bill : bills) {
              idlists.add(bill.getLong("id"));
        }
        //获取关联的结算单
        DynamicObject[] settlebills = BusinessDataServiceHelper.load("yrpg_exp_settlebill", "entryentity.id,entryentity.yrpg_targetbillid", new QFilter[]{new QFilter("entryentity.yrpg_targetbillid", "in", idlists)});
        for (DynamicObject settlebill : settlebills) {
            DynamicObjectCollection entryentity = settlebill.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                // The per-entry check is needed because a matched settlement bill can also hold
                // entries that point at bills not being deleted; those are kept.
                if (idlists.contains(entry.getLong("yrpg_targetbillid"))){
                    entry.set("yrpg_targetbillid",null);
                }
            }
        }
        // All loaded settlement bills are saved in one call, with only the cleared links changed.
        SaveServiceHelper.save(settlebills);
    }
}
