/*
 * Handles the confirm button of a settlement dialog. It reads the chosen period, the selected
 * organizations and an optional match-rule JSON from the form model, then passes them to
 * AccountPushPlugin.accountpush and closes the view. The click handler only sees the confirm
 * button because registerListener registers it first. If the period or the source bill type is
 * missing, the handler shows a tip and returns early, so the dialog stays open for the user to
 * correct the input.
 */
package yrpg.slm.exp.plugin.form;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.common.ConditionAndCaculate;
import yrpg.slm.exp.plugin.other.AccountPushPlugin;

public class AccountPushSettlementFormPlugin extends AbstractFormPlugin implements Plugin {

    private final String algoKey = this.getClass().getName();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The click handler receives events only for controls registered here, so without this
        // line the confirm logic never runs.
        this.addClickListeners("btnok");
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String sourceKey = source.getKey();
        if("btnok".equals(sourceKey)){
            // The period is a base-data object; it is null until the user picks one, and the early
            // return keeps the dialog open.
            DynamicObject period = (DynamicObject) getModel().getValue("yrpg_period");
            if(period == null){
                getView().showTipNotification("请选择期间");
                return;
            }
            Date startdate = period.getDate("begindate");
            Date enddate = period.getDate("enddate");
            // The set stays empty when no organization is selected, and accountpush is still
            // called with that empty set.
            Set<Long> orgIds = new HashSet<Long>();
            DynamicObjectCollection orginfos = (DynamicObjectCollection)this.getModel().getValue("yrpg_org");
            if(orginfos.size()>0){
                Iterator<DynamicObject> orgset = orginfos.iterator();
                while(orgset.hasNext()){
                    DynamicObject next = orgset.next();
                    // Each row of the multi-select field wraps a referenced organization, so
                    // "fbasedataid.id" reads that organization's id; the HashSet drops a duplicate
                    // id if one is chosen twice.
                    Long orgid = next.getLong("fbasedataid.id");
                    orgIds.add(orgid);
                }
            }
            ConditionAndCaculate conditionAndCaculate = new ConditionAndCaculate();
            if(getModel().getValue("yrpg_sourcebill")==null){
                getView().showTipNotification("请选择业务清单类型");
                return;
            }
            QFilter kFilter = new QFilter("yrpg_period.id","=",period.get("id"));
            DynamicObject entity = (DynamicObject)getModel().getValue("yrpg_sourcebill");
            // The source bill's number is used as the entity name, so its metadata can be resolved
            // and ConditionAnalysis can read the match-rule JSON against that entity's fields.
            String entityName = entity.getString("number");
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
            // The JSON defaults to an empty string, so accountpush gets "" rather than null when
            // the rule field is blank.
            String matchruleJson = "";
            if(getModel().getValue("yrpg_matchrule_json_tag")!=null){
                matchruleJson = getModel().getValue("yrpg_matchrule_json_tag").toString();
                kFilter.and(conditionAndCaculate.ConditionAnalysis(entityType,matchruleJson));
            }

            AccountPushPlugin.accountpush(startdate,enddate,period,orgIds,matchruleJson);


        }
        // Reached after the push finishes; the validation failures above return before this line,
        // so only they leave the dialog open.
        this.getView().close();
    }


}
