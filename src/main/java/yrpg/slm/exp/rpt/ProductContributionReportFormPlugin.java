/*
 * Blocks the product contribution report's query until both a begin and an end period are chosen,
 * showing a tip for the first one missing. Otherwise the base class check decides.
 */
package yrpg.slm.exp.rpt;

import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 产品高级贡献度
 */
public class ProductContributionReportFormPlugin extends AbstractReportFormPlugin {

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
		// With no filter at all, the period checks are skipped.
		if(filterInfo != null) {
            Object begin = filterInfo.getValue("yrpg_beginperiod");
            Object end = filterInfo.getValue("yrpg_endperiod");
            if(begin == null){
                getView().showTipNotification("请选择开始期间!");
                return false;
            }else if(end == null){
                getView().showTipNotification("请选择结束期间!");
                return false;
            }
        }
        return super.verifyQuery(queryParam);
    }
}
