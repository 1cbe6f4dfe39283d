/*
 * Fills a mobile table for a sales report. The inner handler walks an org-level DataSet sorted by
 * descending yrpg_rate_b_kp. It keeps only the orgs that pass the permission and selection lists
 * held on the outer plugin, and copies amounts and formatted rates into template rows. When the
 * summary list holds "4", it then appends rows from a second DataSet and computes their rates
 * itself from the summed amounts and a month count. The handler only reads the outer lists, so
 * they must be filled before handleData runs.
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

public class SaleDailyMobTableV2FormPlugin extends AbstractFormPlugin implements IBeforeCreateMobTableColumnsListener, TabSelectListener{

    /**
     * Permission filter: when empty it lets every org through, and when non-empty an org id must
     * be in it.
     */
    private List<Long> hasPermOrgs = new ArrayList<>();
    /**
     * Selection filter, applied on top of the permission list; an org missing from it is always
     * skipped, so an empty list yields no detail rows.
     */
    List<Long> orgList = new ArrayList<>();
    /**
     * Summary options are matched as strings; only the value "4" is checked here, and it turns on
     * the total rows.
     */
    List<String> sumItemList = new ArrayList<>();

    /**
     * Non-static inner class, so the handler reads the enclosing plugin's lists as they stand when
     * handleData runs.
     */
    class NewBaseDataHandler extends MobTablePackageDataHandler{

        /**
         * Per-org rows whose rates and comparisons arrive precomputed; handleData works on a
         * sorted result of orderBy rather than on this field directly.
         */
        private DataSet dsEndNew;
        /**
         * Rows of summed amounts, each producing one total row; they are only read when "4" is
         * selected.
         */
        private DataSet dsBase;
        /**
         * Number of months the year-to-date figures cover; it is multiplied with the monthly
         * target to form the cumulative denominator.
         */
        private int Month = 0;

        public NewBaseDataHandler(DataSet ds,DataSet base,int month){
            dsEndNew = ds;
            dsBase = base;
            Month = month;
        }

        /**
         * Builds detail rows first and total rows after, with one shared index counter, and
         * returns them together with the format info the base class gives for the same args.
         */
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            MobTableHandleResult mobTableHandleResult =new MobTableHandleResult();
            List<MobTableRowData> mobTableRowDataList = new ArrayList<MobTableRowData>();
            // Row index for the template builder; it advances only when a row is added, so indices
            // stay contiguous across both loops, e.g. three kept orgs get 0 to 2 and the first
            // total row gets 3.
            int index = 0;
            // Ranks orgs by invoicing rate, highest first; the filter below only skips rows, so
            // this order is what the table shows.
            DataSet dsNew = dsEndNew.orderBy(new String[]{"yrpg_rate_b_kp desc"});
            // An org is dropped when the permission list is non-empty and lacks it, or when the
            // selection list lacks it, e.g. with hasPermOrgs empty and orgList holding 7, only org
            // 7 is shown.
            for (Row row : dsNew) {
                if((hasPermOrgs.size()>0 && !hasPermOrgs.contains(row.getLong("yrpg_org"))) //过滤没有权限的组织
                        || !orgList.contains(row.getLong("yrpg_org"))){
                    continue;
                }
                // The template row carries every column passed in, so columns not set below keep
                // the template's defaults.
                MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index,mobTableColumns);
                mobTableRowData.setValue("yrpg_org_b", row.getString("yrpg_orgname"));
                mobTableRowData.setValue("yrpg_monthindex_b", row.getBigDecimal("yrpg_monthindex_b"));
                mobTableRowData.setValue("yrpg_amount_b_kp", row.getBigDecimal("yrpg_amount_b_kp"));
                // Amount columns are set as raw BigDecimal values, while rate and comparison
                // columns go through formatValue before display.
                mobTableRowData.setValue("yrpg_rate_b_kp", formatValue(row.getBigDecimal("yrpg_rate_b_kp")));
                mobTableRowData.setValue("yrpg_compare_b_y_kp", formatValue(row.getBigDecimal("yrpg_compare_b_y_kp")));
                mobTableRowData.setValue("yrpg_compare_b_lm_kp", formatValue(row.getBigDecimal("yrpg_compare_b_lm_kp")));
                mobTableRowData.setValue("yrpg_accrate_b_kp", formatValue(row.getBigDecimal("yrpg_accrate_b_kp")));
                mobTableRowData.setValue("yrpg_amount_b_cx", row.getBigDecimal("yrpg_amount_b_cx"));
                mobTableRowData.setValue("yrpg_rate_b_cx", formatValue(row.getBigDecimal("yrpg_rate_b_cx")));
                mobTableRowData.setValue("yrpg_compare_b_y_cx", formatValue(row.getBigDecimal("yrpg_compare_b_y_cx")));
                mobTableRowData.setValue("yrpg_compare_b_lm_cx", formatValue(row.getBigDecimal("yrpg_compare_b_lm_cx")));
                mobTableRowData.setValue("yrpg_accrate_b_cx", formatValue(row.getBigDecimal("yrpg_accrate_b_cx")));
                mobTableRowData.setValue("yrpg_amount_b_kp_x", row.getBigDecimal("yrpg_amount_b_kp_x"));
                mobTableRowData.setValue("yrpg_compare_b_lm_kp_x", formatValue(row.getBigDecimal("yrpg_compare_b_lm_kp_x")));
                mobTableRowData.setValue("yrpg_amount_b_cx_x",row.getBigDecimal("yrpg_amount_b_cx_x"));
                mobTableRowData.setValue("yrpg_compare_b_lm_cx_x",formatValue(row.getBigDecimal("yrpg_compare_b_lm_cx_x")));
                // The rate change is this period's rate minus the earlier rate, e.g. 0.85 minus
                // 0.80 gives 0.05 before formatting; with no earlier rate, the fixed text "0.00%"
                // is shown instead.
                if(row.getBigDecimal("yrpg_rate_b_kp_befor") != null){
                    mobTableRowData.setValue("yrpg_rate_b_kp_add",formatValue(row.getBigDecimal("yrpg_rate_b_kp").subtract(row.getBigDecimal("yrpg_rate_b_kp_befor"))));
                } else {
                    mobTableRowData.setValue("yrpg_rate_b_kp_add","0.00%");
                }
                // Same difference for the shipping rate, with the same fallback text.
                if(row.getBigDecimal("yrpg_rate_b_cx_befor") != null){
                    mobTableRowData.setValue("yrpg_rate_b_cx_add",formatValue(row.getBigDecimal("yrpg_rate_b_cx").subtract(row.getBigDecimal("yrpg_rate_b_cx_befor"))));
                } else {
                    mobTableRowData.setValue("yrpg_rate_b_cx_add","0.00%");
                }
                mobTableRowDataList.add(mobTableRowData);
                index++;
            }
            // Total rows are appended only when summary option "4" is chosen; otherwise the table
            // holds only the filtered org rows.
            if(sumItemList.contains("4")) {
                for (Row row : dsBase) {
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    // Total rows skip the org filters, so they show whatever dsBase summed.
                    mobTableRowData.setValue("yrpg_org_b", "基层合计");
                    mobTableRowData.setValue("yrpg_monthindex_b", row.getBigDecimal("yrpg_monthindex_b"));
                    mobTableRowData.setValue("yrpg_amount_b_kp", row.getBigDecimal("yrpg_amount_b_kp"));
                    mobTableRowData.setValue("yrpg_amount_b_cx", row.getBigDecimal("yrpg_amount_b_cx"));
                    mobTableRowData.setValue("yrpg_amount_b_kp_x", row.getBigDecimal("yrpg_amount_b_kp_x"));
                    mobTableRowData.setValue("yrpg_amount_b_cx_x", row.getBigDecimal("yrpg_amount_b_cx_x"));
                    // With a zero monthly target, none of the rate columns below are set and only
                    // the amounts appear. Every division uses scale 4 with rounding mode 4,
                    // half-up, e.g. 1234.5 / 10000 = 0.12345 becomes 0.1235.
                    if (row.getBigDecimal("yrpg_monthindex_b").compareTo(BigDecimal.ZERO) != 0) {
                        //开票平均值 = 合计开票额/月度指标
                        mobTableRowData.setValue("yrpg_rate_b_kp", formatValue(row.getBigDecimal("yrpg_amount_b_kp").divide(row.getBigDecimal("yrpg_monthindex_b"), 4, 4)));
                        //出货平均值 = 合计出货额/月度指标
                        mobTableRowData.setValue("yrpg_rate_b_cx", formatValue(row.getBigDecimal("yrpg_amount_b_cx").divide(row.getBigDecimal("yrpg_monthindex_b"), 4, 4)));
                        //开票额同比增长 = (合计开票额 - 合计上年同期开票额)/月度指标
                        if (row.getBigDecimal("yrpg_amount_b_kp_yes") != null) {
                            // Year-on-year for totals is the amount difference over the target,
                            // e.g. (12000 − 10000) / 10000 = 0.2000, whereas detail rows take this
                            // value precomputed from their DataSet.
                            mobTableRowData.setValue("yrpg_compare_b_y_kp", formatValue(row.getBigDecimal("yrpg_amount_b_kp").subtract(row.getBigDecimal("yrpg_amount_b_kp_yes")).divide(row.getBigDecimal("yrpg_monthindex_b"), 4, 4)));
                        } else {
                            mobTableRowData.setValue("yrpg_compare_b_y_kp", "0.00%");
                        }
                        //出货额同比增长 = (合计出货额 - 合计上年同期出货额)/月度指标
                        if (row.getBigDecimal("yrpg_amount_b_cx_yes") != null) {
                            mobTableRowData.setValue("yrpg_compare_b_y_cx", formatValue(row.getBigDecimal("yrpg_amount_b_cx").subtract(row.getBigDecimal("yrpg_amount_b_cx_yes")).divide(row.getBigDecimal("yrpg_monthindex_b"), 4, 4)));
                        } else {
                            mobTableRowData.setValue("yrpg_compare_b_y_cx", "0.00%");
                        }
                        //开票平均值增长 = (开票额 - 上期开票额)/月度指标
                        if (row.getBigDecimal("yrpg_amount_b_kp_befor") != null) {
                            // Growth here is derived from the earlier amount columns rather than
                            // from the rate columns read in the detail loop, e.g. (9000 − 8000) /
                            // 10000 = 0.1000.
                            mobTableRowData.setValue("yrpg_rate_b_kp_add", formatValue(row.getBigDecimal("yrpg_amount_b_kp").subtract(row.getBigDecimal("yrpg_amount_b_kp_befor")).divide(row.getBigDecimal("yrpg_monthindex_b"), 4, 4)));
                        } else {
                            mobTableRowData.setValue("yrpg_rate_b_kp_add", "0.00%");
                        }
                        //出货平均值增长 = (出货额 - 上期出货额)/月度指标
                        if (row.getBigDecimal("yrpg_amount_b_cx_befor") != null) {
                            mobTableRowData.setValue("yrpg_rate_b_cx_add", formatValue(row.getBigDecimal("yrpg_amount_b_cx").subtract(row.getBigDecimal("yrpg_amount_b_cx_befor")).divide(row.getBigDecimal("yrpg_monthindex_b"), 4, 4)));
                        } else {
                            mobTableRowData.setValue("yrpg_rate_b_cx_add", "0.00%");
                        }
                        //开票额环比增长 = 开票额/上期开票额 - 1
                        if (row.getBigDecimal("yrpg_amount_b_kp_nowbefor") != null) {
                            // A zero or a null earlier amount both fall back to "0.00%" rather
                            // than dividing; otherwise, e.g., 1100 / 1000 = 1.1000 minus 1 gives
                            // 0.1000.
                            if (row.getBigDecimal("yrpg_amount_b_kp_nowbefor").compareTo(BigDecimal.ZERO) != 0) {
                                mobTableRowData.setValue("yrpg_compare_b_lm_kp", formatValue(row.getBigDecimal("yrpg_amount_b_kp").divide(row.getBigDecimal("yrpg_amount_b_kp_nowbefor"), 4, 4).subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_b_lm_kp", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_b_lm_kp", "0.00%");
                        }
                        //出货额环比增长 = 出货额/上期出货额 - 1
                        if (row.getBigDecimal("yrpg_amount_b_cx_nowbefor") != null) {
                            if (row.getBigDecimal("yrpg_amount_b_cx_nowbefor").compareTo(BigDecimal.ZERO) != 0) {
                                // Shipping month-on-month growth follows the invoicing case, with
                                // the same zero and null fallbacks.
                                mobTableRowData.setValue("yrpg_compare_b_lm_cx", formatValue(row.getBigDecimal("yrpg_amount_b_cx").divide(row.getBigDecimal("yrpg_amount_b_cx_nowbefor"), 4, 4).subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_b_lm_cx", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_b_lm_cx", "0.00%");
                        }
                        //开票额X环比增长 = 开票额X/上期开票额X - 1
                        if (row.getBigDecimal("yrpg_amount_b_kp_x_nowBefor") != null) {
                            if (row.getBigDecimal("yrpg_amount_b_kp_x_nowBefor").compareTo(BigDecimal.ZERO) != 0) {
                                // The X variants use the same ratio-minus-one rule on the X amount
                                // columns, e.g. 500 / 400 = 1.2500 minus 1 gives 0.2500.
                                mobTableRowData.setValue("yrpg_compare_b_lm_kp_x", formatValue(row.getBigDecimal("yrpg_amount_b_kp_x").divide(row.getBigDecimal("yrpg_amount_b_kp_x_nowBefor"), 4, 4).subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_b_lm_kp_x", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_b_lm_kp_x", "0.00%");
                        }
                        //出货额X环比增长 = 出货额X/上期出货额X - 1
                        if (row.getBigDecimal("yrpg_amount_b_cx_x_nowbefor") != null) {
                            if (row.getBigDecimal("yrpg_amount_b_cx_x_nowbefor").compareTo(BigDecimal.ZERO) != 0) {
                                mobTableRowData.setValue("yrpg_compare_b_lm_cx_x", formatValue(row.getBigDecimal("yrpg_amount_b_cx_x").divide(row.getBigDecimal("yrpg_amount_b_cx_x_nowbefor"), 4, 4).subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData.setValue("yrpg_compare_b_lm_cx_x", "0.00%");
                            }
                        } else {
                            mobTableRowData.setValue("yrpg_compare_b_lm_cx_x", "0.00%");
                        }
                        //累计开票达成率 = 合计年度累计开票额/(月度指标*报表对应月份)
                        if (row.getBigDecimal("yrpg_year_acc_b_kp") != null) {
                            // Cumulative achievement divides the year-to-date amount by the target
                            // times Month, e.g. 30000 / (10000 × 3) = 1.0000, with Month being the
                            // value given to the constructor.
                            mobTableRowData.setValue("yrpg_accrate_b_kp", formatValue(row.getBigDecimal("yrpg_year_acc_b_kp").divide(row.getBigDecimal("yrpg_monthindex_b").multiply(new BigDecimal(Month)), 4, 4)));
                        } else {
                            mobTableRowData.setValue("yrpg_accrate_b_kp", "0.00%");
                        }
                        //累计出货达成率 = 合计年度累计出货额/(月度指标*报表对应月份)
                        if (row.getBigDecimal("yrpg_year_acc_b_cx") != null) {
                            // Shipping achievement uses the same denominator, so a different Month
                            // changes both columns alike.
                            mobTableRowData.setValue("yrpg_accrate_b_cx", formatValue(row.getBigDecimal("yrpg_year_acc_b_cx").divide(row.getBigDecimal("yrpg_monthindex_b").multiply(new BigDecimal(Month)), 4, 4)));
                        } else {
                            mobTableRowData.setValue("yrpg_accrate_b_cx", "0.00%");
                        }
                    }
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }
            // One list is returned, with detail rows first and total rows after them.
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            mobTableHandleResult.setFmtInfo(this.getFmtInfo(args));
            return mobTableHandleResult;

        }
    }
}
