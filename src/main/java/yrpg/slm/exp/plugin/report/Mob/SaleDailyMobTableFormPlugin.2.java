package yrpg.slm.exp.plugin.report.Mob;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.mcontrol.mobtable.IMobTablePackageDataHandler;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.mcontrol.mobtable.MobTablePackageDataHandler;
import kd.bos.form.mcontrol.mobtable.MobTableRowBuilder;
import kd.bos.form.mcontrol.mobtable.MobTableRowData;
import kd.bos.form.mcontrol.mobtable.events.BeforeCreateMobTableColumnsEvent;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Form plugin for the mobile daily sales report. Each yrpg_mobtable_* control gets its own data
 * handler, and the plugin also listens for column creation on every table it registers.
 */
public class SaleDailyMobTableFormPlugin extends AbstractFormPlugin implements IBeforeCreateMobTableColumnsListener, TabSelectListener {
    private DataSet dsEndNew;
    private DataSet dsRetailEndNew;
    private DataSet dsOfficeEndNew;
    private DataSet dsSum;
    private DataSet dsRetailSum;
    private DataSet dsHospitalSum;
    private DataSet dsBaseSum;
    /**
     * Passed to the handlers that take a month argument. It stays 0 unless getNewDataSet sets it.
     */
    private int Month = 0;
    /**
     * Checked right after getNewDataSet. While it is null, no table gets a handler, and the user
     * only sees an error notification.
     */
    private DynamicObject saleDailyPer = null;

    @Override
    public void initialize() {
        // This must run before the null check and before the handlers are built, because those
        // read saleDailyPer, Month and the ds* fields.
        this.getNewDataSet();
        if(saleDailyPer == null) {
            this.getView().showErrorNotification("无销售日报查看权限，请检查权限配置");
        }else {
            // Every handler gets its own copy() of a data set, so one table reading a set does not
            // change what another table sees. dsEndNew is copied separately for the first three
            // tables, and dsRetailSum for both the total table and the retail table.
            setMobTable("yrpg_mobtable_t", new NewHospitalAndBaseDataHandler(dsEndNew.copy(), dsSum.copy(),dsRetailSum.copy(),Month));
            setMobTable("yrpg_mobtable_h", new NewHospitalDataHandler(dsEndNew.copy(), dsHospitalSum.copy(),Month));
            setMobTable("yrpg_mobtable_b", new NewBaseDataHandler(dsEndNew.copy(), dsBaseSum.copy(),Month));
            setMobTable("yrpg_mobtable_r", new NewRetailDataHandler(dsRetailEndNew.copy(), dsRetailSum.copy(),Month));
            // The office table is the only one built without summary data or a month.
            setMobTable("yrpg_mobtable_o", new NewOfficeDataHandler(dsOfficeEndNew.copy()));
        }

    }

    /**
     * Registers this plugin as the column listener and hands the given handler to the table
     * whenever it asks for one. The control with this tag must be a MobTable, or the cast throws
     * ClassCastException.
     */
    public void setMobTable(String tag,IMobTablePackageDataHandler mobTablePackageDataHandler) {
        MobTable mobTable = (MobTable) this.getControl(tag);
        mobTable.addBeforeCreateMobTableColumnsListener(this);
        // The lambda captures this handler instance, so the table reuses the same object every
        // time it requests its data handler.
        mobTable.addMobTablePackageDataHandlerListener(mobTablePackageDataHandlerEvent -> mobTablePackageDataHandlerEvent.setMobTablePackageDataHandler(mobTablePackageDataHandler));
    }

    @Override
    public void beforeCreateMobTableColumns(BeforeCreateMobTableColumnsEvent event) {
        // The returned column list is not used, so the columns stay as the table defines them.
        event.getMobTableColumns();
    }

