/*
 * Takes a period, organizations, sales teams, a source bill type and an optional match-rule JSON
 * entered in a dialog and passes them to SaleAccountPushPlugin.saleaccountpush when OK is clicked.
 * Before the push, click requires a period and a source bill. It turns the multi-select org and
 * sales-team fields into id sets and, if a rule is present, parses it against the source bill's
 * entity type with ConditionAndCaculate. Any click that gets past these checks ends by closing the
 * view.
 */
package yrpg.slm.exp.plugin.form;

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

import yrpg.slm.exp.business.LogService;
import yrpg.slm.exp.common.ConditionAndCaculate;
import yrpg.slm.exp.plugin.other.SaleAccountPushPlugin;

/**
 * 销售业务清单推送单据
 */
public class SaleAccountPushSumFormPlugin extends AbstractFormPlugin {
    private  final String algoKey;
    private LogService logService = new LogService();

    public SaleAccountPushSumFormPlugin() {

        this.algoKey = this.getClass().getName();

    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Only btnok is registered, so click is reached by that key alone through this
        // registration.
        this.addClickListeners(new String[]{"btnok"});
    }


    @Override
    public  void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();
        if (  "btnok".equals(sourceKey)) {
            DynamicObject period= (DynamicObject) this.getModel().getValue("yrpg_period");
            // Returning here skips the close at the end, so the user can pick a period and press
            // OK again.
            if(period==null){
                getView().showTipNotification("请选择期间");
                return;
            }
            period.getDate("begindate");
            period.getDate("enddate");
            //获取组织参数
            Set<Long> orgIds=new HashSet<>();
             DynamicObjectCollection orginfos=(DynamicObjectCollection)this.getModel().getValue("yrpg_org");
             if(orginfos.size()>0) {
                 Iterator<DynamicObject> orgset=orginfos.iterator();
                 while(orgset.hasNext()) {
                     DynamicObject next=orgset.next();
                     // The selected record sits under fbasedataid in each multi-select row;
                     // collecting into a HashSet removes repeated ids, and an empty selection
                     // gives an empty set.
                     Long orgid=next.getLong("fbasedataid.id");
                     orgIds.add(orgid);
                 }
             }
            //获取销售团队参数
            DynamicObjectCollection saleteaminfos=(DynamicObjectCollection)this.getModel().getValue("yrpg_saleteam");
            Iterator<DynamicObject> saleteamset=saleteaminfos.iterator();
            Set<Long> saleteamlist=new HashSet<>();
            while(saleteamset.hasNext()) {
                DynamicObject next=saleteamset.next();
                Long osaleteamid=next.getLong("fbasedataid.id");
                saleteamlist.add(osaleteamid);
            }
            //设置动态查询参数
             ConditionAndCaculate conditionAndCaculate=new ConditionAndCaculate();
            String matchrulejson="";
            // This check comes after both id sets are built; a missing source bill shows a tip and
            // leaves the dialog open.
            if (this.getModel().getValue("yrpg_sourcebill")==null){
                getView().showTipNotification("请选择业务清单类型");
                return;
            }
            //设定默认参数信息
            QFilter kFilter=new QFilter("yrpg_period1","=",period.get("id"));
            kFilter.and("entryentity.yrpg_sale_team_code","in",saleteamlist);
            //设定动态匹配
            DynamicObject entity= (DynamicObject) this.getModel().getValue("yrpg_sourcebill");
            String entityName =entity.getString("number");
            // The entity type is looked up from the source bill's number so that the match rule is
            // parsed against that entity's fields.
            MainEntityType entityType=MetadataServiceHelper.getDataEntityType(entityName);
            if(this.getModel().getValue("yrpg_matchrule_json_tag")!=null) {
                // If the rule field is null, matchrulejson stays empty and the push receives the
                // empty string.
                matchrulejson = this.getModel().getValue("yrpg_matchrule_json_tag").toString();
                kFilter.and(conditionAndCaculate.ConditionAnalysis(entityType,matchrulejson));
            }
            // The push gets the period object, the org and sales-team id sets and the rule text as
            // entered.
            SaleAccountPushPlugin.saleaccountpush(period,orgIds,saleteamlist,matchrulejson);
        }
        // Closing here happens for every click that did not return early.
        this.getView().close();
    }
}
