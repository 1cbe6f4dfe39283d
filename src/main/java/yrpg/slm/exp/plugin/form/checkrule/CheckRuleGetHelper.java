/*
 * Resolves the bill entity type that a condition is built against, looking the chosen bill's
 * primary key up as an entity number in the metadata cache. The check rule reads its bill from the
 * current row of the related entry, while the mate rule reads the header source-bill field.
 * Returns null when that bill field is empty or the key is neither rule field.
 */
package yrpg.slm.exp.plugin.form.checkrule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.designer.botp.common.WBRuleFormConst;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 规则配置目标单据获取帮助类
 *
 */
public class CheckRuleGetHelper implements WBRuleFormConst {
    /**
     * 确定目标单据
     *
     * @param model
     * @param filekey
     * @return
     */
    public static BillEntityType getTargetMainType(IDataModel model, String filekey) {
        BillEntityType tgtMainType = null;
        if ("yrpg_checkrule".equals(filekey)) {
            // The bill is taken from the row that the related entry currently has selected.
            int selectRow = model.getEntryCurrentRowIndex("yrpg_relatedentryentity");
            DynamicObjectCollection relatedentryentity = model.getEntryEntity("yrpg_relatedentryentity");
            DynamicObject relatedentry = relatedentryentity.get(selectRow);
            DynamicObject target = relatedentry.getDynamicObject("yrpg_checkbill");
            if (target == null) {
                return null;
            }
            // The primary key of the chosen bill record is used as the entity number for the
            // metadata lookup.
            String entityNumber = (String) target.getPkValue();
            tgtMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        } else if ("yrpg_materule".equals(filekey)) {
            // The mate rule's bill is a single header field, so no row is involved.
            DynamicObject target = (DynamicObject) model.getValue("yrpg_sourcebill");
            if (target == null) {
                return null;
            }
            String entityNumber = (String) target.getPkValue();
            tgtMainType = (BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        }
        return tgtMainType;
    }

}
