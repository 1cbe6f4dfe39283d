/*
 * Stops a report query when the filter has no yrpg_period value, showing a tip and returning
 * false; without a filter, or with a period, it defers to the base check.
 */
package yrpg.slm.exp.plugin.report;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class OfficecCompleteReportFormPlugin extends AbstractReportFormPlugin {
    @Override
    public boolean verifyQuery( ReportQueryParam queryParam ) {
        FilterInfo filterInfo = queryParam.getFilter();
        if(filterInfo!=null){
            Object period = filterInfo.getValue("yrpg_period");
            if (period==null){
                this.getView().showTipNotification("期间不能为空!");
                return false;
            }
        }
        return super.verifyQuery( queryParam );
    }
}
