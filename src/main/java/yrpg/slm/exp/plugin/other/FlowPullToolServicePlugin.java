/*
 * Handles business events. An entity event only loads the record named by its first business key
 * and discards the result. Any other event's source is parsed as a JSON array of year/month
 * objects. For each element, the handler finds the YXQJ-type period containing the 10th of that
 * month and calls FlowPullToolPlugin.flowPull with no dates and no org ids, so each month is
 * pulled over its whole period for every YRPG!CUORG organization. The value from the default
 * handleEvent is returned unchanged.
 */
package yrpg.slm.exp.plugin.other;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.util.Calendar;
import java.util.Date;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.JsonEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfUtils;

import yrpg.slm.exp.common.CommonUtils;

public class FlowPullToolServicePlugin implements IEventServicePlugin {

    @Override
    public Object handleEvent(KDBizEvent evt) {
        Object handleEvent = IEventServicePlugin.super.handleEvent(evt);
        //实体事件只加载数据；其他事件按 source 中的年月拉取销售流向
        if (evt instanceof EntityEvent) {
            EntityEvent entityEvent = (EntityEvent) evt;
            String businesskey = (String) entityEvent.getBusinesskeys().get(0);
            String entityNumber = entityEvent.getEntityNumber();
            BusinessDataServiceHelper.loadSingle(businesskey, entityNumber);
            evt.getEventId();
            evt.getSource();
        } else {
            // Every non-entity event is cast to JsonEvent; any other event type throws
            // ClassCastException here.
            JsonEvent jsonEvent = (JsonEvent) evt;
            String source = jsonEvent.getSource();
            // A null or empty source skips the pull entirely.
            if (WfUtils.isNotEmpty(source)) {
                JSONArray arr = (JSONArray) JSON.parse(source);
                for(int i=0;i<arr.size();i++) {
                    // getInteger returns an Integer, so a missing year or month throws
                    // NullPointerException on unboxing.
                    int year = arr.getJSONObject(i).getInteger("year");
                    int month = arr.getJSONObject(i).getInteger("month");
                    arr.getJSONObject(i).get("is_monthend");
                    Calendar c = Calendar.getInstance();
                    // Calendar months are zero-based, so month is shifted down by one: month 3 gives the
                    // 10th of March. Day 10 picks a date inside that month's period.
                    c.set(year,month - 1,10);
                    Date flowDate = c.getTime();
                    // The period type is reloaded for every array element, and at least one
                    // bd_period_type numbered YXQJ must exist, or periodtype[0] throws.
                    DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type", "id,number",
                            new QFilter[]{new QFilter("number", "=", "YXQJ")});
                    long periodtypeid = periodtype[0].getLong("id");
                    DynamicObject periodByDate = CommonUtils.getPeriodByDate(flowDate, null, periodtypeid);

                    // With null dates and null orgs, flowPull takes the period's begin and end
                    // dates, adds the outer ranges and covers all matching orgs.
                    FlowPullToolPlugin.flowPull(null,null, periodByDate, null, "yrpg_exp_businesslist");
                }
            }
        }
        return handleEvent;
    }
}
