/*
 * Fills in a rebate coefficient on the selected price-setting bills when the list's submit
 * operation fires. beforeItemClick catches the submit key and calls setCoefficient. setCoefficient
 * loads the selected bills with their entry rows and keeps only audit type A bills and status D
 * rows that pass the product, price-rank and sales-force checks. For each such row it queries
 * rebate agreements of the current year that match the row's accounting code, province org and
 * customer, and writes the first coefficient found in the allowed range to the row. At the end
 * every loaded bill is saved in one call.
 */
package yrpg.slm.exp.plugin.form;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class PricetSettingsSubmitWriteBackListPlugin extends AbstractListPlugin implements Plugin {


    public static final Log Logger = LogFactory.getLog(PricetSettingsSubmitWriteBackListPlugin.class);

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The branch is chosen by the operation key, not the control key, so any item bound to the
        // submit operation triggers the write-back.
        String itemKey = evt.getOperationKey();
        Logger.info("按钮被点击：" + itemKey);

        if ("submit".equals(itemKey)) {
            try {
                Logger.info("开始反写返利系数......");
                setCoefficient();
            } catch (ParseException ex) {
                // A ParseException can only come from parsing the two year-boundary strings; it is
                // rethrown unchecked so the click handling aborts.
                throw new RuntimeException(ex);
            }
        }
    }

    private void setCoefficient() throws ParseException {
        /** 获取选中的数据 **/
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // The bill numbers of the selected list rows become the in-list for the load below; an
        // empty selection gives an empty in-list.
        List<String> billNoList = new ArrayList<>();
        for (ListSelectedRow selectedRow : selectedRows) {
            String billNo = selectedRow.getBillNo();
            billNoList.add(billNo);
        }
        Logger.info("查询选中的价套申请数据....");
        // Every entry field that is read or written below is named in this field list, so a field
        // used later must be added here too.
        DynamicObject[] priceSettingCollection = BusinessDataServiceHelper.load("yrpg_exp_pricetsettings",
                "id, yrpg_audittype, entryentity, entryentity.yrpg_pricestatus, " +
                        "entryentity.yrpg_accountingcode, entryentity.yrpg_pricerank, entryentity.yrpg_saleforce, " +
                        "entryentity.yrpg_provinceorg, entryentity.yrpg_custome, " +
                        "entryentity.yrpg_coefficient", new QFilter[]{new QFilter("billno", "in", billNoList)});

        Logger.info("查询到" + priceSettingCollection.length + "条价套申请数据。");
        for (DynamicObject priceSetting : priceSettingCollection) {
            String auditType = priceSetting.getString("yrpg_audittype");
            // A bill with any other audit type is left unchanged but is still part of the save at
            // the end.
            if (!"A".equals(auditType)) {
                continue;
            }

            // The window is built from the server's current year, so for year Y the agreement year
            // must lie between Y-01-01 and Y-12-31, both ends inclusive.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy");
            String year = simpleDateFormat.format(TimeServiceHelper.now());
            String firstDay = year + "-01-01";
            String lastDay = year + "-12-31";
            SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");

            // 协议年度在当年范围内
            QFilter filter = new QFilter("rm_agreement_year", ">=", dayFormat.parse(firstDay))
                    .and( new QFilter("rm_agreement_year", "<=", dayFormat.parse(lastDay)))
                    .and( new QFilter("yrpg_sales_team.number", "=", "01"))
                    .and( new QFilter("billstatus", "=", "C"))
                    .and( new QFilter("rm_terminate_tag", "=", false))
                    .and( new QFilter("rm_rc_policyrecord_dtl.yrpg_rebate_expense.number", "=", "1104"));
            // The year filter above is shared by every entry row of this bill; only the per-row
            // match filter built below changes.
            DynamicObjectCollection entryEntityCollection = priceSetting.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryRow : entryEntityCollection) {
                String priceStatus = entryRow.getString("yrpg_pricestatus");
                // 只处理价格状态为 D 的分录行
                if (!"D".equals(priceStatus)) {
                    continue;
                }

                // 按会计编码、省区公司、客户匹配【返利协议】
                DynamicObject accountingCode = entryRow.getDynamicObject("yrpg_accountingcode");
                DynamicObject priceRank = entryRow.getDynamicObject("yrpg_pricerank");
                DynamicObject saleForce = entryRow.getDynamicObject("yrpg_saleforce");
                DynamicObject provinceOrg = entryRow.getDynamicObject("yrpg_provinceorg");
                DynamicObject custome = entryRow.getDynamicObject("yrpg_custome");

                // A row that lacks any of these five references cannot be matched, so it keeps its
                // current coefficient.
                if (accountingCode == null || priceRank == null || saleForce == null || provinceOrg == null || custome == null ) {
                    continue;
                }

                // This is a substring test against the fixed product text in the accounting code's
                // name; any other product is skipped.
                String productName = accountingCode.getString("name");
                if (!productName.contains("地佐辛")) {
                    continue;
                }

                String priceRankNumber = priceRank.getString("number");
                String saleForceNumber = saleForce.getString("number");
                // Both conditions must hold, price rank number Y and sales force number 01; if
                // either fails, the row is skipped.
                if (!("Y".equals(priceRankNumber) && "01".equals(saleForceNumber))) {
                    continue;
                }
                String accountingCodeNumber = accountingCode.getString("number");
                String provinceOrgNumber = provinceOrg.getString("number");
                String customeNumber = custome.getString("number");

                // Per-row match: the agreement detail's material trade code equals the accounting
                // code number, the agreement org equals the province org, and the client equals
                // the customer. It is passed together with the year filter, and both must hold.
                QFilter matchFilter = new QFilter("rm_rc_policyrecord_dtl.rm_material.trade_code", "=", accountingCodeNumber)
                        .and( new QFilter("org.number", "=", provinceOrgNumber))
                        .and( new QFilter("rm_client.number", "=", customeNumber));
                QFilter[] agreementFilters = new QFilter[]{filter, matchFilter};

                // 返利协议
                Logger.info("查询返利协议......");
                 // The coefficient comes from the nested policy detail and is aliased as
                 // coefficient, so one agreement can give several rows.
                 DataSet agreementSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "rm_rc_agreement",
                        "id, rm_rc_policyrecord_dtl, rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl, rm_rc_policyrecord_dtl.rm_rc_policy_dtl_dtl.rm_rc_coefficient as coefficient",
                        agreementFilters, null);

                try {
                // No sort order is set, so rows are checked in the order the query returns them,
                // and the first coefficient in range wins.
                for (Row row : agreementSet) {
                    BigDecimal coefficient = row.getBigDecimal("coefficient");
                    // 取值范围：[0.1, 0.4] 或 [11.8, ~)
                    BigDecimal lowerBound = new BigDecimal("0.1");
                    BigDecimal upperBound = new BigDecimal("0.4");
                    BigDecimal threshold = new BigDecimal("11.8");

                    // A row without a coefficient is skipped instead of aborting the whole
                    // submit.
                    if (coefficient == null) {
                        continue;
                    }
                    Logger.info("返利系数 = " + coefficient.toString());
                    // Both bounds are inclusive. For example, 0.25 passes because 0.1 <= 0.25 <=
                    // 0.4, while 0.5 fails both branches and the next row is tried. A value of 12
                    // passes the second branch because it is at least 11.8.
                    if (coefficient.compareTo(lowerBound) >= 0 && upperBound.compareTo(coefficient) >= 0) {
                        // 写入当前分录行
                        entryRow.set("yrpg_coefficient", coefficient);
                        // Breaking at the first match stops later agreement rows from overwriting
                        // the value; if no row matches, the entry keeps its old coefficient.
                        break;
                    } else if (coefficient.compareTo(threshold) >= 0) {
                        // 写入当前分录行
                        entryRow.set("yrpg_coefficient", coefficient);
                        break;
                    }
                }
                } finally {
                // Closed after each row's query so data sets do not pile up across rows, even
                // when an exception is thrown inside the loop.
                agreementSet.close();
                }
            }
        }

        Logger.info("保存价套申请......");
        // One save writes back every loaded bill, including bills and rows that were skipped
        // above.
        SaveServiceHelper.save(priceSettingCollection);
    }


}
