/*
 * Exercises the configuration forms by scripting the launcher's form command with set:, click:,
 * return:, tab:, f7: and do: steps, then checks both the printed output and the bills saved to the
 * data file. Each test opens a form on DATA, answers pickers and dialogs with return:, saves where
 * needed, and reads the stored fields back through bill or row. CONDITION and DESIGNED are shared
 * dialog answers: a filter condition with its description, and a designed formula with its alias
 * text.
 */
package yrpg.slm.exp.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static yrpg.slm.exp.LauncherRun.bill;
import static yrpg.slm.exp.LauncherRun.run;
import static yrpg.slm.exp.LauncherRun.runOn;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * The configuration forms: field pickers (botp_selectfield), condition editor and formula designer answered
 * with return:, on stubs/data/forms.json. Bills are picked by entity number (bos_entityobject is keyed by it).
 */
class ConfigFormsTest {
	private static final String DATA = "stubs/data/forms.json";
	/**
	 * The condition answer wraps the filter rows in filterCondition next to a description; the
	 * stored rule fields are expected to hold that description and JSON containing the billstatus
	 * row.
	 */
	private static final String CONDITION = "return:{\"filterCondition\":{\"filterRows\":[{\"fieldName\":\"billstatus\",\"compareType\":\"=\","
			+ "\"value\":[\"C\"]}]},\"exprDesc\":\"单据状态 = 已审核\"}";
	/**
	 * The formula answer carries a script that declares a variable a, plus its alias text; the
	 * escaped \\n becomes a newline inside the JSON string.
	 */
	private static final String DESIGNED = "return:{\"formulaStr\":\"var a = 1; // 系数\\nformula_result = [yrpg_exp_accountbill.yrpg_qty] * a;\","
			+ "\"formulaAliasStr\":\"返回结果 = [yrpg_exp_accountbill.yrpg_qty] * 系数\"}";

	private static String form(String... args) throws Exception {
		return runOn(DATA, "form", args);
	}

	private static DynamicObject row(String entity, String number, String entry) {
		// Returns the first entry row of the bill with the given number; bill fails the test if
		// that number does not match exactly one bill.
		return bill(entity, new QFilter("number", "=", number)).getDynamicObjectCollection(entry).get(0);
	}

	@Test
	void matchRewriteRuleStoresPickedFieldsAndTheSourceFilter() throws Exception {
		String out = form("yrpg_exp_match_rule", "set:yrpg_sourcebill=yrpg_exp_accountbill", "set:yrpg_targetbill=yrpg_exp_businesslist",
				"set:yrpg_source_tar_ref.yrpg_sourcebillname[0]=", "click:yrpg_sourcebillname", "return:org.number",
				"click:yrpg_targetbillname", "return:yrpg_period.number",
				"set:yrpg_filtergridap={\"filterRows\":[{\"fieldName\":\"billstatus\",\"compareType\":\"=\",\"value\":[\"C\"]}]}",
				"set:number=MR01", "set:name=核算回写", "do:save");
		// The filter grid must be bound to the source bill's entity, which the output reports.
		assertTrue(out.contains("filter grid yrpg_filtergridap entity: yrpg_exp_accountbill"), out);
		DynamicObject rule = bill("yrpg_exp_match_rule", new QFilter("number", "=", "MR01"));
		// The saved text is the grid condition re-serialized, with compareType now before
		// fieldName, so the expectation is written in that order and not in the input's order.
		assertEquals("{\"filterRows\":[{\"compareType\":\"=\",\"fieldName\":\"billstatus\",\"value\":[\"C\"]}]}", rule.getString("yrpg_filtertext_tag"));
		DynamicObject ref = rule.getDynamicObjectCollection("yrpg_source_tar_ref").get(0);
		assertEquals("org.number", ref.getString("yrpg_sourcebilltag"));
		// Each picked field is stored twice: its key path in the tag field and its display name in
		// the name field.
		assertEquals("核算组织.编码", ref.getString("yrpg_sourcebillname"));
		assertEquals("yrpg_period.number", ref.getString("yrpg_targetbilltag"));
		assertEquals("期间.编码", ref.getString("yrpg_targetbillname"));
	}

