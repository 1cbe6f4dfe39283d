/*
 * Fills a two-grid natural-flow sales summary report (hospital/base grid and retail grid) from
 * posted account bills, limited to the organizations the current user may see. beforeF7Select
 * limits the company and area pickers to permitted organizations. click validates the chosen
 * periods, sets the title, builds period, org, team and bill-type filters, runs one query per grid
 * and passes the rows to setHosandBaseBody and setRetailBody. Those two methods sum each org's
 * bills and order the rows by the current year's newest manual-entry bill. Shared state runs one
 * way: click sets yearStartDate/yearEndDate and both org-id sets before calling the body methods,
 * which read them.
 */
package yrpg.slm.exp.plugin.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * Registers itself as the F7 listener for its own company and area fields, so picker opening and
 * the query button are handled in one object.
 */
public class ArtesianSalesSummaryFormPlugin extends AbstractFormPlugin implements Plugin, BeforeF7SelectListener {
	/**
	 * Overwritten on every getOrgPermissions call from the platform result, so it reflects only
	 * the most recent check.
	 */
	private boolean hasallOrg = false;
	/**
	 * Reassigned on each company-picker open and each query; after narrowing it holds permitted
	 * orgs with every retail org removed.
	 */
	private HashSet<Long> hospitalOrgIds = new HashSet();
	/**
	 * Reassigned like hospitalOrgIds, but narrowed to retail orgs only; null when the user id is
	 * missing or no permission bill exists.
	 */
	private HashSet<Long> retailOrgIds = new HashSet();
	/**
	 * Null until the first query; click sets these to the current calendar year's bounds, and the
	 * body methods use them to pick this year's manual-entry bill.
	 */
	Date yearStartDate = null;
	Date yearEndDate=null;
	/**
	 * Sets the default title; click replaces it with a period-specific one on each successful
	 * query.
	 */
	public void afterCreateNewData(EventObject e) {
		Label label = (Label) (Object) this.getView().getControl("yrpg_labelap");// 表头名称
		label.setText("自然流销售额汇总表");
	}

