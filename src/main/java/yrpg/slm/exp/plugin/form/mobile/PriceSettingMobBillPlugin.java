/*
 * Mobile bill plugin that copies each row of the bill's entry into a card entry as display text,
 * so that a phone screen can show it. Each source row gets one new card row holding the temporary
 * number, the product's number, name and spec, the sales force and salesman names, the collection
 * mark and three prices to two decimals. After the loop the detail tab title shows the number of
 * rows, and clicks on the basic panel are watched.
 */
package yrpg.slm.exp.plugin.form.mobile;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;

public class PriceSettingMobBillPlugin extends AbstractMobBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here is what lets click below receive events from the basic panel.
        addClickListeners("yrpg_basicpanelap");
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");

        //获取卡片分录
        CardEntry cardEntry = (CardEntry)this.getView().getControl("yrpg_mobentry");

        // Row count for the tab label, so 3 entry rows give the title 明细(3).
        int size = entryentity.size();
        for(DynamicObject entry:entryentity){
            // Rows are appended to the card entry and existing card rows are not removed first.
            // The returned index aims each setValue below at the new row.
            int mobentryindex = getModel().createNewEntryRow("yrpg_mobentry");

            //临编号
            String tempnumber = entry.getString("yrpg_tempnumber");
            getModel().setValue("yrpg_textfield",tempnumber,mobentryindex);

            //商品
            DynamicObject accountingcode = entry.getDynamicObject("yrpg_accountingcode");
            // A row with no product leaves card fields 1 to 3 empty, and the same holds for a
            // missing sales force or salesman.
            if(accountingcode != null){
                String accountingcodenumber = accountingcode.getString("number");
                String accountingcodename = accountingcode.getString("name");
                String goodsspecs = accountingcode.getString("yrpg_spec");

                getModel().setValue("yrpg_textfield1",accountingcodenumber,mobentryindex);
                getModel().setValue("yrpg_textfield2",accountingcodename,mobentryindex);
                getModel().setValue("yrpg_textfield3",goodsspecs,mobentryindex);
            }

            DynamicObject saleforce = entry.getDynamicObject("yrpg_saleforce");
            if(saleforce != null){
                getModel().setValue("yrpg_textfield4",saleforce.getString("name"),mobentryindex);
            }

            DynamicObject salesman = entry.getDynamicObject("yrpg_salesman");
            if(salesman != null){
                getModel().setValue("yrpg_textfield5",salesman.getString("name"),mobentryindex);
            }
            String collecmark = entry.getString("yrpg_collecmark");
            getModel().setValue("yrpg_textfield6",collecmark,mobentryindex);

            //基准价
            BigDecimal price = entry.getBigDecimal("yrpg_price");
            // %.2f rounds half up, so a price of 12.345 shows as 12.35, and a null price shows as
            // the text null.
            getModel().setValue("yrpg_textfield7", String.format("%.2f", price),mobentryindex);

            //出厂价
            BigDecimal exprate = entry.getBigDecimal("yrpg_exprate");
            getModel().setValue("yrpg_textfield8", String.format("%.2f", exprate),mobentryindex);

            //省公司价
            BigDecimal provincerate = entry.getBigDecimal("yrpg_provincerate");
            getModel().setValue("yrpg_textfield9", String.format("%.2f", provincerate),mobentryindex);

        }

        // The tab title is set after the loop from the size read before it.
        TabPage tabpage = (TabPage)this.getView().getControl("yrpg_tabpageap");
        tabpage.setMessage("明细("+String.valueOf(size)+")");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // StringUtils.equals also matches when the key is null, and only the basic panel key leads
        // to the panel lookup.
        if (StringUtils.equals("yrpg_basicpanelap", source.getKey())) {
            Container flexPanel = this.getView().getControl("yrpg_basicpanelap");
            flexPanel.getCollapseFields();
        }
    }
}
