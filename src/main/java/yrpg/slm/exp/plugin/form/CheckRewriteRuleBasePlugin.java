/*
 * Lets a user pick, for the current row of the yrpg_relatedentryentity entry, a field path from
 * the bill type chosen in that row's yrpg_checkbill column, for the period and org columns. A
 * click on yrpg_periodname or yrpg_orgname resolves the row's bill to its main entity type through
 * getsrcEntityType, builds a field tree from it and opens the botp_selectfield form modally,
 * tagging the close callback with the clicked control key. When that form closes, closedCallBack
 * uses the key to choose which pair of columns gets the returned path (the tag column) and its
 * full caption (the name column). Changing yrpg_checkbill clears all four columns of that row,
 * because the stored paths belong to the previous bill type.
 */
package yrpg.slm.exp.plugin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * 重写规则的基本信息对比实体面板加载插件<br>
 */
public class CheckRewriteRuleBasePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

    }

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // The click handler below has branches for yrpg_periodname and yrpg_orgname. Clicks on the
        // two tag keys reach only the base class.
        List<String> listenerKeyList = new ArrayList<String>();//点击后弹出字段选择的控件
        listenerKeyList.add("yrpg_periodname");
        listenerKeyList.add("yrpg_periodtag");
        listenerKeyList.add("yrpg_orgname");
        listenerKeyList.add("yrpg_orgtag");
        this.addClickListeners(listenerKeyList.toArray(new String[listenerKeyList.size()]));
    }

    /**
     * 值发生改变
     * @param event
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event){
        super.propertyChanged(event);
        /*事件发生的字段*/
        String propertyName = event.getProperty().getName();
        if ("yrpg_checkbill".equals(propertyName)){
            // Only the first entry of the change set is used to find the grid row whose check bill
            // changed.
            ChangeData[] changeSet = event.getChangeSet();//获取所触发事件的行
            int selectRow = changeSet[0].getRowIndex();
            this.getModel().getEntryEntity("yrpg_relatedentryentity");
            //检查单据变更后清空该行已选的字段
            this.getModel().setValue("yrpg_periodname",null,selectRow);
            this.getModel().setValue("yrpg_periodtag",null,selectRow);
            this.getModel().setValue("yrpg_orgname",null,selectRow);
            this.getModel().setValue("yrpg_orgtag",null,selectRow);
        }

    }

    /**
     * 控件点击
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();//获取事件源
        String key = source.getKey();//获取控件的key
        if("yrpg_periodname".equals(key)) {

            String sourceCtlKey = "yrpg_periodname";
            String checkbillid = "yrpg_checkbill";//检查单据字段标识
            // The bill is read from the entry's current row, and closedCallBack later writes to
            // the row that is current at that time, so both calls refer to the same line.
            MainEntityType srcEntityType = getsrcEntityType(checkbillid);
            if(srcEntityType==null) { //如果当前没有选择单据的话
                this.getView().showTipNotification("请先选择检查单据！");
                return;
            }
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcEntityType, (HashSet) null, (IDataEntityProperty) null);
            // The tree built here is what the picker shows; showSelectFieldForm serializes it to
            // JSON for the picker.
            TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
            this.showSelectFieldForm(srcBillNode, sourceCtlKey);
        }
            else if("yrpg_orgname".equals(key)){

            String sourceCtlKey = "yrpg_orgname";
            String checkbillid = "yrpg_checkbill";
            MainEntityType srcEntityType = getsrcEntityType(checkbillid);
            if(srcEntityType==null) { //如果当前没有选择单据的话
                this.getView().showTipNotification("请先选择检查单据！");
                return;
            }
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcEntityType, (HashSet) null, (IDataEntityProperty) null);
            TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
            this.showSelectFieldForm(srcBillNode, sourceCtlKey);
        }
    }

    //获取单据实体的方法
    private MainEntityType getsrcEntityType(String entityid){
        // Reads the entity reference in column entityid of the current row and uses its number as
        // the key for the metadata cache. It returns null when the row has no bill chosen, and the
        // click handler shows a prompt to choose one first in that case.
        int selectRow = this.getModel().getEntryCurrentRowIndex("yrpg_relatedentryentity");
        DynamicObjectCollection relatedentryentity = this.getModel().getEntryEntity("yrpg_relatedentryentity");
        DynamicObject sourceBill = relatedentryentity.get(selectRow).getDynamicObject(entityid);
        if (sourceBill == null) {
            return null;
        } else {
            String srcEntityTypeNumber = sourceBill.getString("number");//源单实体标识
            MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(srcEntityTypeNumber);
            return srcEntityType;
        }
    }

    private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");
        // The tree travels as the custom parameter treenodes. The control key becomes the
        // CloseCallBack action id, which closedCallBack reads back to know which columns to fill.
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        // Modal display keeps the user in the picker until it closes, so the current row cannot
        // change while a field is being chosen.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id is the control key passed to CloseCallBack in showSelectFieldForm.
        String sourceFieldKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        String periodid = "yrpg_checkbill";//检查单据字段标识
        if ("yrpg_periodname".equals(sourceFieldKey)) {
            MainEntityType mainType = getsrcEntityType(periodid);
            // Nothing is written to the row when the returned path is blank.
            if (!StringUtils.isBlank(returnData)) {
                int selectRow = this.getModel().getEntryCurrentRowIndex("yrpg_relatedentryentity");
                buildPropCaption(mainType, (String)returnData);
                // buildPropFullCaption turns the returned property path into a readable caption
                // for the name column, while the raw path is stored in the tag column.
                String fieldCaption = EntityParseHelper.buildPropFullCaption(mainType, (String)returnData);
                this.getModel().getEntryEntity("yrpg_relatedentryentity");

                this.getModel().setValue("yrpg_periodtag", returnData, selectRow);
                this.getModel().setValue("yrpg_periodname", fieldCaption, selectRow);
            }
        }
        else if ("yrpg_orgname".equals(sourceFieldKey)) {
            MainEntityType mainType = getsrcEntityType(periodid);
            if (!StringUtils.isBlank(returnData)) {
                int selectRow = this.getModel().getEntryCurrentRowIndex("yrpg_relatedentryentity");
                buildPropCaption(mainType, (String)returnData);
                String fieldCaption = EntityParseHelper.buildPropFullCaption(mainType, (String)returnData);
                this.getModel().getEntryEntity("yrpg_relatedentryentity");

                this.getModel().setValue("yrpg_orgtag", returnData,selectRow);
                this.getModel().setValue("yrpg_orgname", fieldCaption,selectRow);
            }
        }
    }

    /**
     * Builds a dot-joined caption from a property path. findPropertys maps path segments to
     * properties. The caption starts with the name of the entity type that holds the first
     * property, or the entry's item type when that property is an EntryProp. For example, with an
     * EntityType named x holding DynamicProperty values named a and b, the result is x.a.b.
     */
    private String buildPropCaption(MainEntityType mainType, String fullPropName) {
        ArrayList captions = new ArrayList();
        Map props = EntityParseHelper.findPropertys(mainType, fullPropName);
        // Only the first map entry decides the leading type name. An empty map would make next()
        // throw NoSuchElementException.
        IDataEntityProperty firstProp = (IDataEntityProperty)((Map.Entry)props.entrySet().iterator().next()).getValue();
        if (firstProp != null){
            IDataEntityType parentType = null;
            if (firstProp instanceof EntryProp) {
                parentType = ((EntryProp)firstProp).getItemType();
            } else {
                parentType = firstProp.getParent();
            }
            if (parentType instanceof EntityType) {
                String name = ((IDataEntityType)parentType).getName();
                captions.add(name);
            }
            Iterator propIterator = props.entrySet().iterator();

            while(propIterator.hasNext()) {
                Map.Entry<String, IDataEntityProperty> propEntry = (Map.Entry)propIterator.next();
                // Null property values add nothing to the caption.
                if (propEntry.getValue() != null) {
                    IDataEntityProperty property = (IDataEntityProperty)propEntry.getValue();
                    if (property instanceof DynamicProperty) {
                        String name = property.getName();
                        captions.add(name);
                    } else if (!(property instanceof DynamicProperty) && !(property instanceof EntryProp)) {
                        captions.add(propEntry.getKey());
                    }
                }
            }
        }
        return StringUtils.join(captions.toArray(), "." );
    }
}
