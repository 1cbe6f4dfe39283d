/*
 * Builds the mobile daily sales report, filling five mobile tables on one form, each bound to its
 * own row-supplying handler. During initialize, getNewDataSet fills the DataSet fields,
 * saleDailyPer and Month; then setMobTable hands each table key a handler built from copies of
 * those DataSets. When saleDailyPer stays null, only an error notification is shown and no table
 * gets a handler. The nested handler classes each read the yrpg_entry_hosandbase entry rows
 * through getDynamicObject, with a different field suffix (t, h or b). For every entry row they
 * write one table row and attach the format info from getFmtInfo.
 */
package yrpg.slm.exp.rpt.v2;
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
 * @Description:移动端动态表格 - 销售日报
 */
public class SaleDailyMobTableV2FormPlugin extends AbstractFormPlugin implements IBeforeCreateMobTableColumnsListener, TabSelectListener {

    /**
     * Row sources for the five tables: dsEndNew feeds the t, h and b tables, dsRetailEndNew feeds
     * the r table and dsOfficeEndNew feeds the o table.
     */
    private DataSet dsEndNew,dsRetailEndNew,dsOfficeEndNew;
    /**
     * Summary DataSets paired with the row sources; dsRetailSum goes both to the t table and to
     * the r table.
     */
    private DataSet dsSum,dsRetailSum,dsHospitalSum,dsBaseSum;
    /**
     * Starts at 0 and is passed unchanged to the t, h, b and r handlers; initialize reads it only
     * after getNewDataSet has run.
     */
    private int Month = 0;
    /**
     * Acts as the permission gate for the whole form: initialize builds tables only when this is
     * non-null after getNewDataSet.
     */
    private DynamicObject saleDailyPer = null;
    /**
     * Runs while the form is being set up, so the listeners that setMobTable registers are in
     * place before any table asks for columns or row data.
     */
    @Override
    public void initialize() {
        // Must come first, because the null check and every DataSet and Month read below depend on
        // what it assigns.
        getNewDataSet();
        // On a null gate no setMobTable call is made, so none of the five tables is given a data
        // handler and the user sees only the notification.
        if(saleDailyPer == null){
            getView().showErrorNotification("无销售日报查看权限，请检查权限配置");
        }else{
            // Each handler gets the result of its own copy() call instead of the shared field;
            // dsEndNew alone is copied three times here, once for each of the t, h and b tables.
            setMobTable( "yrpg_mobtable_t",new NewHospitalAndBaseDataHandler(dsEndNew.copy(),dsSum.copy(), dsRetailSum.copy(),Month) );
            setMobTable( "yrpg_mobtable_h",new NewHospitalDataHandler(dsEndNew.copy(),dsHospitalSum.copy(),Month) );
            setMobTable( "yrpg_mobtable_b",new NewBaseDataHandler(dsEndNew.copy(),dsBaseSum.copy(),Month) );
            // The retail table pairs the retail row source with the same retail summary that the t
            // table also receives.
            setMobTable( "yrpg_mobtable_r",new NewRetailDataHandler(dsRetailEndNew.copy(),dsRetailSum.copy(),Month) );
            // The office table is the only one built without a summary DataSet or Month.
            setMobTable( "yrpg_mobtable_o",new NewOfficeDataHandler(dsOfficeEndNew.copy()) );
        }
    }

    /**
     * Wires one table key to one handler. The handler is created once by the caller and then
     * reused for every data request that the table raises.
     */
    public void setMobTable(String tag,IMobTablePackageDataHandler mobTablePackageDataHandler) {
        // The cast requires the control under this key to be a MobTable; any other control type
        // makes it throw a ClassCastException.
        MobTable mobTable = (MobTable)this.getControl(tag);
        // Registers this form for column-creation events on the table; beforeCreateMobTableColumns
        // is the callback that receives them.
        mobTable.addBeforeCreateMobTableColumnsListener(this);
        // The lambda captures the handler passed in, so every package-data event on this table
        // gets that same handler instance.
        mobTable.addMobTablePackageDataHandlerListener(event -> event.setMobTablePackageDataHandler(mobTablePackageDataHandler));
    }

