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

    /**
     * Organisations the user may see. An empty list means no permission filter is applied in
     * handleData.
     */
    private List<Long> hasPermOrgs = new ArrayList<>();


    /**
     * Organisations to show. A row whose yrpg_org is not here is always skipped.
     */
    List<Long> orgList = new ArrayList<>();


    /**
     * Codes of the summary rows to append: "1", "5" and "2". Any other value adds nothing.
     */
    List<String> sumItemList = new ArrayList<>();

    private DataSet dsEndNew;
    private DataSet dsSum;
    private DataSet dsRetailSum;
    /**
     * Multiplies the month index in the accumulated-rate divisors.
     */
    private int Month = 0;

    // todo 表1 数据填充
    class NewHospitalAndBaseDataHandler extends MobTablePackageDataHandler {
        private DataSet dsEndNew;
        private DataSet dsSum;
        private DataSet dsRetail;
        private int Month = 0;

        /**
         * Builds every row of the mobile table in a fixed order: first the per-organisation rows,
         * then the summary rows picked by sumItemList ("1", then "5", then "2"). index rises by
         * one for every row added, so the summary rows carry on numbering straight after the last
         * organisation row.
         */
        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args){
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
            int index = 0;
            // Organisation rows are listed in descending order of yrpg_rate_t_cx, so the highest
            // rate comes first.
            DataSet dsNew = dsEndNew.orderBy(new String[]{"yrpg_rate_t_cx desc"});
            for(Row row : dsNew){

                // A row is kept only if its org is in orgList and, when hasPermOrgs is not empty,
                // also in hasPermOrgs. An empty hasPermOrgs turns off the permission check, but an
                // empty orgList drops every organisation row.
                if(hasPermOrgs.size() > 0 && !hasPermOrgs.contains(row.getLong("yrpg_org"))){
                    continue;
                } else if(!orgList.contains(row.getLong("yrpg_org"))){
                    continue;
                }
                // Each row starts from the column template at the current index. A cell that is
                // not set later keeps the template value.
                MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index,mobTableColumns);
                mobTableRowData.setValue("yrpg_org_t",row.getString("yrpg_orgname"));
                mobTableRowData.setValue("yrpg_monthindex_t", row.getBigDecimal("yrpg_monthindex_t"));
                // Amount cells take the raw BigDecimal. Rate and compare cells go through
                // formatValue.
                mobTableRowData.setValue("yrpg_amount_t_kp", row.getBigDecimal("yrpg_amount_t_kp"));
                mobTableRowData.setValue("yrpg_rate_t_kp", formatValue(row.getBigDecimal("yrpg_rate_t_kp")));
                mobTableRowData.setValue("yrpg_compare_t_y_kp", formatValue(row.getBigDecimal("yrpg_compare_t_y_kp")));
                mobTableRowData.setValue("yrpg_compare_t_lm_kp", formatValue(row.getBigDecimal("yrpg_compare_t_lm_kp")));
                mobTableRowData.setValue("yrpg_accrate_t_kp", formatValue(row.getBigDecimal("yrpg_accrate_t_kp")));

                mobTableRowData.setValue("yrpg_amount_t_cx", row.getBigDecimal("yrpg_amount_t_cx"));
                mobTableRowData.setValue("yrpg_rate_t_cx", formatValue(row.getBigDecimal("yrpg_rate_t_cx")));
                mobTableRowData.setValue("yrpg_compare_t_y_cx", formatValue(row.getBigDecimal("yrpg_compare_t_y_cx")));
                mobTableRowData.setValue("yrpg_compare_t_lm_cx", formatValue(row.getBigDecimal("yrpg_compare_t_lm_cx")));
                mobTableRowData.setValue("yrpg_accrate_t_cx", formatValue(row.getBigDecimal("yrpg_accrate_t_cx")));

                mobTableRowData.setValue("yrpg_amount_t_kp_x", row.getBigDecimal("yrpg_amount_t_kp_x"));
                mobTableRowData.setValue("yrpg_compare_t_lm_kp_x", formatValue(row.getBigDecimal("yrpg_compare_t_lm_kp_x")));

                mobTableRowData.setValue("yrpg_amount_t_cx_x", row.getBigDecimal("yrpg_amount_t_cx_x"));
                mobTableRowData.setValue("yrpg_compare_t_lm_cx_x", formatValue(row.getBigDecimal("yrpg_compare_t_lm_cx_x")));
                // The added rate is the current rate minus the earlier rate, for example 0.2468 -
                // 0.2100 = 0.0368. If either value is null, the cell shows "0.00%" and no
                // subtraction is done.
                if(row.getBigDecimal("yrpg_rate_t_kp_befor") != null && row.getBigDecimal("yrpg_rate_t_kp") != null){
                    mobTableRowData.setValue("yrpg_rate_t_kp_add", formatValue(row.getBigDecimal("yrpg_rate_t_kp").subtract(row.getBigDecimal("yrpg_rate_t_kp_befor"))));
                }else{
                    mobTableRowData.setValue("yrpg_rate_t_kp_add", "0.00%");
                }

                if(row.getBigDecimal("yrpg_rate_t_cx_befor") != null && row.getBigDecimal("yrpg_rate_t_cx") != null){
                    mobTableRowData.setValue("yrpg_rate_t_cx_add", formatValue(row.getBigDecimal("yrpg_rate_t_cx").subtract(row.getBigDecimal("yrpg_rate_t_cx_befor"))));
                }else{
                    mobTableRowData.setValue("yrpg_rate_t_cx_add", "0.00%");
                }
                mobTableRowDataList.add(mobTableRowData);
                index++;
            }
            // Renames every retail column from its _r name to the matching _t name so its columns
            // line up with dsSum for the union. A column added to one side must be renamed here
            // too, or the summed row cannot read it.
            DataSet dsRetailSelect = dsRetailSum.copy().select("yrpg_monthindex_r as yrpg_monthindex_t,yrpg_amount_r_kp as yrpg_amount_t_kp,yrpg_amount_r_cx as yrpg_amount_t_cx,yrpg_amount_r_kp_x as yrpg_amount_t_kp_x,yrpg_amount_r_cx_x as yrpg_amount_t_cx_x,yrpg_amount_r_kp_yes as yrpg_amount_t_kp_yes,yrpg_amount_r_cx_yes as yrpg_amount_t_cx_yes,yrpg_amount_r_kp_befor as yrpg_amount_t_kp_befor,yrpg_amount_r_cx_befor as yrpg_amount_t_cx_befor,yrpg_amount_r_kp_nowbefor as yrpg_amount_t_kp_nowbefor,yrpg_amount_r_cx_nowbefor as yrpg_amount_t_cx_nowbefor,yrpg_amount_r_kp_x_nowbefor as yrpg_amount_t_kp_x_nowbefor,yrpg_amount_r_cx_x_nowbefor as yrpg_amount_t_cx_x_nowbefor,yrpg_year_acc_r_kp as yrpg_year_acc_t_kp,yrpg_year_acc_r_cx as yrpg_year_acc_t_cx");
            // copy() is used so that the union does not consume dsSum, which the "1" section reads
            // again below.
            DataSet daUnion = dsSum.copy().union(dsRetailSelect);

            // groupBy() with no key fields folds the whole union into one row, where each listed
            // column is the total over all rows. The "集团合计" row therefore adds the "医院基层合计" totals
            // to the retail totals.
            DataSet dsSumUnion = daUnion.copy().groupBy().sum("yrpg_monthindex_t").sum("yrpg_amount_t_kp").sum("yrpg_amount_t_cx")
                    .sum("yrpg_amount_t_kp_x").sum("yrpg_amount_t_cx_x").sum("yrpg_amount_t_kp_yes").sum("yrpg_amount_t_cx_yes").sum("yrpg_amount_t_kp_befor")
                    .sum("yrpg_amount_t_cx_befor").sum("yrpg_amount_t_kp_nowbefor").sum("yrpg_amount_t_cx_nowbefor")
                    .sum("yrpg_amount_t_kp_x_nowBefor").sum("yrpg_amount_t_cx_x_nowBefor").sum("yrpg_year_acc_t_kp").sum("yrpg_year_acc_t_cx")
                    .finish();

            // Code "1" adds the "医院基层合计" row, built from dsSum. Each row of dsSum becomes one
            // table row.
            if(sumItemList.contains("1")){
                // The loop walks a copy, so dsSum itself stays readable for the union built above.
                for(Row row : dsSum.copy()){
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index,mobTableColumns);
                    mobTableRowData.setValue("yrpg_org_t","医院基层合计");
                    mobTableRowData.setValue("yrpg_monthindex_t",row.getBigDecimal("yrpg_monthindex_t"));
                    mobTableRowData.setValue("yrpg_amount_t_kp",row.getBigDecimal("yrpg_amount_t_kp"));
                    mobTableRowData.setValue("yrpg_amount_t_cx",row.getBigDecimal("yrpg_amount_t_cx"));
                    mobTableRowData.setValue("yrpg_amount_t_kp_x",row.getBigDecimal("yrpg_amount_t_kp_x"));
                    mobTableRowData.setValue("yrpg_amount_t_cx_x",row.getBigDecimal("yrpg_amount_t_cx_x"));
                    // Every ratio in this block divides by yrpg_monthindex_t. When it is zero the
                    // whole block is skipped, and the rate and compare cells keep whatever
                    // buildTemplateRowData put there; only the amount cells are filled.
                    if(row.getBigDecimal("yrpg_monthindex_t").compareTo(BigDecimal.ZERO)!=0){
                        // Rate = amount / month index, kept to 4 decimal places with rounding mode
                        // 4 (ROUND_HALF_UP). For example, 1234 / 5000 = 0.2468.
                        mobTableRowData.setValue("yrpg_rate_t_kp",formatValue(row.getBigDecimal("yrpg_amount_t_kp").divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
                        mobTableRowData.setValue("yrpg_rate_t_cx",formatValue(row.getBigDecimal("yrpg_amount_t_cx").divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
                        if(row.getBigDecimal("yrpg_amount_t_kp_yes")!=null){
                            // The gap between the amount and the _yes amount, taken as a share of
                            // the month index. For example, (1234 - 1000) / 5000 = 0.0468. If _yes
                            // is null, the cell shows "0.00%".
                            mobTableRowData.setValue("yrpg_compare_t_y_kp",formatValue(row.getBigDecimal("yrpg_amount_t_kp").subtract(row.getBigDecimal("yrpg_amount_t_kp_yes")).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_y_kp","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_t_cx_yes")!=null){
                            mobTableRowData.setValue("yrpg_compare_t_y_cx",formatValue(row.getBigDecimal("yrpg_amount_t_cx").subtract(row.getBigDecimal("yrpg_amount_t_cx_yes")).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_y_cx","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_t_kp_befor")!=null){
                            // Same form as above but against the _befor amount: (amount - befor) /
                            // month index, at 4 decimal places, half-up rounding.
                            mobTableRowData.setValue("yrpg_rate_t_kp_add",formatValue(row.getBigDecimal("yrpg_amount_t_kp").subtract(row.getBigDecimal("yrpg_amount_t_kp_befor")).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_rate_t_kp_add","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_t_cx_befor")!=null){
                            mobTableRowData.setValue("yrpg_rate_t_cx_add",formatValue(row.getBigDecimal("yrpg_amount_t_cx").subtract(row.getBigDecimal("yrpg_amount_t_cx_befor")).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_rate_t_cx_add","0.00%");
                        }
                        // The lm compare is amount / nowbefor - 1, for example 120 / 100 - 1 =
                        // 0.2000. Both a null and a zero nowbefor give "0.00%", so the division
                        // never meets a zero divisor.
                        if(row.getBigDecimal("yrpg_amount_t_kp_nowbefor")!=null){
                            if(row.getBigDecimal("yrpg_amount_t_kp_nowbefor").compareTo(BigDecimal.ZERO)!=0){
                                mobTableRowData.setValue("yrpg_compare_t_lm_kp",formatValue(row.getBigDecimal("yrpg_amount_t_kp").divide(row.getBigDecimal("yrpg_amount_t_kp_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_t_lm_kp","0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_lm_kp","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_t_cx_nowbefor")!=null){
                            if(row.getBigDecimal("yrpg_amount_t_cx_nowbefor").compareTo(BigDecimal.ZERO)!=0){
                                mobTableRowData.setValue("yrpg_compare_t_lm_cx",formatValue(row.getBigDecimal("yrpg_amount_t_cx").divide(row.getBigDecimal("yrpg_amount_t_cx_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_t_lm_cx","0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_lm_cx","0.00%");
                        }
                        // This column is read as "..._nowBefor", with a capital B, matching the
                        // sum() name in the groupBy above. The cx_x column below is read in lower
                        // case. The spelling has to match the column name exactly.
                        if(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor")!=null){
                            if(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor").compareTo(BigDecimal.ZERO)!=0){
                                mobTableRowData.setValue("yrpg_compare_t_lm_kp_x",formatValue(row.getBigDecimal("yrpg_amount_t_kp_x").divide(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor"),4,4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_t_lm_kp_x","0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_lm_kp_x","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor")!=null){
                            if(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor").compareTo(BigDecimal.ZERO)!=0){
                                mobTableRowData.setValue("yrpg_compare_t_lm_cx_x",formatValue(row.getBigDecimal("yrpg_amount_t_cx_x").divide(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_t_lm_cx_x","0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_lm_cx_x","0.00%");
                        }
                        // The accumulated rate divides by month index times Month. For example,
                        // 30000 / (5000 * 12) = 0.5000. The result is rounded to 4 decimal places,
                        // half up.
                        if(row.getBigDecimal("yrpg_year_acc_t_kp")!=null){
                            mobTableRowData.setValue("yrpg_accrate_t_kp",formatValue(row.getBigDecimal("yrpg_year_acc_t_kp").divide(row.getBigDecimal("yrpg_monthindex_t").multiply(new BigDecimal(Month)),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_accrate_t_kp","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_year_acc_t_cx")!=null){
                            mobTableRowData.setValue("yrpg_accrate_t_cx",formatValue(row.getBigDecimal("yrpg_year_acc_t_cx").divide(row.getBigDecimal("yrpg_monthindex_t").multiply(new BigDecimal(Month)),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_accrate_t_cx","0.00%");
                        }
                    }
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }
            // Code "5" adds the "零售合计" row. It reads the _r column names directly, because this
            // data has not been renamed the way the union has.
            if(sumItemList.contains("5")){
                for(Row row : dsRetail.copy()){
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index,mobTableColumns);
                    mobTableRowData.setValue("yrpg_org_t","零售合计");
                    mobTableRowData.setValue("yrpg_monthindex_t",row.getBigDecimal("yrpg_monthindex_r"));
                    mobTableRowData.setValue("yrpg_amount_t_kp",row.getBigDecimal("yrpg_amount_r_kp"));
                    mobTableRowData.setValue("yrpg_amount_t_cx",row.getBigDecimal("yrpg_amount_r_cx"));
                    mobTableRowData.setValue("yrpg_amount_t_kp_x",row.getBigDecimal("yrpg_amount_r_kp_x"));
                    mobTableRowData.setValue("yrpg_amount_t_cx_x",row.getBigDecimal("yrpg_amount_r_cx_x"));
                    // Same rules as the "1" section, but the divisor is yrpg_monthindex_r. A zero
                    // value leaves the rate cells unset.
                    if(row.getBigDecimal("yrpg_monthindex_r").compareTo(BigDecimal.ZERO)!=0){
                        mobTableRowData.setValue("yrpg_rate_t_kp",formatValue(row.getBigDecimal("yrpg_amount_r_kp").divide(row.getBigDecimal("yrpg_monthindex_r"),4,4)));
                        mobTableRowData.setValue("yrpg_rate_t_cx",formatValue(row.getBigDecimal("yrpg_amount_r_cx").divide(row.getBigDecimal("yrpg_monthindex_r"),4,4)));
                        if(row.getBigDecimal("yrpg_amount_r_kp_yes")!=null){
                            mobTableRowData.setValue("yrpg_compare_t_y_kp",formatValue(row.getBigDecimal("yrpg_amount_r_kp").subtract(row.getBigDecimal("yrpg_amount_r_kp_yes")).divide(row.getBigDecimal("yrpg_monthindex_r"),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_y_kp","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_r_cx_yes")!=null){
                            mobTableRowData.setValue("yrpg_compare_t_y_cx",formatValue(row.getBigDecimal("yrpg_amount_r_cx").subtract(row.getBigDecimal("yrpg_amount_r_cx_yes")).divide(row.getBigDecimal("yrpg_monthindex_r"),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_y_cx","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_r_kp_befor")!=null){
                            mobTableRowData.setValue("yrpg_rate_t_kp_add",formatValue(row.getBigDecimal("yrpg_amount_r_kp").subtract(row.getBigDecimal("yrpg_amount_r_kp_befor")).divide(row.getBigDecimal("yrpg_monthindex_r"),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_rate_t_kp_add","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_r_cx_befor")!=null){
                            mobTableRowData.setValue("yrpg_rate_t_cx_add",formatValue(row.getBigDecimal("yrpg_amount_r_cx").subtract(row.getBigDecimal("yrpg_amount_r_cx_befor")).divide(row.getBigDecimal("yrpg_monthindex_r"),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_rate_t_cx_add","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_r_kp_nowbefor")!=null){
                            if(row.getBigDecimal("yrpg_amount_r_kp_nowbefor").compareTo(BigDecimal.ZERO)!=0){
                                mobTableRowData.setValue("yrpg_compare_t_lm_kp",formatValue(row.getBigDecimal("yrpg_amount_r_kp").divide(row.getBigDecimal("yrpg_amount_r_kp_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_t_lm_kp","0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_lm_kp","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_r_cx_nowbefor")!=null){
                            if(row.getBigDecimal("yrpg_amount_r_cx_nowbefor").compareTo(BigDecimal.ZERO)!=0){
                                mobTableRowData.setValue("yrpg_compare_t_lm_cx",formatValue(row.getBigDecimal("yrpg_amount_r_cx").divide(row.getBigDecimal("yrpg_amount_r_cx_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_t_lm_cx","0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_lm_cx","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor")!=null){
                            if(row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor").compareTo(BigDecimal.ZERO)!=0){
                                mobTableRowData.setValue("yrpg_compare_t_lm_kp_x",formatValue(row.getBigDecimal("yrpg_amount_r_kp_x").divide(row.getBigDecimal("yrpg_amount_r_kp_x_nowBefor"),4,4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_t_lm_kp_x","0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_lm_kp_x","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor")!=null){
                            if(row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor").compareTo(BigDecimal.ZERO)!=0){
                                mobTableRowData.setValue("yrpg_compare_t_lm_cx_x",formatValue(row.getBigDecimal("yrpg_amount_r_cx_x").divide(row.getBigDecimal("yrpg_amount_r_cx_x_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_t_lm_cx_x","0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_lm_cx_x","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_year_acc_r_kp")!=null){
                            mobTableRowData.setValue("yrpg_accrate_t_kp",formatValue(row.getBigDecimal("yrpg_year_acc_r_kp").divide(row.getBigDecimal("yrpg_monthindex_r").multiply(new BigDecimal(Month)),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_accrate_t_kp","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_year_acc_r_cx")!=null){
                            mobTableRowData.setValue("yrpg_accrate_t_cx",formatValue(row.getBigDecimal("yrpg_year_acc_r_cx").divide(row.getBigDecimal("yrpg_monthindex_r").multiply(new BigDecimal(Month)),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_accrate_t_cx","0.00%");
                        }
                    }
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }if(sumItemList.contains("2")){
                for(Row row : dsSumUnion){
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index,mobTableColumns);
                    mobTableRowData.setValue("yrpg_org_t","集团合计");
                    mobTableRowData.setValue("yrpg_monthindex_t",row.getBigDecimal("yrpg_monthindex_t"));
                    mobTableRowData.setValue("yrpg_amount_t_kp",row.getBigDecimal("yrpg_amount_t_kp"));
                    mobTableRowData.setValue("yrpg_amount_t_cx",row.getBigDecimal("yrpg_amount_t_cx"));
                    mobTableRowData.setValue("yrpg_amount_t_kp_x",row.getBigDecimal("yrpg_amount_t_kp_x"));
                    mobTableRowData.setValue("yrpg_amount_t_cx_x",row.getBigDecimal("yrpg_amount_t_cx_x"));
                    // The summed month index covers both sources. If it is zero, only the amount
                    // cells are filled.
                    if(row.getBigDecimal("yrpg_monthindex_t").compareTo(BigDecimal.ZERO)!=0){
                        mobTableRowData.setValue("yrpg_rate_t_kp",formatValue(row.getBigDecimal("yrpg_amount_t_kp").divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
                        mobTableRowData.setValue("yrpg_rate_t_cx",formatValue(row.getBigDecimal("yrpg_amount_t_cx").divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
                        if(row.getBigDecimal("yrpg_amount_t_kp_yes")!=null){
                            mobTableRowData.setValue("yrpg_compare_t_y_kp",formatValue(row.getBigDecimal("yrpg_amount_t_kp").subtract(row.getBigDecimal("yrpg_amount_t_kp_yes")).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_y_kp","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_t_cx_yes")!=null){
                            mobTableRowData.setValue("yrpg_compare_t_y_cx",formatValue(row.getBigDecimal("yrpg_amount_t_cx").subtract(row.getBigDecimal("yrpg_amount_t_cx_yes")).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_y_cx","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_t_kp_befor")!=null){
                            mobTableRowData.setValue("yrpg_rate_t_kp_add",formatValue(row.getBigDecimal("yrpg_amount_t_kp").subtract(row.getBigDecimal("yrpg_amount_t_kp_befor")).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_rate_t_kp_add","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_t_cx_befor")!=null){
                            mobTableRowData.setValue("yrpg_rate_t_cx_add",formatValue(row.getBigDecimal("yrpg_amount_t_cx").subtract(row.getBigDecimal("yrpg_amount_t_cx_befor")).divide(row.getBigDecimal("yrpg_monthindex_t"),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_rate_t_cx_add","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_t_kp_nowbefor")!=null){
                            if(row.getBigDecimal("yrpg_amount_t_kp_nowbefor").compareTo(BigDecimal.ZERO)!=0){
                                mobTableRowData.setValue("yrpg_compare_t_lm_kp",formatValue(row.getBigDecimal("yrpg_amount_t_kp").divide(row.getBigDecimal("yrpg_amount_t_kp_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_t_lm_kp","0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_lm_kp","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_t_cx_nowbefor")!=null){
                            if(row.getBigDecimal("yrpg_amount_t_cx_nowbefor").compareTo(BigDecimal.ZERO)!=0){
                                mobTableRowData.setValue("yrpg_compare_t_lm_cx",formatValue(row.getBigDecimal("yrpg_amount_t_cx").divide(row.getBigDecimal("yrpg_amount_t_cx_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_t_lm_cx","0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_lm_cx","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor")!=null){
                            if(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor").compareTo(BigDecimal.ZERO)!=0){
                                mobTableRowData.setValue("yrpg_compare_t_lm_kp_x",formatValue(row.getBigDecimal("yrpg_amount_t_kp_x").divide(row.getBigDecimal("yrpg_amount_t_kp_x_nowBefor"),4,4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_t_lm_kp_x","0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_lm_kp_x","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor")!=null){
                            if(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor").compareTo(BigDecimal.ZERO)!=0){
                                mobTableRowData.setValue("yrpg_compare_t_lm_cx_x",formatValue(row.getBigDecimal("yrpg_amount_t_cx_x").divide(row.getBigDecimal("yrpg_amount_t_cx_x_nowbefor"),4,4).subtract(BigDecimal.ONE)));
                            }else{
                                mobTableRowData.setValue("yrpg_compare_t_lm_cx_x","0.00%");
                            }
                        }else{
                            mobTableRowData.setValue("yrpg_compare_t_lm_cx_x","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_year_acc_t_kp")!=null){
                            mobTableRowData.setValue("yrpg_accrate_t_kp",formatValue(row.getBigDecimal("yrpg_year_acc_t_kp").divide(row.getBigDecimal("yrpg_monthindex_t").multiply(new BigDecimal(Month)),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_accrate_t_kp","0.00%");
                        }
                        if(row.getBigDecimal("yrpg_year_acc_t_cx")!=null){
                            mobTableRowData.setValue("yrpg_accrate_t_cx",formatValue(row.getBigDecimal("yrpg_year_acc_t_cx").divide(row.getBigDecimal("yrpg_monthindex_t").multiply(new BigDecimal(Month)),4,4)));
                        }else{
                            mobTableRowData.setValue("yrpg_accrate_t_cx","0.00%");
                        }
                    }
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }
            // The result holds every row in the order added, with formatting taken from
            // getFmtInfo(args).
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            return mobTableHandleResult;
        }
    }

}
