/*
 * Writes a sync result back onto yrpg_exp_sale_account bills when an entity event arrives.
 * handleEvent parses the event source as a JSON array of records, each with yrpg_syncstatus and
 * yrpg_sourcenum. It collects the source numbers into a SUCCESS list and a FAIL list. A list is
 * flushed through saveSaleAccount when it reaches 999 entries, and whatever remains in both lists
 * is flushed at the last record. saveSaleAccount loads the bills with those numbers, sets the
 * status and saves them.
 */
package yrpg.slm.exp.plugin.other;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SaleReceiveWriteBackSaleAccount implements IEventServicePlugin {
    @Override
    public Object handleEvent(KDBizEvent evt) {
        // The default result from the interface is computed first and returned unchanged after the
        // write-back.
        Object handleEvent = IEventServicePlugin.super.handleEvent(evt);
        if (evt instanceof EntityEvent){
            String source = evt.getSource();
            JSONArray array = JSON.parseArray(source);
            List<String> billNoList = new ArrayList<>();
            List<String> sourceEnumListSuc = new ArrayList<>();
            List<String> sourceEnumListFal = new ArrayList<>();
            for (int i = 0; i < array.size(); i++) {
                String syncStatus = array.getJSONObject(i).getString("yrpg_syncstatus");
                String sourceEnum = array.getJSONObject(i).getString("yrpg_sourcenum");
                // Records with any status other than SUCCESS or FAIL are skipped.
                if ("SUCCESS".equals(syncStatus)){
                    sourceEnumListSuc.add(sourceEnum);
                    // Batches are capped at 999 numbers per IN filter; on the last record the
                    // flush is left to the final block so the list is saved once. With 1000
                    // SUCCESS records, 999 are saved at index 998 and the last one at index 999.
                    if (i != array.size()-1){
                        if (sourceEnumListSuc.size() >= 999){
                            saveSaleAccount(sourceEnumListSuc,"SUCCESS");
                            sourceEnumListSuc.clear();
                        }
                    }
                }else if ("FAIL".equals(syncStatus)){
                    sourceEnumListFal.add(sourceEnum);
                    if (i != array.size()-1){
                        if (sourceEnumListFal.size() >= 999){
                            saveSaleAccount(sourceEnumListFal,"FAIL");
                            sourceEnumListFal.clear();
                        }
                    }
                }
                // The final flush runs only at the last index, so an empty array saves nothing.
                if (i == array.size()-1){
                    if (sourceEnumListSuc.size() > 0){
                        saveSaleAccount(sourceEnumListSuc,"SUCCESS");
                    }
                    if (sourceEnumListFal.size() > 0){
                        saveSaleAccount(sourceEnumListFal,"FAIL");
                    }
                }
            }
        }
        return handleEvent;
    }

    private void saveSaleAccount(List<String> sourceEnumList,String syncStatus){
        // Source numbers are matched against bill numbers; a number with no bill is passed over.
        QFilter billFilter = new QFilter("billno", "in", sourceEnumList.toArray());
        DynamicObject[] saleAccounts = BusinessDataServiceHelper.load("yrpg_exp_sale_account", "id,yrpg_syncstatus", new QFilter[]{billFilter});
        for (DynamicObject saleAccount : saleAccounts) {
            saleAccount.set("yrpg_syncstatus",syncStatus);
        }
        // All bills loaded for the batch are saved in one call.
        SaveServiceHelper.save(saleAccounts);
    }
}
