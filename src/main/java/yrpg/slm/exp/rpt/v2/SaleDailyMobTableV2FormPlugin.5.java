/*
 * Builds the row data for a mobile table of per-organization hospital sales figures, optionally
 * followed by hospital total rows. The outer form plugin holds three lists that the inner handler
 * reads while building rows: a permission list, an organization list and a list of summary codes.
 * The handler is constructed with a per-organization dataset, a totals dataset and a month count.
 * When the table asks for data, the handler sorts the organization rows by kp rate descending,
 * filters them, and copies and formats their values. It then appends one total row per totals
 * record, computing that row's ratios itself from the raw amounts.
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
 * Acts as both a column-creation listener and a tab-select listener for the form, and its list
 * fields are read by the inner handler class on every data request.
 */
public class SaleDailyMobTableV2FormPlugin extends AbstractFormPlugin implements IBeforeCreateMobTableColumnsListener,
        TabSelectListener {
    /**
     * When non-empty, an organization row is kept only if its yrpg_org id is in this list; when
     * empty it imposes no limit.
     */
    private List<Long> hasPermOrgs = new ArrayList<>();
    /**
     * An organization row is skipped whenever its yrpg_org id is missing from this list, whatever
     * hasPermOrgs holds, so an empty list yields no organization rows.
     */
    List<Long> orgList = new ArrayList<>();
    /**
     * Holding the code "3" turns on the hospital total rows; without it only organization rows are
     * produced.
     */
    List<String> sumItemList = new ArrayList<>();

    /**
     * A non-static inner class, so it reads the enclosing plugin's lists at the moment handleData
     * runs rather than when it is constructed.
     */
    class NewHospitalDataHandler extends MobTablePackageDataHandler {
        private DataSet dsEndNew;
        private DataSet dsHospital;
        /**
         * Multiplier for the monthly index in the cumulative rates of the total rows; for example,
         * 5 compares a year-to-date figure with five months of index.
         */
        private int Month = 0;

        /**
         * Stores the datasets as given: ds supplies the organization rows and hospital supplies
         * the total rows.
         */
        public NewHospitalDataHandler(DataSet ds, DataSet hospital, int month) {
            dsEndNew = ds;
            dsHospital = hospital;
            Month = month;
        }

        /**
         * Rows are numbered by one running index across both loops, so total rows continue after
         * the last kept organization row; the result also carries the format info from getFmtInfo.
         */
        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
            int index = 0;

            // orderBy yields a sorted dataset, so organizations appear highest kp rate first.
            DataSet dsNew = dsEndNew.orderBy(new String[] { "yrpg_rate_h_kp desc" });
            for (Row row : dsNew) {
                // Java binds && before ||, so a row is skipped if it fails the permission check
                // (applied only when hasPermOrgs is non-empty) or if its org is not in orgList.
                if (hasPermOrgs.size() > 0 && !hasPermOrgs.contains(row.getLong("yrpg_org"))
                        || !orgList.contains(row.getLong("yrpg_org"))) {
                    continue;
                }
                // Each row starts from a template built for the current columns, and the copied
                // fields then overwrite it.
                MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                mobTableRowData.setValue("yrpg_org_h", row.getString("yrpg_orgname"));
                mobTableRowData.setValue("yrpg_monthindex_h", row.getBigDecimal("yrpg_monthindex_h"));
                mobTableRowData.setValue("yrpg_amount_h_kp", row.getBigDecimal("yrpg_amount_h_kp"));
                // Rate and comparison fields go through formatValue, while amount and index fields
                // are set as raw BigDecimal values.
                mobTableRowData.setValue("yrpg_rate_h_kp", formatValue(row.getBigDecimal("yrpg_rate_h_kp")));
                mobTableRowData.setValue("yrpg_compare_h_y_kp", formatValue(row.getBigDecimal("yrpg_compare_h_y_kp")));
                mobTableRowData.setValue("yrpg_compare_h_lm_kp", formatValue(row.getBigDecimal("yrpg_compare_h_lm_kp")));
                mobTableRowData.setValue("yrpg_accrate_h_kp", formatValue(row.getBigDecimal("yrpg_accrate_h_kp")));

                mobTableRowData.setValue("yrpg_amount_h_cx", row.getBigDecimal("yrpg_amount_h_cx"));
                mobTableRowData.setValue("yrpg_rate_h_cx", formatValue(row.getBigDecimal("yrpg_rate_h_cx")));
                mobTableRowData.setValue("yrpg_compare_h_y_cx", formatValue(row.getBigDecimal("yrpg_compare_h_y_cx")));
                mobTableRowData.setValue("yrpg_compare_h_lm_cx", formatValue(row.getBigDecimal("yrpg_compare_h_lm_cx")));
                mobTableRowData.setValue("yrpg_accrate_h_cx", formatValue(row.getBigDecimal("yrpg_accrate_h_cx")));

                mobTableRowData.setValue("yrpg_amount_h_kp_x", row.getBigDecimal("yrpg_amount_h_kp_x"));
                mobTableRowData.setValue("yrpg_compare_h_lm_kp_x",
                        formatValue(row.getBigDecimal("yrpg_compare_h_lm_kp_x")));

                mobTableRowData.setValue("yrpg_amount_h_cx_x", row.getBigDecimal("yrpg_amount_h_cx_x"));
                mobTableRowData.setValue("yrpg_compare_h_lm_cx_x",
                        formatValue(row.getBigDecimal("yrpg_compare_h_lm_cx_x")));

                // The increase over the earlier period is the current rate minus the earlier rate,
                // e.g. 0.4500 - 0.4000 = 0.0500, passed to formatValue; when no earlier rate
                // exists the text "0.00%" is written instead.
                if (row.getBigDecimal("yrpg_rate_h_kp_befor") != null) {
                    mobTableRowData.setValue("yrpg_rate_h_kp_add",
                            formatValue(row.getBigDecimal("yrpg_rate_h_kp").subtract(row.getBigDecimal("yrpg_rate_h_kp_befor"))));
                } else {
                    mobTableRowData.setValue("yrpg_rate_h_kp_add", "0.00%");
                }
                if (row.getBigDecimal("yrpg_rate_h_cx_befor") != null) {
                    mobTableRowData.setValue("yrpg_rate_h_cx_add",
                            formatValue(row.getBigDecimal("yrpg_rate_h_cx").subtract(row.getBigDecimal("yrpg_rate_h_cx_befor"))));
                } else {
                    mobTableRowData.setValue("yrpg_rate_h_cx_add", "0.00%");
                }
                mobTableRowDataList.add(mobTableRowData);
                index++;
            }

            // 医院新样式合计行
            if (sumItemList.contains("3")) {
                // One total row is emitted per record in dsHospital under a fixed label, and its
                // ratios are derived from summed amounts rather than read from the dataset.
                for (Row row : dsHospital) {
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    mobTableRowData.setValue("yrpg_org_h", "医院合计");
                    mobTableRowData.setValue("yrpg_monthindex_h", row.getBigDecimal("yrpg_monthindex_h"));
                    mobTableRowData.setValue("yrpg_amount_h_kp", row.getBigDecimal("yrpg_amount_h_kp"));
                    mobTableRowData.setValue("yrpg_amount_h_cx", row.getBigDecimal("yrpg_amount_h_cx"));
                    mobTableRowData.setValue("yrpg_amount_h_kp_x", row.getBigDecimal("yrpg_amount_h_kp_x"));
                    mobTableRowData.setValue("yrpg_amount_h_cx_x", row.getBigDecimal("yrpg_amount_h_cx_x"));

                    // A zero monthly index skips every ratio below, leaving those cells as the
                    // template built them, while the amounts set above are still shown.
                    if ((row.getBigDecimal("yrpg_monthindex_h")).compareTo(BigDecimal.ZERO) != 0) {
                        // The achievement rate is amount over monthly index at four decimals,
                        // rounded half up: amount 80 and index 200 give 0.4000.
                        mobTableRowData.setValue("yrpg_rate_h_kp", formatValue((row.getBigDecimal("yrpg_amount_h_kp"))
                                .divide(row.getBigDecimal("yrpg_monthindex_h"), 4, BigDecimal.ROUND_HALF_UP)));
                        mobTableRowData.setValue("yrpg_rate_h_cx", formatValue((row.getBigDecimal("yrpg_amount_h_cx"))
                                .divide(row.getBigDecimal("yrpg_monthindex_h"), 4, BigDecimal.ROUND_HALF_UP)));

                        // 增幅
                        if (row.getBigDecimal("yrpg_amount_h_kp_yes") != null) {
                            // Growth against the yes amount is the difference divided by the
                            // monthly index, not by the yes amount: 80 now, 60 before and index
                            // 200 give 0.1000.
                            mobTableRowData.setValue("yrpg_compare_h_y_kp",
                                    formatValue((row.getBigDecimal("yrpg_amount_h_kp").subtract(row.getBigDecimal("yrpg_amount_h_kp_yes")))
                                            .divide(row.getBigDecimal("yrpg_monthindex_h"), 4, BigDecimal.ROUND_HALF_UP)));
                        } else {
                            mobTableRowData.setValue("yrpg_compare_h_y_kp", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_h_cx_yes") != null) {
                            mobTableRowData.setValue("yrpg_compare_h_y_cx",
                                    formatValue((row.getBigDecimal("yrpg_amount_h_cx").subtract(row.getBigDecimal("yrpg_amount_h_cx_yes")))
                                            .divide(row.getBigDecimal("yrpg_monthindex_h"), 4, BigDecimal.ROUND_HALF_UP)));
                        } else {
                            mobTableRowData.setValue("yrpg_compare_h_y_cx", "0.00%");
                        }

                        // 达成率较前期增量
                        if (row.getBigDecimal("yrpg_amount_h_kp_befor") != null) {
                            // Same shape for the earlier-period increase, (amount minus befor
                            // amount) / index, so a total row derives its rate change from
                            // amounts, whereas organization rows subtract two rates.
                            mobTableRowData.setValue("yrpg_rate_h_kp_add",
                                    formatValue((row.getBigDecimal("yrpg_amount_h_kp").subtract(row.getBigDecimal("yrpg_amount_h_kp_befor")))
                                            .divide(row.getBigDecimal("yrpg_monthindex_h"), 4, BigDecimal.ROUND_HALF_UP)));
                        } else {
                            mobTableRowData.setValue("yrpg_rate_h_kp_add", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_h_cx_befor") != null) {
                            mobTableRowData.setValue("yrpg_rate_h_cx_add",
                                    formatValue((row.getBigDecimal("yrpg_amount_h_cx").subtract(row.getBigDecimal("yrpg_amount_h_cx_befor")))
                                            .divide(row.getBigDecimal("yrpg_monthindex_h"), 4, BigDecimal.ROUND_HALF_UP)));
                        } else {
                            mobTableRowData.setValue("yrpg_rate_h_cx_add", "0.00%");
                        }

                        // 环比
                        if (row.getBigDecimal("yrpg_amount_h_kp_nowbefor") != null) {
                            // Month-on-month change is amount / previous amount minus one,
                            // computed only when the previous amount is present and non-zero: 120
                            // and 100 give 1.2000 - 1 = 0.2000; otherwise "0.00%" is written.
                            if (row.getBigDecimal("yrpg_amount_h_kp_nowbefor").compareTo(BigDecimal.ZERO) != 0) {
                                mobTableRowData.setValue("yrpg_compare_h_lm_kp", formatValue((row.getBigDecimal("yrpg_amount_h_kp"))
                                        .divide(row.getBigDecimal("yrpg_amount_h_kp_nowbefor"), 4, BigDecimal.ROUND_HALF_UP)
                                        .subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_h_lm_kp", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_h_lm_kp", "0.00%");
                        }

                        if (row.getBigDecimal("yrpg_amount_h_cx_nowbefor") != null) {
                            if (row.getBigDecimal("yrpg_amount_h_cx_nowbefor").compareTo(BigDecimal.ZERO) != 0) {
                                mobTableRowData.setValue("yrpg_compare_h_lm_cx", formatValue((row.getBigDecimal("yrpg_amount_h_cx"))
                                        .divide(row.getBigDecimal("yrpg_amount_h_cx_nowbefor"), 4, BigDecimal.ROUND_HALF_UP)
                                        .subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_h_lm_cx", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_h_lm_cx", "0.00%");
                        }

                        // The x amounts use the same previous-period rule, reading
                        // yrpg_amount_h_kp_x_nowBefor here and yrpg_amount_h_cx_x_nowbefor below.
                        if (row.getBigDecimal("yrpg_amount_h_kp_x_nowBefor") != null) {
                            if (row.getBigDecimal("yrpg_amount_h_kp_x_nowBefor").compareTo(BigDecimal.ZERO) != 0) {
                                mobTableRowData.setValue("yrpg_compare_h_lm_kp_x",
                                        formatValue((row.getBigDecimal("yrpg_amount_h_kp_x"))
                                                .divide(row.getBigDecimal("yrpg_amount_h_kp_x_nowBefor"), 4, BigDecimal.ROUND_HALF_UP)
                                                .subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_h_lm_kp_x", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_h_lm_kp_x", "0.00%");
                        }

                        if (row.getBigDecimal("yrpg_amount_h_cx_x_nowbefor") != null) {
                            if (row.getBigDecimal("yrpg_amount_h_cx_x_nowbefor").compareTo(BigDecimal.ZERO) != 0) {
                                mobTableRowData.setValue("yrpg_compare_h_lm_cx_x",
                                        formatValue((row.getBigDecimal("yrpg_amount_h_cx_x"))
                                                .divide(row.getBigDecimal("yrpg_amount_h_cx_x_nowbefor"), 4, BigDecimal.ROUND_HALF_UP)
                                                .subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_h_lm_cx_x", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_h_lm_cx_x", "0.00%");
                        }
                        // 累计达成率
                        if (row.getBigDecimal("yrpg_year_acc_h_kp") != null) {
                            // The cumulative rate divides the year-to-date amount by index times
                            // Month: 900 over 200 × 5 = 1000 gives 0.9000.
                            mobTableRowData.setValue("yrpg_accrate_h_kp",
                                    formatValue((row.getBigDecimal("yrpg_year_acc_h_kp")).divide(
                                            row.getBigDecimal("yrpg_monthindex_h").multiply(new BigDecimal(Month)), 4, BigDecimal.ROUND_HALF_UP)));
                        } else {
                            mobTableRowData.setValue("yrpg_accrate_h_kp", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_year_acc_h_cx") != null) {
                            mobTableRowData.setValue("yrpg_accrate_h_cx",
                                    formatValue((row.getBigDecimal("yrpg_year_acc_h_cx")).divide(
                                            row.getBigDecimal("yrpg_monthindex_h").multiply(new BigDecimal(Month)), 4, BigDecimal.ROUND_HALF_UP)));
                        } else {
                            mobTableRowData.setValue("yrpg_accrate_h_cx", "0.00%");
                        }
                    }
                    // The total row is added even when the index was zero, so every dsHospital
                    // record yields exactly one total row.
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }
            // Rows are returned in insertion order: sorted, filtered organizations first, then
            // totals.
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            mobTableHandleResult.setFmtInfo(this.getFmtInfo(args));
            return mobTableHandleResult;
        }
    }

}
