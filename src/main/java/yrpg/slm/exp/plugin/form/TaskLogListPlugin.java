/*
 * Restricts the task log list to rows whose yrpg_appid equals "yrpg_exp", added on top of the
 * filters the base list plugin sets.
 */
package yrpg.slm.exp.plugin.form;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.sdk.plugin.Plugin;

public class TaskLogListPlugin extends AbstractListPlugin implements Plugin {
        @Override
        public void setFilter(SetFilterEvent e){
            super.setFilter(e);
            e.getQFilters().add(new QFilter("yrpg_appid", "=" , "yrpg_exp"));
        }
}
