// Stand-in for the kd.bos host: a report's list-data plug-in; query gives the rows, getColumns the layout.
package kd.bos.entity.report;

import java.util.List;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
	private ReportQueryParam queryParam;

	/** The rows of the report for this query; selectedObj is the row picked in a parent report (null here). */
	public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

	/** The column layout from the report's metadata; plug-ins may change captions and return it. */
	public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
		return columns;
	}

	public ReportQueryParam getQueryParam() {
		return queryParam;
	}

	public void setQueryParam(ReportQueryParam queryParam) {
		this.queryParam = queryParam;
	}
}
