/*
 * Cancels a report query with a tip when a filter exists but yrpg_period is empty, and turns on
 * column filtering for yrpg_saleteamname after the base sort-and-filter setup.
 */
package yrpg.slm.exp.plugin.report;

import java.util.List;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class SumCxtotalBussiReportFormPlugin extends AbstractReportFormPlugin {
	@Override
	public boolean verifyQuery(ReportQueryParam reportQueryParam) {
		// 确保过滤条件存在
		FilterInfo filterInfo = reportQueryParam.getFilter();
		// When no filter info exists at all, the period check is skipped and the base verification
		// alone decides.
		if (filterInfo != null) {
			// 获取筛选字段的值
			Object period = filterInfo.getValue("yrpg_period");
			if (period == null) {
				// 如果未选择期间，则提示用户并取消执行
				getView().showTipNotification("期间不能为空!");
				return false;
			}
		}
		return super.verifyQuery(reportQueryParam);
	}

	@Override
	public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
		super.setSortAndFilter(allColumns);
		for (SortAndFilterEvent eventObject : allColumns)
			if ("yrpg_saleteamname".equals(eventObject.getColumnName()))
				eventObject.setFilter(true);
	}
}
