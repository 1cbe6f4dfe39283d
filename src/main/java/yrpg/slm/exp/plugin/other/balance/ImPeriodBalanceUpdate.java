/*
 * Rejects a balance update that leaves a negative expense balance matched by any expense-control
 * rule. After the update, afterUpdate collects the ids of balance rows whose yrpg_amount_bal is
 * below zero. It then loads every expense-control record and turns each match-rule entry into a
 * query filter on yrpg_exp_expensebalance. If any balance selected by a rule is one of the
 * negative ids, it throws a business exception, which stops the update.
 */
package yrpg.slm.exp.plugin.other.balance;

import java.util.ArrayList;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

import yrpg.slm.exp.common.ConditionAndCaculate;

public class ImPeriodBalanceUpdate implements IBalanceUpdatePlugin {

    @Override
    public void afterUpdate( BalanceUpdateArgs args ) {
        // Only these columns are requested from the negative-check data set; id is the key
        // compared later with the balance records each rule selects.
        DataSet balData4NegativeCheck = args.getBalData4NegativeCheck( new String[]{"id",
                "yrpg_org","yrpg_mktoffice","yrpg_bbussiness","yrpg_expensetype","yrpg_amount_bal"});
        // The comparison is strict, so a balance of exactly zero is accepted.
        DataSet billDataSet = balData4NegativeCheck.filter("yrpg_amount_bal < 0");
        if(billDataSet==null){
            balData4NegativeCheck.close();
            return;
        }
        Iterator<Row> iterator1 = billDataSet.iterator();
        ArrayList<Long> billids = new ArrayList<Long>();
        while(iterator1.hasNext()){
            Row next = iterator1.next();
            billids.add(next.getLong("id"));
        }
        // Both data sets are closed once the ids are copied into the list, because everything
        // below works only on that list.
        billDataSet.close();
        balData4NegativeCheck.close();
        // With no negative rows, the rule queries below are skipped entirely.
        if(billids.size()>0){
            // 负数余额
            // 按费用控制的匹配规则查询费用余额，命中负数余额则不允许
            DynamicObject[] expensecontrols = BusinessDataServiceHelper.load("yrpg_exp_expensecontrol", "yrpg_caculateconfentry.yrpg_match_rule,yrpg_caculateconfentry.yrpg_matchrule_json,yrpg_caculateconfentry.yrpg_matchrule_json_tag", null);
            // A null filter loads every expense-control record, and each entry in its
            // yrpg_caculateconfentry collection contributes one rule.
            for(DynamicObject expensecontrol:expensecontrols){
                DynamicObjectCollection caculateconfentrys = expensecontrol.getDynamicObjectCollection("yrpg_caculateconfentry");
                for(DynamicObject caculateconfentry:caculateconfentrys){
                    ConditionAndCaculate conditionAndCaculate = new ConditionAndCaculate();
                    String matchruleJson = caculateconfentry.getString("yrpg_matchrule_json_tag");
                    QFilter kFilter = null;
                    MainEntityType entityType = MetadataServiceHelper.getDataEntityType("yrpg_exp_expensebalance");
                    // The rule JSON comes from the _tag field and is parsed against the
                    // expense-balance entity's metadata into a single QFilter.
                    kFilter = conditionAndCaculate.ConditionAnalysis( entityType,matchruleJson);
                    DynamicObject[] expensebalances = BusinessDataServiceHelper.load("yrpg_exp_expensebalance", "id", new QFilter[]{kFilter});
                    for(DynamicObject expensebalance:expensebalances){
                        long expenseid = expensebalance.getLong("id");
                        // The first match throws and ends all looping. A negative balance that no
                        // rule selects passes. The contains check scans the ArrayList linearly for
                        // each loaded id.
                        if(billids.contains(expenseid)){
                            throw new KDBizException("不允许有负数余额");
                        }
                    }
                }
            }
        }
    }
}
