/*
 * Resolves the entity metadata of the bill chosen in the yrpg_sourcebill field. The selected
 * object's primary key value is used as the entity number and looked up in the metadata cache; an
 * empty field yields null.
 */
package yrpg.slm.exp.plugin.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.designer.botp.common.WBRuleFormConst;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 
 * 关联关系模型规则设置业务，属性getter方法的业务实现类.
 */

public class MatchRuleGetHelper implements WBRuleFormConst
{

    /**
     * 获取目标单据主数据实体类型.
     * 
     * @return
     */
    public static BillEntityType getTargetMainType(IDataModel model)
    {
        DynamicObject target = (DynamicObject)model.getValue("yrpg_sourcebill");
        if (target == null)
        {
            return null;
        }
        else
        {
            // The primary key is cast to String and used directly as the entity number.
            String entityNumber = (String)target.getPkValue();
            BillEntityType tgtMainType = (BillEntityType)EntityMetadataCache.getDataEntityType(entityNumber);
            return tgtMainType;
        }
    }

}
