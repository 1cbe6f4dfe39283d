/*
 * Highlights missing required fields in the price-setting bill's entry grid when the user saves.
 * beforeDoOperation reacts only to the save operation. It walks every row of entryentity and reads
 * the price rank, sales force, accounting code and the amount and reference fields. For each field
 * the row's rank requires, it calls changeColor with red when the value is missing and white when
 * it is present. changeColor pushes one cell style to the grid per call, addressed by field key
 * and zero-based row. The checks only recolour cells; nothing here cancels the save.
 */
package yrpg.slm.exp.plugin.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.sdk.plugin.Plugin;

public class PricetSettingRejectBillPlugin extends AbstractBillPlugIn implements Plugin {
    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first; the extra listener routes clicks on yrpg_bar_reject to
        // itemClick, which only defers to the base class.
        super.registerListener(e);
        this.addItemClickListeners("yrpg_bar_reject");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        //获取操作标识
        String operateKey = source.getOperateKey();
        // Every other operation key passes through untouched. Each checked cell is coloured afresh
        // on every save, so a red field turns white once it is filled and saved again. Cells that
        // the row's current rank does not check keep whatever colour an earlier save left them.
        if ("save".equals(operateKey)) {
            //获取分录数据
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            //判断业务字段填写是否为空，空值标红
            for (DynamicObject entry : entryentity) {
                // seq is the row's one-based sequence, so seq - 1 is the grid row index passed to
                // changeColor; for example the third row, seq 3, is styled at row 2.
                int seq = entry.getInt("seq");
                DynamicObject pricerank = entry.getDynamicObject("yrpg_pricerank");
                // An entry with no price rank leaves priceranknumber null, so no rank branch
                // below applies to it.
                String priceranknumber = pricerank == null ? null : pricerank.getString("number");
                DynamicObject saleforce = entry.getDynamicObject("yrpg_saleforce");
                String saleforcenumber = "";
                // saleforcenumber ends up null when no sales force is chosen; later checks compare
                // it through "01".equals, which accepts a null argument.
                if (saleforce == null) {
                    saleforcenumber = null;
                } else {
                    saleforcenumber = saleforce.getString("number");
                }
                DynamicObject accountingcode = entry.getDynamicObject("yrpg_accountingcode");
                DynamicObject salesman = entry.getDynamicObject("yrpg_salesman");
                //价格等级 Z
                if ("Z".equals(priceranknumber)) {
                    if (accountingcode == null) {
                        changeColor("entryentity", "yrpg_accountingcode", "#fb2323", seq - 1);
                    } else {
                        changeColor("entryentity", "yrpg_accountingcode", "#ffffff", seq - 1);
                    }
                }
                //价格等级 Y
                if ("Y".equals(priceranknumber)) {
                    if (accountingcode == null) {
                        changeColor("entryentity", "yrpg_accountingcode", "#fb2323", seq - 1);
                    } else {
                        changeColor("entryentity", "yrpg_accountingcode", "#ffffff", seq - 1);
                    }
                    if (salesman == null) {
                        changeColor("entryentity", "yrpg_salesman", "#fb2323", seq - 1);
                    } else {
                        changeColor("entryentity", "yrpg_salesman", "#ffffff", seq - 1);
                    }
                }

                //金额为0视为未填写
                DynamicObject custome = entry.getDynamicObject("yrpg_custome");
                DynamicObject provinceorg = entry.getDynamicObject("yrpg_provinceorg");//省营销机构
                // A zero amount counts as missing. compareTo ignores scale, so 0, 0.00 and 0.0000
                // all compare equal to zero and map to null, while 0.01 keeps its value.
                BigDecimal price = entry.getBigDecimal("yrpg_price").compareTo(new BigDecimal(0)) == 0 ? null : entry.getBigDecimal("yrpg_price");
                BigDecimal appraisalcost = entry.getBigDecimal("yrpg_appraisalcost").compareTo(new BigDecimal(0)) == 0 ? null : entry.getBigDecimal("yrpg_appraisalcost");
                BigDecimal centralcost = entry.getBigDecimal("yrpg_centralcost").compareTo(new BigDecimal(0)) == 0 ? null : entry.getBigDecimal("yrpg_centralcost");
                BigDecimal onlinepricing = entry.getBigDecimal("yrpg_onlinepricing").compareTo(new BigDecimal(0)) == 0 ? null : entry.getBigDecimal("yrpg_onlinepricing");
                BigDecimal averprice = entry.getBigDecimal("yrpg_averprice").compareTo(new BigDecimal(0)) == 0 ? null : entry.getBigDecimal("yrpg_averprice");
                BigDecimal factoryprice = entry.getBigDecimal("yrpg_factoryprice").compareTo(new BigDecimal(0)) == 0 ? null : entry.getBigDecimal("yrpg_factoryprice");
                BigDecimal exprate = entry.getBigDecimal("yrpg_exprate").compareTo(new BigDecimal(0)) == 0 ? null : entry.getBigDecimal("yrpg_exprate");
                BigDecimal provincerate = entry.getBigDecimal("yrpg_provincerate").compareTo(new BigDecimal(0)) == 0 ? null : entry.getBigDecimal("yrpg_provincerate");//省营销系数
                BigDecimal businessrate = entry.getBigDecimal("yrpg_businessrate").compareTo(new BigDecimal(0)) == 0 ? null : entry.getBigDecimal("yrpg_businessrate");//经营部系数
                BigDecimal additionalrate = entry.getBigDecimal("yrpg_additionalrate").compareTo(new BigDecimal(0)) == 0 ? null : entry.getBigDecimal("yrpg_additionalrate");//附加系数
                BigDecimal managerate = entry.getBigDecimal("yrpg_managerate").compareTo(new BigDecimal(0)) == 0 ? null : entry.getBigDecimal("yrpg_managerate");//管理部系数
                BigDecimal enterpriserate = entry.getBigDecimal("yrpg_enterpriserate").compareTo(new BigDecimal(0)) == 0 ? null : entry.getBigDecimal("yrpg_enterpriserate");//企业系数
                // An empty collection mark is treated as missing, matching the zero rule for
                // amounts.
                String collecmark = "".equals(entry.getString("yrpg_collecmark")) ? null : entry.getString("yrpg_collecmark");

                //价格等级 Z，销售力量编码为01
                if ("Z".equals(priceranknumber) && "01".equals(saleforcenumber) && accountingcode != null) {
                    if (collecmark == null) {
                        changeColor("entryentity", "yrpg_collecmark", "#fb2323", seq - 1);
                    } else {
                        changeColor("entryentity", "yrpg_collecmark", "#ffffff", seq - 1);
                    }
                    if (price == null) {
                        changeColor("entryentity", "yrpg_price", "#fb2323", seq - 1);
                    } else {
                        changeColor("entryentity", "yrpg_price", "#ffffff", seq - 1);
                    }
                    if (businessrate == null) {
                        changeColor("entryentity", "yrpg_businessrate", "#fb2323", seq - 1);
                    } else {
                        changeColor("entryentity", "yrpg_businessrate", "#ffffff", seq - 1);
                    }
                    if (additionalrate == null) {
                        changeColor("entryentity", "yrpg_additionalrate", "#fb2323", seq - 1);
                    } else {
                        changeColor("entryentity", "yrpg_additionalrate", "#ffffff", seq - 1);
                    }
                    if (managerate == null) {
                        changeColor("entryentity", "yrpg_managerate", "#fb2323", seq - 1);
                    } else {
                        changeColor("entryentity", "yrpg_managerate", "#ffffff", seq - 1);
                    }
                    if (enterpriserate == null) {
                        changeColor("entryentity", "yrpg_enterpriserate", "#fb2323", seq - 1);
                    } else {
                        changeColor("entryentity", "yrpg_enterpriserate", "#ffffff", seq - 1);
                    }
                }
                //价格等级 Z，销售力量编码非01
                else if ("Z".equals(priceranknumber) && !"01".equals(saleforcenumber) && accountingcode != null) {
                    if (collecmark == null) {
                        changeColor("entryentity", "yrpg_collecmark", "#fb2323", seq - 1);
                    } else {
                        changeColor("entryentity", "yrpg_collecmark", "#ffffff", seq - 1);
                    }
                    if (price == null) {
                        changeColor("entryentity", "yrpg_price", "#fb2323", seq - 1);
                    } else {
                        changeColor("entryentity", "yrpg_price", "#ffffff", seq - 1);
                    }
                    if (additionalrate == null) {
                        changeColor("entryentity", "yrpg_additionalrate", "#fb2323", seq - 1);
                    } else {
                        changeColor("entryentity", "yrpg_additionalrate", "#ffffff", seq - 1);
                    }
                    if (managerate == null) {
                        changeColor("entryentity", "yrpg_managerate", "#fb2323", seq - 1);
                    } else {
                        changeColor("entryentity", "yrpg_managerate", "#ffffff", seq - 1);
                    }
                    if (enterpriserate == null) {
                        changeColor("entryentity", "yrpg_enterpriserate", "#fb2323", seq - 1);
                    } else {
                        changeColor("entryentity", "yrpg_enterpriserate", "#ffffff", seq - 1);
                    }
                }
                //价格等级 S，无核算编码
                else if ("S".equals(priceranknumber) && saleforce != null && accountingcode == null) {
                    if (provincerate == null) {
                        changeColor("entryentity", "yrpg_provincerate", "#fb2323", seq - 1);
                    } else {
                        changeColor("entryentity", "yrpg_provincerate", "#ffffff", seq - 1);
                    }
                    if (provinceorg == null) {
                        changeColor("entryentity", "yrpg_provinceorg", "#fb2323", seq - 1);
                    } else {
                        changeColor("entryentity", "yrpg_provinceorg", "#ffffff", seq - 1);
                    }
                }
                //价格等级 S，有核算编码
                else if ("S".equals(priceranknumber) && saleforce != null && accountingcode != null) {
                    if (collecmark == null) {
                        changeColor("entryentity", "yrpg_collecmark", "#fb2323", seq - 1);
                    } else {
                        changeColor("entryentity", "yrpg_collecmark", "#ffffff", seq - 1);
                    }
                    if (provinceorg == null) {
                        changeColor("entryentity", "yrpg_provinceorg", "#fb2323", seq - 1);
                    } else {
                        changeColor("entryentity", "yrpg_provinceorg", "#ffffff", seq - 1);
                    }
                    if (price == null) {
                        changeColor("entryentity", "yrpg_price", "#fb2323", seq - 1);
                    } else {
                        changeColor("entryentity", "yrpg_price", "#ffffff", seq - 1);
                    }
                    if (provincerate == null) {
                        changeColor("entryentity", "yrpg_provincerate", "#fb2323", seq - 1);
                    } else {
                        changeColor("entryentity", "yrpg_provincerate", "#ffffff", seq - 1);
                    }
                }
                //价格等级 Y，有核算编码
                else if ("Y".equals(priceranknumber) && saleforce != null && accountingcode != null) {
                    if (collecmark == null) {
                        changeColor("entryentity", "yrpg_collecmark", "#fb2323", seq - 1);
                    } else {
                        changeColor("entryentity", "yrpg_collecmark", "#ffffff", seq - 1);
                    }
                    if (provinceorg == null) {
                        changeColor("entryentity", "yrpg_provinceorg", "#fb2323", seq - 1);
                    } else {
                        changeColor("entryentity", "yrpg_provinceorg", "#ffffff", seq - 1);
                    }
                    if (price == null) {
                        changeColor("entryentity", "yrpg_price", "#fb2323", seq - 1);
                    } else {
                        changeColor("entryentity", "yrpg_price", "#ffffff", seq - 1);
                    }
                    if (provincerate == null) {
                        changeColor("entryentity", "yrpg_provincerate", "#fb2323", seq - 1);
                    } else {
                        changeColor("entryentity", "yrpg_provincerate", "#ffffff", seq - 1);
                    }
                    if (custome == null) {
                        changeColor("entryentity", "yrpg_custome", "#fb2323", seq - 1);
                    } else {
                        changeColor("entryentity", "yrpg_custome", "#ffffff", seq - 1);
                    }
                }
            }
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * Returns a copy of oldDyn built by CloneUtils, the same way the list plugin derives a
     * rejected bill from its source.
     */
    private DynamicObject saveNewPrice(DynamicObject oldDyn) {
        //克隆动态对象
        CloneUtils cloneUtils = new CloneUtils(true, true);
        DynamicObject newDyn = (DynamicObject) cloneUtils.clone(oldDyn);
        return newDyn;
    }

    /**
     * Styles exactly one cell. color is a hex string, #fb2323 for missing or #ffffff for filled;
     * field is the entry field key and rowIndex the zero-based row. Each call builds a fresh
     * one-element list, so a row with six checked fields makes six separate setCellStyle calls.
     */
    private void changeColor(String entryKey, String field, String color, int rowIndex) {
        // entryKey doubles as the control key, so the grid control must share the entry's key,
        // which is entryentity in every call here.
        AbstractGrid grid = this.getView().getControl(entryKey);
        ArrayList<CellStyle> csList = new ArrayList<>();
        CellStyle cs = new CellStyle();
        cs.setBackColor(color);
        cs.setFieldKey(field);
        cs.setRow(rowIndex);
        csList.add(cs);
        grid.setCellStyle(csList);
    }
}
