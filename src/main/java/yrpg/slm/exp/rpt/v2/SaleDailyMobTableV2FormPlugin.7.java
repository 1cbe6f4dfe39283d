/*
 * Builds the rows of a mobile sales daily report table for retail organizations. The inner handler
 * is given two DataSets and a month count, and builds its rows when the table calls handleData. It
 * first emits one row per retail organization from the first DataSet, sorted by kp rate and
 * filtered by the outer plugin's permission and org lists. Then, only when the summary items
 * include "6", it appends total rows whose ratios it computes from the second DataSet. The outer
 * lists are read during handleData, so they must be filled before the table asks for data.
 */
package yrpg.slm.exp.rpt.v2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;
import kd.bos.form.mcontrol.mobtable.MobTableRowBuilder;
import kd.bos.form.mcontrol.mobtable.MobTableRowData;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Holds the organization and summary-item lists that the inner handler reads. A handler instance
 * reads them through the enclosing instance, so it always sees their current contents rather than
 * a copy.
 */
public class SaleDailyMobTableV2FormPlugin extends AbstractFormPlugin
        implements IBeforeCreateMobTableColumnsListener, TabSelectListener
{
    // 权限零售端组织列表
    private List<Long> hasPermOrgs = new ArrayList<>();
    // 手机表格零售组织
    List<Long> orgList = new ArrayList<>();
    // 销售日报汇总项
    List<String> sumItemList = new ArrayList<>();

    /**
     * Turns the per-organization DataSet and the totals DataSet into mobile table rows; it keeps
     * no state between calls apart from the constructor arguments.
     */
    class NewRetailDataHandler extends MobTablePackageDataHandler {

        /**
         * Per-organization rows whose rates and comparisons are already computed; handleData only
         * copies and formats them.
         */
        private DataSet dsRetailEndNew;
        /**
         * Total rows that carry raw amounts and comparison amounts; handleData derives every ratio
         * for these rows itself.
         */
        private DataSet dsRetail;
        /**
         * Multiplies the monthly index in the annual achievement rate. With a non-zero monthly
         * index, a value of 0 makes that divisor zero, so it must be non-zero when total rows are
         * built.
         */
        private int Month = 0;

        /**
         * Stores the DataSet references as given; nothing is read from them until handleData runs.
         */
        public NewRetailDataHandler(DataSet retailEndNew, DataSet retail, int month) {
            this.dsRetailEndNew = retailEndNew;
            this.dsRetail = retail;
            this.Month = month;
        }

        /**
         * Builds the organization rows first and the total rows second, both into one list, then
         * returns that list together with the format info from getFmtInfo(args).
         */
        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {

            // 获取所有列对象
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            // 构造一个结果集对象用于返回给模型
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            // 表格行数据
            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
            // Shared by both loops, so total rows continue numbering after the last organization
            // row. For example, three organization rows take 0 to 2 and the first total row takes
            // 3.
            int index = 0;

            //生成零售数据
            // 零售端
            DataSet dsNew = dsRetailEndNew.orderBy(new String[] {"yrpg_rate_r_kp desc"});

            // Walks the copy sorted by kp rate in descending order, so the organization with the
            // highest kp rate comes first.
            for (Row row : dsNew){
                // 有权限的组织
                if (hasPermOrgs.size() > 0){
                    // The permission filter applies only when the permission list is non-empty; an
                    // empty list lets every organization through to the org-list check.
                    if (!hasPermOrgs.contains(row.getLong("yrpg_org_r"))){
                        // Skipped rows do not advance index, so row indexes stay contiguous.
                        continue;
                    }
                }

                // Unlike the permission list, this check has no empty-list bypass: an empty org
                // list drops every organization row.
                if (!orgList.contains(row.getLong("yrpg_org_r"))){
                    // Same as above: a dropped organization leaves no gap in the row indexes.
                    continue;
                }

                // Rows with this exact organization name are always excluded from the organization
                // section, even when the organization passes both list checks.
                if (row.getString("yrpg_orgname_r").equals("零售自营电商")){
                    // Leaves index unchanged.
                    continue;
                }

                // 通过行Index和列构建表格行对象
                MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                // The display cell takes the organization name, not the id that the filters above
                // compare.
                mobTableRowData.setValue("yrpg_org_r", row.getString("yrpg_orgname_r"));

                // Amounts and the monthly index are copied as raw BigDecimals; only the ratio
                // columns pass through formatValue.
                mobTableRowData.setValue("yrpg_monthindex_r", row.getBigDecimal("yrpg_monthindex_r"));

                mobTableRowData.setValue("yrpg_amount_r_kp", row.getBigDecimal("yrpg_amount_r_kp"));
                // These ratios are taken as stored in the per-organization DataSet, not recomputed
                // here.
                mobTableRowData.setValue("yrpg_rate_r_kp", formatValue(row.getBigDecimal("yrpg_rate_r_kp")));
                mobTableRowData.setValue("yrpg_compare_r_y_kp", formatValue(row.getBigDecimal("yrpg_compare_r_y_kp")));
                mobTableRowData.setValue("yrpg_compare_r_lm_kp", formatValue(row.getBigDecimal("yrpg_compare_r_lm_kp")));
                mobTableRowData.setValue("yrpg_accrate_r_kp", formatValue(row.getBigDecimal("yrpg_accrate_r_kp")));

                mobTableRowData.setValue("yrpg_amount_r_cx", row.getBigDecimal("yrpg_amount_r_cx"));
                mobTableRowData.setValue("yrpg_rate_r_cx", formatValue(row.getBigDecimal("yrpg_rate_r_cx")));
                mobTableRowData.setValue("yrpg_compare_r_y_cx", formatValue(row.getBigDecimal("yrpg_compare_r_y_cx")));
                mobTableRowData.setValue("yrpg_compare_r_lm_cx", formatValue(row.getBigDecimal("yrpg_compare_r_lm_cx")));
                mobTableRowData.setValue("yrpg_accrate_r_cx", formatValue(row.getBigDecimal("yrpg_accrate_r_cx")));

                mobTableRowData.setValue("yrpg_amount_r_kp_x", row.getBigDecimal("yrpg_amount_r_kp_x"));
                mobTableRowData.setValue("yrpg_compare_r_lm_kp_x", formatValue(row.getBigDecimal("yrpg_compare_r_lm_kp_x")));

                mobTableRowData.setValue("yrpg_amount_r_cx_x", row.getBigDecimal("yrpg_amount_r_cx_x"));
                mobTableRowData.setValue("yrpg_compare_r_lm_cx_x", formatValue(row.getBigDecimal("yrpg_compare_r_lm_cx_x")));

                // 新增-kp/cx占比分析
                if (row.getBigDecimal("yrpg_rate_r_kp_befor") != null){
                    // The change in kp share is the current rate minus the earlier rate, e.g. 0.30
                    // - 0.25 = 0.05, which is then passed to formatValue.
                    mobTableRowData.setValue("yrpg_rate_r_kp_add", formatValue(row.getBigDecimal("yrpg_rate_r_kp").subtract(row.getBigDecimal("yrpg_rate_r_kp_befor"))));
                }else{
                    // With no earlier rate, the cell gets the literal text "0.00%" instead of a
                    // formatted number.
                    mobTableRowData.setValue("yrpg_rate_r_kp_add", "0.00%");
                }

                if (row.getBigDecimal("yrpg_rate_r_cx_befor") != null){
                    mobTableRowData.setValue("yrpg_rate_r_cx_add", formatValue(row.getBigDecimal("yrpg_rate_r_cx").subtract(row.getBigDecimal("yrpg_rate_r_cx_befor"))));
                }else{
                    mobTableRowData.setValue("yrpg_rate_r_cx_add", "0.00%");
                }

                // 加入集合
                mobTableRowDataList.add(mobTableRowData);
                index = index + 1;
            }

            // 增加零售合计
            if (sumItemList.contains("6")){

                // Produces one "零售合计" row for every row in the totals DataSet, each labelled the
                // same.
                for (Row row : dsRetail) {
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    mobTableRowData.setValue("yrpg_org_r", "零售合计");
                    mobTableRowData.setValue("yrpg_monthindex_r", row.getBigDecimal("yrpg_monthindex_r"));

                    mobTableRowData.setValue("yrpg_amount_r_kp", row.getBigDecimal("yrpg_amount_r_kp"));
                    mobTableRowData.setValue("yrpg_amount_r_cx", row.getBigDecimal("yrpg_amount_r_cx"));
                    mobTableRowData.setValue("yrpg_amount_r_kp_x", row.getBigDecimal("yrpg_amount_r_kp_x"));
                    mobTableRowData.setValue("yrpg_amount_r_cx_x", row.getBigDecimal("yrpg_amount_r_cx_x"));

                    // When the monthly index is zero, every ratio column in this block is left as
                    // built by buildTemplateRowData, and only the amounts and the label are set.
                    if (row.getBigDecimal("yrpg_monthindex_r").compareTo(BigDecimal.ZERO) != 0){
                        // kp/cx 占月度指标比率
                        mobTableRowData.setValue("yrpg_rate_r_kp", formatValue(row.getBigDecimal("yrpg_amount_r_kp").divide(row.getBigDecimal("yrpg_monthindex_r"), 4, 4)));
                        // Each share is amount / monthly index at scale 4 with rounding mode 4
                        // (ROUND_HALF_UP). For example, 250 / 1000 gives 0.2500.
                        mobTableRowData.setValue("yrpg_rate_r_cx", formatValue(row.getBigDecimal("yrpg_amount_r_cx").divide(row.getBigDecimal("yrpg_monthindex_r"), 4, 4)));

                        // kp/cx 与对比金额之差占月度指标比率
                        if (row.getBigDecimal("yrpg_amount_r_kp_yes") != null){
                            // Day-over-day gain as a share of the monthly index. For example, (300
                            // - 250) / 1000 gives 0.0500.
                            mobTableRowData.setValue("yrpg_compare_r_y_kp", formatValue(row.getBigDecimal("yrpg_amount_r_kp").subtract(row.getBigDecimal("yrpg_amount_r_kp_yes")).divide(row.getBigDecimal("yrpg_monthindex_r"), 4, 4)));
                        }else{
                            mobTableRowData.setValue("yrpg_compare_r_y_kp", "0.00%");
                        }

                        if (row.getBigDecimal("yrpg_amount_r_cx_yes") != null){
                            mobTableRowData.setValue("yrpg_compare_r_y_cx", formatValue(row.getBigDecimal("yrpg_amount_r_cx").subtract(row.getBigDecimal("yrpg_amount_r_cx_yes")).divide(row.getBigDecimal("yrpg_monthindex_r"), 4, 4)));
                        }else{
                            mobTableRowData.setValue("yrpg_compare_r_y_cx", "0.00%");
                        }

                        // 新增-kp/cx占比分析
                        if (row.getBigDecimal("yrpg_amount_r_kp_befor") != null){
                            // Same shape as the comparison above, but it uses the earlier-period
                            // kp amount as the baseline.
                            mobTableRowData.setValue("yrpg_rate_r_kp_add", formatValue(row.getBigDecimal("yrpg_amount_r_kp").subtract(row.getBigDecimal("yrpg_amount_r_kp_befor")).divide(row.getBigDecimal("yrpg_monthindex_r"), 4, 4)));
                        }else{
                            mobTableRowData.setValue("yrpg_rate_r_kp_add", "0.00%");
                        }

                        if (row.getBigDecimal("yrpg_amount_r_cx_befor") != null){
                            mobTableRowData.setValue("yrpg_rate_r_cx_add", formatValue(row.getBigDecimal("yrpg_amount_r_cx").subtract(row.getBigDecimal("yrpg_amount_r_cx_befor")).divide(row.getBigDecimal("yrpg_monthindex_r"), 4, 4)));
                        }else{
                            mobTableRowData.setValue("yrpg_rate_r_cx_add", "0.00%");
                        }

                        // kp/cx 环比增长率
                        if (row.getBigDecimal("yrpg_amount_r_kp_nowbefor") != null){
                            if (row.getBigDecimal("yrpg_amount_r_kp_nowbefor").compareTo(BigDecimal.ZERO) != 0){
                                // Growth over the previous period is current / previous - 1. For
                                // example, 120 / 100 = 1.2000, minus 1 gives 0.2000. A zero or
                                // missing baseline yields "0.00%" instead of a division.
                                mobTableRowData.setValue("yrpg_compare_r_lm_kp", formatValue(row.getBigDecimal("yrpg_amount_r_kp").divide(row.getBigDecimal("yrpg_amount_r_kp_nowbefor"), 4, 4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_r_lm_kp", "0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_r_lm_kp", "0.00%");
                        }

                        if (row.getBigDecimal("yrpg_amount_r_cx_nowbefor") != null){
                            if (row.getBigDecimal("yrpg_amount_r_cx_nowbefor").compareTo(BigDecimal.ZERO) != 0){
                                mobTableRowData.setValue("yrpg_compare_r_lm_cx", formatValue(row.getBigDecimal("yrpg_amount_r_cx").divide(row.getBigDecimal("yrpg_amount_r_cx_nowbefor"), 4, 4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_r_lm_cx", "0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_r_lm_cx", "0.00%");
                        }

                        // kp_x/cx_x 环比增长率
                        if (row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor") != null){
                            if (row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor").compareTo(BigDecimal.ZERO) != 0){
                                // The baseline field here is named with a capital B, unlike the
                                // other baseline fields, and the code reads it under that exact
                                // name.
                                mobTableRowData.setValue("yrpg_compare_r_lm_kp_x", formatValue(row.getBigDecimal("yrpg_amount_r_kp_x").divide(row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor"), 4, 4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_r_lm_kp_x", "0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_r_lm_kp_x", "0.00%");
                        }

                        if (row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor") != null){
                            if (row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor").compareTo(BigDecimal.ZERO) != 0){
                                mobTableRowData.setValue("yrpg_compare_r_lm_cx_x", formatValue(row.getBigDecimal("yrpg_amount_r_cx_x").divide(row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor"), 4, 4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_r_lm_cx_x", "0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_r_lm_cx_x", "0.00%");
                        }

                        // 年度销售目标达成率
                        // KP达成率
                        if (row.getBigDecimal("yrpg_year_acc_r_kp") != null){
                            // Annual achievement is the year-to-date amount divided by the monthly
                            // index times Month. For example, 2400 / (1000 × 3) gives 0.8000.
                            mobTableRowData.setValue("yrpg_accrate_r_kp", formatValue(row.getBigDecimal("yrpg_year_acc_r_kp").divide(row.getBigDecimal("yrpg_monthindex_r").multiply(new BigDecimal(Month)), 4, 4)));
                        }else{
                            mobTableRowData.setValue("yrpg_accrate_r_kp", "0.00%");
                        }

                        //CX达成率
                        if (row.getBigDecimal("yrpg_year_acc_r_cx") != null){
                            // The cx achievement uses the same divisor as kp, so the same rule
                            // about a non-zero Month holds.
                            mobTableRowData.setValue("yrpg_accrate_r_cx", formatValue(row.getBigDecimal("yrpg_year_acc_r_cx").divide(row.getBigDecimal("yrpg_monthindex_r").multiply(new BigDecimal(Month)), 4, 4)));
                        }else{
                            mobTableRowData.setValue("yrpg_accrate_r_cx", "0.00%");
                        }
                    }

                    // 加入集合
                    mobTableRowDataList.add(mobTableRowData);
                    // Keeps the index running so that successive total rows get distinct
                    // positions.
                    index = index + 1;
                }
            }

            // The list holds the organization rows followed by any total rows, in the order they
            // were built.
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);

            //设置组件样式
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            // Returned even when both loops add nothing, in which case the row list is empty.
            return mobTableHandleResult;
        }
    }

}
