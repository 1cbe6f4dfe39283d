/*
 * Turns on filtering, but not sorting, for the result columns yrpg_proorgname, yrpg_officename,
 * yrpg_custname and yrpg_variety. All other columns keep the base class settings.
 */
package yrpg.slm.exp.rpt;

import java.util.List;

import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.sdk.plugin.Plugin;

/**
 * 单医院对客纯销售
 */
public class SingleHospitalPureSalesReportFormPlugin extends AbstractReportFormPlugin implements Plugin {
    @Override
	public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
		super.setSortAndFilter(allColumns);
		for(SortAndFilterEvent event : allColumns) {
			if ("yrpg_proorgname".equals(event.getColumnName()) || "yrpg_officename".equals(event.getColumnName()) ||"yrpg_custname".equals(event.getColumnName()) ||"yrpg_variety".equals(event.getColumnName())) {
				event.setFilter(true);
			}
		}
	}
}
