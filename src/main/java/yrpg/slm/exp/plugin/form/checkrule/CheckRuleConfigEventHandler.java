/*
 * Lets a user edit filter conditions for two rule fields on a rule-configuration bill, and clears
 * stale rules when the chosen bill changes. A click on either rule field finds the bill type for
 * that field through CheckRuleGetHelper and builds that bill's field tree. It then opens a modal
 * condition editor, using the field key as the callback action id. When the editor closes,
 * closedCallBack maps that action id back to an entry and writes the returned JSON and its
 * description into the current row. Bill-field changes go to a lazily created CheckRuleSetHelper,
 * which clears rules built for the old bill.
 */
package yrpg.slm.exp.plugin.form.checkrule;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.designer.botp.extcontrol.domain.WBExtControlDomain;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.json.JSONObject;

/**
 * 规则配置主表事件处理器
 *
 *
 */
public class CheckRuleConfigEventHandler {

    // region 变量

    private IFormView view;

    /**
     * Taken from the view once at construction and used for every read and write below.
     */
    private IDataModel model;

    private AbstractFormPlugin plugin;

    private CheckRuleSetHelper setHelper;

    /**
     * Overwritten on each lookup with the latest bill type, which may be null when no bill is
     * chosen.
     */
    private BillEntityType tgtMainType;

    /**
     * Held only so it can be passed to the set helper when that helper is first created.
     */
    private WBExtControlDomain extControlDomain;

    // endregion

    // region 属性

    private IFormView getView() {
        return view;
    }

    private IDataModel getModel() {
        return model;
    }

    /**
     * Built on the first bill change and reused for every later one.
     */
    private CheckRuleSetHelper getSetHelper() {
        if (setHelper == null) {
            setHelper = new CheckRuleSetHelper(view, plugin, extControlDomain);
        }
        return setHelper;
    }

    /**
     * Returns null when the bill field is empty, so callers must check before using the result.
     */
    private BillEntityType getTargetMainType(String filekey) {
        // 每次按当前字段和当前行重新确定目标单据
        tgtMainType = CheckRuleGetHelper.getTargetMainType(model, filekey);
        return tgtMainType;
    }

    // endregion

    // region 构造器

    public CheckRuleConfigEventHandler(IFormView view, AbstractFormPlugin plugin, WBExtControlDomain extControlDomain) {
        this.view = view;
        this.model = view.getModel();
        this.plugin = plugin;
        this.extControlDomain = extControlDomain;
    }

    // endregion

    // region initialize

    /**
     * 初始化
     */
    public void initialize() {
        // Without these registrations the click method never receives events from the two rule
        // fields.
        plugin.addClickListeners(new String[]{"yrpg_checkrule"});
        plugin.addClickListeners(new String[]{"yrpg_materule"});
    }

    // endregion

    // region click
    public void click(EventObject evt) {
        Control ctl = (Control) evt.getSource();
        // Keys are compared ignoring case, and any other control key falls through with no action.
        if (ctl.getKey().equalsIgnoreCase("yrpg_checkrule")) {
            doClickMatchRuleCondition("yrpg_checkrule");
        } else if (ctl.getKey().equalsIgnoreCase("yrpg_materule")) {
            doClickMatchRuleCondition("yrpg_materule");
        }
    }
    // endregion