    /**
     * Called before a table's columns are created. It reads the column list but neither keeps it
     * nor changes it, so columns stay exactly as the event supplies them.
     */
    public void beforeCreateMobTableColumns(BeforeCreateMobTableColumnsEvent event) {
        // The returned list is discarded.
        event.getMobTableColumns();
    }


    /**
     * 医院+基药
     */
    class HospitalAndBaseDataHandler extends MobTablePackageDataHandler{
        /**
         * Turns every yrpg_entry_hosandbase row of the loaded objects into one table row, using
         * the t-suffixed fields. It then returns the rows together with the format info from
         * getFmtInfo. An empty array or empty entries give an empty row list.
         */
        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            // Supplies the template for each row that is built, so the value keys set below must
            // match the column keys of the table.
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
            // Field list passed to getDynamicObject. Each value read below comes from this list,
            // so a field added to a row must be added here too.
            final String selectField = "yrpg_entry_hosandbase.id,"+
                    "yrpg_entry_hosandbase.yrpg_org,"+
                    "yrpg_entry_hosandbase.yrpg_monthindex_t,"+
                    "yrpg_entry_hosandbase.yrpg_amount_t_kp,"+
                    "yrpg_entry_hosandbase.yrpg_rate_t_kp,"+
                    "yrpg_entry_hosandbase.yrpg_compare_t_y_kp,"+
                    "yrpg_entry_hosandbase.yrpg_compare_t_lm_kp,"+
                    "yrpg_entry_hosandbase.yrpg_accrate_t_kp,"+
                    "yrpg_entry_hosandbase.yrpg_amount_t_cx,"+
                    "yrpg_entry_hosandbase.yrpg_rate_t_cx,"+
                    "yrpg_entry_hosandbase.yrpg_compare_t_y_cx,"+
                    "yrpg_entry_hosandbase.yrpg_compare_t_lm_cx,"+
                    "yrpg_entry_hosandbase.yrpg_accrate_t_cx,"+
                    "yrpg_entry_hosandbase.yrpg_amount_t_kp_x,"+
                    "yrpg_entry_hosandbase.yrpg_compare_t_lm_kp_x,"+
                    "yrpg_entry_hosandbase.yrpg_amount_t_cx_x,"+
                    "yrpg_entry_hosandbase.yrpg_compare_t_lm_cx_x";
            // Every returned object is walked, and the rows of all their entries go into the one
            // list.
            DynamicObject[] objArray = getDynamicObject(selectField);
            Iterator<DynamicObject> iterator = Arrays.stream(objArray).iterator();
            while (iterator.hasNext()) {
                // The row position restarts at 0 for each loaded object and counts only that
                // object's entry rows. With one object holding three entry rows, the positions are
                // 0, 1 and 2.
                int index = 0;
                DynamicObject dynamicObject = iterator.next();
                // The entry key here must match the prefix used in selectField.
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("yrpg_entry_hosandbase");
                for (DynamicObject obj : entryentity) {
                    // Starts a row from the column template at the current position. The setValue
                    // calls below then overwrite the cells they name.
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    // The table cell is keyed yrpg_org_t while the source field is yrpg_org. The
                    // chained name lookup assumes every entry row has yrpg_org set.
                    mobTableRowData.setValue("yrpg_org_t", obj.getDynamicObject("yrpg_org").getString("name") );
                    // Month index and the first amount go into the row as raw BigDecimal; every
                    // later numeric cell passes through formatValue first.
                    mobTableRowData.setValue("yrpg_monthindex_t", obj.getBigDecimal("yrpg_monthindex_t") );
                    mobTableRowData.setValue("yrpg_amount_t_kp", obj.getBigDecimal("yrpg_amount_t_kp") );
                    mobTableRowData.setValue("yrpg_rate_t_kp", formatValue( obj.getBigDecimal("yrpg_rate_t_kp") ) );
                    mobTableRowData.setValue("yrpg_compare_t_y_kp", formatValue( obj.getBigDecimal("yrpg_compare_t_y_kp") ) );
                    mobTableRowData.setValue("yrpg_compare_t_lm_kp", formatValue( obj.getBigDecimal("yrpg_compare_t_lm_kp") ) );
                    mobTableRowData.setValue("yrpg_accrate_t_kp", formatValue( obj.getBigDecimal("yrpg_accrate_t_kp") ) );
                    mobTableRowData.setValue("yrpg_amount_t_cx", formatValue( obj.getBigDecimal("yrpg_amount_t_cx") ) );
                    mobTableRowData.setValue("yrpg_rate_t_cx", formatValue( obj.getBigDecimal("yrpg_rate_t_cx") ) );
                    mobTableRowData.setValue("yrpg_compare_t_y_cx", formatValue( obj.getBigDecimal("yrpg_compare_t_y_cx") ) );
                    mobTableRowData.setValue("yrpg_compare_t_lm_cx", formatValue( obj.getBigDecimal("yrpg_compare_t_lm_cx") ) );
                    mobTableRowData.setValue("yrpg_accrate_t_cx", formatValue( obj.getBigDecimal("yrpg_accrate_t_cx") ) );
                    mobTableRowData.setValue("yrpg_amount_t_kp_x", formatValue( obj.getBigDecimal("yrpg_amount_t_kp_x") ) );
                    mobTableRowData.setValue("yrpg_compare_t_lm_kp_x", formatValue( obj.getBigDecimal("yrpg_compare_t_lm_kp_x") ) );
                    mobTableRowData.setValue("yrpg_amount_t_cx_x", formatValue( obj.getBigDecimal("yrpg_amount_t_cx_x") ) );
                    mobTableRowData.setValue("yrpg_compare_t_lm_cx_x", formatValue( obj.getBigDecimal("yrpg_compare_t_lm_cx_x") ) );
                    // Rows are added in entry order, and index moves forward only after a row has
                    // been added.
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }
            // Holds every row from every object in one list.
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            // Formatting comes from the call arguments and not from the rows, so it is the same
            // for every row.
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            return mobTableHandleResult;
        }
    }

