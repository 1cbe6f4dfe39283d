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

/**
 * Mobile daily sales table. hasPermOrgs, orgList and sumItemList decide which rows the handler
 * emits.
 */
public class SaleDailyMobTableFormPlugin extends AbstractFormPlugin implements IBeforeCreateMobTableColumnsListener, TabSelectListener {
    private List<Long> hasPermOrgs = new ArrayList<>();
    List<Long> orgList = new ArrayList<>();
    List<String> sumItemList = new ArrayList<>();


    /**
     * Builds the mobile table rows from two data sets: per-org rows from the first and total rows
     * from the second.
     */
    class NewRetailDataHandler extends MobTablePackageDataHandler {
        private int Month = 0;
        private DataSet dsRetailEndNew;
        private DataSet dsRetail;

        /**
         * Month is kept for the year-to-date rate divisor in the total rows.
         */
        public NewRetailDataHandler(DataSet retailEndNew, DataSet retail, int Month) {
            this.dsRetailEndNew = retailEndNew;
            this.dsRetail = retail;
            this.Month = Month;
        }

        /**
         * Returns the org rows first, then the total rows only when sumItemList contains "6". Rows
         * are built from the column templates in args.
         */
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            List<MobTableRowData> mobTableRowDataList = new ArrayList();
            //默认从0开始计数
            int index = 0;
            // Org rows are numbered in this sorted order, so a row's index is its rank by
            // yrpg_rate_r_cx from highest to lowest, not the order the data set was loaded in.
            DataSet dsNew = dsRetailEndNew.orderBy(new String[]{"yrpg_rate_r_cx desc"});
            for (Row row : dsNew) {
                //判断是不是在权限机构列表内
                if (hasPermOrgs.size() > 0 && !hasPermOrgs.contains(row.getLong("yrpg_org_r")) ||
                        !orgList.contains(row.getLong("yrpg_org_r")) ||
                        row.getString("yrpg_orgname_r").equals("零售自营电商")) {
                    continue;
                }


                // The template row gives every column a starting value, and only the columns set
                // below are overwritten.
                MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                mobTableRowData.setValue("yrpg_org_r", row.getString("yrpg_orgname_r"));
                mobTableRowData.setValue("yrpg_monthindex_r", row.getBigDecimal("yrpg_monthindex_r"));
                mobTableRowData.setValue("yrpg_amount_r_kp", row.getBigDecimal("yrpg_amount_r_kp"));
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
                // The increase is the current rate minus the earlier rate. With no earlier rate,
                // the literal "0.00%" is written rather than a formatted zero.
                if (row.getBigDecimal("yrpg_rate_r_kp_befor") != null) {
                    mobTableRowData.setValue("yrpg_rate_r_kp_add", formatValue(row.getBigDecimal("yrpg_rate_r_kp").subtract(row.getBigDecimal("yrpg_rate_r_kp_befor"))));
                } else {
                    mobTableRowData.setValue("yrpg_rate_r_kp_add", "0.00%");
                }

                if (row.getBigDecimal("yrpg_rate_r_cx_befor") != null) {
                    mobTableRowData.setValue("yrpg_rate_r_cx_add", formatValue(row.getBigDecimal("yrpg_rate_r_cx").subtract(row.getBigDecimal("yrpg_rate_r_cx_befor"))));
                } else {
                    mobTableRowData.setValue("yrpg_rate_r_cx_add", "0.00%");
                }


                mobTableRowDataList.add(mobTableRowData);

                //自增行号
                index++;
            }


