/*
 * Creates summary bills of a configured target type from a list of source bills. CostCountSum
 * loads the enabled cost calculation setting whose source bill is yrpg_exp_accountbill. It reads a
 * filter rule JSON, pairs of source and target fields, and the amount and quantity fields. It
 * queries the source rows matching the rule and the given ids, groups them by the source fields
 * and sums the amount. Each group becomes a map keyed by target field names. saveNewAveticketCount
 * turns each map into a new target object, and all of them are saved in one batch.
 */
package yrpg.slm.exp.plugin.other;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.json.JSONObject;

import yrpg.slm.exp.common.ConditionAndCaculate;

public class SaleCostCountSumPlugin{

    /**
     * Names the DataSet query after this class.
     */
    private final String algoKey =this.getClass().getName();

    public String CostCountSum (List billIds){
        /**
         * 根据里面的成本汇总配置取数
         * 根据查询实体取出数据 并根据汇总条件进行汇总 然后塞值
         */
        String caculparmselctkey="yrpg_billtype,yrpg_targetbilltype,"
                +"yrpg_sourcebill,"
                +"yrpg_targetbill,"
                +"yrpg_mateentryentity," //来源实体基础字段下实体字段编码
                +"yrpg_materulejson_tag," //取数规则JSON标记
                +"yrpg_mateentryentity,"
                +"yrpg_materulejson,"
                +"yrpg_sumentryentity.yrpg_sourcebillname," // 来源单据实体
                +"yrpg_sumentryentity.yrpg_sourcebilltag," //来源单据实体字段
                +"yrpg_sumentryentity.yrpg_targetbillname," // 结算单据实体字段
                +"yrpg_sumentryentity.yrpg_targetbilltag"
                +",yrpg_amountentryentity" //来源单据实体条件配置字段
                +",yrpg_amountentryentity.yrpg_sourceamounttag"
                +",yrpg_amountentryentity.yrpg_sourceqtytag"
                +",yrpg_amountentryentity.yrpg_targetamounttag"; //结算单据实体条件配置字段
        // Only the first matching setting is used; if none matches, the calculparm[0] reads below
        // throw ArrayIndexOutOfBoundsException.
        DynamicObject[] calculparm = BusinessDataServiceHelper.load(
                "yrpg_exp_costcalculparm",
                caculparmselctkey,
                new QFilter[]{new QFilter("yrpg_sourcebill.number", "=","yrpg_exp_accountbill")
                        .and(new QFilter("enable","=","1"))});

        //来源单据实体标识
        DynamicObject sourcebill = calculparm[0].getDynamicObject("yrpg_sourcebill");
        String sourcebillnumber = sourcebill.getString("number");
        //目标单据实体标识
        DynamicObject targetbill = calculparm[0].getDynamicObject("yrpg_targetbill");
        String targetbillnumber = targetbill.getString("number");
        DynamicObject targetbillType  = calculparm[0].getDynamicObject("yrpg_targetbilltype");
        //数据源
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(sourcebillnumber);
        {
            //数据过滤规则
            DynamicObjectCollection mateentryentity = calculparm[0].getDynamicObjectCollection("yrpg_mateentryentity");
            // Only the first row of the match entry supplies the rule, and its filterCondition
            // object is turned back into text for ConditionAnalysis.
            String materulejsontag = mateentryentity.get(0).getString("yrpg_materulejson_tag");

            JSONObject conditionjson = new JSONObject(materulejsontag);
            JSONObject filterCondition = conditionjson.getJSONObject("filterCondition");

            //汇总取数规则
            DynamicObjectCollection sumentryentity = calculparm[0].getDynamicObjectCollection("yrpg_sumentryentity");
            ArrayList<String[]> matetagLists = new ArrayList<>();
            // sourcetags holds the same source fields as matetagLists, in the same order; it is
            // used as the group-by keys, while matetagLists maps each grouped value to its target
            // field.
            String[] sourcetags =  new String[sumentryentity.size()];

            for (int i = 0; i < sumentryentity.size(); i++) {

                String sourcebilltag = sumentryentity.get(i).getString("yrpg_sourcebilltag");
                String targetbilltag = sumentryentity.get(i).getString("yrpg_targetbilltag");

                sourcetags[i]=sourcebilltag;
                matetagLists.add(new String[]{sourcebilltag,targetbilltag});

            }

            // Only the first row of the amount entry is read, so extra rows have no effect.
            DynamicObjectCollection amountentryentity = calculparm[0].getDynamicObjectCollection("yrpg_amountentryentity");
            //来源单实体 金额标记
            String sourceamounttag = amountentryentity.get(0).getString("yrpg_sourceamounttag");
            //来源单实体 数量标记
            String sourceqtytag = amountentryentity.get(0).getString("yrpg_sourceqtytag");
            //目标单实体 金额标记
            String targetamounttag =  amountentryentity.get(0).getString("yrpg_targetamounttag");

            ArrayList<HashMap> billinfolist = new ArrayList<>();

            ConditionAndCaculate conditionAndCaculate = new ConditionAndCaculate();
            QFilter kFilter = conditionAndCaculate.ConditionAnalysis(entityType,filterCondition.toString());
            // The configured filter is further limited to the bill ids passed in.
            kFilter.and("id","in",billIds);

            String selectkey="";
            //获取字段
            for (String[] key:matetagLists){
                selectkey +=key[0]+",";
            }
            // With mapped source fields a and b, quantity q and amount m, the select is "a,b,q,m
            // amount,creator"; the alias lets the sum and the row read use the fixed name amount
            // whatever field the setting names.
            selectkey+=sourceqtytag+","+sourceamounttag +" amount," +"creator";
            DataSet invoiceDateSet = QueryServiceHelper.queryDataSet(algoKey, sourcebillnumber, selectkey, new QFilter[] {kFilter}, null);
            // Grouping keys are only the source tags; creator is carried per group as its maximum
            // value.
            invoiceDateSet = invoiceDateSet.groupBy(sourcetags).sum(sourceqtytag).sum("amount").max("creator").finish();
            // The creator of the first group read becomes the creator of every new bill; with no
            // groups it stays null, but then no bill is built, so it is never unboxed.
            Long userid = null;
            try {
            for (Row row : invoiceDateSet) {
                HashMap<String,Object> billinfoHashMap = new HashMap<>();
                if (userid == null) {

                    userid = row.getLong("creator");
                }
                BigDecimal amount = row.getBigDecimal("amount");
                for(String[] matetags :matetagLists ){
                    // Stores each grouped source value under its target field name, the key
                    // saveNewAveticketCount copies by.
                    billinfoHashMap.put(matetags[1],row.get(matetags[0]));
                }
                billinfoHashMap.put(targetamounttag,amount);
                billinfolist.add(billinfoHashMap);
            }
            } finally {
                // Closing in finally releases the DataSet even when reading a row throws.
                invoiceDateSet.close();
            }
            //为目标单实体增加记录金额标记
            matetagLists.add(new String[]{targetamounttag,targetamounttag});
            DynamicObject[] aveticketcounts = new DynamicObject[billinfolist.size()];
            // One id is generated per group in a single call, and ids[i] goes with
            // billinfolist.get(i).
            long[] ids = DBServiceHelper.genLongIds(targetbillnumber, billinfolist.size());
            for (int i = 0; i < billinfolist.size(); i++) {
                aveticketcounts[i] =saveNewAveticketCount(targetbillType,matetagLists,billinfolist.get(i),userid,ids[i],targetbillnumber) ;
            }
            // Saving is skipped when no group came out of the query.
            if (aveticketcounts.length > 0) {

                SaveServiceHelper.save(aveticketcounts);
            }

        }


        // The result is an empty string on every path that returns.
        return "";
    }
    /**
     * @param targetbillType 目标单实体
     * @param matetagLists   字段集合
     * @param billinfomap    字段值map
     * @param currUserId     当前用户
     * @param id             主键
     * @param targetbillnumber 命名规则标记
     */
    private DynamicObject saveNewAveticketCount(DynamicObject targetbillType , ArrayList<String[]> matetagLists, HashMap billinfomap, long currUserId, long id,String targetbillnumber) {
        // Values are read from the map by the target field name, matetags[1], since the maps were
        // filled with target keys.
        DynamicObject aveticketInfo = BusinessDataServiceHelper.newDynamicObject(targetbillnumber);
        for(String[] matetags :matetagLists ){
            aveticketInfo.set(matetags[1],billinfomap.get(matetags[1]));
        }
        // The code rule number is taken from the already filled object, so it is requested only
        // after the field copy.
        String billNumber = CodeRuleServiceHelper.getNumber(targetbillnumber, aveticketInfo, null);
        aveticketInfo.set("billno", billNumber);
        aveticketInfo.set("id", id);
        aveticketInfo.set("creator", currUserId);
        // The bill type is set only when the setting has a target bill type.
        if (targetbillType != null) {
            aveticketInfo.set("yrpg_billtype", targetbillType);
        }
        // Each new bill starts with status "A".
        aveticketInfo.set("billstatus", "A");
        return aveticketInfo;
    }



}
