/*
 * When a new record is created, sets yrpg_period to the YXQJ-type period whose begin and end dates
 * enclose the current time.
 */
package yrpg.slm.exp.plugin.form;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 新建时按当前日期带出所属期间
 */
public class GetPeriodByCreatetimeFormPlugin extends AbstractFormPlugin implements Plugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		QFilter start = new QFilter("begindate", "<=", new Date());
		QFilter end = new QFilter("enddate", ">=", new Date());
		
		QFilter type = new QFilter("periodtype.number", "=", "YXQJ");
		// Both date bounds are inclusive, so a period that starts or ends at this moment still
		// matches.
		DynamicObject period = BusinessDataServiceHelper.loadSingle("bd_period",new QFilter[] { start,end,type});
		this.getModel().setValue("yrpg_period", period);
	}
	
}
