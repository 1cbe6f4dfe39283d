/*
 * Checks one sale daily bill's per-team rates against configured bounds and records the outcome as
 * a new bill. Check loads the coefficient configuration and the daily bill. For each configuration
 * entry it uses ChecKeyMap to find the team's daily entry collection, picks the entry for the
 * configured org, and flags a rate that falls outside the range from minus the discoefficient up
 * to the coefficient. If any rate is flagged, an error bill holding one row per flagged rate is
 * saved and submitted after setTag(false). Otherwise a correct bill is saved and submitted after
 * setTag(true).
 */
package yrpg.slm.exp.task.saleDailyHelper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yrpg.slm.exp.common.CommonUtils;

public class CheckDataIsCorrect {

    private final static Log logger = LogFactory.getLog(CheckDataIsCorrect.class);

    /**
     * The id is the primary key of a yrpg_exp_sale_dailybill. Each early return only logs, so no
     * bill is created and the flags are left as they are.
     */
    public void Check(long id){

        //比对逻辑处理
        ChecKeyMap checKeyMap = new ChecKeyMap();
        Map<String, String> keyMap = checKeyMap.keyMap;

        //获取数据
        DynamicObject[] config =  BusinessDataServiceHelper.load("yrpg_saledailycoefficient",
                CommonUtils.getAllFields4Load("yrpg_saledailycoefficient"),
                new QFilter[]{
                        new QFilter("billno", "=", "test001" )},
                null
        );

        if (config == null || config.length == 0){
            logger.info("销售日报异常系数配置表获取失败，请检查销售日报异常系数配置表");
            return;
        }
        // Only the first configuration bill returned is used, even if more than one matches.
        DynamicObject configEntity = config[0];
        DynamicObjectCollection configEntry = configEntity.getDynamicObjectCollection("yrpg_saledailyentry");

        if (configEntry.size() == 0){
            logger.info("请维护销售日报异常系数配置表分录数据");
            return;
        }

        //销售日报
        DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(id,
                "yrpg_exp_sale_dailybill");
        if (dataEntity == null){
            logger.info("日报数据获取异常");
            return;
        }

        //销售异常日报
        DynamicObject errorDataEntity = BusinessDataServiceHelper.newDynamicObject("yrpg_exp_dailyerrordata");
        DynamicObjectCollection errorEntryCollection = errorDataEntity.getDynamicObjectCollection("entryentity");

        //异常日报逻辑处理
        for (DynamicObject entry : configEntry) {

            // Each configuration entry needs its org and team set, because their numbers are read
            // without a null check.
            DynamicObject org = entry.getDynamicObject("yrpg_entry_org");
            String orgNum = org.getString("number");

            //团队
            DynamicObject team = entry.getDynamicObject("yrpg_saleteam");
            BigDecimal incline = entry.getBigDecimal("yrpg_coefficient");
            // The lower bound is negated. With coefficient 0.2 and discoefficient 0.1, accepted
            // rates run from -0.1 to 0.2.
            BigDecimal decline = entry.getBigDecimal("yrpg_discoefficient").negate();

            //比对
            String teamNum = team.getString("number");
            // A team number absent from ChecKeyMap has no daily rate to compare, so it is skipped.
            if (!keyMap.containsKey(teamNum)) { continue; }
            // For team 02 this gives yrpg_entry_retail as the collection, yrpg_org_r as the org
            // field and yrpg_compare_r_y_cx as the rate field.
            String[] splitString = keyMap.get(teamNum).split("\\.");

            String dailyEntry = splitString[0];
            String company = splitString[1];

            //销售日报分录
            DynamicObjectCollection dailyEntryCollection = dataEntity.getDynamicObjectCollection(dailyEntry);
            // The first entry whose org number matches is taken and later matches are ignored.
            // Every entry in the collection needs its org field set for this comparison.
            DynamicObject selectEntry = dailyEntryCollection.stream()
                    .filter(x->x.getDynamicObject(company)
                            .getString("number").equals(orgNum)).findFirst().orElse(null);

            // A configured org with no daily entry adds no error row, so it counts toward the
            // correct outcome.
            if (selectEntry == null) { continue; }

            String rateKey = splitString[2];

            BigDecimal rate = selectEntry.getBigDecimal(rateKey);

            //不在范围内
            if (rate.compareTo(incline) > 0 || rate.compareTo(decline) < 0){
                DynamicObject errorDynamicObject = errorEntryCollection.addNew();
                errorDynamicObject.set("yrpg_org", org);
                errorDynamicObject.set("yrpg_saleteam",team);
                errorDynamicObject.set("yrpg_message", team.getString("name")+"队伍对比前日增长为"+rate+",不在("+decline+"——"+incline+")内,请及时分析异常数据产生原因！");
            }

        }

        //生成日报数据
        if (errorEntryCollection.size() > 0){
            // The flags are written before the bill is numbered and saved, so they change even if
            // the later save or submit does not go through.
            setTag(false);

            // The bill number comes from the code rule bound to the error bill entity.
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(
                    errorDataEntity.getDataEntityType().getName(),errorDataEntity,null);
            errorDataEntity.set("billno", CodeRuleServiceHelper.getNumber(codeRule,errorDataEntity));
            errorDataEntity.set("billstatus", "A");
            long userId = RequestContext.get().getCurrUserId();
            long orgId = 100000;

            errorDataEntity.set("creator", userId);
            errorDataEntity.set("org", orgId);

            Object[] re = SaveServiceHelper.save(new DynamicObject[]{errorDataEntity});
            // Submit runs only when the save returns an object, and it uses that saved object's
            // primary key.
            if (re.length > 0 ){
                DynamicObject afterSaveDataEntity = (DynamicObject)re[0];
                OperationResult result = OperationServiceHelper.executeOperate("submit",
                        "yrpg_exp_dailyerrordata", new Object[]{afterSaveDataEntity.getPkValue()}, OperateOption.create());
                // A failed submit is logged; the saved bill stays in status A.
                if (!result.isSuccess()) {
                    logger.error("销售异常日报提交失败: " + result.getMessage());
                }

            }

        }else{
            // This branch also runs when every configuration entry was skipped, either because its
            // team had no key or its org had no daily entry.
            setTag(true);

            DynamicObject correctDataEntity = BusinessDataServiceHelper.newDynamicObject("yrpg_exp_correctdata");

            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(
                    correctDataEntity.getDataEntityType().getName(),correctDataEntity,null);
            correctDataEntity.set("billno", CodeRuleServiceHelper.getNumber(codeRule,correctDataEntity));
            correctDataEntity.set("billstatus", "A");
            long userId = RequestContext.get().getCurrUserId();
            long orgId = 100000;
            correctDataEntity.set("creator", userId);
            correctDataEntity.set("org", orgId);

            // The correct bill carries no entries and is saved and submitted the same way as the
            // error bill.
            Object[] re = SaveServiceHelper.save(new DynamicObject[]{correctDataEntity});
            if (re.length > 0 ){
                DynamicObject afterSaveDataEntity = (DynamicObject)re[0];
                OperationResult result = OperationServiceHelper.executeOperate("submit",
                        "yrpg_exp_correctdata", new Object[]{afterSaveDataEntity.getPkValue()}, OperateOption.create());
                result.getMessage();
            }

        }

    }


    /**
     * Writes the same tag to yrpg_enable_look on the yrpg_row = 1 permission rows and to
     * yrpg_enable on one pull-enable record. If there are no permission rows it returns before the
     * pull-enable record is loaded.
     */
    private void setTag(Boolean tag){
        DynamicObject[] obj = BusinessDataServiceHelper.load("yrpg_exp_saledailyperm",
                "id,yrpg_enable_look",
                new QFilter[]{
                        new QFilter("yrpg_row", "=", "1")
                },null);

        if (obj.length == 0 ) { return; }

        Arrays.stream(obj).forEach(x->x.set("yrpg_enable_look", tag));
        SaveServiceHelper.save(obj);

        // The final argument caps the load at one record.
        DynamicObject[] pullEnable = BusinessDataServiceHelper.load("yrpg_exp_pull_enable",
                "id,yrpg_enable", null,null,1);

        if (pullEnable.length == 0) { return; }

        Arrays.stream(pullEnable).forEach(x->x.set("yrpg_enable", tag));
        SaveServiceHelper.save(pullEnable);
    }
}
