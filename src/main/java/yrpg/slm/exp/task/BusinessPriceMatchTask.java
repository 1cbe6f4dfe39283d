/*
 * Recomputes marked prices for invoice-account records of the period that contains yesterday and
 * of the period before it. execute finds the YXQJ period covering yesterday and uses
 * getBeforePeriod to find the previous one. It then loads records of either period whose
 * yrpg_markepricenum is a single space. Inside one new transaction those records pass through
 * price matching, rule rewriting and average-price matching, in that order. Matching failures that
 * did not throw are reported after the transaction ends. Errors are logged and rethrown, wrapped
 * in KDBizException unless they are already a KDException.
 */
package yrpg.slm.exp.task;

import java.util.Calendar;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.exp.business.MatchPriceSettingExecutor;
import yrpg.slm.exp.business.MatchRewriteRuleExecutor;

public class BusinessPriceMatchTask extends AbstractTask implements Plugin {

    private static final Log log = LogFactory.getLog(BusinessPriceMatchTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        try {
            // 获取当前日期前一天所在的会计期间
            Calendar calendar = Calendar.getInstance();
            // Calendar.getInstance keeps the current time of day, so the period bounds are
            // compared against yesterday at this clock time, not at midnight.
            calendar.add(Calendar.DATE, -1);
            QFilter beginDateFilter = new QFilter("begindate", QCP.less_equals, calendar.getTime());
            QFilter endDateFilter = new QFilter("enddate", QCP.large_equals, calendar.getTime());
            QFilter dateFilter = beginDateFilter.and(endDateFilter);
            // Only periods of type YXQJ count; getBeforePeriod requires the same type.
            QFilter type = new QFilter("periodtype.number", "=", "YXQJ");
            // This returns null when no YXQJ period covers yesterday. The getLong call below then
            // throws, and the outer catch logs and rethrows the error.
            DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,periodnumber,periodyear", new QFilter[]{dateFilter, type});
            // 组装前期期间，拉取前期期间
            DynamicObject beforePeriod = getBeforePeriod(period);
            QFilter periodFilter = new QFilter("yrpg_invoice_period.id", QCP.equals, period.getLong("id"));
            // getBeforePeriod returns null for period 1 when the previous year has no period 12,
            // and for numbers outside 1 to 12. Only the current period is then queried.
            QFilter periodTwoFilter = beforePeriod == null ? periodFilter
                    : periodFilter.or(new QFilter("yrpg_invoice_period.id", QCP.equals, beforePeriod.getLong("id")));
            // Only records whose yrpg_markepricenum is a single space are loaded, so records that
            // already hold a value are left alone.
            QFilter markFilter = new QFilter("yrpg_markepricenum", QCP.equals, " ");// 查询所有未计算标记单价
            // Full objects are loaded with this field list, and the same array is handed to each
            // executor in turn.
            DynamicObject[] businessInfos = BusinessDataServiceHelper.load("yrpg_invoice_account", "id," +
                    "billno,yrpg_billdate,yrpg_sales_team,yrpg_org,yrpg_accounting_code,yrpg_counterman,yrpg_cus," +
                    "yrpg_accounting_date,yrpg_markepricenum,yrpg_marke_rate,yrpg_collecmark,yrpg_standard_price," +
                    "yrpg_comp_pricenum,yrpg_overhead_rate,yrpg_corporate_rate,yrpg_bus_add_rate,yrpg_operat_pricenum," +
                    "yrpg_salepricenum,yrpg_evaluation_price,yrpg_collection_price,yrpg_listing_price,yrpg_average_fare," +
                    "yrpg_factory_price,yrpg_pco_pricenum,yrpg_pco_rate,yrpg_operat_rate,yrpg_increment_point," +
                    "yrpg_costing_mark,yrpg_production_cost,yrpg_is_accountbill,yrpg_is_accountbill_d,yrpg_recalculationtag," +
                    "yrpg_billno_raw,yrpg_recalperiod", new QFilter[]{periodTwoFilter, markFilter});

            // With nothing to price, the task ends without opening a transaction or reporting an
            // error.
            if (businessInfos.length == 0) {
                return;
            }
            // 匹配规则校准
            MatchPriceSettingExecutor matchExecutor = new MatchPriceSettingExecutor();
            MatchRewriteRuleExecutor writeExecutor = new MatchRewriteRuleExecutor();
            // 开启事务
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    matchExecutor.execute(businessInfos, null);
                    // 更新匹配规则重写字段
                    writeExecutor.execute(businessInfos);
                    // 更新普通均价
                    new MatchRewriteRuleExecutor().matchAveragePrice(businessInfos);
                } catch (Exception ex) {
                    tx.markRollback();
                    throw ex;
                }
            }
            // 判断是否存在失败业务清单
            if (!matchExecutor.isAllSuccess()) {
                throw new KDBizException(ResManager.loadKDString("存在业务清单匹配失败，请查看业务清单处理日志", "BusinessPriceMatchOpPlugin_0", "slm-exp", new Object[0]));
            }
        }catch (Exception e){
            // Only the message goes to the log; the stack trace is printed to standard error.
            log.error(e.getMessage());
            e.printStackTrace();
            if (e instanceof KDException) {
                throw (KDException) e;
            }
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 根据传入会计期间信息，获取前一期间信息
     *
     * @param period 当前期间
     * @return 前一期间，无法确定时返回null
     */
    public static DynamicObject getBeforePeriod(DynamicObject period) {
        // Example: period 5 looks up period 4 of the same year. Period 1 looks up period 12 of the
        // year before. A period number of 0 or 13 gives null without a query, and so does a null
        // period.
        if (Objects.nonNull(period)) {
            int periodNumber = period.getInt("periodnumber");
            int periodYear = period.getInt("periodyear");
            int beforePeriodNumber = 0;
            if (periodNumber > 1 && periodNumber <= 12) {
                beforePeriodNumber = periodNumber - 1;
                QFilter numberFilter = new QFilter("periodnumber", QCP.equals, beforePeriodNumber);
                QFilter yearFilter = new QFilter("periodyear", QCP.equals, periodYear);
                QFilter type = new QFilter("periodtype.number", "=", "YXQJ");
                // When no such period exists, queryOne yields null and it is returned as is.
                DynamicObject beforePeriod = QueryServiceHelper.queryOne("bd_period", "id,periodyear,periodnumber", new QFilter[]{numberFilter, yearFilter, type});
                return beforePeriod;
            } else if (periodNumber == 1) {
                beforePeriodNumber = 12;
                --periodYear;
                QFilter numberFilter = new QFilter("periodnumber", QCP.equals, beforePeriodNumber);
                QFilter yearFilter = new QFilter("periodyear", QCP.equals, periodYear);
                QFilter type = new QFilter("periodtype.number", "=", "YXQJ");
                DynamicObject beforePeriod = QueryServiceHelper.queryOne("bd_period", "id,periodyear,periodnumber", new QFilter[]{numberFilter, yearFilter, type});
                return beforePeriod;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
}