    /**
     * 医院数据
      */
    class HospitalDataHandler extends MobTablePackageDataHandler{
        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            // Same flow as the t handler but with h-suffixed fields; the column template here must
            // use h keys.
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
            // Same entry key as the t handler, so both read the same entry rows and differ only in
            // which columns they pick.
            final String selectField = "yrpg_entry_hosandbase.id,"+
                    "yrpg_entry_hosandbase.yrpg_org,"+
                    "yrpg_entry_hosandbase.yrpg_monthindex_h,"+
                    "yrpg_entry_hosandbase.yrpg_amount_h_kp,"+
                    "yrpg_entry_hosandbase.yrpg_rate_h_kp,"+
                    "yrpg_entry_hosandbase.yrpg_compare_h_y_kp,"+
                    "yrpg_entry_hosandbase.yrpg_compare_h_lm_kp,"+
                    "yrpg_entry_hosandbase.yrpg_accrate_h_kp,"+
                    "yrpg_entry_hosandbase.yrpg_amount_h_cx,"+
                    "yrpg_entry_hosandbase.yrpg_rate_h_cx,"+
                    "yrpg_entry_hosandbase.yrpg_compare_h_y_cx,"+
                    "yrpg_entry_hosandbase.yrpg_compare_h_lm_cx,"+
                    "yrpg_entry_hosandbase.yrpg_accrate_h_cx,"+
                    "yrpg_entry_hosandbase.yrpg_amount_h_kp_x,"+
                    "yrpg_entry_hosandbase.yrpg_compare_h_lm_kp_x,"+
                    "yrpg_entry_hosandbase.yrpg_amount_h_cx_x,"+
                    "yrpg_entry_hosandbase.yrpg_compare_h_lm_cx_x";
            DynamicObject[] objArray = getDynamicObject(selectField);
            Iterator<DynamicObject> iterator = Arrays.stream(objArray).iterator();
            while (iterator.hasNext()) {
                // Restarts at 0 for each loaded object, as in the t handler.
                int index = 0;
                DynamicObject dynamicObject = iterator.next();
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("yrpg_entry_hosandbase");
                for (DynamicObject obj : entryentity) {
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    // The table key yrpg_org_h differs from the source field yrpg_org, and each
                    // entry row must have yrpg_org set.
                    mobTableRowData.setValue("yrpg_org_h", obj.getDynamicObject("yrpg_org").getString("name") );
                    mobTableRowData.setValue("yrpg_monthindex_h", obj.getBigDecimal("yrpg_monthindex_h") );
                    // As in the t handler, only the month index and the first amount skip
                    // formatValue.
                    mobTableRowData.setValue("yrpg_amount_h_kp", obj.getBigDecimal("yrpg_amount_h_kp"));
                    mobTableRowData.setValue("yrpg_rate_h_kp", formatValue( obj.getBigDecimal("yrpg_rate_h_kp") ) );
                    mobTableRowData.setValue("yrpg_compare_h_y_kp", formatValue( obj.getBigDecimal("yrpg_compare_h_y_kp") ) );
                    mobTableRowData.setValue("yrpg_compare_h_lm_kp", formatValue( obj.getBigDecimal("yrpg_compare_h_lm_kp") ) );
                    mobTableRowData.setValue("yrpg_accrate_h_kp", formatValue( obj.getBigDecimal("yrpg_accrate_h_kp") ) );
                    mobTableRowData.setValue("yrpg_amount_h_cx", formatValue( obj.getBigDecimal("yrpg_amount_h_cx") ) );
                    mobTableRowData.setValue("yrpg_rate_h_cx", formatValue( obj.getBigDecimal("yrpg_rate_h_cx") ) );
                    mobTableRowData.setValue("yrpg_compare_h_y_cx", formatValue( obj.getBigDecimal("yrpg_compare_h_y_cx") ) );
                    mobTableRowData.setValue("yrpg_compare_h_lm_cx", formatValue( obj.getBigDecimal("yrpg_compare_h_lm_cx") ) );
                    mobTableRowData.setValue("yrpg_accrate_h_cx", formatValue( obj.getBigDecimal("yrpg_accrate_h_cx") ) );
                    mobTableRowData.setValue("yrpg_amount_h_kp_x", formatValue( obj.getBigDecimal("yrpg_amount_h_kp_x") ) );
                    mobTableRowData.setValue("yrpg_compare_h_lm_kp_x", formatValue( obj.getBigDecimal("yrpg_compare_h_lm_kp_x") ) );
                    mobTableRowData.setValue("yrpg_amount_h_cx_x", formatValue( obj.getBigDecimal("yrpg_amount_h_cx_x") ) );
                    mobTableRowData.setValue("yrpg_compare_h_lm_cx_x", formatValue( obj.getBigDecimal("yrpg_compare_h_lm_cx_x") ) );
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            // Format info is taken from this call's arguments, as in the other handlers.
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            return mobTableHandleResult;
        }
    }

