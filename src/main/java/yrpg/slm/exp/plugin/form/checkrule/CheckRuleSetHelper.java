/*
 * Clears data that was built against a bill once that bill changes, so conditions made for the old
 * bill's fields are not kept. A check-bill change empties the rule text and JSON on the current
 * related-entry row. A source-bill change replaces every mate-entry row with one new row. Both
 * cases end with a view refresh.
 */
package yrpg.slm.exp.plugin.form.checkrule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.designer.botp.common.WBRuleFormConst;
import kd.bos.designer.botp.extcontrol.domain.WBExtControlDomain;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 规则配置目标单据变更帮助类
 *
 */
public class CheckRuleSetHelper implements WBRuleFormConst {
    private IFormView view;

    private IDataModel model;

    private AbstractFormPlugin plugin;

    private BillEntityType tgtMainType;

    private WBExtControlDomain extControlDomain;

    public CheckRuleSetHelper(IFormView view, AbstractFormPlugin plugin, WBExtControlDomain extControlDomain) {
        this.view = view;
        this.model = view.getModel();
        this.plugin = plugin;
        this.extControlDomain = extControlDomain;
    }

    public void changeTargetBill(String filekey) {
        tgtMainType = null;
        // Reads the model from the view on each call, shadowing the field that holds the same
        // model.
        IDataModel model = view.getModel();
        if ("yrpg_checkbill".equals(filekey)) {
            int selectRow = model.getEntryCurrentRowIndex("yrpg_relatedentryentity");
            DynamicObjectCollection relatedentryentity = model.getEntryEntity("yrpg_relatedentryentity");
            DynamicObject relatedentry = relatedentryentity.get(selectRow);
            // Sets values on the row object directly rather than through the model, and the
            // refresh at the end makes the cleared fields show.
            relatedentry.set("yrpg_checkrule", null);
            relatedentry.set("yrpg_checkrulejson_tag", null);
        } else if ("yrpg_sourcebill".equals(filekey)) {
            // Deleting every row and then adding one leaves the mate entry with exactly one blank
            // row.
            view.getModel().deleteEntryData("yrpg_mateentryentity");
            view.getModel().createNewEntryRow("yrpg_mateentryentity");
        }
        view.updateView();
    }

}