	/**
	 * Wires the query button to click and both base-data fields to beforeF7Select; without the F7
	 * registration the pickers would list every org.
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Button query = (Button) (Object) this.getView().getControl("yrpg_query");
		this.addClickListeners(new String[] { "yrpg_query" });
		BasedataEdit yrpg_company = (BasedataEdit) (Object) this.getView().getControl("yrpg_company");
		BasedataEdit yrpg_area = (BasedataEdit) (Object) this.getView().getControl("yrpg_area");
		// 所属公司 QFilter 过滤
		yrpg_company.addBeforeF7SelectListener(this);
		// 所属区域 QFilter 过滤
		yrpg_area.addBeforeF7SelectListener(this);
	}

	/**
	 * Dispatches on the field name; any other field opens its picker unfiltered.
	 */
	public void beforeF7Select(BeforeF7SelectEvent e) {

		String name = e.getProperty().getName();
		if (name.equals("yrpg_company")) {
			// Company picker: permitted orgs (non-retail mode) minus all retail orgs, e.g.
			// permitted {1,2,3} and retail {3,4} leave {1,2}.
			Long UserID = UserServiceHelper.getCurrentUserId();
			HashSet<Long> allRetailID = getAllRetailID();
			hospitalOrgIds = getOrgPermissions(UserID, false);
			if (hospitalOrgIds == null) {
				hospitalOrgIds = new HashSet<Long>();
			}
			hospitalOrgIds.removeAll(allRetailID);
			// 设置F7弹窗显示指定的主体组织
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			// 创建过滤条件
			List<QFilter> QFilters = new ArrayList<>();
			// An "in" filter on id, so only those orgs are listed; the result also stays in the
			// field for the next query to overwrite.
			QFilters.add(new QFilter("id", "in", hospitalOrgIds));
			// 传递过滤条件
			showParameter.getListFilterParameter().setQFilters(QFilters);

		} else if (name.equals("yrpg_area")) {

			// Area picker: permitted orgs (retail mode) kept only where they are retail, e.g.
			// permitted {1,2,3} and retail {3,4} leave {3}.
			Long UserID = UserServiceHelper.getCurrentUserId();
			HashSet<Long> allRetailID = getAllRetailID();
			retailOrgIds = getOrgPermissions(UserID, true);
			if (retailOrgIds == null) {
				retailOrgIds = new HashSet<Long>();
			}
			retailOrgIds.retainAll(allRetailID);
			// 设置F7弹窗显示指定的主体组织
			ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
			// 创建过滤条件
			List<QFilter> QFilters = new ArrayList<>();
			QFilters.add(new QFilter("id", "in", retailOrgIds));
			// 传递过滤条件
			showParameter.getListFilterParameter().setQFilters(QFilters);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Only button sources are handled; the key check below picks the query button.
		if ((evt.getSource() instanceof Button)) {
			Button button = (Button) evt.getSource();
			String key = button.getKey();
			// Both periods are read before the key is checked; both tips can show together, and
			// the query runs only when both are set.
			DynamicObject beginperiod = (DynamicObject) this.getModel().getValue("yrpg_beginperiod");
			DynamicObject endperiod = (DynamicObject) this.getModel().getValue("yrpg_endperiod");
			if (key.equals("yrpg_query")) {// 查询按钮
				if (beginperiod == null) {
					this.getView().showTipNotification("请选择开始期间!");
				}
				if (endperiod == null) {
					this.getView().showTipNotification("请选择结束期间!");
				}
				if (beginperiod != null && endperiod != null) {
					// The year bounds come from the system clock, not from the chosen periods, so
					// the manual-entry bill is always taken from the current year.
					Calendar now = Calendar.getInstance();
					//获取当年开始时间
					Calendar yearStart = (Calendar) now.clone();
					// Start is January 1, 00:00:00.000; the end below is December 31,
					// 23:59:59.999, so both "yrpg_year" filters include the whole year.
					yearStart.set(Calendar.MONTH, Calendar.JANUARY);
					yearStart.set(Calendar.DAY_OF_MONTH, 1);
					yearStart.set(Calendar.HOUR_OF_DAY, 0);
					yearStart.set(Calendar.MINUTE, 0);
					yearStart.set(Calendar.SECOND, 0);
					yearStart.set(Calendar.MILLISECOND, 0);
					yearStartDate=yearStart.getTime();
					//获取当年结束时间
					Calendar yearEnd = (Calendar) now.clone();
					yearEnd.set(Calendar.MONTH, Calendar.DECEMBER);
					yearEnd.set(Calendar.DAY_OF_MONTH, 31);
					yearEnd.set(Calendar.HOUR_OF_DAY, 23);
					yearEnd.set(Calendar.MINUTE, 59);
					yearEnd.set(Calendar.SECOND, 59);
					yearEnd.set(Calendar.MILLISECOND, 999);
					yearEndDate=yearEnd.getTime();


					// Permissions are fetched twice, in non-retail and retail mode; only the
					// retail result gates the query.
					Long UserID = UserServiceHelper.getCurrentUserId();
					HashSet<Long> allRetailID = getAllRetailID();
					hospitalOrgIds = getOrgPermissions(UserID, false);
					retailOrgIds = getOrgPermissions(UserID, true);
					// The copy is taken before retainAll narrows retailOrgIds, so the gate looks
					// at the retail-mode permissions before they are intersected with the retail
					// orgs.
					HashSet<Long> orgIds = retailOrgIds == null ? null : new HashSet<>(retailOrgIds);
					if (orgIds == null || orgIds.size() == 0) {
						this.getView()
								.showTipNotification("您暂无任何权限查看, 请配置 自然流销售额汇总权限表 !");
						return;
					}
					// Same narrowing as in beforeF7Select, so the default filters match what the
					// pickers offer.
					hospitalOrgIds.removeAll(allRetailID);
					retailOrgIds.retainAll(allRetailID);


					// The order check uses the begin period's end date against the end period's
					// end date; a later begin stops the query, and equal dates mean a single
					// period.
					Date begindate = beginperiod.getDate("begindate");
					Date beginenddate = beginperiod.getDate("enddate");
					Date enddate = endperiod.getDate("enddate");
					if (beginenddate.compareTo(enddate) > 0) {
						this.getView().showTipNotification("请选择正确的期间范围");
						return;
					} else if (beginenddate.equals(enddate)) {
						// A single period gives a title of the form Y年M月…, built from the period's
						// year and number.
						int BeginYear = beginperiod.getInt("periodyear");
						int BeginMonth = beginperiod.getInt("periodnumber");
						Label label = (Label) (Object) this.getView().getControl("yrpg_labelap");// 表头名称
						label.setText(BeginYear + "年" + BeginMonth + "月自然流销售额汇总表"); // 给表头赋名
					} else { // 给表头在重新赋名
						// A range title joins the begin and end year/number pairs with "-".
						int BeginYear = beginperiod.getInt("periodyear");
						int BeginMonth = beginperiod.getInt("periodnumber");
						int EndYear = endperiod.getInt("periodyear");
						int EndMonth = endperiod.getInt("periodnumber");
						Label label = (Label) (Object) this.getView().getControl("yrpg_labelap");// 表头名称
						String title = BeginYear + "年" + BeginMonth + "月" + "-" + EndYear + "年" + EndMonth
								+ "月自然流销售额汇总表";
						label.setText(title); // 给表头赋名
					}
					// 构建QFilter
					QFilter periodFilter = null;
					// Together these keep only periods whose whole span lies between the begin
					// period's start and the end period's end.
					QFilter beginFilter = new QFilter("begindate", ">=", begindate); // 开始期间过滤

					QFilter endFilter = new QFilter("enddate", "<=", enddate); // 结束期间过滤
					// Only ids are needed; they become the "in" list for the bill period field.
					DataSet periodDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "id", // 期间配置基础资料过滤明细
							new QFilter[] { beginFilter, endFilter }, null);

					ArrayList<Long> periodIds = new ArrayList<Long>();
					// If no period matches, periodIds is empty and the "in" filter below matches
					// no bills.
					DataSet periodCopy = periodDs.copy();
					for (Row row : periodCopy) { // 获取开始到结束日期区间的所有期间id
						periodIds.add(row.getLong("id"));
					}
					periodCopy.close();
					periodDs.close();
					periodFilter = new QFilter("yrpg_period", "in", periodIds); // 期间过滤

					// 销售团队及单据类型过滤
					QFilter saleteamHospitalandbaseFilter = new QFilter("yrpg_sale_team_code.number", "in", Arrays.asList("01", "03", "04"));
					QFilter saleteamRetailFilter = new QFilter("yrpg_sale_team_code.number", "=", "02");
					QFilter flowtypeFilter  = new QFilter("yrpg_billtype.name", "=", "流向核算");
					// 所属公司过滤

					QFilter companyFilter =null;
					// A multi-select base-data value; each row's "fbasedataid" holds one chosen
					// org, and rows without it are skipped.
					DynamicObjectCollection company = (DynamicObjectCollection) this.getModel().getValue("yrpg_company");
					if (company!=null && company.size() != 0) {
						ArrayList<Object>objects=new ArrayList<Object>();
						Iterator<DynamicObject> iterator = company.iterator();
						while (iterator.hasNext()) {
							DynamicObject dynamicObject = iterator.next();
							DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
							if (fbasedataid !=null) {
								long id = fbasedataid.getLong("id");
								objects.add(id);
							} 
						}
						// The chosen companies are intersected with the permitted set, so a
						// selection can only narrow the scope; if none survive, the "in" set is
						// empty and no bills match.
						HashSet<Object>companyFilterList=new HashSet<Object>(hospitalOrgIds);
						companyFilterList.retainAll(objects);
						companyFilter = new QFilter("org.id", "in", companyFilterList);
					}else {
						// With nothing chosen, all permitted non-retail orgs are used.
						companyFilter = new QFilter("org.id", "in", hospitalOrgIds);
					}

					// 所属区域
					QFilter RetailareaFilter = null;
					// Same pattern as the company filter, intersected with the retail set.
					DynamicObjectCollection Retailarea = (DynamicObjectCollection) this.getModel().getValue("yrpg_area");
					if (Retailarea!=null && Retailarea.size() != 0) {
						ArrayList<Object>orgids=new ArrayList<Object>();
						Iterator<DynamicObject> iterator = Retailarea.iterator();
						while (iterator.hasNext()) {
							DynamicObject dynamicObject = iterator.next();
							DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
							if (fbasedataid!=null) {
								long id = fbasedataid.getLong("id");
								orgids.add(id);
							}
						}
						HashSet<Object>RetailareaFilterList=new HashSet<>(retailOrgIds);
						RetailareaFilterList.retainAll(orgids);
						RetailareaFilter = new QFilter("org.id", "in",RetailareaFilterList);
					}else {
						// With no area chosen, all permitted retail orgs are used.
						RetailareaFilter = new QFilter("org.id", "in", retailOrgIds);
					}
					// 字段过滤
					String selectFields = "org,yrpg_qty,yrpg_price1,yrpg_sale_revenue";

					// 根据表头期间动态取值
					DynamicObjectCollection hospitalGrassRoots = QueryServiceHelper.query("yrpg_exp_accountbill", selectFields,
							new QFilter[] { companyFilter, periodFilter,saleteamHospitalandbaseFilter,flowtypeFilter });
					//医院基层
					this.setHosandBaseBody("yrpg_entry_hosandbase",hospitalGrassRoots);
					// Both queries share the fields and the period filter; they differ only in the
					// org and team filters.
					DynamicObjectCollection retail = QueryServiceHelper.query("yrpg_exp_accountbill", selectFields,
							new QFilter[] { RetailareaFilter, periodFilter,saleteamRetailFilter,flowtypeFilter });
					//零售
					this.setRetailBody("yrpg_entry_retail", retail);
				}
			}
		}
	}