    // region closedCallBack
    /**
     * 关闭窗口处理
     *
     * @param e
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        // The action id is the sourceCtrlKey given to CloseCallBack in showConditionForm, so each
        // editor result returns to the entry it came from.
        if (e.getActionId().equalsIgnoreCase("yrpg_checkrule")) {
            receiveCondition((String) e.getReturnData(), "yrpg_relatedentryentity", "yrpg_checkrulejson_tag", "yrpg_checkrule");
        } else if (e.getActionId().equalsIgnoreCase("yrpg_materule")) {
            receiveCondition((String) e.getReturnData(), "yrpg_mateentryentity", "yrpg_materulejson_tag", "yrpg_materule");
        }
    }

    // endregion

    // region 属性变化
    /**
     * 属性变化处理
     *
     * @param e
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Both bill fields go to the same helper, which picks what to clear by the key it is
        // given.
        if (key.equalsIgnoreCase("yrpg_checkbill")) {
            CheckRuleSetHelper setHelper = getSetHelper();
            setHelper.changeTargetBill("yrpg_checkbill");
        } else if (key.equalsIgnoreCase("yrpg_sourcebill")) {
            CheckRuleSetHelper setHelper = getSetHelper();
            setHelper.changeTargetBill("yrpg_sourcebill");
        }
    }

    // endregion

    // region doClickMatchRuleCondition
    /**
     * 单击条件过滤规则字段
     *
     * @param filekey
     */
    private void doClickMatchRuleCondition(String filekey) {

        // The two branches differ only in entry, JSON field and warning text, and the filekey
        // decides which bill field the type comes from.
        if ("yrpg_checkrule".equals(filekey)) {
            // 处理目标单据
            BillEntityType mainType = getTargetMainType(filekey);
            if (mainType == null) {
                view.showTipNotification("请先确定源单单据！");
                return;
            }


            // The existing JSON on the current row is read so that the editor opens with the saved
            // condition, or with null on a new row.
            int row = model.getEntryCurrentRowIndex("yrpg_relatedentryentity");


            String conditionJson = (String) getModel().getValue("yrpg_checkrulejson_tag", row);
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
            // Multi-select basedata reference properties are left out of the field tree offered to
            // the editor.
            parameter.getForbidRefPropFieldTypes().add(MulBasedataProp.class);
            TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter);
            // The tree goes to the editor as a JSON string custom parameter named treenodes.
            String fldNodes = SerializationUtils.toJsonString(billTreeNode);
            showConditionForm(conditionJson, mainType.getName(), fldNodes, "yrpg_checkrule");
        } else if ("yrpg_materule".equals(filekey)) {
            // 处理目标单据
            BillEntityType mainType = getTargetMainType(filekey);
            if (mainType == null) {
                view.showTipNotification("请先确定配置源单单据！");
                return;
            }

            int row = model.getEntryCurrentRowIndex("yrpg_mateentryentity");


            String conditionJson = (String) getModel().getValue("yrpg_materulejson_tag", row);
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
            parameter.getForbidRefPropFieldTypes().add(MulBasedataProp.class);
            TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter);
            String fldNodes = SerializationUtils.toJsonString(billTreeNode);

            showConditionForm(conditionJson, mainType.getName(), fldNodes, "yrpg_materule");
        }
    }

    // endregion

    // region showConditionForm
    /**
     * 显示条件表达式
     *
     * @param conditionJson
     * @param entityNumber
     * @param fieldNodes
     * @param sourceCtrlKey
     */
    private void showConditionForm(String conditionJson, String entityNumber, String fieldNodes, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        // The condition editor form receives formula, entitynumber and treenodes as custom
        // parameters.
        showParameter.setFormId("yrpg_botp_condition_cal");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        // The callback goes to the host plugin with the field key as its action id, which
        // closedCallBack matches on.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, sourceCtrlKey));
        // Modal, so the user cannot change the selected entry row while the editor is open.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    // endregion

    // region receiveCondition
    /**
     * 接收过滤规则
     */
    private void receiveCondition(String conditionJson, String entryEntityKey, String conditionFldKey, String descFldKey) {
        // A null or blank return leaves the stored condition and its description as they were.
        if (StringUtils.isNotBlank(conditionJson)) {// 仅处理非空的条件json
            // The JSON is parsed into a CRCondition only to get its readable expression text for
            // the description field.
            CRCondition condition = (CRCondition) SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            String exprTran = condition.getExprDesc();
            // With a blank entry key the values go to header fields, with no row index.
            if (StringUtils.isBlank(entryEntityKey)) {
                // The stored text is the JSON re-serialized by JSONObject, so key order and
                // spacing may differ from the returned string.
                JSONObject jsonObject = new JSONObject(conditionJson);
                getModel().setValue(conditionFldKey, jsonObject.toString());
                getModel().setValue(descFldKey, exprTran);
            } else {
                JSONObject jsonObject = new JSONObject(conditionJson);
                // The values go to whichever row of the entry is current when the editor closes.
                int row = getModel().getEntryCurrentRowIndex(entryEntityKey);
                getModel().setValue(conditionFldKey, jsonObject.toString(), row);
                getModel().setValue(descFldKey, exprTran, row);
            }
        }
    }
    // endregion

}
