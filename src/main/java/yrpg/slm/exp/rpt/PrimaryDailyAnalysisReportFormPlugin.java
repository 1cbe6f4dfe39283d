/*
 * Report form plugin that keeps the default sort-and-filter setup and then turns on filtering for
 * the yrpg_proorgname, yrpg_salesman_code, yrpg_saleman_name and yrpg_office columns.
 */
package yrpg.slm.exp.rpt;

import java.util.List;

import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.sdk.plugin.Plugin;

/**
 * 原发日销分析表
 */

public class PrimaryDailyAnalysisReportFormPlugin extends AbstractReportFormPlugin implements Plugin {

    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns){
        // The base setup runs first, so the filter flags set below are applied on top of it.
        super.setSortAndFilter(allColumns);
        for (SortAndFilterEvent event:allColumns){
            if("yrpg_proorgname".equals(event.getColumnName()) || "yrpg_salesman_code".equals(event.getColumnName()) || "yrpg_saleman_name".equals(event.getColumnName()) || "yrpg_office".equals(event.getColumnName())){
                event.setFilter(true);
            }
        }

    }

}