	/**
	 * 对医院基层子表数据进行分类获取相应的属性
	 * @param entityName
	 * @param hospitalGrassRoots
	 */
	private void setHosandBaseBody(String entityName,DynamicObjectCollection hospitalGrassRoots) {
		// Clears the grid first, so repeated queries do not append; any early return below leaves
		// it empty.
		this.getModel().deleteEntryData(entityName);
		// 按照组织进行归类
		Map<Long, List<DynamicObject>> map = hospitalGrassRoots.stream().collect(Collectors.groupingBy(e -> e.getLong("org")));
		// keySet is a live view of map, so the removeAll further down also drops those entries
		// from map.
		Set<Long> keySet = map.keySet();
		// The newest hospital-type manual-entry bill of the current year; if there is none, all
		// orgs are written in map order.
		DynamicObject[] yrpg_totalsa = BusinessDataServiceHelper.load("yrpg_totalsale", "id",
				new QFilter[]{new QFilter("yrpg_billtypefield.number", "=", "yrpg_totalsale_BT"), //查询医院单据类型
						new QFilter("yrpg_year", ">=", yearStartDate),
						new QFilter("yrpg_year", "<=", yearEndDate)
				},
				"createtime desc");
		List<DynamicObject> entryentity = new ArrayList<DynamicObject>();
		if (yrpg_totalsa.length != 0) {
			DynamicObject totalsale_IH = yrpg_totalsa[0];
			// Reloads the full bill by primary key, because the first load fetched only "id" and the
			// entry rows are needed.
			DynamicObject yrpg_totalsale = BusinessDataServiceHelper.loadSingle(totalsale_IH.getPkValue(), "yrpg_totalsale");
			// 自然流销售额手工录入表的所属产品营养品单据(医院单据)
			entryentity = yrpg_totalsale.getDynamicObjectCollection("entryentity");
		}
		// The set of orgs in the manual entry, later used to avoid writing those orgs a second
		// time.
		Set<Long> totalsaleOrgId = entryentity.stream().
				map(e -> e.getLong("yrpg_hoscode.id")).collect(Collectors.toSet());
		//手工录入,如果没有数据退出
		if (yrpg_totalsa.length != 0 && entryentity.size() == 0) {
			return;
		}
		// Orgs listed in the manual entry come first, in entry order, which sets the grid order;
		// an org listed twice gets two identical rows.
		for (DynamicObject row : entryentity) {
			DynamicObject yrpgHoscode = row.getDynamicObject("yrpg_hoscode");
			if (yrpgHoscode != null) {
				// Manual-entry orgs with no queried bills get no row.
				if (!map.keySet().contains(yrpgHoscode.getLong("id"))) {//查询结果中不存在该条数据
					continue;
				} else {
					//进行数据的整合
					long orgId = yrpgHoscode.getLong("id");
					List<DynamicObject> bills = map.get(orgId);
					BigDecimal yrpg_invoicevalue_tSum = BigDecimal.ZERO;
					BigDecimal yrpg_assessmentvalue_tSum = BigDecimal.ZERO;
					// Sales is the sum of qty × price1 and assessed sales is the sum of
					// "yrpg_sale_revenue", e.g. bills (2 × 10, revenue 18) and (1 × 5, revenue 4)
					// give 25 and 22.
					for (DynamicObject bill : bills) {
						BigDecimal yrpg_qty = bill.getBigDecimal("yrpg_qty");
						BigDecimal yrpg_price1 = bill.getBigDecimal("yrpg_price1");
						BigDecimal multiply = yrpg_qty.multiply(yrpg_price1);
						// 营养品销售额
						yrpg_invoicevalue_tSum = yrpg_invoicevalue_tSum.add(multiply);
						BigDecimal yrpg_assessmentvalue_t = bill.getBigDecimal("yrpg_sale_revenue");
						// 营养品考核销售额
						yrpg_assessmentvalue_tSum = yrpg_assessmentvalue_tSum.add(yrpg_assessmentvalue_t);
					}

					// A row is skipped only when both sums are zero; one nonzero sum is enough to
					// write it.
					if (yrpg_invoicevalue_tSum.compareTo(BigDecimal.ZERO) == 0
							&& yrpg_assessmentvalue_tSum.compareTo(BigDecimal.ZERO) == 0) {
						continue;
					}
					// 以现有的结果为本体插入医院子表单据(后台数据库自然流销售额汇总表医院子表)
					DynamicObject org = BusinessDataServiceHelper.loadSingle("yrpg_exp_totalbusinessrpt", "name",
							new QFilter[]{new QFilter("yrpg_branchorg.id", "=", orgId)});
					String orgName="";
					if (org!=null) {
						orgName = org.getString("name");
					}
					int index = this.getModel().createNewEntryRow(entityName);
					this.getModel().setValue("yrpg_orgname", orgName, index);
					// 营养品销售额
					this.getModel().setValue("yrpg_invoicevalue_t", yrpg_invoicevalue_tSum, index);
					// 营养品考核销售额
					this.getModel().setValue("yrpg_assessmentvalue_t", yrpg_assessmentvalue_tSum, index);
				}
			}
		}

		// 找到剩余键值进行基层,医院上报数据的插入
		keySet.removeAll(totalsaleOrgId);
		// The orgs left after removing the manual-entry orgs are written after them, in map
		// iteration order, with the same summing and zero skip.
		for (Long orgid : keySet) {
			List<DynamicObject> bills = map.get(orgid);
			BigDecimal yrpg_invoicevalue_tSum = BigDecimal.ZERO;
			BigDecimal yrpg_assessmentvalue_tSum = BigDecimal.ZERO;
			for (DynamicObject bill : bills) {
				BigDecimal yrpg_qty = bill.getBigDecimal("yrpg_qty");
				BigDecimal yrpg_price1 = bill.getBigDecimal("yrpg_price1");
				BigDecimal multiply = yrpg_qty.multiply(yrpg_price1);
				// 营养品销售额
				yrpg_invoicevalue_tSum = yrpg_invoicevalue_tSum.add(multiply);
				BigDecimal yrpg_assessmentvalue_t = bill.getBigDecimal("yrpg_sale_revenue");
				// 营养品考核销售额
				yrpg_assessmentvalue_tSum = yrpg_assessmentvalue_tSum.add(yrpg_assessmentvalue_t);
			}
			if (yrpg_invoicevalue_tSum.compareTo(BigDecimal.ZERO) == 0
					&& yrpg_assessmentvalue_tSum.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			// 以现有的结果为本体插入医院子表单据
			DynamicObject org = BusinessDataServiceHelper.loadSingle("yrpg_exp_totalbusinessrpt", "name",
					new QFilter[]{new QFilter("yrpg_branchorg.id", "=", orgid)});
			String orgName="";
			if (org!=null) {
				orgName = org.getString("name");
			}
			int index = this.getModel().createNewEntryRow(entityName);//营养品销售额汇总表(医院)
			this.getModel().setValue("yrpg_orgname", orgName, index);
			// 营养品销售额
			this.getModel().setValue("yrpg_invoicevalue_t", yrpg_invoicevalue_tSum, index);
			// 营养品考核销售额
			this.getModel().setValue("yrpg_assessmentvalue_t", yrpg_assessmentvalue_tSum, index);
		}
		// Refreshes the grid so the rows written through the model appear.
		this.getView().updateView(entityName);
	}

	/**
	 * 对零售子表数据进行分类获取相应的属性
	 * @param entityName
	 * @param retail
	 */
	private void setRetailBody(String entityName,DynamicObjectCollection retail) {
		// 配置组织的数据单独汇总,其他公司按组织分组
		ArrayList<Long> JSids = new ArrayList<Long>();

		// 销售日报（零售）配置资料表是否存在
		boolean isExist = MetadataDao.checkNumber("yrpg_exp_saledaily_retail");
		// If the retail config entity does not exist, an error is shown and the grid is neither
		// cleared nor refilled.
		if (!isExist) {
			this.getView().showErrorNotification("未查询到 销售日报（零售）配置资料表 无法查询");
			return;
		}
		// Config rows for org MR00469; the company ids collected from them form the pooled group.
		DynamicObject[] load = BusinessDataServiceHelper.load("yrpg_exp_saledaily_retail",
				"id,name,yrpg_org,yrpg_companyname,yrpg_companynum",
				new QFilter[] { new QFilter("yrpg_org.number", "=", "MR00469") });

		for (DynamicObject bill : load) {
			DynamicObject yrpgCompanynum = bill.getDynamicObject("yrpg_companynum");
			if (yrpgCompanynum != null) {
				Long id = yrpgCompanynum.getLong("id");
				JSids.add(id);
			}
		}
		// 未配置相应组织
		if (JSids.size() == 0) {
			// With no configured companies the retail grid is cleared and left empty.
			this.getModel().deleteEntryData(entityName);
			this.getView().updateView(entityName);
			return;
		}
		// The first config row's name labels the pooled row.
		String name = load[0].getString("name");

		// 清空零售子表
		this.getModel().deleteEntryData(entityName);
		// 分类 将配置组织的数据单独归集
		Set<DynamicObject> JSSet = retail.stream().filter(e -> {
			// Bills of configured companies are set aside for one combined row instead of per-org
			// rows.
			return JSids.contains(e.getLong("org"));
		}).collect(Collectors.toSet());
		// All other bills are grouped per org, as in the hospital grid.
		Map<Long, List<DynamicObject>> map = retail.stream().filter(e -> { // 过滤掉配置组织的数据
			return !JSids.contains(e.getLong("org"));
		}).collect(Collectors.groupingBy(e -> e.getLong("org")));

		// Live view of map, as in setHosandBaseBody.
		Set<Long> keySet = map.keySet();
		if (JSSet.size() != 0) {
			BigDecimal JSyrpg_invoicevalue_tSum = BigDecimal.ZERO;
			BigDecimal JSyrpg_assessmentvalue_tSum = BigDecimal.ZERO;
			// The pooled row is summed the same way (qty × price1, and revenue) and, when written,
			// is the first grid row.
			for (DynamicObject bill : JSSet) {
				BigDecimal yrpg_qty = bill.getBigDecimal("yrpg_qty");
				BigDecimal yrpg_price1 = bill.getBigDecimal("yrpg_price1");
				BigDecimal multiply = yrpg_qty.multiply(yrpg_price1);
				// 营养品销售额(零售)
				JSyrpg_invoicevalue_tSum = JSyrpg_invoicevalue_tSum.add(multiply);
				BigDecimal yrpg_assessmentvalue_t = bill.getBigDecimal("yrpg_sale_revenue");
				// 营养品考核销售额(零售)
				JSyrpg_assessmentvalue_tSum = JSyrpg_assessmentvalue_tSum.add(yrpg_assessmentvalue_t);
			}
			if (JSyrpg_invoicevalue_tSum.compareTo(BigDecimal.ZERO) != 0
					|| JSyrpg_assessmentvalue_tSum.compareTo(BigDecimal.ZERO) != 0) {
				// 以现有的结果为本体插入零售子表单据
				int jsindex = this.getModel().createNewEntryRow(entityName);//营养品销售额汇总表(零售)
				// 销售日报（零售）配置资料名称
				this.getModel().setValue("yrpg_orgname_r", name, jsindex);
				// 营养品销售额(零售)
				this.getModel().setValue("yrpg_invoicevalue_r", JSyrpg_invoicevalue_tSum, jsindex);
				// 营养品考核销售额(零售)
				this.getModel().setValue("yrpg_assessmentvalue_r", JSyrpg_assessmentvalue_tSum, jsindex);
			}
		}


		// The newest retail-type manual-entry bill of the current year; without one, the
		// non-pooled orgs are written in map order.
		DynamicObject[] yrpg_totalsa = BusinessDataServiceHelper.load("yrpg_totalsale", "id",
				new QFilter[]{new QFilter("yrpg_billtypefield.number", "=", "yrpg_totalsale_sale_BT"), //查询零售单据类型
						new QFilter("yrpg_year", ">=", yearStartDate),
						new QFilter("yrpg_year", "<=", yearEndDate)
				},
				"createtime desc");
		List<DynamicObject> entryentity = new ArrayList<DynamicObject>();
		if (yrpg_totalsa.length != 0) {
			DynamicObject totalsale_Retail = yrpg_totalsa[0];
			DynamicObject yrpg_totalsale = BusinessDataServiceHelper.loadSingle(totalsale_Retail.getPkValue(), "yrpg_totalsale");
			// 自然流销售额手工录入表的所属产品营养品单据(零售)
			entryentity = yrpg_totalsale.getDynamicObjectCollection("entryentity");
		}
		// Manual-entry org ids, used below to write the remaining orgs only once.
		Set<Long> totalsaleOrgId = entryentity.stream().
				map(e -> e.getLong("yrpg_hoscode.id")).collect(Collectors.toSet());
		//手工录入,如果没有数据退出
		if (yrpg_totalsa.length != 0 && entryentity.size() == 0) {
			return;
		}
		// Listed orgs come first, in entry order; orgs in the pooled group are not in map and so
		// are skipped here.
		for (DynamicObject row : entryentity) {
			DynamicObject yrpgHoscode = row.getDynamicObject("yrpg_hoscode");
			if (yrpgHoscode != null) {
				if (!map.keySet().contains(yrpgHoscode.getLong("id"))) {//查询结果中不存在该条数据
					continue;
				} else {
					//进行数据的整合
					long orgId = yrpgHoscode.getLong("id");
					List<DynamicObject> bills = map.get(orgId);
					BigDecimal yrpg_invoicevalue_tSum = BigDecimal.ZERO;
					BigDecimal yrpg_assessmentvalue_tSum = BigDecimal.ZERO;
					for (DynamicObject bill : bills) {
						BigDecimal yrpg_qty = bill.getBigDecimal("yrpg_qty");
						BigDecimal yrpg_price1 = bill.getBigDecimal("yrpg_price1");
						BigDecimal multiply = yrpg_qty.multiply(yrpg_price1);
						// 营养品销售额(零售)
						yrpg_invoicevalue_tSum = yrpg_invoicevalue_tSum.add(multiply);
						BigDecimal yrpg_assessmentvalue_t = bill.getBigDecimal("yrpg_sale_revenue");
						// 营养品考核销售额(零售)
						yrpg_assessmentvalue_tSum = yrpg_assessmentvalue_tSum.add(yrpg_assessmentvalue_t);
					}

					if (yrpg_invoicevalue_tSum.compareTo(BigDecimal.ZERO) == 0
							&& yrpg_assessmentvalue_tSum.compareTo(BigDecimal.ZERO) == 0) {
						continue;
					}
					// 以现有的结果为本体插入零售子表单据
					DynamicObject org = BusinessDataServiceHelper.loadSingle("yrpg_exp_saledaily_retail", "id,name,yrpg_companyname",
							new QFilter[]{new QFilter("yrpg_companynum.id", "=", orgId)});
					String orgName="";
					if (org==null) {
						DynamicObject orgDo = BusinessDataServiceHelper.loadSingle("bos_org", "id,name,simplename",
								new QFilter[]{new QFilter("id", "=", orgId)});
						if(orgDo==null) {
							continue;
						}
						orgName = orgDo.getString("simplename");
					}else {
						orgName = org.getString("yrpg_companyname");
					}

					int index = this.getModel().createNewEntryRow(entityName);
					this.getModel().setValue("yrpg_orgname_r", orgName, index);
					// 营养品销售额(零售)
					this.getModel().setValue("yrpg_invoicevalue_r", yrpg_invoicevalue_tSum, index);
					// 营养品考核销售额(零售)
					this.getModel().setValue("yrpg_assessmentvalue_r", yrpg_assessmentvalue_tSum, index);

				}
			}
		}

		// 找到剩余键值进行零售数据的插入
		keySet.removeAll(totalsaleOrgId);
		// Non-pooled orgs missing from the manual entry follow, with the same zero skip and name
		// lookup.
		for (Long orgId : keySet) {
			List<DynamicObject> bills = map.get(orgId);
			BigDecimal yrpg_invoicevalue_tSum = BigDecimal.ZERO;
			BigDecimal yrpg_assessmentvalue_tSum = BigDecimal.ZERO;
			for (DynamicObject bill : bills) {
				BigDecimal yrpg_qty = bill.getBigDecimal("yrpg_qty");
				BigDecimal yrpg_price1 = bill.getBigDecimal("yrpg_price1");
				BigDecimal multiply = yrpg_qty.multiply(yrpg_price1);
				// 营养品销售额(零售)
				yrpg_invoicevalue_tSum = yrpg_invoicevalue_tSum.add(multiply);
				BigDecimal yrpg_assessmentvalue_t = bill.getBigDecimal("yrpg_sale_revenue");
				// 营养品考核销售额(零售)
				yrpg_assessmentvalue_tSum = yrpg_assessmentvalue_tSum.add(yrpg_assessmentvalue_t);
			}
			if (yrpg_invoicevalue_tSum.compareTo(BigDecimal.ZERO) == 0
					&& yrpg_assessmentvalue_tSum.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			// 以现有的结果为本体插入零售子表单据
			DynamicObject org = BusinessDataServiceHelper.loadSingle("yrpg_exp_saledaily_retail", "id,name,yrpg_companyname",
					new QFilter[]{new QFilter("yrpg_companynum.id", "=", orgId)});
			String orgName="";
			if (org==null) {
				DynamicObject orgDo = BusinessDataServiceHelper.loadSingle("bos_org", "id,name,simplename",
						new QFilter[]{new QFilter("id", "=", orgId)});
				if(orgDo==null) {
					continue;
				}
				orgName = orgDo.getString("simplename");
			}else {
				orgName = org.getString("yrpg_companyname");
			}

			int index = this.getModel().createNewEntryRow(entityName);
			this.getModel().setValue("yrpg_orgname_r", orgName, index);
			// 营养品销售额(零售)
			this.getModel().setValue("yrpg_invoicevalue_r", yrpg_invoicevalue_tSum, index);
			// 营养品考核销售额(零售)
			this.getModel().setValue("yrpg_assessmentvalue_r", yrpg_assessmentvalue_tSum, index);
		}
		// Refreshes the retail grid after all rows are written.
		this.getView().updateView(entityName);

	}


	/**
	 * 该方法用于获取组织管理权限
	 * 
	 * @param UserID 用户ID
	 * @param retail true:零售
	 * @return 有权限的组织ID集合
	 */
	public HashSet<Long> getOrgPermissions(Long UserID, boolean retail) {

		// Starts empty, so a user with no platform org permissions gets only configured orgs, or
		// an empty set.
		List<Long> hasPermOrgs = new ArrayList();
		// A missing or zero user id returns null; click treats a null retail result as having no
		// permission.
		if (UserID == null || UserID == 0) {
			return null;
		}

		// With all-org permission the result is computed by getAllOrg; otherwise the user's own
		// org list is the base.
		HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(UserID);
		hasallOrg = userHasPermOrgs.hasAllOrgPerm();
		if (!hasallOrg) {
			hasPermOrgs = userHasPermOrgs.getHasPermOrgs();

			// 查询自然流销售额汇总表权限
			boolean isExist = MetadataDao.checkNumber("yrpg_exp_artsalesrptperm");
			// Without the permission entity, the user's platform permissions are returned as they
			// are.
			if (!isExist) {
				HashSet<Long> userOrg = new HashSet<Long>();
				userOrg.addAll(hasPermOrgs);
				return userOrg;
			}
			// 满足条件的自然流销售额汇总表权限
			DynamicObject[] load = BusinessDataServiceHelper.load("yrpg_exp_artsalesrptperm", "id,createtime", null,
					"createtime desc");
			if (load.length == 0) {
				return null;
			}
			// 需要查询的权限表单据(最新)
			DynamicObject bills = load[0];
			DynamicObject PermissionsBill = BusinessDataServiceHelper.loadSingle(bills.getPkValue(),
					"yrpg_exp_artsalesrptperm");
			// Rows are not matched to the user: disabled rows are skipped, and the first enabled
			// row that has orgs gives its orgs plus the platform ones, e.g. row {7,8} and platform
			// {1} give {1,7,8}.
			DynamicObjectCollection eteny = PermissionsBill.getDynamicObjectCollection("yrpg_exp_permissions");
			if (eteny != null && eteny.size() != 0) {
				Iterator<DynamicObject> iterator = eteny.iterator();
				while (iterator.hasNext()) {
					DynamicObject row = iterator.next();
					if (row.getBoolean("yrpg_isforbid")) {
						continue;
					}
					DynamicObjectCollection dynamicObjectCollection = row
							.getDynamicObjectCollection("yrpg_permorganization");
					if (dynamicObjectCollection.size() > 0) { // 添加到用户所管辖的组织
						HashSet<Long> orgSet = new HashSet<Long>();
						Iterator<DynamicObject> orgs = dynamicObjectCollection.iterator();
						while (orgs.hasNext()) {
							DynamicObject org = orgs.next();
							DynamicObject fbasedataid = org.getDynamicObject("fbasedataid");
							// Every org row is expected to carry "fbasedataid"; unlike click,
							// there is no null check here.
							long orgID = fbasedataid.getLong("id");
							orgSet.add(orgID);
						}
						orgSet.addAll(hasPermOrgs);
						return orgSet;
					}
				}
			}
			// Without a usable row, only the platform permissions are returned.
			HashSet<Long> userOrg = new HashSet<Long>();
			userOrg.addAll(hasPermOrgs);
			return userOrg;
		} else {
			// The retail flag matters only here, where it decides whether org MR00266 is left out.
			return getAllOrg(retail);
		}

	}

	/**
	 * 该方法用于获取平台所有零售组织权限
	 * 
	 * @return 零售组织ID集合
	 */
	public HashSet<Long> getAllRetailID() {
		// The retail set is the enabled orgs up to two levels under org MR00266, as found by
		// getDepartment.
		DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("bos_org", "id,name,number", new QFilter[] {
				new QFilter("number", "=", "MR00266")
		});
		dynamicObject1.getString("name");
		dynamicObject1.getString("number");
		// The parent id passed on; the parent is added only if the helper returns it among its
		// subs.
		long orgId = dynamicObject1.getLong("id");
		HashSet<Long> department = getDepartment(orgId);
		return department;
	}

	// 该方法用于获取组织下一级、二级范围内已启用的子组织
	private HashSet<Long> getDepartment(long pOrgId) {
		// 待查父组织
		List<Long> listLevel2 = OrgUnitServiceHelper.getSubOrgLimitLevel(Collections.singletonList(pOrgId), 2, false);
		// Subs are fetched at limits 2 and 1 and merged into one set, so duplicates between the
		// two lists collapse.
		List<Long> listLevel1 = OrgUnitServiceHelper.getSubOrgLimitLevel(Collections.singletonList(pOrgId), 1, false);
		HashSet<Long> departmentIds = new HashSet<Long>();
		departmentIds.addAll(listLevel1);
		departmentIds.addAll(listLevel2);

		// Only orgs with "enable" equal to "1" are kept, so disabled subs never enter any
		// permission set.
		DynamicObject[] privinceCompany = BusinessDataServiceHelper.load("bos_org", "id,name",
				new QFilter[] { new QFilter("id", "in", departmentIds), new QFilter("enable", "=", "1") });
		HashSet<Long> result = new HashSet<Long>();
		for (DynamicObject dynamicObject : privinceCompany) {
			long companyid = dynamicObject.getLong("id");
			result.add(companyid);
		}
		return result;
	}

	/**
	 * 该方法用于获取可查看的所有组织权限
	 * 
	 * @return 组织ID集合
	 */
	public HashSet<Long> getAllOrg(boolean retail) {

		// The all-org set starts from the org numbered CUORG.
		DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("bos_org", "id,name,number", new QFilter[] {
				new QFilter("number", "=", "CUORG")
		});
		dynamicObject1.getString("name");
		dynamicObject1.getString("number");

		long orgId = dynamicObject1.getLong("id");
		List<Long> listLevel2 = OrgUnitServiceHelper.getSubOrgLimitLevel(Collections.singletonList(orgId), 2, false);
		List<Long> listLevel1 = OrgUnitServiceHelper.getSubOrgLimitLevel(Collections.singletonList(orgId), 1, false);

		// Keeps ids in the limit-2 list that are not in the limit-1 list, e.g. limit 1 {A,B} and
		// limit 2 {A,B,C,D} give {C,D}.
		Set<Long> ids = listLevel2.stream().filter(l -> !listLevel1.contains(l)).collect(Collectors.toSet());

		// 二级范围内不属于直接下级的组织
		DynamicObject[] privinceCompany = null;
		// In non-retail mode org MR00266 is dropped here, so it is neither returned nor expanded
		// below; retail mode keeps it.
		if (!retail) {
			privinceCompany = BusinessDataServiceHelper.load("bos_org", "id,name",
					new QFilter[] { new QFilter("id", "in", ids), new QFilter("enable", "=", "1"),
							new QFilter("number", "!=", "MR00266") }); // MR00266 零售组织
		} else {
			privinceCompany = BusinessDataServiceHelper.load("bos_org", "id,name",
					new QFilter[] { new QFilter("id", "in", ids), new QFilter("enable", "=", "1") });
		}
		ArrayList<Long> orgids = new ArrayList<Long>();
		ArrayList<String> orgNames = new ArrayList<String>();
		// Only the ids are used further; each is kept and then expanded.
		for (DynamicObject dynamicObject : privinceCompany) {
			String orgName = dynamicObject.getString("name");
			orgids.add(dynamicObject.getLong("id"));
			orgNames.add(orgName);
		}
		HashSet<Long> allOrg = new HashSet<Long>();
		allOrg.addAll(orgids);
		// Each kept org adds its enabled subs up to two levels down, so the result covers those
		// orgs and their enabled subs.
		for (Long orgid : orgids) {
			HashSet<Long> department = getDepartment(orgid);
			allOrg.addAll(department);
		}
		return allOrg;
	}

}
