// Stand-in for the kd.bos host: the grid of a report form; its model holds the rows of the last query.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.form.control.Control;

public class ReportList extends Control {
	private final ReportModel reportModel = new ReportModel();
	private final List<FilterItemInfo> headFilterItems = new ArrayList<>();

	public ReportModel getReportModel() {
		return reportModel;
	}

	/** The column header filters the user set; the next query gets them. */
	public List<FilterItemInfo> getHeadFilterItems() {
		return headFilterItems;
	}

	/** The rows of the report grid. */
	public static class ReportModel {
		private final List<DynamicObject> rows = new ArrayList<>();

		public int getRowCount() {
			return rows.size();
		}

		/** Rows are numbered from 1. */
		public DynamicObject getRowData(int row) {
			return rows.get(row - 1);
		}

		public List<DynamicObject> getRows() {
			return rows;
		}
	}
}