            //汇总项包含"6"时追加零售合计行
            if (sumItemList.contains("6")) {
                // Total rows are appended after all org rows, and index carries on from the org
                // loop, so numbering stays continuous across both parts.
                for (Row row : dsRetail) {
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    mobTableRowData.setValue("yrpg_org_r", "零售合计");
                    mobTableRowData.setValue("yrpg_monthindex_r", row.getBigDecimal("yrpg_monthindex_r"));

                    mobTableRowData.setValue("yrpg_amount_r_kp", row.getBigDecimal("yrpg_amount_r_kp"));
                    mobTableRowData.setValue("yrpg_amount_r_cx", row.getBigDecimal("yrpg_amount_r_cx"));
                    mobTableRowData.setValue("yrpg_amount_r_kp_x", row.getBigDecimal("yrpg_amount_r_kp_x"));
                    mobTableRowData.setValue("yrpg_amount_r_cx_x", row.getBigDecimal("yrpg_amount_r_cx_x"));
                    // Every ratio below divides by yrpg_monthindex_r, so they are only set when it
                    // is non-zero. Otherwise the total row keeps only its amount columns, and its
                    // ratio cells stay as the template built them.
                    if (row.getBigDecimal("yrpg_monthindex_r").compareTo(BigDecimal.ZERO)!=0) {
                        // Rates are rounded half-up to four decimals before formatting, e.g. 250 /
                        // 1000 = 0.2500.
                        mobTableRowData.setValue("yrpg_rate_r_kp", formatValue(row.getBigDecimal("yrpg_amount_r_kp").divide(row.getBigDecimal("yrpg_monthindex_r"), 4, BigDecimal.ROUND_HALF_UP)));
                        mobTableRowData.setValue("yrpg_rate_r_cx", formatValue(row.getBigDecimal("yrpg_amount_r_cx").divide(row.getBigDecimal("yrpg_monthindex_r"), 4, BigDecimal.ROUND_HALF_UP)));

                        if (row.getBigDecimal("yrpg_amount_r_kp_yes") != null) {
                            // This is the difference from the _yes amount measured against the
                            // index, e.g. (250 - 200) / 1000 = 0.0500. A missing _yes value shows
                            // as "0.00%" instead of being treated as zero.
                            mobTableRowData.setValue("yrpg_compare_r_y_kp", formatValue(row.getBigDecimal("yrpg_amount_r_kp").subtract(row.getBigDecimal("yrpg_amount_r_kp_yes")).divide(row.getBigDecimal("yrpg_monthindex_r"), 4, BigDecimal.ROUND_HALF_UP)));
                        } else {
                            mobTableRowData.setValue("yrpg_compare_r_y_kp", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_r_cx_yes") != null) {
                            mobTableRowData.setValue("yrpg_compare_r_y_cx", formatValue(row.getBigDecimal("yrpg_amount_r_cx").subtract(row.getBigDecimal("yrpg_amount_r_cx_yes")).divide(row.getBigDecimal("yrpg_monthindex_r"), 4, BigDecimal.ROUND_HALF_UP)));
                        } else {
                            mobTableRowData.setValue("yrpg_compare_r_y_cx", "0.00%");
                        }

                        if (row.getBigDecimal("yrpg_amount_r_kp_befor") != null) {
                            // The total row derives the increase from amounts, (amount - befor
                            // amount) / index. The org rows instead subtract the stored rates
                            // directly.
                            mobTableRowData.setValue("yrpg_rate_r_kp_add", formatValue(row.getBigDecimal("yrpg_amount_r_kp").subtract(row.getBigDecimal("yrpg_amount_r_kp_befor")).divide(row.getBigDecimal("yrpg_monthindex_r"), 4, BigDecimal.ROUND_HALF_UP)));
                        } else {
                            mobTableRowData.setValue("yrpg_rate_r_kp_add", "0.00%");
                        }

                        if (row.getBigDecimal("yrpg_amount_r_cx_befor") != null) {
                            mobTableRowData.setValue("yrpg_rate_r_cx_add", formatValue(row.getBigDecimal("yrpg_amount_r_cx").subtract(row.getBigDecimal("yrpg_amount_r_cx_befor")).divide(row.getBigDecimal("yrpg_monthindex_r"), 4, BigDecimal.ROUND_HALF_UP)));
                        } else {
                            mobTableRowData.setValue("yrpg_rate_r_cx_add", "0.00%");
                        }

                        if (row.getBigDecimal("yrpg_amount_r_kp_nowbefor") != null) {
                           if(row.getBigDecimal("yrpg_amount_r_kp_nowbefor").compareTo(BigDecimal.ZERO)!=0) {
                               // Growth is ratio minus one, e.g. 120 / 100 = 1.2000 - 1 = 0.2000.
                               // A zero or missing base is shown as "0.00%" so there is no
                               // division by zero.
                               mobTableRowData.setValue("yrpg_compare_r_lm_kp", formatValue(row.getBigDecimal("yrpg_amount_r_kp").divide(row.getBigDecimal("yrpg_amount_r_kp_nowbefor"), 4, BigDecimal.ROUND_HALF_UP).subtract(new BigDecimal(1))));
                           }else{
                               mobTableRowData.setValue("yrpg_compare_r_lm_kp", "0.00%");
                           }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_r_lm_kp", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_r_cx_nowbefor") != null) {

                            if (row.getBigDecimal("yrpg_amount_r_cx_nowbefor").compareTo(BigDecimal.ZERO) != 0) {
                                mobTableRowData.setValue("yrpg_compare_r_lm_cx", formatValue(row.getBigDecimal("yrpg_amount_r_cx").divide(row.getBigDecimal("yrpg_amount_r_cx_nowbefor"), 4, BigDecimal.ROUND_HALF_UP).subtract(new BigDecimal(1))));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_r_lm_cx", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_r_lm_cx", "0.00%");
                        }
                        // This column name is spelled nowBefor with a capital B, while the other
                        // three use nowbefor.
                        if (row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor") != null) {

                            if (row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor").compareTo(BigDecimal.ZERO) != 0) {
                                mobTableRowData.setValue("yrpg_compare_r_lm_kp_x", formatValue(row.getBigDecimal("yrpg_amount_r_kp_x").divide(row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor"), 4, BigDecimal.ROUND_HALF_UP).subtract(new BigDecimal(1))));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_r_lm_kp_x", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_r_lm_kp_x", "0.00%");
                        }

                        if (row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor") != null) {
                            if (row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor").compareTo(BigDecimal.ZERO) != 0) {
                                mobTableRowData.setValue("yrpg_compare_r_lm_cx_x", formatValue(row.getBigDecimal("yrpg_amount_r_cx_x").divide(row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor"), 4, BigDecimal.ROUND_HALF_UP).subtract(new BigDecimal(1))));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_r_lm_cx_x", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_r_lm_cx_x", "0.00%");
                        }


                        if (row.getBigDecimal("yrpg_year_acc_r_kp") != null) {
                            // The year-to-date rate divides by the index times Month, e.g. 3000 /
                            // (1000 × 3) = 1.0000. Month comes from the constructor.
                            mobTableRowData.setValue("yrpg_accrate_r_kp", formatValue(row.getBigDecimal("yrpg_year_acc_r_kp").divide(row.getBigDecimal("yrpg_monthindex_r").multiply(new BigDecimal(Month)), 4, BigDecimal.ROUND_HALF_UP)));
                        } else {
                            mobTableRowData.setValue("yrpg_accrate_r_kp", "0.00%");
                        }

                        if (row.getBigDecimal("yrpg_year_acc_r_cx") != null) {
                            mobTableRowData.setValue("yrpg_accrate_r_cx", formatValue(row.getBigDecimal("yrpg_year_acc_r_cx").divide(row.getBigDecimal("yrpg_monthindex_r").multiply(new BigDecimal(Month)), 4, BigDecimal.ROUND_HALF_UP)));
                        } else {
                            mobTableRowData.setValue("yrpg_accrate_r_cx", "0.00%");
                        }

                    }
                    // The total row is added even when the index is zero, so each row of dsRetail
                    // always yields exactly one table row.
                    mobTableRowDataList.add(mobTableRowData);
                    //自增行号，并且要放到条件外面
                    index++;
                }
            }


            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            // Format info comes from the same args used to build the rows.
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            return mobTableHandleResult;

        }
    }
}
