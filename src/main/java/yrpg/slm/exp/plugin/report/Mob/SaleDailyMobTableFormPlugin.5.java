package yrpg.slm.exp.plugin.report.Mob;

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

public class SaleDailyMobTableFormPlugin extends AbstractFormPlugin implements IBeforeCreateMobTableColumnsListener, TabSelectListener {
    private List<Long> hasPermOrgs = new ArrayList<>();
    // 组织集合
    List<Long> orgList = new ArrayList<>();

    List<String> sumItemList = new ArrayList<>();

    /**
     * Builds the mobile table rows. First come the organisation rows from dsEndNew, filtered by
     * organisation and sorted. Then, optionally, come the hospital total rows from dsHospital.
     * Month is the number of months used for the cumulative target.
     */
    class NewHospitalDataHandler extends MobTablePackageDataHandler {
        private DataSet dsEndNew;
        private DataSet dsHospital;
        private int Month = 0;

        public NewHospitalDataHandler(DataSet ds, DataSet ds_hospital, int month) {
            this.dsEndNew = ds;
            this.dsHospital = ds_hospital;
            this.Month = month;
        }

        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            List<MobTableRowData> mobTableRowDataList = new ArrayList<MobTableRowData>();
            int index = 0;

            // Organisation rows are listed by sales completion rate, highest first. The ordering
            // is done on a new DataSet, so dsEndNew itself is left as it is.
            DataSet dsNew = dsEndNew.orderBy(new String[]{"yrpg_rate_h_cx desc"});

            // 数据行
            for (Row row : dsNew) {
                // When hasPermOrgs is empty, the permission check is skipped, but orgList is
                // always applied. So an empty orgList hides every organisation row.
                if ((hasPermOrgs.size() > 0 && !hasPermOrgs.contains(row.getLong("yrpg_org"))) || !orgList.contains(row.getLong("yrpg_org"))) {
                    continue;
                }
                // The row index continues across organisation rows and total rows, so the total
                // rows are numbered after the last organisation that was kept.
                MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);

                mobTableRowData.setValue("yrpg_org_h", row.getString("yrpg_orgname"));
                mobTableRowData.setValue("yrpg_monthindex_h", row.getBigDecimal("yrpg_monthindex_h"));   // 月指标
                mobTableRowData.setValue("yrpg_amount_h_kp", row.getBigDecimal("yrpg_amount_h_kp"));  // 业绩
                mobTableRowData.setValue("yrpg_rate_h_kp", formatValue(row.getBigDecimal("yrpg_rate_h_kp")));  // 完成率
                mobTableRowData.setValue("yrpg_compare_h_y_kp", formatValue(row.getBigDecimal("yrpg_compare_h_y_kp")));  // 同比
                mobTableRowData.setValue("yrpg_compare_h_lm_kp", formatValue(row.getBigDecimal("yrpg_compare_h_lm_kp")));  // 环比
                mobTableRowData.setValue("yrpg_accrate_h_kp", formatValue(row.getBigDecimal("yrpg_accrate_h_kp")));  // 累计完成率

                mobTableRowData.setValue("yrpg_amount_h_cx", row.getBigDecimal("yrpg_amount_h_cx")); // 销售
                mobTableRowData.setValue("yrpg_rate_h_cx", formatValue(row.getBigDecimal("yrpg_rate_h_cx")));  // 完成率
                mobTableRowData.setValue("yrpg_compare_h_y_cx", formatValue(row.getBigDecimal("yrpg_compare_h_y_cx"))); // 同比
                mobTableRowData.setValue("yrpg_compare_h_lm_cx", formatValue(row.getBigDecimal("yrpg_compare_h_lm_cx"))); // 环比
                mobTableRowData.setValue("yrpg_accrate_h_cx", formatValue(row.getBigDecimal("yrpg_accrate_h_cx"))); // 累计完成率

                mobTableRowData.setValue("yrpg_amount_h_kp_x", row.getBigDecimal("yrpg_amount_h_kp_x"));
                mobTableRowData.setValue("yrpg_compare_h_lm_kp_x", formatValue(row.getBigDecimal("yrpg_compare_h_lm_kp_x")));
                mobTableRowData.setValue("yrpg_amount_h_cx_x", row.getBigDecimal("yrpg_amount_h_cx_x"));
                mobTableRowData.setValue("yrpg_compare_h_lm_cx_x", formatValue(row.getBigDecimal("yrpg_compare_h_lm_cx_x")));