	@Test
	void costCalculationParameterStoresMateRuleAndFieldMaps() throws Exception {
		// The first click on yrpg_materule comes before any source bill is set and must give the
		// tip checked below rather than open the dialog.
		String out = form("yrpg_exp_costcalculparm", "click:yrpg_materule", "set:yrpg_sourcebill=yrpg_exp_accountbill",
				"set:yrpg_targetbill=yrpg_exp_businesslist", "click:yrpg_materule", CONDITION,
				"set:yrpg_sumentryentity.yrpg_sourcebillname[0]=", "click:yrpg_sourcebillname", "return:org.number",
				"click:yrpg_targetbillname", "return:yrpg_provincial_company",
				"set:yrpg_amountentryentity.yrpg_sourceamountname[0]=", "click:yrpg_sourceamountname", "return:yrpg_sale_revenue",
				"click:yrpg_sourceqtyname", "return:yrpg_qty", "click:yrpg_targetamountname", "return:yrpg_org_qty",
				"set:number=CP01", "set:name=核算汇总", "do:save");
		assertTrue(out.contains("tip: 请先确定配置源单单据！"), out);
		// Once the source bill is set, the condition dialog opens modally with an empty formula
		// and the source entity number as parameters.
		assertTrue(out.contains("show form yrpg_botp_condition_cal (Modal) callback yrpg_materule params {formula=, entitynumber=yrpg_exp_accountbill"), out);
		DynamicObject mate = row("yrpg_exp_costcalculparm", "CP01", "yrpg_mateentryentity");
		assertEquals("单据状态 = 已审核", mate.getString("yrpg_materule"));
		assertTrue(mate.getString("yrpg_materulejson_tag").contains("\"fieldName\":\"billstatus\""), mate.getString("yrpg_materulejson_tag"));
		DynamicObject sum = row("yrpg_exp_costcalculparm", "CP01", "yrpg_sumentryentity");
		// The fields are joined with | so that one assertion covers the tag and name on both
		// sides.
		assertEquals("org.number|核算组织.编码|yrpg_provincial_company|省公司", sum.getString("yrpg_sourcebilltag") + "|"
				+ sum.getString("yrpg_sourcebillname") + "|" + sum.getString("yrpg_targetbilltag") + "|" + sum.getString("yrpg_targetbillname"));
		DynamicObject amount = row("yrpg_exp_costcalculparm", "CP01", "yrpg_amountentryentity");
		assertEquals("yrpg_sale_revenue|考核销售额|yrpg_qty|数量|yrpg_org_qty|组织数量", amount.getString("yrpg_sourceamounttag") + "|"
				+ amount.getString("yrpg_sourceamountname") + "|" + amount.getString("yrpg_sourceqtytag") + "|" + amount.getString("yrpg_sourceqtyname")
				+ "|" + amount.getString("yrpg_targetamounttag") + "|" + amount.getString("yrpg_targetamountname"));
	}

	@Test
	void closingCheckRowStoresCheckedFieldsAndRule() throws Exception {
		form("yrpg_closingendmonth", "set:yrpg_relatedentryentity.yrpg_checkbill[0]=yrpg_exp_accountbill", "click:yrpg_periodname",
				"return:yrpg_period", "click:yrpg_orgname", "return:org", "click:yrpg_checkrule", CONDITION, "set:number=GZ01",
				"set:name=月结检查", "set:useorg=1101", "set:yrpg_nowperiod=2612", "do:save");
		DynamicObject check = row("yrpg_closingendmonth", "GZ01", "yrpg_relatedentryentity");
		assertEquals("yrpg_period|期间|org|核算组织|单据状态 = 已审核", check.getString("yrpg_periodtag") + "|" + check.getString("yrpg_periodname") + "|"
				+ check.getString("yrpg_orgtag") + "|" + check.getString("yrpg_orgname") + "|" + check.getString("yrpg_checkrule"));
		// The stored JSON keeps the whole dialog answer, envelope included, which is why it begins
		// with filterCondition.
		assertTrue(check.getString("yrpg_checkrulejson_tag").startsWith("{\"filterCondition\":{\"filterRows\":[{"), check.getString("yrpg_checkrulejson_tag"));
	}

