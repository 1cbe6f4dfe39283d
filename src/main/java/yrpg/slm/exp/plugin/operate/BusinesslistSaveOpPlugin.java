/*
 * Save operation plugin that makes sure yrpg_billdate and yrpg_period are loaded on the entities
 * being saved. Its before-transaction hook only delegates to the base class.
 */
package yrpg.slm.exp.plugin.operate;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.sdk.plugin.Plugin;

public class BusinesslistSaveOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys added here are loaded even when the form's own field list leaves them out.
        e.getFieldKeys().add("yrpg_billdate");
        e.getFieldKeys().add("yrpg_period");
    }
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }
}
