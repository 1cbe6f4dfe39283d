/*
 * Runs average-price matching over the operated entities once the operation's transaction has
 * finished. Before loading, it widens the field list so each entity carries every field
 * CommonUtils lists for yrpg_exp_businesslist.
 */
package yrpg.slm.exp.plugin.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.business.MatchRewriteRuleExecutor;
import yrpg.slm.exp.common.CommonUtils;

public class BusinessListTestOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        super.onPreparePropertys(e);

        // The entity name is fixed here rather than taken from billEntityType, so the added keys
        // come from yrpg_exp_businesslist whatever form the plugin is bound to.
        e.getFieldKeys().addAll(CommonUtils.getAllFieldSet("yrpg_exp_businesslist"));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        List<String> feeinfosids = new ArrayList<>();
        List<String> serviceinfosids = new ArrayList<>();

        DynamicObject[] infos = e.getDataEntities();

        MatchRewriteRuleExecutor executor = new MatchRewriteRuleExecutor();
        // Called once with the whole array of operated entities rather than once per entity.
        executor.matchAveragePrice(infos);


    }
}