    /**
     * Builds one mobile-table row per entry of yrpg_entry_hosandbase, reading the fields with the
     * _t suffix. The column keys set below must match the column keys of the target table.
     */
    class HospitalAndBaseDataHandler extends MobTablePackageDataHandler {
        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
            // This list must name every entry field read in the loop below. A field left out here
            // is not loaded into the returned objects.
            String selectField = "yrpg_entry_hosandbase.id,yrpg_entry_hosandbase.yrpg_org,yrpg_entry_hosandbase.yrpg_monthindex_t,yrpg_entry_hosandbase.yrpg_amount_t_kp,yrpg_entry_hosandbase.yrpg_rate_t_kp,yrpg_entry_hosandbase.yrpg_compare_t_y_kp,yrpg_entry_hosandbase.yrpg_compare_t_lm_kp,yrpg_entry_hosandbase.yrpg_accrate_t_kp,yrpg_entry_hosandbase.yrpg_amount_t_cx,yrpg_entry_hosandbase.yrpg_rate_t_cx,yrpg_entry_hosandbase.yrpg_compare_t_y_cx,yrpg_entry_hosandbase.yrpg_compare_t_lm_cx,yrpg_entry_hosandbase.yrpg_accrate_t_cx,yrpg_entry_hosandbase.yrpg_amount_t_kp_x,yrpg_entry_hosandbase.yrpg_compare_t_lm_kp_x,yrpg_entry_hosandbase.yrpg_amount_t_cx_x,yrpg_entry_hosandbase.yrpg_compare_t_lm_cx_x";
            DynamicObject[] objArray = getDynamicObject(selectField);
            Iterator iterator = Arrays.stream(objArray).iterator();
            while (iterator.hasNext()) {
                // The row index restarts at 0 for each header object. When there are several
                // header objects, their rows share index values.
                int index = 0;
                DynamicObject dynamicObject = (DynamicObject)iterator.next();
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("yrpg_entry_hosandbase");
                for (DynamicObject obj : entryentity) {
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    // The organisation is shown by its name. The table only gets the referenced
                    // object's name, not the object itself.
                    mobTableRowData.setValue("yrpg_org_t",obj.getDynamicObject("yrpg_org").getString("name"));
                    // The month index and the invoiced amount are passed as raw BigDecimal. Every
                    // other value goes through formatValue first.
                    mobTableRowData.setValue("yrpg_monthindex_t",obj.getBigDecimal("yrpg_monthindex_t"));
                    mobTableRowData.setValue("yrpg_amount_t_kp",obj.getBigDecimal("yrpg_amount_t_kp"));
                    mobTableRowData.setValue("yrpg_rate_t_kp",formatValue( obj.getBigDecimal("yrpg_rate_t_kp")));
                    mobTableRowData.setValue("yrpg_compare_t_y_kp",formatValue(obj.getBigDecimal("yrpg_compare_t_y_kp")));
                    mobTableRowData.setValue("yrpg_compare_t_lm_kp",formatValue(obj.getBigDecimal("yrpg_compare_t_lm_kp")));
                    mobTableRowData.setValue("yrpg_accrate_t_kp",formatValue(obj.getBigDecimal("yrpg_accrate_t_kp")));
                    mobTableRowData.setValue("yrpg_amount_t_cx",formatValue(obj.getBigDecimal("yrpg_amount_t_cx")));
                    mobTableRowData.setValue("yrpg_rate_t_cx",formatValue(obj.getBigDecimal("yrpg_rate_t_cx")));
                    mobTableRowData.setValue("yrpg_compare_t_y_cx",formatValue(obj.getBigDecimal("yrpg_compare_t_y_cx")));
                    mobTableRowData.setValue("yrpg_compare_t_lm_cx",formatValue( obj.getBigDecimal("yrpg_compare_t_lm_cx")));
                    mobTableRowData.setValue("yrpg_accrate_t_cx",formatValue(obj.getBigDecimal("yrpg_accrate_t_cx")));
                    mobTableRowData.setValue("yrpg_amount_t_kp_x",formatValue( obj.getBigDecimal("yrpg_amount_t_kp_x")));
                    mobTableRowData.setValue("yrpg_compare_t_lm_kp_x",formatValue(obj.getBigDecimal("yrpg_compare_t_lm_kp_x")));
                    mobTableRowData.setValue("yrpg_amount_t_cx_x",formatValue(obj.getBigDecimal("yrpg_amount_t_cx_x")));
                    mobTableRowData.setValue("yrpg_compare_t_lm_cx_x",formatValue(obj.getBigDecimal("yrpg_compare_t_lm_cx_x")));
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }


            // The rows come out in header order, and then in entry order within each header. The
            // format info comes from the same args as the columns.
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            return mobTableHandleResult;
        }
    }


