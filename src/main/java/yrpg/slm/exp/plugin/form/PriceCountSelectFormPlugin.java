/*
 * When the OK button is clicked, the dialog reads a period, organisations and sales teams from its
 * model and loads the first enabled calculation parameter with bill type 2. It uses that parameter
 * to query the configured source bill, then groups the rows by the mapped source fields. Each
 * group's weighted average price becomes one new target bill, built by saveNewAveticketCount. All
 * new bills are saved in one call, the parent view gets a tip and a refresh, and this dialog
 * closes. The field-pair list matetagLists is filled by click and extended before it is passed to
 * the builder.
 */
package yrpg.slm.exp.plugin.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.json.JSONObject;

import yrpg.slm.exp.common.ConditionAndCaculate;

public class PriceCountSelectFormPlugin  extends AbstractFormPlugin {

	/**
	 * Set to the class name and passed to queryDataSet as its algorithm key.
	 */
	private final String algoKey = this.getClass().getName();

    /**
     * 注册监听器，表单插件监听click
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered, so click does work only for that key.
        this.addClickListeners(new String[]{"btnok"});
    }
    
    
    /**
     * 点击确定按钮后按期间、组织和业务团队汇总发票业务清单并生成汇总单
     * @param evt 点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Read once and stamped as creator on every bill built below.
        long currUserId = RequestContext.get().getCurrUserId();
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();
        if ("btnok".equals(sourceKey)) {
            DynamicObject periodinfo = (DynamicObject)this.getModel().getValue("yrpg_period");
            if (periodinfo == null) {
                throw new KDBizException("期间不允许为空！");
            }

            //获取业务团队
            DynamicObjectCollection saleteaminfos = (DynamicObjectCollection)this.getModel().getValue("yrpg_saleteam");
            Iterator<DynamicObject> saleteamset = saleteaminfos.iterator();
            ArrayList<Object> saleteamlist = new ArrayList<Object>();
            while (saleteamset.hasNext()){
                DynamicObject next = saleteamset.next();
                // Each row of the multi-select base-data collection holds its referenced record
                // under fbasedataid, so only that id is collected for the in filter.
                Long osaleteamid = next.getLong("fbasedataid.id");
                saleteamlist.add(osaleteamid);
            }

            //获取组织数据
            DynamicObjectCollection orginfos = (DynamicObjectCollection)this.getModel().getValue("yrpg_org");
            Iterator<DynamicObject> orgset = orginfos.iterator();
            ArrayList<Object> orgidlist = new ArrayList<Object>();
            while (orgset.hasNext()){
                DynamicObject next = orgset.next();
                Long orgid = next.getLong("fbasedataid.id");
                orgidlist.add(orgid);
            }


            //查询加载计算参数
            String caculparmselctkey = "yrpg_billtype,yrpg_sourcebill,yrpg_targetbill,yrpg_mateentryentity," +
                    "yrpg_materulejson_tag,yrpg_mateentryentity,yrpg_materulejson,yrpg_sumentryentity.yrpg_sourcebillname," +
                    "yrpg_sumentryentity.yrpg_sourcebilltag,yrpg_sumentryentity.yrpg_targetbillname," +
                    "yrpg_sumentryentity.yrpg_targetbilltag," +
                    "yrpg_amountentryentity," +
                    "yrpg_amountentryentity.yrpg_sourceamounttag,yrpg_amountentryentity.yrpg_sourceqtytag," +
                    "yrpg_amountentryentity.yrpg_targetamounttag";

            // Only calculparm[0] is used below, so when several enabled parameters match, the rest
            // are ignored.
            DynamicObject calculparm[] = BusinessDataServiceHelper.load("yrpg_exp_costcalculparm",
                    caculparmselctkey,
                    new QFilter[]{new QFilter("yrpg_billtype", "=", "2")
                            .and(new QFilter("enable", "=", "1"))});
            if (calculparm.length == 0) {
                throw new KDBizException("未找到已启用的计算参数！");
            }

            //获取源单
            DynamicObject sourcebill = calculparm[0].getDynamicObject("yrpg_sourcebill");
            String sourcebillnumber = sourcebill.getString("number");

            //获取目标单
            DynamicObject targetbill = calculparm[0].getDynamicObject("yrpg_targetbill");
            String targetbillnumber = targetbill.getString("number");

            //获取计算参数过滤json规则
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(sourcebillnumber);
            DynamicObjectCollection mateentryentity = calculparm[0].getDynamicObjectCollection("yrpg_mateentryentity");
            // The rule JSON is read from the first entry row only; an empty entry collection makes
            // get(0) throw.
            String materulejsontag = mateentryentity.get(0).getString("yrpg_materulejson_tag");
            JSONObject conditionjson = new JSONObject(materulejsontag);
            JSONObject filterCondition  = conditionjson.getJSONObject("filterCondition");

            //获取关联关系映射
            DynamicObjectCollection sumentryentity = calculparm[0].getDynamicObjectCollection("yrpg_sumentryentity");
            ArrayList<String[]> matetagLists = new ArrayList<>();
            // Kept parallel to matetagLists: the source names become group-by keys, while each
            // pair maps a source column to its target field.
            String sourcetags[] = new String[sumentryentity.size()];
            for (int i = 0; i < sumentryentity.size(); i++) {
                String sourcebilltag = sumentryentity.get(i).getString("yrpg_sourcebilltag");
                String targetbilltag = sumentryentity.get(i).getString("yrpg_targetbilltag");
                sourcetags[i] = sourcebilltag;
                matetagLists.add(new String[]{sourcebilltag,targetbilltag});
            }
            //获取金额数量映射
            DynamicObjectCollection amountentryentity = calculparm[0].getDynamicObjectCollection("yrpg_amountentryentity");
            String sourceamounttag = amountentryentity.get(0).getString("yrpg_sourceamounttag");
            String sourceqtytag = amountentryentity.get(0).getString("yrpg_sourceqtytag");
            String targetamounttag = amountentryentity.get(0).getString("yrpg_targetamounttag");


            ArrayList<HashMap> billinfolist = new ArrayList<>();
            ConditionAndCaculate conditionAndCaculate = new ConditionAndCaculate();
            // The rule JSON is parsed against the source entity's metadata, then narrowed to the
            // chosen organisations, sales teams and period.
            QFilter kFilter = conditionAndCaculate.ConditionAnalysis(entityType,filterCondition.toString());
            kFilter.and("yrpg_compmany","in",orgidlist);
            kFilter.and("yrpg_sales_team","in",saleteamlist);
            kFilter.and("yrpg_period","=",periodinfo.getLong("id"));

            String selectkey = "";
            for (String[] key:
            matetagLists) {
                selectkey = selectkey + key[0] + "," ;
            }
            // Example: pairs for org and material, with amount tag price and quantity tag qty,
            // give "org,material,price*qty amount,qty".
            selectkey = selectkey + sourceamounttag + "*" + sourceqtytag + " amount," + sourceqtytag;


            DataSet  querySet = QueryServiceHelper.queryDataSet(this.algoKey, sourcebillnumber,
                    selectkey, new QFilter[] { kFilter }, null);


            // Each grouped row carries the source tag values plus the summed quantity and the
            // summed amount products.
            DataSet invoiceDateSet = querySet.groupBy(sourcetags).sum(sourceqtytag).sum("amount").finish();

            for (Row row: invoiceDateSet){
                HashMap<String,Object> billinfoHashMap = new HashMap<>();
                BigDecimal amount = row.getBigDecimal("amount");
                BigDecimal sourceqty = row.getBigDecimal(sourceqtytag);
                BigDecimal avgamount = BigDecimal.ZERO;
                if (sourceqty.compareTo(BigDecimal.ZERO)!= 0) {
                    avgamount = amount.divide(sourceqty, 4, RoundingMode.HALF_UP);
                }
                for (String[] matetags:
                        matetagLists) {
                    // Keys are target field names, because the builder copies each value by
                    // matetags[1].
                    billinfoHashMap.put(matetags[1],row.get(matetags[0]));
                }
                billinfoHashMap.put(targetamounttag,avgamount);
                // The adjusted price starts equal to the computed average.
                billinfoHashMap.put("yrpg_adjustprice",avgamount);
                billinfolist.add(billinfoHashMap);
            }
            // Both datasets are closed once every grouped row has been copied into plain maps.
            invoiceDateSet.close();
            querySet.close();

            // Added only after the query and loop, so the select list and grouping keys stay
            // unchanged. Both halves are the target name because the map is already keyed by
            // target fields.
            matetagLists.add(new String[]{targetamounttag,targetamounttag});

            matetagLists.add(new String[]{"yrpg_adjustprice","yrpg_adjustprice"});
            DynamicObject aveticketcounts[] =new  DynamicObject[billinfolist.size()];

            // One id is pre-generated per group; each is used as both id and masterid.
            long ids[] = DBServiceHelper.genLongIds(targetbillnumber,billinfolist.size());

            IFormView parentView = getView().getParentView();
            for (int i = 0; i < billinfolist.size(); i++) {
                aveticketcounts[i] = saveNewAveticketCount(periodinfo,matetagLists,billinfolist.get(i),currUserId,
                        ids[i], targetbillnumber);
            }
            int count = 0;
            for (DynamicObject aveticketcount :aveticketcounts){
                if (aveticketcount != null){
                    count ++;
                }
            }
            // When no group matched, nothing is saved and a different tip is shown.
            if (aveticketcounts.length > 0) {
                SaveServiceHelper.save(aveticketcounts);
                parentView.showTipNotification("计算汇总成功,业务清单分组" + aveticketcounts.length + "条,生成" + count + "条汇总数据");
            }else {
                parentView.showTipNotification("当前计算参数下没有匹配的发票业务清单！");
            }
            // The dialog closes before the parent refreshes. sendFormAction then pushes the
            // parent's pending actions, including the tip and refresh.
            this.getView().close();
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
        }
    }


    /**
     * Builds one unsaved target bill. It copies each mapped target field from the group map, then
     * assigns number, name, ids, creator, year/month and fixed status values; the caller saves the
     * whole array.
     */
    @SuppressWarnings("unchecked")
	private DynamicObject saveNewAveticketCount(DynamicObject periodinfo,ArrayList<String[]> matetagLists,HashMap billinfomap,
                                                long currUserId,long id, String targetbillnumber) {

        DynamicObject aveticketInfo = BusinessDataServiceHelper.newDynamicObject(targetbillnumber);
        for (String[] matetags:
            matetagLists) {
            aveticketInfo.set(matetags[1], billinfomap.get(matetags[1]));
        }

        // The code rule runs after the mapped fields are set, so it receives the populated object.
        String billNumber = CodeRuleServiceHelper.getNumber(targetbillnumber, aveticketInfo, null);
        aveticketInfo.set("number", billNumber);
        aveticketInfo.set("name", periodinfo.getString("name") + "汇总发票业务清单");
        aveticketInfo.set("masterid", id);
        aveticketInfo.set("id", id);
        aveticketInfo.set("creator", currUserId);

        //期间编码前四位为年，其余为月
        String periodinfonumber = periodinfo.getString("number");
        // Example: period number "202403" gives year "2024" and month "03"; a number shorter than
        // four characters makes substring throw.
        aveticketInfo.set("yrpg_year", periodinfonumber.substring(0, 4));
        aveticketInfo.set("yrpg_month", periodinfonumber.substring(4));
        // Every generated bill gets the same fixed status "A", price type "P" and enable "1".
        aveticketInfo.set("status", "A");
        aveticketInfo.set("yrpg_pricetype", "P");
        aveticketInfo.set("enable", "1");

        return aveticketInfo;
    }
}
