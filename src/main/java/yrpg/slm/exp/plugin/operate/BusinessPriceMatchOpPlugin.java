/*
 * Runs three executors over the operated business-list entities inside a new transaction: price
 * matching, rewrite rules, then average-price matching. Any exception marks that transaction for
 * rollback and is rethrown. A match failure that raises no exception still lets the transaction
 * close normally. Only after that does the plugin check the match executor's result and raise
 * KDBizException.
 */
package yrpg.slm.exp.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.business.MatchPriceSettingExecutor;
import yrpg.slm.exp.business.MatchRewriteRuleExecutor;
import yrpg.slm.exp.common.CommonUtils;

public class BusinessPriceMatchOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        super.onPreparePropertys(e);

        // The field keys come from the bound entity's own name, so the same plugin can serve any
        // form it is attached to.
        e.getFieldKeys().addAll(CommonUtils.getAllFieldSet(billEntityType.getName()));
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        DynamicObject[] businessInfos = e.getDataEntities();
        MatchPriceSettingExecutor matchExecutor = new MatchPriceSettingExecutor();
        MatchRewriteRuleExecutor writeExecutor = new MatchRewriteRuleExecutor();
        // requiresNew opens a transaction separate from any surrounding one, and the
        // try-with-resources block closes it after the three calls.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                matchExecutor.execute(businessInfos, null);
                writeExecutor.execute(businessInfos);
                MatchRewriteRuleExecutor executor = new MatchRewriteRuleExecutor();
                executor.matchAveragePrice(businessInfos);
            } catch (Exception ex) {
                // Marking rollback before rethrowing stops any partial writes from the three
                // executors from being kept when the handle closes.
                tx.markRollback();
                throw ex;
            }
        }
        // This is checked after the transaction block has closed, so work done for entities that
        // matched stays in place even when this error is thrown.
        if (!matchExecutor.isAllSuccess()) {
            throw new KDBizException(ResManager.loadKDString("存在业务清单匹配失败，请查看业务清单处理日志", "BusinessPriceMatchOpPlugin_0", "slm-exp", new Object[0]));
        }
    }
}