    /**
     * Same layout as HospitalAndBaseDataHandler, but it reads the fields with the _h suffix and
     * fills the _h columns.
     */
    class HospitalDataHandler extends MobTablePackageDataHandler {
        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
            // Must stay in step with the fields read in the loop below.
            String selectField = "yrpg_entry_hosandbase.id,yrpg_entry_hosandbase.yrpg_org,yrpg_entry_hosandbase.yrpg_monthindex_h,yrpg_entry_hosandbase.yrpg_amount_h_kp,yrpg_entry_hosandbase.yrpg_rate_h_kp,yrpg_entry_hosandbase.yrpg_compare_h_y_kp,yrpg_entry_hosandbase.yrpg_compare_h_lm_kp,yrpg_entry_hosandbase.yrpg_accrate_h_kp,yrpg_entry_hosandbase.yrpg_amount_h_cx,yrpg_entry_hosandbase.yrpg_rate_h_cx,yrpg_entry_hosandbase.yrpg_compare_h_y_cx,yrpg_entry_hosandbase.yrpg_compare_h_lm_cx,yrpg_entry_hosandbase.yrpg_accrate_h_cx,yrpg_entry_hosandbase.yrpg_amount_h_kp_x,yrpg_entry_hosandbase.yrpg_compare_h_lm_kp_x,yrpg_entry_hosandbase.yrpg_amount_h_cx_x,yrpg_entry_hosandbase.yrpg_compare_h_lm_cx_x";
            DynamicObject[] objArray = getDynamicObject(selectField);
            Iterator iterator = Arrays.stream(objArray).iterator();
            while (iterator.hasNext()) {
                // The row index restarts for each header object, the same as in the other
                // handlers.
                int index = 0;
                DynamicObject dynamicObject = (DynamicObject)iterator.next();
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("yrpg_entry_hosandbase");
                for (DynamicObject obj : entryentity) {
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    // The key yrpg_org_h matches the hospital table's organisation column, while
                    // the source field is always yrpg_org.
                    mobTableRowData.setValue("yrpg_org_h",obj.getDynamicObject("yrpg_org").getString("name"));
                    // The month index and the invoiced amount stay as raw BigDecimal. The other
                    // values are formatted.
                    mobTableRowData.setValue("yrpg_monthindex_h",obj.getBigDecimal("yrpg_monthindex_h"));
                    mobTableRowData.setValue("yrpg_amount_h_kp",obj.getBigDecimal("yrpg_amount_h_kp"));
                    mobTableRowData.setValue("yrpg_rate_h_kp",formatValue( obj.getBigDecimal("yrpg_rate_h_kp")));
                    mobTableRowData.setValue("yrpg_compare_h_y_kp",formatValue(obj.getBigDecimal("yrpg_compare_h_y_kp")));
                    mobTableRowData.setValue("yrpg_compare_h_lm_kp",formatValue(obj.getBigDecimal("yrpg_compare_h_lm_kp")));
                    mobTableRowData.setValue("yrpg_accrate_h_kp",formatValue(obj.getBigDecimal("yrpg_accrate_h_kp")));
                    mobTableRowData.setValue("yrpg_amount_h_cx",formatValue(obj.getBigDecimal("yrpg_amount_h_cx")));
                    mobTableRowData.setValue("yrpg_rate_h_cx",formatValue(obj.getBigDecimal("yrpg_rate_h_cx")));
                    mobTableRowData.setValue("yrpg_compare_h_y_cx",formatValue(obj.getBigDecimal("yrpg_compare_h_y_cx")));
                    mobTableRowData.setValue("yrpg_compare_h_lm_cx",formatValue( obj.getBigDecimal("yrpg_compare_h_lm_cx")));
                    mobTableRowData.setValue("yrpg_accrate_h_cx",formatValue(obj.getBigDecimal("yrpg_accrate_h_cx")));
                    mobTableRowData.setValue("yrpg_amount_h_kp_x",formatValue( obj.getBigDecimal("yrpg_amount_h_kp_x")));
                    mobTableRowData.setValue("yrpg_compare_h_lm_kp_x",formatValue(obj.getBigDecimal("yrpg_compare_h_lm_kp_x")));
                    mobTableRowData.setValue("yrpg_amount_h_cx_x",formatValue(obj.getBigDecimal("yrpg_amount_h_cx_x")));
                    mobTableRowData.setValue("yrpg_compare_h_lm_cx_x",formatValue(obj.getBigDecimal("yrpg_compare_h_lm_cx_x")));
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }


            // The rows keep the order of the header objects and their entries.
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            return mobTableHandleResult;
        }
    }






