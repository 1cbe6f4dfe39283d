// Stand-in for the kd.bos host: the base of report form plug-ins; the report run raises these events around the query.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.events.SortAndFilterEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
	/** False stops the query (the plug-in tells the user why). */
	public boolean verifyQuery(ReportQueryParam queryParam) {
		return true;
	}

	public void beforeQuery(ReportQueryParam queryParam) {
	}

	public void afterQuery(ReportQueryParam queryParam) {
	}

	/** One event per leaf column; plug-ins switch on header sorting and filtering. */
	public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
	}

	/** Keys of the columns whose equal neighbouring cells are merged. */
	public void setMergeColums(List<String> columns) {
	}
}