	@Test
	void expenseMappingsTakeTheFieldPickedFromTheirBill() throws Exception {
		// As with the mate rule, a click before yrpg_expbill is set yields a tip.
		String out = form("yrpg_exp_expitemmapping", "click:yrpg_expbillfiled", "set:yrpg_expbill=yrpg_exp_accountbill",
				"set:yrpg_otherbill=yrpg_exp_businesslist", "click:yrpg_expbillfiled", "return:yrpg_sale_revenue", "click:yrpg_otherbillfiled",
				"return:yrpg_period.number");
		assertTrue(out.contains("tip: 请先选择费用单据！"), out);
		// The pick of yrpg_period.number on the other bill is expected to store only yrpg_period,
		// while the expense bill keeps yrpg_sale_revenue.
		assertTrue(out.contains("yrpg_expbillfiled=yrpg_sale_revenue, yrpg_otherbillfiled=yrpg_period"), out);
		out = form("yrpg_exp_enseproject", "click:yrpg_accountbillentity", "return:org.number");
		// Here name and key go to different fields: the entity field gets the display name and
		// yrpg_accountbill the key path.
		assertTrue(out.contains("yrpg_accountbillentity=核算组织.编码, yrpg_accountbill=org.number"), out);
	}

	@Test
	void priceGetPlanReloadsAndSavesBothFilters() throws Exception {
		// pkid=1301 opens an existing plan, so the test can check both that its stored source
		// filter is reloaded into the _src grid and that the edited grid is saved.
		String out = form("yrpg_exp_pricetgetplan", "--param", "pkid=1301", "set:yrpg_psacquireresultmap.yrpg_result_sourcename[0]=",
				"click:yrpg_result_sourcename", "return:yrpg_qty", "click:yrpg_result_targetname", "return:entryentity.yrpg_price",
				"set:yrpg_filtergridap={\"filterRows\":[{\"fieldName\":\"billstatus\",\"compareType\":\"=\",\"value\":[\"C\"]}]}", "do:save");
		assertTrue(out.contains("filter grid yrpg_filtergridap_src condition: {\"filterRows\":[{\"compareType\":\"=\",\"fieldName\":\"billstatus\""), out);
		DynamicObject plan = bill("yrpg_exp_pricetgetplan", new QFilter("id", "=", 1301L));
		assertEquals("{\"filterRows\":[{\"compareType\":\"=\",\"fieldName\":\"billstatus\",\"value\":[\"C\"]}]}", plan.getString("yrpg_filtertext_tag"));
		assertTrue(plan.getString("yrpg_filtertext_src_tag").contains("billstatus"), plan.getString("yrpg_filtertext_src_tag"));
		DynamicObject result = plan.getDynamicObjectCollection("yrpg_psacquireresultmap").get(0);
		// The source side is stored with the source entity as a prefix, and the target side with
		// its entry path.
		assertEquals("数量|yrpg_exp_accountbill.yrpg_qty|价格明细.基准价|entryentity.yrpg_price", result.getString("yrpg_result_sourcename") + "|"
				+ result.getString("yrpg_result_sourcetag") + "|" + result.getString("yrpg_result_targetname") + "|" + result.getString("yrpg_result_targettag"));
	}

