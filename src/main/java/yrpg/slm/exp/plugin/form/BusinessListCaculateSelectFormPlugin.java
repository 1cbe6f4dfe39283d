/*
 * Handles the confirm button of the business-list calculation dialog. It checks that a period and
 * a source bill type are chosen, reloads the period to get its start and end dates, and collects
 * the selected organization ids and the optional match-rule JSON. If no matching job is already
 * running, it starts BusinessListCaculatePlugin.businessListSplit. The dialog is not closed; the
 * user only gets a tip, either pointing to the job log or saying a task is already running.
 */
package yrpg.slm.exp.plugin.form;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.CommonUtils;
import yrpg.slm.exp.common.ConditionAndCaculate;
import yrpg.slm.exp.plugin.other.BusinessListCaculatePlugin;

public class BusinessListCaculateSelectFormPlugin extends AbstractFormPlugin implements Plugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String sourceKey = source.getKey();
        if("btnok".equals(sourceKey)) {
            // Both required fields are checked before any value is read, so the loadSingle call
            // below always gets a non-null period.
            if (getModel().getValue("yrpg_period") == null) {
                getView().showTipNotification("请选择核算期间");
                return;
            }
            if (getModel().getValue("yrpg_sourcebill") == null) {
                getView().showTipNotification("请选择业务清单类型");
                return;
            }
            DynamicObject period = (DynamicObject) getModel().getValue("yrpg_period");
            // The period is loaded again by id with only begindate and enddate. This reloaded
            // object replaces the form value and is the one passed on to businessListSplit.
            period = BusinessDataServiceHelper.loadSingle("bd_period","begindate,enddate",new QFilter[]{new QFilter("id","=",period.getLong("id"))});

            // The set stays empty when no organization is chosen, and the split still runs with
            // that empty set.
            Set<Long> orgidlist = new HashSet<>();
            DynamicObjectCollection orginfos = (DynamicObjectCollection) this.getModel().getValue("yrpg_org");
            if (orginfos.size() > 0) {
                Iterator<DynamicObject> orgset = orginfos.iterator();
                while (orgset.hasNext()) {
                    DynamicObject next = orgset.next();
                    Long orgid = next.getLong("fbasedataid.id");
                    orgidlist.add(orgid);
                }
            }
            Date startdate = period.getDate("begindate");
            Date enddate = period.getDate("enddate");
            new ConditionAndCaculate();

            if (getModel().getValue("yrpg_sourcebill") == null) {
                getView().showTipNotification("请选择业务清单类型");
                return;
            }
            DynamicObject entity = (DynamicObject) getModel().getValue("yrpg_sourcebill");
            String entityName = entity.getString("number");
            MetadataServiceHelper.getDataEntityType(entityName);
            // The JSON stays "" when the rule field is empty, so businessListSplit never gets null
            // for it.
            String matchruleJson = "";
            if (getModel().getValue("yrpg_matchrule_json_tag") != null) {
                matchruleJson = getModel().getValue("yrpg_matchrule_json_tag").toString();
            }
            // A true result means a job matching this name pattern already exists, and no new
            // split is started.
            Boolean isRepeate = CommonUtils.judgeRepeate("slm_exp_BusinessList_job%");
            if(!isRepeate){
                BusinessListCaculatePlugin.businessListSplit(startdate,enddate,period,orgidlist,matchruleJson,entityName);
                // This tip does not report the split's outcome; it only directs the user to the
                // task run log.
                getView().showTipNotification("请查看任务运行日志执行结果");
            }else {
                getView().showTipNotification("当前已存在运行中任务！");
            }
        }
    }


}
