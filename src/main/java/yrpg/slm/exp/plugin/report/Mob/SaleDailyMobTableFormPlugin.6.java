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
 * Mobile table form plugin for the daily sales report, listening for column creation and tab
 * selection.
 */
public class SaleDailyMobTableFormPlugin extends AbstractFormPlugin implements IBeforeCreateMobTableColumnsListener, TabSelectListener {

    /**
     * Orgs the user has permission on; when empty, detail rows are not filtered by permission.
     */
    private List<Long> hasPermOrgs = new ArrayList<>();
    /**
     * Orgs selected for display; a detail row is shown only if its org is in this list.
     */
    List<Long> orgList = new ArrayList<>();
    /**
     * Subtotal options chosen; "4" turns on the total rows.
     */
    List<String> sumItemList = new ArrayList<>();

    /**
     * Builds mobile table rows from a detail data set and a totals data set for the given month.
     */
    class NewBaseDataHandler extends MobTablePackageDataHandler{

        private DataSet dsEndNew;
        private DataSet dsBase;
        /**
         * Month count used to scale the monthly index in the year accumulation rate.
         */
        private int Month = 0;

        public NewBaseDataHandler(DataSet ds,DataSet base,int month){
            dsEndNew = ds;
            dsBase = base;
            Month = month;
        }

        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {

            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();

            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();

            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();

            int index = 0;

            // Rows are ordered by the cx rate, highest first, so the row index assigned below
            // follows that ranking rather than the source order.
            DataSet dsNew = dsEndNew.orderBy(new String[]{"yrpg_rate_b_cx desc"});

            for (Row row : dsNew){
                // skip orgs the user may not see or that were not selected
                if (hasPermOrgs.size() > 0 && !hasPermOrgs.contains(row.getLong("yrpg_org"))
                        || !orgList.contains(row.getLong("yrpg_org"))){
                    continue;
                }
                // Each row starts from the column template, so cells not set below keep template
                // values.
                MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index,mobTableColumns);

                mobTableRowData .setValue("yrpg_org_b",row.getString("yrpg_orgname"));
                mobTableRowData .setValue("yrpg_monthindex_b",row.getBigDecimal("yrpg_monthindex_b"));
                mobTableRowData .setValue("yrpg_amount_b_kp",row.getBigDecimal("yrpg_amount_b_kp"));
                mobTableRowData .setValue("yrpg_rate_b_kp",formatValue(row.getBigDecimal("yrpg_rate_b_kp")));
                mobTableRowData .setValue("yrpg_compare_b_y_kp",formatValue(row.getBigDecimal("yrpg_compare_b_y_kp")));
                mobTableRowData .setValue("yrpg_compare_b_lm_kp",formatValue(row.getBigDecimal("yrpg_compare_b_lm_kp")));
                mobTableRowData .setValue("yrpg_accrate_b_kp",formatValue(row.getBigDecimal("yrpg_accrate_b_kp")));
                mobTableRowData .setValue("yrpg_amount_b_cx",row.getBigDecimal("yrpg_amount_b_cx"));
                mobTableRowData .setValue("yrpg_rate_b_cx",formatValue(row.getBigDecimal("yrpg_rate_b_cx")));
                mobTableRowData .setValue("yrpg_compare_b_y_cx",formatValue(row.getBigDecimal("yrpg_compare_b_y_cx")));
                mobTableRowData .setValue("yrpg_compare_b_lm_cx",formatValue(row.getBigDecimal("yrpg_compare_b_lm_cx")));
                mobTableRowData .setValue("yrpg_accrate_b_cx",formatValue(row.getBigDecimal("yrpg_accrate_b_cx")));
                mobTableRowData .setValue("yrpg_amount_b_kp_x",row.getBigDecimal("yrpg_amount_b_kp_x"));
                mobTableRowData .setValue("yrpg_compare_b_lm_kp_x",formatValue(row.getBigDecimal("yrpg_compare_b_lm_kp_x")));
                mobTableRowData .setValue("yrpg_amount_b_cx_x",row.getBigDecimal("yrpg_amount_b_cx_x"));
                mobTableRowData .setValue("yrpg_compare_b_lm_cx_x",formatValue(row.getBigDecimal("yrpg_compare_b_lm_cx_x")));

                // The kp increase is the current rate minus the earlier rate; a missing earlier
                // rate shows "0.00%" instead of failing on subtract.
                if (row.getBigDecimal("yrpg_rate_b_kp_befor") != null){
                    mobTableRowData .setValue("yrpg_rate_b_kp_add",formatValue(row.getBigDecimal("yrpg_rate_b_kp").subtract(row.getBigDecimal("yrpg_rate_b_kp_befor"))));
                } else{
                    mobTableRowData .setValue("yrpg_rate_b_kp_add","0.00%");
                }
                if (row.getBigDecimal("yrpg_rate_b_cx_befor") != null){
                    mobTableRowData .setValue("yrpg_rate_b_cx_add",formatValue(row.getBigDecimal("yrpg_rate_b_cx").subtract(row.getBigDecimal("yrpg_rate_b_cx_befor"))));
                } else{
                    mobTableRowData .setValue("yrpg_rate_b_cx_add","0.00%");
                }

                mobTableRowDataList.add(mobTableRowData);

                index++;
            }

