/*
 * After conversion, each target bill's yrpg_provincial_company is replaced with a superior org
 * whose yrpg_orgtype is 0101 or 0201. The distinct company ids are collected first, so the
 * superior lookup runs once per company rather than once per bill. GetSuperOrg walks the list from
 * getAllSuperiorOrgs under the rm_mkt_lx view and keeps the first org that passes the type check.
 */
package yrpg.slm.exp.plugin.other;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.plugin.Plugin;

public class GetSuperOrgByTypeConvertPlugin extends AbstractConvertPlugIn implements Plugin {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        String targetEntityNumber = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntity = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        // Every bill must already have yrpg_provincial_company set; a null value throws
        // NullPointerException here.
        Set<Long> orgSet = Arrays.stream(billDataEntity).map(x -> x.getDataEntity().getDynamicObject("yrpg_provincial_company").getLong("id")).distinct()
                .collect(Collectors.toSet());
        HashMap<Long, DynamicObject> orgMap = GetSuperOrg(orgSet);
        for(ExtendedDataEntity extendedDataEntity:billDataEntity){
           DynamicObject dataEntity =  extendedDataEntity.getDataEntity();
            // When no qualifying superior was found, orgMap.get returns null and the field is
            // cleared.
            dataEntity.set("yrpg_provincial_company",orgMap.get(dataEntity.getDynamicObject("yrpg_provincial_company").getLong("id")));
        }
    }

    private HashMap<Long, DynamicObject> GetSuperOrg(Set<Long> orgSet) {
        HashMap<Long, DynamicObject> orgMap = new HashMap<>();
        for(Long orgId:orgSet){
      List<Long> parentOrgList = OrgUnitServiceHelper.getAllSuperiorOrgs("rm_mkt_lx",orgId);

      for(Long id:parentOrgList){
          // Each candidate is checked with an exists query, and only the first match is fully
          // loaded; break then skips the rest of the list.
          Boolean isParentOrg = QueryServiceHelper.exists("bos_org",new QFilter[]{new QFilter("id","=",id),new QFilter("yrpg_orgtype","in",new String[]{"0101","0201"})});
           if(isParentOrg){
              DynamicObject parentOrg =  BusinessDataServiceHelper.loadSingle(id,"bos_org");
               orgMap.put(orgId,parentOrg);
               break;
           }
      }

    }
        return orgMap;
    }
}
