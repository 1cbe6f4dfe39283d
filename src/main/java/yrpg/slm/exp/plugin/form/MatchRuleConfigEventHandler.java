/*
 * Drives the match-rule condition editor on a form. A click on the yrpg_match_rule control
 * resolves the bill chosen in yrpg_sourcebill, builds that bill's field tree and opens the
 * yrpg_botp_condition_cal dialog modally, passing the current row's stored formula. When the
 * dialog closes, closedCallBack receives the condition as JSON and stores it, with its readable
 * description, on the current row of yrpg_caculateconfentry. The owning plugin must forward
 * initialize, click, closedCallBack and propertyChanged to this object, because the dialog's close
 * callback is registered on that plugin rather than here. The resolved bill type is cached and
 * dropped whenever yrpg_sourcebill changes.
 */
package yrpg.slm.exp.plugin.form;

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

public class MatchRuleConfigEventHandler
{
    private IFormView view;

    private IDataModel model;

    private AbstractFormPlugin plugin;

    private MatchRuleSetHelper setHelper;

    /**
     * Cached entity type of the bill chosen in yrpg_sourcebill. getTargetMainType fills it lazily,
     * and propertyChanged resets it to null so the next click resolves it again.
     */
    private BillEntityType tgtMainType;

    private WBExtControlDomain extControlDomain;

    /**
     * 获取表单View.
     * 
     * @return
     */
    private IFormView getView()
    {
        return this.view;
    }

    /**
     * 获取表单Model.
     * 
     * @return
     */
    private IDataModel getModel()
    {
        return this.model;
    }

    /**
     * 获取模型设置辅助类.
     * 
     * @return
     */
    private MatchRuleSetHelper getSetHelper()
    {
        // Created on first use with this handler's view, plugin and domain objects; later calls
        // reuse the same instance.
        if (this.setHelper == null)
        {
            this.setHelper = new MatchRuleSetHelper(this.view, this.plugin, this.extControlDomain);
        }
        return this.setHelper;
    }
    
    /**
     * 获取目标单据主数据实体类型
     * @return
     */
    private BillEntityType getTargetMainType()
    {
        // A null result is not kept, so while yrpg_sourcebill is empty every call asks the model
        // again.
        if (this.tgtMainType == null)
        {
            this.tgtMainType = MatchRuleGetHelper.getTargetMainType(this.model);
        }
        return this.tgtMainType;
    }

    /**
     * 
     * 构造函数.
     * 
     * @param view
     */
    public MatchRuleConfigEventHandler(IFormView view, AbstractFormPlugin plugin, WBExtControlDomain extControlDomain)
    {
        this.view = view;
        // The model is taken from the view once here, so the view passed in must already carry its
        // model.
        this.model = this.view.getModel();
        this.plugin = plugin;
        this.extControlDomain = extControlDomain;
    }

    /**
     * 表单初始化事件.
     */
    public void initialize()
    {
        // Without this registration, clicks on yrpg_match_rule are not delivered to click.
        this.plugin.addClickListeners(new String[]{"yrpg_match_rule"});
    }

    /**
     * 按钮点击事件.
     * 
     * @param evt
     */
    public void click(EventObject evt)
    {
        Control ctl = (Control)evt.getSource();
        if (ctl.getKey().equalsIgnoreCase("yrpg_match_rule"))
        {
            this.doClickMatchRuleCondition();
        }
    }


    /**
     * 关闭窗体的Callback.
     * 
     * @param e
     */
    public void closedCallBack(ClosedCallBackEvent e)
    {
        // The action id matches the key given to CloseCallBack in showConditionForm. The returned
        // JSON goes to yrpg_matchrule_json_tag, and its description goes to the yrpg_match_rule
        // field of the current yrpg_caculateconfentry row.
        if (e.getActionId().equalsIgnoreCase("yrpg_match_rule"))
        {
            this.receiveCondition((String)e.getReturnData(),"yrpg_caculateconfentry","yrpg_matchrule_json_tag","yrpg_match_rule");
        }
    }

    /**
     * 值改变事件.
     * 
     * @param e
     */
    public void propertyChanged(PropertyChangedArgs e)
    {
        String key = e.getProperty().getName();
        if (key.equalsIgnoreCase("yrpg_sourcebill"))
        {
            // 源单变更后清除缓存的实体类型
            this.tgtMainType = null;
            MatchRuleSetHelper setHelper = this.getSetHelper();
            setHelper.changeTargetBill();
        }
    }

    /**
     * 打开条件公式配置界面.
     */
    private void doClickMatchRuleCondition()
    {
        BillEntityType mainType= this.getTargetMainType();
        // An empty yrpg_sourcebill gives null here, so the dialog is not opened and only a tip is
        // shown.
        if(mainType==null)
        {
            this.view.showTipNotification("请先确定源单单据！");
        }
        else
        {
            // The formula already stored on the row the user is on is handed to the dialog, so the
            // dialog opens with that condition for editing.
            int row = model.getEntryCurrentRowIndex("yrpg_caculateconfentry");
            String conditionJson = (String)this.getModel().getValue("yrpg_matchrule_json_tag",row);
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
            // Multi-select base-data fields are kept out of the field tree, so they cannot be
            // picked in a condition.
            parameter.getForbidRefPropFieldTypes().add(MulBasedataProp.class);
            TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter);
            String fldNodes=SerializationUtils.toJsonString(billTreeNode);
            this.showConditionForm(conditionJson,mainType.getName(),fldNodes,"yrpg_match_rule");
        }
    }

    /**
     * 
     * @param conditionJson
     * @param entityNumber
     * @param fieldNodes
     */
    private void showConditionForm(String conditionJson, String entityNumber, String fieldNodes, String sourceCtrlKey)
    {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("yrpg_botp_condition_cal");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        // The callback is bound to the plugin with sourceCtrlKey as its action id; closedCallBack
        // uses that id to recognise the reply.
        showParameter.setCloseCallBack(new CloseCallBack(this.plugin, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 接收条件公式配置或拼接字段集合的返回值.
     * 
     * @param conditionJson 返回的条件JSON
     * @param entryEntityKey EntryEntityKey
     * @param conditionFldKey 条件或拼接值字段
     * @param descFldKey 描述字段
     */
    private void receiveCondition(String conditionJson, String entryEntityKey, String conditionFldKey, String descFldKey)
    {
        // A blank return, as when the dialog closes without a result, leaves the row unchanged.
        if (StringUtils.isNotBlank(conditionJson))
        {
            // 获取描述字段的值，两个分录
            CRCondition condition = (CRCondition)SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            // The JSON is parsed only to read the readable expression text; the raw JSON is what
            // gets stored in the condition field.
            String exprTran = condition.getExprDesc();
            // With no entry key the values would go to header fields. The only caller passes
            // yrpg_caculateconfentry, so values are written through the row-based branch below.
            if (StringUtils.isBlank(entryEntityKey))
            {

                this.getModel().setValue(conditionFldKey, conditionJson);
                this.getModel().setValue(descFldKey, exprTran);
            }
            else
            {
                int row = this.getModel().getEntryCurrentRowIndex(entryEntityKey);
                this.getModel().setValue(conditionFldKey, conditionJson, row);
                this.getModel().setValue(descFldKey, exprTran, row);
            }
        }
    }
}
