/*
 * BOTP conversion plugin that fills target bills converted from sales account bills
 * (yrpg_exp_sale_account) with budget org, cost element and period values. After links are
 * created, afterCreateLink builds a lookup from push configuration rows of type B and status C,
 * keyed by division, military flag and sales team. It then loads the source bill of each target,
 * derives the same key and the following period, and writes the mapped values onto the target. Any
 * missing mapping aborts the conversion with a business exception. Finally every source bill is
 * flagged as pushed, with a timestamp, in one update inside a required transaction.
 */
package yrpg.slm.exp.plugin.other;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;

/**
 * 费用结算单--预算执行接收单转换插件
 */

public class AccountSumToBudgetReciveConvertPlugin extends AbstractConvertPlugIn implements Plugin {

    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        // Key example: division id 100, military flag "1", sales team id 200 gives "1001200"; the
        // value holds budget org number and name and cost element number and name, with "" where
        // the reference is empty.
        Map<String,Map<String,String>> reflection = new HashMap<>();//存储接收单组织、成本要素映射
        Map<Long,Map<String,String>> idToPeriod = new HashMap<>();//存储接收单期间映射
        Map<Long,String> idToOrg = new HashMap<>();
        Map<Long,String> idToSaleTeam = new HashMap<>();
        //匹配映射关系表
        String type = "B";
        QFilter typefilter = new QFilter("yrpg_type","=",type);
        String status = "C";
        QFilter q = new QFilter("billstatus","=",status);
        List<Long> sourceList = new ArrayList<>();
        DynamicObject[] accountPushSet = BusinessDataServiceHelper.load("yrpg_exp_accountpushset", CommonUtils.getAllFields4Load("yrpg_exp_accountpushset"), new QFilter[]{typefilter,q},null);
        for (DynamicObject obj : accountPushSet) {
            Map<String,Map<String,String>> saleTeam = new HashMap<>();
            Long yrpg_office = obj.getDynamicObject("org").getLong("id");//获取事业部
            String yrpg_sales_team = String.valueOf(obj.getDynamicObject("yrpg_saleteam").getLong("id"));//获取销售组
            // An empty military flag is normalised to "0", the same way as for source bills below,
            // so both sides build matching keys.
            String ifmilitary = "".equals(obj.getString("yrpg_ifmilitary"))?"0":obj.getString("yrpg_ifmilitary");
            String yrpg_budgetorgnum = obj.getDynamicObject("yrpg_budgetorgnum") == null?"": obj.getDynamicObject("yrpg_budgetorgnum").getString("number");//获取预算组织编码
            String yrpg_budgetorgname = obj.getDynamicObject("yrpg_budgetorgnum") == null?"": obj.getDynamicObject("yrpg_budgetorgnum").getString("name");//获取预算组织名称
            String yrpg_costelem = obj.getDynamicObject("yrpg_costelem") == null?"": obj.getDynamicObject("yrpg_costelem").getString("number");//获取成本要素编码
            String yrpg_costelemname = obj.getDynamicObject("yrpg_costelem") == null?"": obj.getDynamicObject("yrpg_costelem").getString("name");//获取成本要素名称
            // 映射key：事业部id + 是否军品 + 销售组id
            if (!reflection.containsKey(String.valueOf(yrpg_office)+ifmilitary+String.valueOf(yrpg_sales_team))){
                Map<String,String> values = new HashMap<>();
                values.put("yrpg_orgnum",yrpg_budgetorgnum);
                values.put("yrpg_orgname",yrpg_budgetorgname);
                values.put("yrpg_costelem",yrpg_costelem);
                values.put("yrpg_costelemname",yrpg_costelemname);
                saleTeam.put(yrpg_sales_team+ifmilitary,values);
                reflection.put(String.valueOf(yrpg_office)+ifmilitary+String.valueOf(yrpg_sales_team),values);
            }
        }
        ExtendedDataEntity[] billDataEntity = e.getTargetExtDataEntitySet().FindByEntityKey(getTgtMainType().getName());
        for (ExtendedDataEntity extendedDataEntity : billDataEntity) {
            //存来源单据id,与上面建立联系
            Long sourceId = Long.valueOf(String.valueOf((Object) extendedDataEntity.getValue("SourceRowsGroupKey")));
            sourceList.add(sourceId);//存来源id
        }
        QFilter idQFilter = new QFilter("id","in",sourceList);
        //销售核算单对应的事业部、销售组等
        DynamicObject[] sourceBills = BusinessDataServiceHelper.load("yrpg_exp_sale_account", CommonUtils.getAllFields4Load("yrpg_exp_sale_account"), new QFilter[]{idQFilter},null);
        Map<Long,String> idToifmilitary = new HashMap<>();
        for (DynamicObject obj : sourceBills) {
            String ifmilitary = "".equals(obj.getString("yrpg_ifmilitary"))?"0":obj.getString("yrpg_ifmilitary");
            Long id = obj.getLong("id");
            idToifmilitary.put(id,ifmilitary);
            // Org precedence: yrpg_office overrides yrpg_branchorg, which overrides org; e.g. org
            // 10, branch 20 and no office gives 20, and all three empty gives 0.
            Long org = 0L;
            if (obj.getDynamicObject("org")!=null){
                org = obj.getDynamicObject("org").getLong("id");
            }
            if (obj.getDynamicObject("yrpg_branchorg")!=null){
                org = obj.getDynamicObject("yrpg_branchorg").getLong("id");
            }
            if (obj.getDynamicObject("yrpg_office")!=null){
                org = obj.getDynamicObject("yrpg_office").getLong("id");//获取事业部
            }
            String saleTeam = String.valueOf(obj.getDynamicObject("yrpg_sales_team").getLong("id"));//获取销售组
            //获取其中的事业部、销售组
            idToOrg.put(id,String.valueOf(org)+ifmilitary);
            idToSaleTeam.put(id,saleTeam);
            //期间加一期
            DynamicObject periodAddOne = addOnePeriod(obj.getDynamicObject("yrpg_period"));
            String periodnum = periodAddOne.getString("number");
            StringBuilder periodnumBulider = new StringBuilder();
            // Uses the first four and last two characters of the period number, so a number
            // "123456" becomes "FY1234.M56".
            periodnumBulider.append("FY").append(periodnum.substring(0,4)).append(".M").append(periodnum.substring(periodnum.length()-2));//转换yrpg_periodnum格式
            periodnum = periodnumBulider.toString();
            // Every "期" in the period name is replaced with "月".
            String periodname = periodAddOne.getString("name").replace("期","月");//期间替换“期”成为“月”
            Map<String,String > period = new HashMap<>();
            period.put("periodnum",periodnum);
            period.put("periodname",periodname);
            //按来源单id存期间
            idToPeriod.put(id,period);
        }
        //循环接收单，以销售核算单id作为key，取对应的组织、成本要素映射
        List<DynamicObject> updateList =new ArrayList<>();
        for (ExtendedDataEntity extendedDataEntity : billDataEntity) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Long sourceId = Long.valueOf(String.valueOf((Object) extendedDataEntity.getValue("SourceRowsGroupKey")));
            // All three checks raise the same configuration message: the first two fire when the
            // source bill was not loaded, the third when no configuration row matches its key. The
            // first failure aborts the whole conversion.
            if (idToOrg.get(sourceId)==null){
                throw new KDBizException("请检查费控推送配置表");
            }
            if (idToSaleTeam.get(sourceId)==null){
                throw new KDBizException("请检查费控推送配置表");
            }
            if (reflection.get(idToOrg.get(sourceId)+idToSaleTeam.get(sourceId))==null){
                throw new KDBizException("请检查费控推送配置表");
            }
            String yrpgOrgnum = reflection.get(idToOrg.get(sourceId)+idToSaleTeam.get(sourceId)).get("yrpg_orgnum");
            String yrpgOrgName = reflection.get(idToOrg.get(sourceId)+idToSaleTeam.get(sourceId)).get("yrpg_orgname");
            String yrpgCostelem = reflection.get(idToOrg.get(sourceId)+idToSaleTeam.get(sourceId)).get("yrpg_costelem");
            String yrpgCostelemName = reflection.get(idToOrg.get(sourceId)+idToSaleTeam.get(sourceId)).get("yrpg_costelemname");
            // idToPeriod has an entry whenever idToOrg does, since both are filled in the same
            // source-bill iteration.
            String periodNum = idToPeriod.get(sourceId).get("periodnum");
            String periodName = idToPeriod.get(sourceId).get("periodname");
            // The budget org number is prefixed with "YZJ002-", so an empty configured org still
            // yields "YZJ002-".
            dataEntity.set("yrpg_orgnum","YZJ002-"+yrpgOrgnum);
            dataEntity.set("yrpg_orgname",yrpgOrgName);
            dataEntity.set("yrpg_periodnum",periodNum);
            dataEntity.set("yrpg_period",periodName);
            dataEntity.set("yrpg_costelem",yrpgCostelem);
            dataEntity.set("yrpg_costelemname",yrpgCostelemName);
            //回写源单推送标记及推送时间
            DynamicObject updateObj = updateSourceBill(sourceId);
            updateList.add(updateObj);
        }
        // TX.required joins the current transaction or opens one; on failure it is marked for
        // rollback and the exception is rethrown, so the conversion fails too.
        try (TXHandle tx = TX.required()){
           try {
               SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]));
           }catch (Exception ex){
               tx.markRollback();
               throw ex;
           }
        }
    }


    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {

    }

    /**
     * Builds a sales account object carrying only the primary key, the push flag and the push
     * time; the existing bill is not loaded first, and the object is handed to
     * SaveServiceHelper.update.
     */
    public DynamicObject updateSourceBill(Long sourceid){
        DynamicObject updateData = BusinessDataServiceHelper.newDynamicObject("yrpg_exp_sale_account");// 动态对象实体
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("yrpg_exp_sale_account"); // 获取动态实体类型
        entityType.getPrimaryKey().setValue(updateData, sourceid);// 通过ID主键
        updateData.beginResetDirtyFlag();//reset dirty flag
        updateData.set("yrpg_pushtag",true);
        updateData.set("yrpg_push_datetime",new Date());
        updateData.endResetDirtyFlag();//modif dirty flag
        return updateData;
    }

    /**
     * Finds the next period by taking the smallest id greater than the given one among periods
     * whose type name is "营销期间", so the order of ids must follow the order of periods; if no later
     * period exists, obj[0] throws ArrayIndexOutOfBoundsException.
     */
    private DynamicObject addOnePeriod(DynamicObject period){
        QFilter typeQf = new QFilter("periodtype.name","=","营销期间");
        QFilter idQf = new QFilter("id",">",period.getLong("id"));
        DynamicObject[] obj = BusinessDataServiceHelper.load("bd_period","id,number,name",new QFilter[]{typeQf,idQf},"id asc");
        return obj[0];
    }

}
