/*
 * Collects the pull conditions in a dialog and then runs the pull. The OK button widens the start
 * and end dates to whole days and gathers the chosen period and organization ids. It passes these
 * to FlowPullToolPlugin.flowPull with target yrpg_exp_businesslist and closes the dialog. The
 * period picker shows only periods of type YXQJ.
 */
package yrpg.slm.exp.plugin.form;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yrpg.slm.exp.common.DateUtils;
import yrpg.slm.exp.plugin.other.FlowPullToolPlugin;

public class FlowPullchooseFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(new String[] { "btnok" });
		// The F7 listener on the period field lets beforeF7Select narrow the selectable list.
		BasedataEdit period = (BasedataEdit) this.getControl("yrpg_period");
		period.addBeforeF7SelectListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String sourceKey = source.getKey();
		if ("btnok".equals(sourceKey)) {
			// 按钮响应动作

			DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type", "id,number",
					new QFilter[] { new QFilter("number", "=", "YXQJ") });
			periodtype[0].getLong("id");
			Date startdate = (Date) this.getModel().getValue("yrpg_startdate"); // 开始日期
			if (startdate != null) {
				// The start date moves to the start of its day and the end date to the end of its
				// day, so the range covers both picked days in full. A date left empty is passed
				// as null.
				startdate = DateUtils.getDayStartTime(startdate);
			}
			Date enddate = (Date) this.getModel().getValue("yrpg_enddate");// 结束日期
			if (enddate != null) {
				enddate = DateUtils.getDayEndTime(enddate);
			}
			DynamicObject periodByDate = (DynamicObject) this.getModel().getValue("yrpg_period");
			DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("yrpg_org");
			Set<Long> orgIds = new HashSet<>();
			// Each row of the multi-select organization field holds the base-data record under
			// fbasedataid. The set drops repeated ids.
			for (DynamicObject org : orgs) {
				orgIds.add(org.getDynamicObject("fbasedataid").getLong("id"));
			}
			FlowPullToolPlugin.flowPull(startdate, enddate, periodByDate, orgIds, "yrpg_exp_businesslist");
			this.getView().close();
		}

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String sourceID = event.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		if ("yrpg_period".equals(sourceID)) {
			// Limits the period picker to periods whose type number is YXQJ.
			QFilter q = new QFilter("periodtype.number", "=", "YXQJ");
			showParameter.getListFilterParameter().setFilter(q);
		}

	}

}
