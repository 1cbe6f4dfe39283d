/*
 * Registers an operation service plugin whose end-of-transaction handler is empty, so the
 * operation runs unchanged.
 */
package yrpg.slm.exp.plugin.operate;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.sdk.plugin.Plugin;

public class SaleDailyManualCalOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}