    /**
     * 基药数据
     */
    class BaseDataHandler extends MobTablePackageDataHandler{
        @Override
        public MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args) {
            // Same flow with b-suffixed fields; the template columns must carry the b keys set
            // below.
            List<MobTableColumn> mobTableColumns = args.getMobTableColumns();
            MobTableHandleResult mobTableHandleResult = new MobTableHandleResult();
            List<MobTableRowData> mobTableRowDataList = new ArrayList<>();
            // Reads the same entry as the t and h handlers and picks the b columns.
            final String selectField = "yrpg_entry_hosandbase.id,"+
                    "yrpg_entry_hosandbase.yrpg_org,"+
                    "yrpg_entry_hosandbase.yrpg_monthindex_b,"+
                    "yrpg_entry_hosandbase.yrpg_amount_b_kp,"+
                    "yrpg_entry_hosandbase.yrpg_rate_b_kp,"+
                    "yrpg_entry_hosandbase.yrpg_compare_b_y_kp,"+
                    "yrpg_entry_hosandbase.yrpg_compare_b_lm_kp,"+
                    "yrpg_entry_hosandbase.yrpg_accrate_b_kp,"+
                    "yrpg_entry_hosandbase.yrpg_amount_b_cx,"+
                    "yrpg_entry_hosandbase.yrpg_rate_b_cx,"+
                    "yrpg_entry_hosandbase.yrpg_compare_b_y_cx,"+
                    "yrpg_entry_hosandbase.yrpg_compare_b_lm_cx,"+
                    "yrpg_entry_hosandbase.yrpg_accrate_b_cx,"+
                    "yrpg_entry_hosandbase.yrpg_amount_b_kp_x,"+
                    "yrpg_entry_hosandbase.yrpg_compare_b_lm_kp_x,"+
                    "yrpg_entry_hosandbase.yrpg_amount_b_cx_x,"+
                    "yrpg_entry_hosandbase.yrpg_compare_b_lm_cx_x";
            DynamicObject[] objArray = getDynamicObject(selectField);
            Iterator<DynamicObject> iterator = Arrays.stream(objArray).iterator();
            while (iterator.hasNext()) {
                // The row position restarts for each loaded object.
                int index = 0;
                DynamicObject dynamicObject = iterator.next();
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("yrpg_entry_hosandbase");
                for (DynamicObject obj : entryentity) {
                    MobTableRowData mobTableRowData = MobTableRowBuilder.buildTemplateRowData(index, mobTableColumns);
                    // The table key is yrpg_org_b; the same yrpg_org precondition applies as in
                    // the other handlers.
                    mobTableRowData.setValue("yrpg_org_b", obj.getDynamicObject("yrpg_org").getString("name") );
                    mobTableRowData.setValue("yrpg_monthindex_b", obj.getBigDecimal("yrpg_monthindex_b") );
                    // The month index and the first amount stay raw BigDecimal; the remaining
                    // cells are formatted.
                    mobTableRowData.setValue("yrpg_amount_b_kp", obj.getBigDecimal("yrpg_amount_b_kp"));
                    mobTableRowData.setValue("yrpg_rate_b_kp", formatValue( obj.getBigDecimal("yrpg_rate_b_kp") ) );
                    mobTableRowData.setValue("yrpg_compare_b_y_kp", formatValue( obj.getBigDecimal("yrpg_compare_b_y_kp") ) );
                    mobTableRowData.setValue("yrpg_compare_b_lm_kp", formatValue( obj.getBigDecimal("yrpg_compare_b_lm_kp") ) );
                    mobTableRowData.setValue("yrpg_accrate_b_kp", formatValue( obj.getBigDecimal("yrpg_accrate_b_kp") ) );
                    mobTableRowData.setValue("yrpg_amount_b_cx", formatValue( obj.getBigDecimal("yrpg_amount_b_cx") ) );
                    mobTableRowData.setValue("yrpg_rate_b_cx", formatValue( obj.getBigDecimal("yrpg_rate_b_cx") ) );
                    mobTableRowData.setValue("yrpg_compare_b_y_cx", formatValue( obj.getBigDecimal("yrpg_compare_b_y_cx") ) );
                    mobTableRowData.setValue("yrpg_compare_b_lm_cx", formatValue( obj.getBigDecimal("yrpg_compare_b_lm_cx") ) );
                    mobTableRowData.setValue("yrpg_accrate_b_cx", formatValue( obj.getBigDecimal("yrpg_accrate_b_cx") ) );
                    mobTableRowData.setValue("yrpg_amount_b_kp_x", formatValue( obj.getBigDecimal("yrpg_amount_b_kp_x") ) );
                    mobTableRowData.setValue("yrpg_compare_b_lm_kp_x", formatValue( obj.getBigDecimal("yrpg_compare_b_lm_kp_x") ) );
                    mobTableRowData.setValue("yrpg_amount_b_cx_x", formatValue( obj.getBigDecimal("yrpg_amount_b_cx_x") ) );
                    mobTableRowData.setValue("yrpg_compare_b_lm_cx_x", formatValue( obj.getBigDecimal("yrpg_compare_b_lm_cx_x") ) );
                    mobTableRowDataList.add(mobTableRowData);
                    index++;
                }
            }
            mobTableHandleResult.setMobTableRowDataList(mobTableRowDataList);
            mobTableHandleResult.setFmtInfo(getFmtInfo(args));
            // Returns all entry rows of all objects, each bearing the format info taken from args.
            return mobTableHandleResult;
        }
    }


}
