/*
 * Acts as a BOTP conversion plugin driven by yrpg_apportionment rules whose source and destination
 * document numbers match this conversion's source and target entities. Before the source query
 * runs, afterBuildQueryParemeter adds each rule's source field to that query. afterConvert depends
 * on this, because it reads those fields from the converted source row through getFldProperties.
 * It then rebuilds each target bill's yrpg_expenseitemdetail entry with one row per distinct
 * expense item, setting each destination field to the source value times the proportion divided by
 * 100.
 */
package yrpg.slm.exp.plugin.other;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

public class CostItemAllocationConvertPlugin extends AbstractConvertPlugIn implements Plugin {

    private void getContext() {
        getSrcMainType();
        //获取目标单据实体标识
        getTgtMainType();
        //获取转换规则
        getRule();
        //获取下推，选单下推操作标记
        getOpType();
    }

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // Rules are matched by both entity numbers at once; the two filters are combined with AND.
        String srcEntityNumber = getSrcMainType().getName();
        String targetEntityNumber = getTgtMainType().getName();
        QFilter srcQfilter = new QFilter("yrpg_sourcedocument.number", "=", srcEntityNumber);
        QFilter targetQfilter = new QFilter("yrpg_destinationdocuments.number", "=", targetEntityNumber);
        QFilter andFilter = srcQfilter.and(targetQfilter);

        // Both DataSets are closed by try-with-resources. Grouping on the source field means each
        // field is added once, even when several rule entries share it.
        try (DataSet apportionmentDataSet = QueryServiceHelper.queryDataSet(this.getClass().toString(), "yrpg_apportionment", "yrpg_entryentity.yrpg_sourcefield yrpg_sourcefield", new QFilter[]{andFilter}, null);
             DataSet sourceItem = apportionmentDataSet.copy().groupBy(new String[]{"yrpg_sourcefield"}).finish()) {

        for (Row item : sourceItem) {
            String sourceField = item.getString("yrpg_sourcefield");
            e.addSrcField(sourceField);
        }
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        String srcEntityNumber = getSrcMainType().getName();
        String targetEntityNumber = getTgtMainType().getName();
        QFilter srcQfilter = new QFilter("yrpg_sourcedocument.number", "=", srcEntityNumber);
        QFilter targetQfilter = new QFilter("yrpg_destinationdocuments.number", "=", targetEntityNumber);
        QFilter andFilter = srcQfilter.and(targetQfilter);

        // All rule entry columns are queried here. The grouped copy supplies the distinct expense
        // item ids, and the full set is filtered per item further down.
        try (DataSet apportionmentDataSet = QueryServiceHelper.queryDataSet(this.getClass().toString(), "yrpg_apportionment", "yrpg_entryentity.yrpg_expense_item yrpg_expense_item,yrpg_entryentity.yrpg_sourcefield yrpg_sourcefield,yrpg_entryentity.yrpg_destinationfield yrpg_destinationfield,yrpg_entryentity.yrpg_proportionfield yrpg_proportionfield,yrpg_entryentity.yrpg_proportion yrpg_proportion", new QFilter[]{andFilter}, null);
             DataSet expenseItem = apportionmentDataSet.copy().groupBy(new String[]{"yrpg_expense_item"}).finish()) {

        // Caches loaded expense item objects by id string, so each item is loaded only once per
        // conversion.
        Map<String, DynamicObject> expenseItemMap = new HashMap<String, DynamicObject>();

        // Each pass iterates a copy, which keeps expenseItem available for the per-bill loops
        // below.
        for (Row item : expenseItem.copy()) {
            String itemId = item.getString("yrpg_expense_item");
            if (expenseItemMap.containsKey(itemId)) {
                continue;
            }
            DynamicObject expenseItemObject = getExpenseItem(itemId);
            expenseItemMap.put(itemId, expenseItemObject);
        }

        ExtendedDataEntity[] entryEntities = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity entryEntity : entryEntities) {
            // Only the first converted source row supplies values. Its field values are read
            // through the properties that afterBuildQueryParemeter added.
            List<DynamicObject> srcRows = (List<DynamicObject>) entryEntity.getValue("ConvertSource");
            DynamicObject srcRow = srcRows.get(0);
            DynamicObjectCollection rows = (DynamicObjectCollection) entryEntity.getValue("yrpg_expenseitemdetail");
            // Existing entry rows are discarded, so the entry ends up holding only the rows built
            // below.
            rows.clear();
            for (Row item : expenseItem.copy()) {
                String itemId = item.getString("yrpg_expense_item");
                // The where clause is built by concatenating the item id, so it picks out exactly
                // the rule entries of this expense item.
                try (DataSet filterData = apportionmentDataSet.copy().where("yrpg_expense_item = " + itemId)) {

                DynamicObjectType dynamicObjectType = rows.getDynamicObjectType();
                DynamicObject row = new DynamicObject(dynamicObjectType);

                row.set("yrpg_expense_item", expenseItemMap.get(itemId));

                for (Row filter : filterData) {
                    String sourceField = filter.getString("yrpg_sourcefield");
                    String destinationField = filter.getString("yrpg_destinationfield");
                    String proportionField = filter.getString("yrpg_proportionfield");
                    BigDecimal proportion = filter.getBigDecimal("yrpg_proportion");
                    // When the source value is null, this rule entry sets nothing, and the row
                    // keeps only its expense item plus whatever the other entries set.
                    if (((DynamicProperty) e.getFldProperties().get(sourceField)).getValue(srcRow) != null) {
                        BigDecimal source = (BigDecimal) ((DynamicProperty) e.getFldProperties().get(sourceField)).getValue(srcRow);
                        // For example, a source value of 2000 with proportion 30 gives 2000 × 30 /
                        // 100 = 600. Dividing by 100 always terminates, so the divide needs no
                        // rounding mode. The cast requires the source field to hold a BigDecimal.
                        BigDecimal result = source.multiply(proportion).divide(BigDecimal.valueOf(100));
                        row.set(destinationField, result);
                        row.set(proportionField, proportion);
                    }
                }
                // Added once per expense item for every target bill, even when no source value was
                // found.
                rows.add(row);
                }
            }
        }
        }

    }

    private DynamicObject getExpenseItem(String itemId) {
        // The id string is used directly as the primary key for yrpg_aexpense_items.
        DynamicObject expenseItem = BusinessDataServiceHelper.loadSingle(itemId, "yrpg_aexpense_items");
        return expenseItem;
    }

}
