/*
 * Works out the date range and period record a run should cover. When the input map carries a
 * "nowDate" string, the period containing that date is used; otherwise the period just before the
 * one containing today is looked up in bd_period. Results are written to this instance's public
 * fields and also copied onto a fresh PeriodDate that is returned, so callers may read either.
 */
package yrpg.slm.exp.task.primaryDataTasks;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import yrpg.slm.exp.common.CommonUtils;

/*******************************************************
 * 按传入日期或当前日期确定计算期间
 */
public class PeriodDate {

    public Date beginDate = null;
    public Date endDate = null;
    public DynamicObject period = null;
    public PeriodDate() {
    }

    public PeriodDate(Map<String, Object> map) {
        // The returned copy is discarded here; the constructor still works because getPeriodDate
        // assigns this object's own fields directly in both branches.
        this.getPeriodDate(map);
    }

    public PeriodDate getPeriodDate(Map<String, Object> map){
        //取输入的期间
        PeriodDate periodDate = new PeriodDate();
        // Expects at least one period type numbered "YXQJ"; only the first one's id is used, and
        // both branches look periods up under it.
        DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type", "id,number", new QFilter[]{new QFilter("number", "=", "YXQJ")});
        long periodtypeid = periodtype[0].getLong("id");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Object nowDateObject = map.get("nowDate");
        if (nowDateObject != null) {
            try {
                // The map value must be a String in the pattern above or the cast fails; an
                // unparsable string surfaces as a RuntimeException wrapping the ParseException.
                Date nowDate = sdf.parse((String) nowDateObject);
                period = CommonUtils.getPeriodByDate(nowDate, null, periodtypeid);
                beginDate = period.getDate("beginDate");
                endDate = period.getDate("enddate");

                periodDate.setBeginDate(beginDate);
                periodDate.setEndDate(endDate);
                periodDate.setPeriod(period);
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }

        } else {//取当前日期的上一期间
            Date nowDate = new Date();
            DynamicObject periodByDate = CommonUtils.getPeriodByDate(nowDate, null, periodtypeid);
            QFilter qFilterDate1 = null, qFilterDate2 = null, qFilterDate3 = null, qFilterDate4 = null;
            qFilterDate1 = new QFilter("id", "=", periodByDate.getPkValue());
            qFilterDate2 = new QFilter("periodtype.number", "=", "YXQJ");
            DataSet dataSetDate = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "periodyear,periodnumber", new QFilter[]{qFilterDate1,qFilterDate2},null);

            Object periodyear = null;
            Integer periodnumber=null;

            Iterator<Row> iterator = dataSetDate.iterator();
            // Only the first row is read, so the query must return at least one.
            Row next = iterator.next();
            periodyear = next.get("periodyear");
            periodnumber = Integer.parseInt(next.get("periodnumber").toString());
            dataSetDate.close();

            // Steps back one period across the year boundary: number 1 becomes number 12 of the
            // year before, while number 5 becomes 4 of the same year.
            if(periodnumber==1){
                periodyear = Integer.parseInt(periodyear.toString())-1;
                periodnumber=12;
            }else{
                periodnumber=periodnumber-1;
            }

            qFilterDate3 = new QFilter("periodyear", "=", periodyear);
            qFilterDate4 = new QFilter("periodnumber", "=", periodnumber);

            // The previous period is found by type, year and number, and again only the first
            // row's dates are taken.
            DataSet dataSetDate1 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_period", "id,beginDate,enddate", new QFilter[]{qFilterDate2,qFilterDate3,qFilterDate4},null);

            Iterator<Row> iterator1 = dataSetDate1.iterator();
            Row next1 = iterator1.next();
            beginDate = next1.getDate("beginDate");
            endDate = next1.getDate("enddate");
            dataSetDate1.close();

            // The period record is resolved from the previous period's start date under the same
            // period type, so it belongs to the same period as the dates.
            period = CommonUtils.getPeriodByDate(beginDate, null, periodtypeid);
            periodDate.setBeginDate(beginDate);
            periodDate.setEndDate(endDate);
            periodDate.setPeriod(period);
        }
        return periodDate;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public DynamicObject getPeriod() {
        return period;
    }

    public void setPeriod(DynamicObject period) {
        this.period = period;
    }
}
