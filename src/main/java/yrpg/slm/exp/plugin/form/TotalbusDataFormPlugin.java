/*
 * After data binding, retitles the entry grid's yrpg_entryfieldgroupap column header using the
 * year and period number of the selected yrpg_period.
 */
package yrpg.slm.exp.plugin.form;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

public class TotalbusDataFormPlugin extends AbstractFormPlugin implements Plugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject period = (DynamicObject) this.getModel().getValue("yrpg_period");
        int periodnumber = period.getInt("periodnumber");
        int periodyear = period.getInt("periodyear");
        EntryGrid entryGrid = this.getControl("entryentity");
        // The header reads as the year, 年, the period number, 月, then a fixed report title; for
        // example, year Y with period 3 gives "Y年3月经营工作报表".
        entryGrid.setColumnProperty("yrpg_entryfieldgroupap", "header", new LocaleString(String.valueOf(periodyear) + "年" + String.valueOf(periodnumber) + "月经营工作报表"));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // New data gets no extra defaults here; the header is set only in afterBindData.
        super.afterCreateNewData(e);

    }
}