            // Total rows are appended only when "4" is in sumItemList, and they continue the same
            // index after the detail rows so indices stay unique.
            if(sumItemList.contains("4")){
                for (Row row : dsBase){
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index,mobTableColumns);

                    // Total rows carry a fixed label instead of an org name; their rates are
                    // derived from summed amounts rather than read from the data set.
                    mobTableRowData .setValue("yrpg_org_b","基层合计");
                    mobTableRowData .setValue("yrpg_monthindex_b",row.getBigDecimal("yrpg_monthindex_b"));
                    mobTableRowData .setValue("yrpg_amount_b_kp",row.getBigDecimal("yrpg_amount_b_kp"));
                    mobTableRowData .setValue("yrpg_amount_b_cx",row.getBigDecimal("yrpg_amount_b_cx"));
                    mobTableRowData .setValue("yrpg_amount_b_kp_x",row.getBigDecimal("yrpg_amount_b_kp_x"));
                    mobTableRowData .setValue("yrpg_amount_b_cx_x",row.getBigDecimal("yrpg_amount_b_cx_x"));
                    // Summary rates are computed only when the monthly index is non-zero; with a
                    // zero index those rate cells keep the template defaults and no division is
                    // attempted.
                    if (row.getBigDecimal("yrpg_monthindex_b").compareTo(BigDecimal.ZERO) != 0){
                        // Rate is amount over monthly index, rounded to four places with rounding
                        // mode 4 (half-up), e.g. 1234 / 5000 gives 0.2468.
                        mobTableRowData .setValue("yrpg_rate_b_kp", formatValue(row.getBigDecimal("yrpg_amount_b_kp").divide(row.getBigDecimal("yrpg_monthindex_b"), 4,4)));
                        mobTableRowData .setValue("yrpg_rate_b_cx", formatValue(row.getBigDecimal("yrpg_amount_b_cx").divide(row.getBigDecimal("yrpg_monthindex_b"), 4,4)));
                        if (row.getBigDecimal("yrpg_amount_b_kp_yes") != null){
                            // Year-on-year difference is (amount - earlier-year amount) / index;
                            // e.g. (1200 - 1000) / 5000 gives 0.0400. A missing earlier amount
                            // shows "0.00%".
                            mobTableRowData .setValue("yrpg_compare_b_y_kp",formatValue(row.getBigDecimal("yrpg_amount_b_kp").subtract(row.getBigDecimal("yrpg_amount_b_kp_yes")).divide(row.getBigDecimal("yrpg_monthindex_b"),4,4)));
                        }else{
                            mobTableRowData .setValue("yrpg_compare_b_y_kp","0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_b_cx_yes") != null){
                            mobTableRowData .setValue("yrpg_compare_b_y_cx",formatValue(row.getBigDecimal("yrpg_amount_b_cx").subtract(row.getBigDecimal("yrpg_amount_b_cx_yes")).divide(row.getBigDecimal("yrpg_monthindex_b"),4,4)));
                        }else{
                            mobTableRowData .setValue("yrpg_compare_b_y_cx","0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_b_kp_befor") != null){
                            // Increase is measured as the amount gap divided by the index, so it
                            // matches a rate difference of the two amounts over the same index.
                            mobTableRowData .setValue("yrpg_rate_b_kp_add", formatValue(row.getBigDecimal("yrpg_amount_b_kp").subtract(row.getBigDecimal("yrpg_amount_b_kp_befor")).divide(row.getBigDecimal("yrpg_monthindex_b"),4,4)));
                        }else{
                            mobTableRowData .setValue("yrpg_rate_b_kp_add", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_b_cx_befor") != null){
                            mobTableRowData .setValue("yrpg_rate_b_cx_add", formatValue(row.getBigDecimal("yrpg_amount_b_cx").subtract(row.getBigDecimal("yrpg_amount_b_cx_befor")).divide(row.getBigDecimal("yrpg_monthindex_b"),4,4)));
                        }else{
                            mobTableRowData .setValue("yrpg_rate_b_cx_add", "0.00%");
                        }
                        // The month-on-month ratio divides by the earlier amount, so both null and
                        // zero fall back to "0.00%" to avoid a divide by zero.
                        if (row.getBigDecimal("yrpg_amount_b_kp_nowbefor") != null){
                            if (row.getBigDecimal("yrpg_amount_b_kp_nowbefor").compareTo(BigDecimal.ZERO) != 0){
                                // Month-on-month change is amount / earlier amount - 1, rounded
                                // before subtracting; e.g. 1100 / 1000 - 1 gives 0.1000.
                                mobTableRowData .setValue("yrpg_compare_b_lm_kp", formatValue(row.getBigDecimal("yrpg_amount_b_kp").divide(row.getBigDecimal("yrpg_amount_b_kp_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData .setValue("yrpg_compare_b_lm_kp", "0.00%");
                            }
                        } else {
                            mobTableRowData .setValue("yrpg_compare_b_lm_kp", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_b_cx_nowbefor") != null){
                            if (row.getBigDecimal("yrpg_amount_b_cx_nowbefor").compareTo(BigDecimal.ZERO) != 0){
                                mobTableRowData .setValue("yrpg_compare_b_lm_cx", formatValue(row.getBigDecimal("yrpg_amount_b_cx").divide(row.getBigDecimal("yrpg_amount_b_cx_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            } else{
                                mobTableRowData .setValue("yrpg_compare_b_lm_cx", "0.00%");
                            }
                        } else {
                            mobTableRowData .setValue("yrpg_compare_b_lm_cx", "0.00%");
                        }
                        // This key is spelled "nowBefor" with a capital B, unlike the other three;
                        // it must match the data set column name exactly.
                        if (row.getBigDecimal("yrpg_amount_b_kp_x_nowBefor") != null){
                            if (row.getBigDecimal("yrpg_amount_b_kp_x_nowBefor").compareTo(BigDecimal.ZERO) != 0){
                                mobTableRowData .setValue("yrpg_compare_b_lm_kp_x", formatValue(row.getBigDecimal("yrpg_amount_b_kp_x").divide(row.getBigDecimal("yrpg_amount_b_kp_x_nowBefor"),4,4).subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData .setValue("yrpg_compare_b_lm_kp_x", "0.00%");
                            }
                        } else {
                            mobTableRowData .setValue("yrpg_compare_b_lm_kp_x", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_amount_b_cx_x_nowbefor") != null){
                            if (row.getBigDecimal("yrpg_amount_b_cx_x_nowbefor").compareTo(BigDecimal.ZERO) != 0){
                                mobTableRowData .setValue("yrpg_compare_b_lm_cx_x", formatValue(row.getBigDecimal("yrpg_amount_b_cx_x").divide(row.getBigDecimal("yrpg_amount_b_cx_x_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            } else {
                                mobTableRowData .setValue("yrpg_compare_b_lm_cx_x", "0.00%");
                            }
                        } else {
                            mobTableRowData .setValue("yrpg_compare_b_lm_cx_x", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_year_acc_b_kp") != null){
                            // Year accumulation rate divides by index times Month; a Month of 0
                            // makes the divisor zero, which is not guarded here. E.g. 30000 /
                            // (5000 * 3) gives 2.0000.
                            mobTableRowData .setValue("yrpg_accrate_b_kp", formatValue(row.getBigDecimal("yrpg_year_acc_b_kp").divide(row.getBigDecimal("yrpg_monthindex_b").multiply(new BigDecimal(Month)), 4,4)));
                        } else {
                            mobTableRowData .setValue("yrpg_accrate_b_kp", "0.00%");
                        }
                        if (row.getBigDecimal("yrpg_year_acc_b_cx") != null){
                            mobTableRowData .setValue("yrpg_accrate_b_cx", formatValue(row.getBigDecimal("yrpg_year_acc_b_cx").divide(row.getBigDecimal("yrpg_monthindex_b").multiply(new BigDecimal(Month)), 4,4)));
                        } else {
                            mobTableRowData .setValue("yrpg_accrate_b_cx", "0.00%");
                        }
                    }
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);

            // Format info comes from the base handler for these args, so cell formatting follows
            // the columns passed in.
            mobTableHandleResult.setFmtInfo(this.getFmtInfo(args));
            return mobTableHandleResult;
        }

    }

}