	@Test
	void priceGetStrategyOffersPlansOfItsBillAndExpenseTypeOnly() throws Exception {
		String out = form("yrpg_exp_pricegetstrategy", "f7:yrpg_strategy", "set:yrpg_sourcebill=yrpg_exp_accountbill", "set:yrpg_expense_type=1201",
				"f7:yrpg_strategy=1301");
		// Before a bill and an expense type are set, the picker is limited to id = 0, so no plan
		// is offered.
		assertTrue(out.contains("f7 yrpg_strategy: yrpg_exp_pricetgetplan where [id = 0], 0 row(s)"), out);
		// Once both are set, the filter combines 1 = 1 with the bill and the expense type, and
		// plan 1301 is the only row.
		assertTrue(out.contains("where [((1 = 1) and (yrpg_sourcebill = 'yrpg_exp_accountbill')) and (yrpg_expense_type = 1201)], 1 row(s)\n  1301 (JT01"), out);
		assertTrue(out.contains("yrpg_strategy=1301 (JT01 核算单按归集码取价)"), out);
	}

	@Test
	void calculationConfigStoresMatchRuleAndScriptFromTheScriptTab() throws Exception {
		String out = form("yrpg_exp_calculate_co_jh", "set:yrpg_sourcebill=yrpg_exp_accountbill", "click:yrpg_match_rule", CONDITION,
				"click:yrpg_formula", DESIGNED, "tab:yrpg_tabap=tabpage_script", "set:number=CF01", "set:name=数量计费", "do:save");
		// The formula click opens formula_designer modally, with formulaform as its callback.
		assertTrue(out.contains("show form formula_designer (Modal) callback formulaform"), out);
		DynamicObject conf = row("yrpg_exp_calculate_co_jh", "CF01", "yrpg_caculateconfentry");
		assertEquals("单据状态 = 已审核", conf.getString("yrpg_match_rule"));
		assertTrue(conf.getString("yrpg_matchrule_json_tag").contains("\"fieldName\":\"billstatus\""), conf.getString("yrpg_matchrule_json_tag"));
		// yrpg_formula keeps the designer's alias text unchanged.
		assertEquals("返回结果 = [yrpg_exp_accountbill.yrpg_qty] * 系数", conf.getString("yrpg_formula"));
		// the script tab rebuilt the script from the alias text with the designer's variables
		assertEquals("var formula_result; // 返回结果\nvar a = 1; // 系数\nformula_result = yrpg_exp_accountbill.yrpg_qty * a\nreturn formula_result;",
				conf.getString("yrpg_formulascriptbig_tag"));
	}

	@Test
	void scriptTabOfASavedConfigurationTakesTheVariablesOfItsStoredFormula() throws Exception {
		// pkid=1401 opens a saved configuration. Its script tab prints a script whose variable
		// line comes from the stored formula, with the bracketed field reference left in place.
		String out = form("yrpg_exp_calculate_co_jh", "--param", "pkid=1401", "tab:yrpg_tabap=tabpage_script");
		assertTrue(out.contains("var a = 1; // 系数\nformula_result = [yrpg_exp_accountbill.yrpg_qty] * a\nreturn formula_result;"), out);
	}

	@Test
	void scriptTabReportsAFormulaThatDoesNotParse() throws Exception {
		// The answered formula has an unclosed parenthesis, so parsing it on the script tab fails.
		String out = form("yrpg_exp_calculate_co_jh", "set:yrpg_sourcebill=yrpg_exp_accountbill", "click:yrpg_formula",
				"return:{\"formulaStr\":\"formula_result = ([yrpg_exp_accountbill.yrpg_qty] * 2;\",\"formulaAliasStr\":\"返回结果 = ([yrpg_exp_accountbill.yrpg_qty] * 2\"}",
				"tab:yrpg_tabap=tabpage_script");
		// The parse error is shown as a message, and the script field still receives the unparsed
		// formula text unchanged.
		assertTrue(out.contains("error message: 公式解析出错: 源脚本有语法错误：unclosed bracket"), out);
		assertTrue(out.contains("yrpg_formulascriptbig_tag=formula_result = ([yrpg_exp_accountbill.yrpg_qty] * 2;"), out);
	}
}