                // The change in completion rate is the current rate minus the earlier rate. A
                // missing earlier rate shows 0.00% rather than subtracting null. The current rate
                // itself is not null-checked, so a null current rate with a non-null earlier rate
                // throws.
                if (row.getBigDecimal("yrpg_rate_h_kp_befor") != null) {
                    mobTableRowData.setValue("yrpg_rate_h_kp_add", formatValue(row.getBigDecimal("yrpg_rate_h_kp").subtract(row.getBigDecimal("yrpg_rate_h_kp_befor"))));
                } else {
                    mobTableRowData.setValue("yrpg_rate_h_kp_add", "0.00%");
                }
                if (row.getBigDecimal("yrpg_rate_h_cx_befor") != null) {
                    mobTableRowData.setValue("yrpg_rate_h_cx_add", formatValue(row.getBigDecimal("yrpg_rate_h_cx").subtract(row.getBigDecimal("yrpg_rate_h_cx_befor"))));
                } else {
                    mobTableRowData.setValue("yrpg_rate_h_cx_add", "0.00%");
                }

                mobTableRowDataList.add(mobTableRowData);
                index++;
            }

            // 合计行
            if (sumItemList.contains("3")) {
                for (Row row : dsHospital) {
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    mobTableRowData.setValue("yrpg_org_h", "医院合计");
                    mobTableRowData.setValue("yrpg_monthindex_h", row.getBigDecimal("yrpg_monthindex_h"));
                    mobTableRowData.setValue("yrpg_amount_h_kp", row.getBigDecimal("yrpg_amount_h_kp"));
                    mobTableRowData.setValue("yrpg_amount_h_cx", row.getBigDecimal("yrpg_amount_h_cx"));
                    mobTableRowData.setValue("yrpg_amount_h_kp_x", row.getBigDecimal("yrpg_amount_h_kp_x"));
                    mobTableRowData.setValue("yrpg_amount_h_cx_x", row.getBigDecimal("yrpg_amount_h_cx_x"));
                    // The hospital total's rates are recomputed here from its summed amounts
                    // instead of being read as stored rates. A zero month index leaves every rate
                    // cell at its template value, because all divisions below divide by it.
                    if (row.getBigDecimal("yrpg_monthindex_h").compareTo(BigDecimal.ZERO) != 0) { // 除数不为 0
                        // Divisions use scale 4 with rounding mode 4, which is HALF_UP, so a ratio
                        // such as 2/3 becomes 0.6667 before formatValue turns it into a
                        // percentage.
                        mobTableRowData.setValue("yrpg_rate_h_kp", formatValue(row.getBigDecimal("yrpg_amount_h_kp").divide(row.getBigDecimal("yrpg_monthindex_h"),4,4)));
                        mobTableRowData.setValue("yrpg_rate_h_cx", formatValue(row.getBigDecimal("yrpg_amount_h_cx").divide(row.getBigDecimal("yrpg_monthindex_h"),4,4)));

                        if (row.getBigDecimal("yrpg_amount_h_kp_yes") != null) {
                            // Unlike the month-on-month columns, the year-on-year figure here is
                            // the amount difference divided by the month index, not by last year's
                            // amount. For example, (120 − 100) / 200 = 0.1000.
                            mobTableRowData.setValue("yrpg_compare_h_y_kp", formatValue(row.getBigDecimal("yrpg_amount_h_kp").subtract(row.getBigDecimal("yrpg_amount_h_kp_yes")).divide(row.getBigDecimal("yrpg_monthindex_h"),4,4)));
                        } else {
                            mobTableRowData.setValue("yrpg_compare_h_y_kp", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_h_cx_yes") != null) {
                            mobTableRowData.setValue("yrpg_compare_h_y_cx", formatValue(row.getBigDecimal("yrpg_amount_h_cx").subtract(row.getBigDecimal("yrpg_amount_h_cx_yes")).divide(row.getBigDecimal("yrpg_monthindex_h"),4,4)));
                        } else {
                            mobTableRowData.setValue("yrpg_compare_h_y_cx", "0.00%");
                        }

                        // The increase is the amount gained since the earlier snapshot, as a share
                        // of the month index, which matches the rate-difference columns of the
                        // organisation rows.
                        if (row.getBigDecimal("yrpg_amount_h_kp_befor") != null) {
                            mobTableRowData.setValue("yrpg_rate_h_kp_add", formatValue(row.getBigDecimal("yrpg_amount_h_kp").subtract(row.getBigDecimal("yrpg_amount_h_kp_befor")).divide(row.getBigDecimal("yrpg_monthindex_h"),4,4)));
                        } else {
                            mobTableRowData.setValue("yrpg_rate_h_kp_add", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_h_cx_befor") != null) {
                            mobTableRowData.setValue("yrpg_rate_h_cx_add", formatValue(row.getBigDecimal("yrpg_amount_h_cx").subtract(row.getBigDecimal("yrpg_amount_h_cx_befor")).divide(row.getBigDecimal("yrpg_monthindex_h"),4,4)));
                        } else {
                            mobTableRowData.setValue("yrpg_rate_h_cx_add", "0.00%");
                        }

                        // The month-on-month ratio is current / previous − 1. For example, 110 /
                        // 100 − 1 = 0.1000. A null or zero previous amount shows 0.00% instead of
                        // dividing by zero.
                        if (row.getBigDecimal("yrpg_amount_h_kp_nowbefor") != null) {
                            if (row.getBigDecimal("yrpg_amount_h_kp_nowbefor").compareTo(BigDecimal.ZERO) != 0) {
                                mobTableRowData.setValue("yrpg_compare_h_lm_kp", formatValue(row.getBigDecimal("yrpg_amount_h_kp").divide(row.getBigDecimal("yrpg_amount_h_kp_nowbefor"), 4, 4).subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_h_lm_kp", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_h_lm_kp", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_h_cx_nowbefor") != null) {
                            if (row.getBigDecimal("yrpg_amount_h_cx_nowbefor").compareTo(BigDecimal.ZERO) != 0) {
                                mobTableRowData.setValue("yrpg_compare_h_lm_cx", formatValue(row.getBigDecimal("yrpg_amount_h_cx").divide(row.getBigDecimal("yrpg_amount_h_cx_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_h_lm_cx", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_h_lm_cx", "0.00%");
                        }
                        // This key is spelled "nowBefor" with a capital B, unlike the other
                        // "nowbefor" keys, so it must match the dataset column exactly.
                        if (row.getBigDecimal("yrpg_amount_h_kp_x_nowBefor") != null) {
                            if (row.getBigDecimal("yrpg_amount_h_kp_x_nowBefor").compareTo(BigDecimal.ZERO) != 0) {
                                mobTableRowData.setValue("yrpg_compare_h_lm_kp_x", formatValue(row.getBigDecimal("yrpg_amount_h_kp_x").divide(row.getBigDecimal("yrpg_amount_h_kp_x_nowBefor"), 4, 4).subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_h_lm_kp_x", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_h_lm_kp_x", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_h_cx_x_nowbefor") != null) {
                            if (row.getBigDecimal("yrpg_amount_h_cx_x_nowbefor").compareTo(BigDecimal.ZERO) != 0) {
                                mobTableRowData.setValue("yrpg_compare_h_lm_cx_x", formatValue(row.getBigDecimal("yrpg_amount_h_cx_x").divide(row.getBigDecimal("yrpg_amount_h_cx_x_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_h_lm_cx_x", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_h_lm_cx_x", "0.00%");
                        }

                        // 累计
                        if (row.getBigDecimal("yrpg_year_acc_h_kp") != null) {
                            // The cumulative rate divides the year-to-date amount by the month
                            // index times Month. For example, 450 / (100 × 5) = 0.9000 at scale 4.
                            // A Month of 0 makes the divisor zero and throws ArithmeticException,
                            // even though the month index was checked.
                            mobTableRowData.setValue("yrpg_accrate_h_kp", formatValue(row.getBigDecimal("yrpg_year_acc_h_kp").divide(row.getBigDecimal("yrpg_monthindex_h").multiply(new BigDecimal(Month)),4,4)));
                        } else {
                            mobTableRowData.setValue("yrpg_accrate_h_kp", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_year_acc_h_cx") != null) {
                            mobTableRowData.setValue("yrpg_accrate_h_cx", formatValue(row.getBigDecimal("yrpg_year_acc_h_cx").divide(row.getBigDecimal("yrpg_monthindex_h").multiply(new BigDecimal(Month)),4,4)));
                        } else {
                            mobTableRowData.setValue("yrpg_accrate_h_cx", "0.00%");
                        }
                    }

                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            // Number formatting comes from the table arguments, so plain amount cells follow the
            // column definitions, while the rate cells are already strings from formatValue.
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            return mobTableHandleResult;
        }

    }


}