    /**
     * Same layout again, for the fields and columns with the _b suffix.
     */
    class BaseDataHandler extends MobTablePackageDataHandler {
        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
            // Must stay in step with the fields read in the loop below.
            String selectField = "yrpg_entry_hosandbase.id,yrpg_entry_hosandbase.yrpg_org,yrpg_entry_hosandbase.yrpg_monthindex_b,yrpg_entry_hosandbase.yrpg_amount_b_kp,yrpg_entry_hosandbase.yrpg_rate_b_kp,yrpg_entry_hosandbase.yrpg_compare_b_y_kp,yrpg_entry_hosandbase.yrpg_compare_b_lm_kp,yrpg_entry_hosandbase.yrpg_accrate_b_kp,yrpg_entry_hosandbase.yrpg_amount_b_cx,yrpg_entry_hosandbase.yrpg_rate_b_cx,yrpg_entry_hosandbase.yrpg_compare_b_y_cx,yrpg_entry_hosandbase.yrpg_compare_b_lm_cx,yrpg_entry_hosandbase.yrpg_accrate_b_cx,yrpg_entry_hosandbase.yrpg_amount_b_kp_x,yrpg_entry_hosandbase.yrpg_compare_b_lm_kp_x,yrpg_entry_hosandbase.yrpg_amount_b_cx_x,yrpg_entry_hosandbase.yrpg_compare_b_lm_cx_x";
            DynamicObject[] objArray = getDynamicObject(selectField);
            Iterator iterator = Arrays.stream(objArray).iterator();
            while (iterator.hasNext()) {
                // The row index restarts for each header object.
                int index = 0;
                DynamicObject dynamicObject = (DynamicObject)iterator.next();
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("yrpg_entry_hosandbase");
                for (DynamicObject obj : entryentity) {
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    // The key yrpg_org_b matches the base table's organisation column, while the
                    // source field is always yrpg_org.
                    mobTableRowData.setValue("yrpg_org_b",obj.getDynamicObject("yrpg_org").getString("name"));
                    // The month index and the invoiced amount stay as raw BigDecimal. The other
                    // values are formatted.
                    mobTableRowData.setValue("yrpg_monthindex_b",obj.getBigDecimal("yrpg_monthindex_b"));
                    mobTableRowData.setValue("yrpg_amount_b_kp",obj.getBigDecimal("yrpg_amount_b_kp"));
                    mobTableRowData.setValue("yrpg_rate_b_kp",formatValue( obj.getBigDecimal("yrpg_rate_b_kp")));
                    mobTableRowData.setValue("yrpg_compare_b_y_kp",formatValue(obj.getBigDecimal("yrpg_compare_b_y_kp")));
                    mobTableRowData.setValue("yrpg_compare_b_lm_kp",formatValue(obj.getBigDecimal("yrpg_compare_b_lm_kp")));
                    mobTableRowData.setValue("yrpg_accrate_b_kp",formatValue(obj.getBigDecimal("yrpg_accrate_b_kp")));
                    mobTableRowData.setValue("yrpg_amount_b_cx",formatValue(obj.getBigDecimal("yrpg_amount_b_cx")));
                    mobTableRowData.setValue("yrpg_rate_b_cx",formatValue(obj.getBigDecimal("yrpg_rate_b_cx")));
                    mobTableRowData.setValue("yrpg_compare_b_y_cx",formatValue(obj.getBigDecimal("yrpg_compare_b_y_cx")));
                    mobTableRowData.setValue("yrpg_compare_b_lm_cx",formatValue( obj.getBigDecimal("yrpg_compare_b_lm_cx")));
                    mobTableRowData.setValue("yrpg_accrate_b_cx",formatValue(obj.getBigDecimal("yrpg_accrate_b_cx")));
                    mobTableRowData.setValue("yrpg_amount_b_kp_x",formatValue( obj.getBigDecimal("yrpg_amount_b_kp_x")));
                    mobTableRowData.setValue("yrpg_compare_b_lm_kp_x",formatValue(obj.getBigDecimal("yrpg_compare_b_lm_kp_x")));
                    mobTableRowData.setValue("yrpg_amount_b_cx_x",formatValue(obj.getBigDecimal("yrpg_amount_b_cx_x")));
                    mobTableRowData.setValue("yrpg_compare_b_lm_cx_x",formatValue(obj.getBigDecimal("yrpg_compare_b_lm_cx_x")));
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }


            // The rows keep the order of the header objects and their entries.
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            return mobTableHandleResult;
        }
    }
}
