/*
 * Turns fee settlement lines into summary bills when the user confirms the dialog. It reads the
 * chosen period, sales teams and orgs, then loads the first enabled calculation parameter whose
 * source bill is yrpg_exp_settlebill. From that parameter it takes the match filter JSON, the
 * source-to-target field pairs used for grouping, and the amount fields. Source lines that match
 * the filter and have no target yet are grouped by the source fields, with quantity and amount
 * summed and line ids concatenated. Each group becomes one new target bill in status A. After
 * saving, each grouped source line is stamped with its target bill id and number, and then the
 * dialog closes and the parent view refreshes.
 */
package yrpg.slm.exp.plugin.form;

import java.math.BigDecimal;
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
import yrpg.slm.exp.plugin.other.GroupConcatFunction;

public class CostSumSelectFormPlugin extends AbstractFormPlugin {

	/**
	 * Names the DataSet query that feeds the grouping.
	 */
	private final String algoKey= this.getClass().getName();

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[]{"btnok"});
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The current user becomes the creator of each generated bill.
		long currUserId = RequestContext.get().getCurrUserId();
		Control source = (Control)evt.getSource();
		String sourceKey = source.getKey();
		if("btnok".equals(sourceKey)) {
			DynamicObject periodinfo = (DynamicObject)this.getModel().getValue("yrpg_period");//获取到期间
			DynamicObjectCollection saleteaminfos = (DynamicObjectCollection)this.getModel().getValue("yrpg_saleteam");//销售团队
			Iterator<DynamicObject> saleteamset = saleteaminfos.iterator();
			ArrayList<Object> saleteamlist = new ArrayList<>();//销售团队id的list
			while (saleteamset.hasNext()){
				DynamicObject next = saleteamset.next();
				// Multi-select base data rows hold the referenced id under fbasedataid.id. These
				// ids feed the in-filter on the sales team code.
				Long osaleteamid = next.getLong("fbasedataid.id");
				saleteamlist.add(osaleteamid);
			}

			DynamicObjectCollection orginfos = (DynamicObjectCollection)this.getModel().getValue("yrpg_org");
			Iterator<DynamicObject> orgset = orginfos.iterator();
			ArrayList<Object> orgidlist = new ArrayList<>();
			while (orgset.hasNext()){
				DynamicObject next= orgset.next();
				Long orgid = next.getLong("fbasedataid.id");
				orgidlist.add(orgid);
			}

			String caculparmselctkey = "yrpg_billtype,yrpg_sourcebill,yrpg_targetbilltype,yrpg_targetbill,yrpg_mateentryentity," +
					"yrpg_materulejson_tag,yrpg_mateentryentity,yrpg_materulejson,yrpg_sumentryentity.yrpg_sourcebillname," +
					"yrpg_sumentryentity.yrpg_sourcebilltag,yrpg_sumentryentity.yrpg_targetbillname,yrpg_sumentryentity.yrpg_targetbilltag," +
					"yrpg_amountentryentity,yrpg_amountentryentity.yrpg_sourceamounttag," +
					"yrpg_amountentryentity.yrpg_sourceqtytag,yrpg_amountentryentity.yrpg_targetamounttag";
			// Only the first enabled parameter for yrpg_exp_settlebill is used.
			DynamicObject[] calculparm = BusinessDataServiceHelper.load("yrpg_exp_costcalculparm", caculparmselctkey,
					new QFilter[]{new QFilter("yrpg_sourcebill.number", "=", "yrpg_exp_settlebill").and(new QFilter("enable","=","1"))});
			// Without an enabled parameter there are no field mappings, so the action stops with a
			// business exception.
			if (calculparm.length == 0) {
				throw new KDBizException("未找到已启用的计算参数！");
			}
			DynamicObject sourcebill = calculparm[0].getDynamicObject("yrpg_sourcebill");
			String sourcebillnumber = sourcebill.getString("number");
			DynamicObject targetbill = calculparm[0].getDynamicObject("yrpg_targetbill");
			String targetbillnumber = targetbill.getString("number");
			DynamicObject targetbillType = calculparm[0].getDynamicObject("yrpg_targetbilltype");
			MainEntityType entityType = MetadataServiceHelper.getDataEntityType(sourcebillnumber);
			DynamicObjectCollection mateentryentity = calculparm[0].getDynamicObjectCollection("yrpg_mateentryentity");
			// Only the first row of the match-rule entry and of the amount entry is read. The rule
			// JSON must contain a filterCondition object, or getJSONObject throws.
			String materulejsontag = mateentryentity.get(0).getString("yrpg_materulejson_tag");
			JSONObject conditionjson = new JSONObject(materulejsontag);
			JSONObject filterCondition = conditionjson.getJSONObject("filterCondition");
			DynamicObjectCollection sumentryentity = calculparm[0].getDynamicObjectCollection("yrpg_sumentryentity");
			ArrayList<String[]> matetagLists = new ArrayList<>();
			String[] sourcetags = new String[sumentryentity.size()];
			// Each summary row pairs a source field with a target field. The source fields alone
			// are the group-by keys, and the pairs decide which target field receives each grouped
			// value.
			for(int i=0;i<sumentryentity.size();i++){
				String sourcebilltag = sumentryentity.get(i).getString("yrpg_sourcebilltag");
				String targetbilltag = sumentryentity.get(i).getString("yrpg_targetbilltag");
				sourcetags[i]=sourcebilltag;
				matetagLists.add(new String[]{sourcebilltag,targetbilltag});
			}
			DynamicObjectCollection amountentryentity = calculparm[0].getDynamicObjectCollection("yrpg_amountentryentity");
			String sourceamounttag = amountentryentity.get(0).getString("yrpg_sourceamounttag");
			String sourceqtytag = amountentryentity.get(0).getString("yrpg_sourceqtytag");
			String targetamounttag = amountentryentity.get(0).getString("yrpg_targetamounttag");
			ArrayList<HashMap> billinfolist = new ArrayList<>();
			ConditionAndCaculate conditionAndCaculate = new ConditionAndCaculate();
			QFilter kFilter = conditionAndCaculate.ConditionAnalysis(entityType, filterCondition.toString());
			// The configured filter is narrowed to the chosen orgs, sales teams and period. It is
			// also limited to lines whose target id is 0 or null, so lines already summarized are
			// not counted again.
			kFilter.and("org", "in", orgidlist); //组织
			kFilter.and("entryentity.yrpg_sale_team_code","in",saleteamlist);
			kFilter.and(new QFilter("entryentity.yrpg_targetbillid", "=", 0).or("entryentity.yrpg_targetbillid", "=", null));
			kFilter.and("yrpg_period1","=",periodinfo.getLong("id"));
			String selectkey="";
			for (String[] key:matetagLists) {
				selectkey+=key[0]+",";
			}
			// Aliasing the configured amount column as amount lets the grouping sum and read it by
			// a fixed name. For example, group tags a and b, quantity field q and amount field m
			// give the select list a,b,q,m
			// amount,creator,id,entryentity.id,entryentity.yrpg_targetbillid.
			selectkey+=sourceqtytag+","+sourceamounttag+" amount,creator,id,entryentity.id,entryentity.yrpg_targetbillid";
			DataSet invoiceDateSet = QueryServiceHelper.queryDataSet(algoKey, sourcebillnumber, selectkey, new QFilter[] {kFilter}, null);
			// The ungrouped set is kept so that the finally block closes both sets. If groupBy
			// throws before the assignment, the two references are equal and only the ungrouped
			// set is closed.
			DataSet querySet = invoiceDateSet;
			try {
				// GroupConcatFunction collects each group's line ids into idconcat, which the
				// linking loop below splits on commas.
				invoiceDateSet=invoiceDateSet.groupBy(sourcetags).agg(new GroupConcatFunction(),"entryentity.id","idconcat").sum(sourceqtytag).sum("amount").finish();
				Iterator rowIterator = invoiceDateSet.iterator();
				while(rowIterator.hasNext()){
					Row row = (Row) rowIterator.next();
					HashMap<String, Object> billinfoHashMap = new HashMap<>();
					BigDecimal amount= row.getBigDecimal("amount");
					String idconcat = row.getString("idconcat");
					for (String[] matetags: matetagLists) {
						// Grouped values are stored under the target field name, so each map is
						// already keyed for the target bill.
						billinfoHashMap.put(matetags[1],row.get(matetags[0]));
					}
					billinfoHashMap.put(targetamounttag,amount);
					billinfoHashMap.put("sourceid",idconcat);
					billinfolist.add(billinfoHashMap);
				}
			} finally {
				if (invoiceDateSet != querySet) {
					invoiceDateSet.close();
				}
				querySet.close();
			}
			// The amount pair is added as (target, target) because saveNewAveticketCount reads map
			// values by the second element. This way the amount is copied together with the
			// grouped fields.
			matetagLists.add(new String[]{targetamounttag,targetamounttag});
			DynamicObject[] aveticketcounts = new DynamicObject[billinfolist.size()];
			// Ids are generated in advance so that each source line can be mapped to its target
			// bill id before anything is saved. ids[i] belongs to billinfolist entry i.
			long[] ids = DBServiceHelper.genLongIds(targetbillnumber, billinfolist.size());
			IFormView parentView = this.getView().getParentView();
			HashMap<Object, Object> sourceidMap = new HashMap<>();
			ArrayList<Object> sourceids = new ArrayList<>();
			for(int i=0;i<billinfolist.size();i++) {
				ArrayList<String[]> sourcebillid = new ArrayList<>();
				String sourceid = (String)billinfolist.get(i).get("sourceid");
				String[] splitids = sourceid.split(",");
				for (String splitid:splitids) {
					sourceids.add(Long.parseLong(splitid));
					// The key is the line id as a string, matching entry.getString("id") in the
					// read-back loop.
					sourceidMap.put(splitid,ids[i]);
				}
				aveticketcounts[i] = this.saveNewAveticketCount(targetbillType, matetagLists, billinfolist.get(i), currUserId, ids[i],targetbillnumber);
			}
			// When no group was found, nothing is saved and only a notice is shown.
			if (aveticketcounts.length>0) {
				SaveServiceHelper.save(aveticketcounts);
				DynamicObject[] sourcebillinfos = BusinessDataServiceHelper.load(sourcebillnumber,
						"id,entryentity.id,entryentity.yrpg_targetbillid,entryentity.yrpg_targetbillnumber",
						new QFilter[]{new QFilter("entryentity.id","in",sourceids)});
				for (DynamicObject sourcebillinfo:sourcebillinfos) {
					DynamicObjectCollection entryentity = sourcebillinfo.getDynamicObjectCollection("entryentity");
					for (DynamicObject entry:entryentity) {
						String entryid = entry.getString("id");
						Long targetid = (Long) sourceidMap.get(entryid);
						if (targetid!=null) {
							// For each linked line, the yrpg_exp_sale_account record with the
							// target id is loaded to copy its billno. This means one load per
							// line.
							DynamicObject saleAccount = BusinessDataServiceHelper.loadSingle(targetid, "yrpg_exp_sale_account");
							String billno = saleAccount.getString("billno");
							entry.set("yrpg_targetbillid",targetid);
							entry.set("yrpg_targetbillnumber",billno);
						}
					}
				}
				SaveServiceHelper.save(sourcebillinfos);
				parentView.showTipNotification("计算汇总成功,生成" + aveticketcounts.length + "条汇总数据");
			}
			else{
				parentView.showTipNotification("当前计算参数下没有匹配的费用结算单！");
			}
			//关闭当前页面并刷新父页面
			this.getView().close();
			parentView.invokeOperation("refresh");
			this.getView().sendFormAction(parentView);
		}
	}

	/**
	 * Builds an unsaved target bill. It copies each mapped field from the group map by target key,
	 * then sets a code-rule number, the pre-generated id, the creator and status A. The bill type
	 * is set only when the parameter has one.
	 */
	private DynamicObject saveNewAveticketCount(DynamicObject targetbillType, ArrayList<String[]> matetagLists, HashMap billinfomap, long currUserId, long id,String targetbillnumber){
		//构建汇总单据对象
		DynamicObject aveticketInfo = BusinessDataServiceHelper.newDynamicObject(targetbillnumber);
		for(String[] matetags : matetagLists){
			aveticketInfo.set(matetags[1],billinfomap.get(matetags[1]));
		}
		// The number is requested after the mapped fields are set, so the code rule receives an
		// object that already holds them.
		String billNumber = CodeRuleServiceHelper.getNumber(targetbillnumber, aveticketInfo, null);
		aveticketInfo.set("billno",billNumber);
		aveticketInfo.set("id",id);
		aveticketInfo.set("creator",currUserId);
		if(targetbillType!=null){
			aveticketInfo.set("yrpg_billtype",targetbillType);
		}
		aveticketInfo.set("billstatus", "A");
		return aveticketInfo;
	}

}
