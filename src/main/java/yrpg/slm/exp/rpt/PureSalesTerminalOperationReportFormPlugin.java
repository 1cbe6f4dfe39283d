/*
 * Sets the form-side rules of the pure-sales terminal operation report, the same rules as
 * PureSalesOperationReportFormPlugin. Querying requires a chosen period, and the period picker is
 * limited to periods with period type number "YXQJ". Eight named result columns become sortable
 * and filterable. Registration in registerListener is what makes beforeF7Select run when the
 * period field's picker opens.
 */
package yrpg.slm.exp.rpt;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.sdk.plugin.Plugin;

/**
 * 纯销终端经营分析
 */
public class PureSalesTerminalOperationReportFormPlugin extends AbstractReportFormPlugin implements Plugin, BeforeF7SelectListener {

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
		if(filterInfo != null) {
            Object period = filterInfo.getValue("yrpg_period");
            if(period == null){
                getView().showTipNotification("请选择期间!");
                return false;
            }
        }
        return super.verifyQuery(queryParam);
    }

    @Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

        // Casts the yrpg_period control to a base-data edit so a picker listener can be attached.
        BasedataEdit period = (BasedataEdit) (this.getControl("yrpg_period"));
		period.addBeforeF7SelectListener(this);

	}

    @Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
		// Compares the field name first, so picker events from any other field pass through
		// unchanged.
		if(StringUtils.equals(fieldKey, "yrpg_period")){
            QFilter q = new QFilter("periodtype.number", QCP.equals, "YXQJ");
			ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
			// Sets the picker list's filter to the single period-type condition.
			formShowParameter.getListFilterParameter().setFilter(q);
		}
	}

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {

        super.setSortAndFilter(allColumns);

        List<String> needFilter = Arrays
				.asList("yrpg_org","yrpg_city","yrpg_personnumber","yrpg_personname","yrpg_saleteam","yrpg_custom","yrpg_goodcolnumber","yrpg_goodcolname");

		// Both sort and filter are switched on together. Columns not listed keep the base class
		// settings.
		for(SortAndFilterEvent event : allColumns) {
			if (needFilter.contains(event.getColumnName())) {
				event.setSort(true);
				event.setFilter(true);
			}
		}
        
    }
   
}
