/*
 * Resets the yrpg_caculateconfentry entry when the chosen bill changes: all its rows are deleted
 * and one new empty row is created. As a result, a row exists to configure the next rule on. The
 * view, plugin and domain are kept exactly as given at construction.
 */
package yrpg.slm.exp.plugin.form;

import kd.bos.designer.botp.common.WBRuleFormConst;
import kd.bos.designer.botp.extcontrol.domain.WBExtControlDomain;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 
 * 关联关系模型规则设置业务，属性setter方法的业务实现类.
 */
public class MatchRuleSetHelper implements WBRuleFormConst
{

    private IFormView view;

    private IDataModel model;

    private AbstractFormPlugin plugin;

    private BillEntityType tgtMainType;

    private WBExtControlDomain extControlDomain;

    /**
     * 构造函数.
     * 
     * @param view
     */
    public MatchRuleSetHelper(IFormView view, AbstractFormPlugin plugin, WBExtControlDomain extControlDomain)
    {
        this.view = view;
        this.model = view.getModel();
        this.plugin = plugin;
        this.extControlDomain = extControlDomain;
    }

    /**
     * 变更目标单据时，要清空分录和清除缓存的变量等.
     */
    public void changeTargetBill()
    {
        // The deletion must come before the new row is created; in the reverse order the fresh row
        // would be deleted too.
        this.tgtMainType = null;
        this.view.getModel().deleteEntryData("yrpg_caculateconfentry");
        this.view.getModel().createNewEntryRow("yrpg_caculateconfentry");
    }
}
