/*
 * Runs after the audit operation's transaction and opens access again: it sets yrpg_enable_look to
 * true on every yrpg_exp_saledailyperm row whose yrpg_row is 1, then sets yrpg_enable to true on
 * at most one yrpg_exp_pull_enable record, saving each group. It follows the same sequence as
 * CheckDataIsCorrect.setTag(true).
 */
package yrpg.slm.exp.plugin.operate;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class DailyErrorDataAuditOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e){
        super.afterExecuteOperationTransaction(e);

        DynamicObject[] obj = BusinessDataServiceHelper.load("yrpg_exp_saledailyperm",
                "id,yrpg_enable_look",
                new QFilter[]{
                        new QFilter("yrpg_row", "=", "1")
                },null);

        // With no permission rows it returns early, so the pull-enable record is also left
        // unchanged.
        if (obj.length == 0) { return; }

        Arrays.stream(obj).forEach(x->x.set("yrpg_enable_look", true));
        SaveServiceHelper.save(obj);

        // The final argument limits the load to one record, so only that record is switched on.
        DynamicObject[] pullEnable = BusinessDataServiceHelper.load("yrpg_exp_pull_enable",
                "id,yrpg_enable", null,null,1);

        if (pullEnable.length == 0) { return; }

        Arrays.stream(pullEnable).forEach(x->x.set("yrpg_enable", true));
        SaveServiceHelper.save(pullEnable);
    }


}
