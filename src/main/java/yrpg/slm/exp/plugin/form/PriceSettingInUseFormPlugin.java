/*
 * Backs a dialog that shortens running price-setting entries so that a new price can take effect
 * from a given start date. The opener passes entry ids and a yyyy-MM-dd start date as custom
 * parameters. afterCreateNewData copies the matching entries of yrpg_exp_pricetsettings into the
 * dialog grid. Clicking btnok sets the selected entries' end date to the day before the start date
 * and saves them. In the same transaction, isRepeatInfo checks the entries in idsumcopyList for
 * active overlapping entries with the same key fields, and any conflict rolls everything back;
 * only success closes the dialog and runs the parent's checkaudit and refresh.
 */
package yrpg.slm.exp.plugin.form;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 生效价格定义插件类
 */
public class PriceSettingInUseFormPlugin extends AbstractFormPlugin {

    /**
     * Registers btnok as a click source so that click receives the confirm button; without it the
     * save path never runs.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // entryids holds the price-setting entry ids passed by the parent view. It serves both as
        // the query filter and to pick matching entries out of the loaded documents.
        List list = (List) this.getView().getFormShowParameter().getCustomParam("entryids");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date startDate = null;
        try {
            // startDate arrives as yyyy-MM-dd text. A missing parameter makes toString throw
            // NullPointerException, and a malformed one is rethrown unchecked; either aborts the
            // grid setup.
            startDate = sdf.parse(this.getView().getFormShowParameter().getCustomParam("startDate").toString());
        } catch (ParseException ex) {
            throw new RuntimeException(ex);
        }

        //判断条件
        QFilter qFilter = new QFilter("entryentity.id", "in", list);
        // Only entries ending on or after the new start date are wanted, because only their ranges
        // reach into the period of the new price.
        qFilter.and(new QFilter("entryentity.yrpg_enddate", ">=", startDate));
        String selectfieds = "entryentity.yrpg_exprate,entryentity.yrpg_price,entryentity.yrpg_pricestatus," +
                "entryentity.yrpg_tempnumber,entryentity.yrpg_pricerank," +
                "entryentity.yrpg_saleforce,entryentity.yrpg_accountingcode," +
                "entryentity.yrpg_provinceorg,entryentity.yrpg_salesman," +
                "entryentity.yrpg_custome,entryentity.yrpg_startdate," +
                "entryentity.yrpg_enddate,entryentity.id";
        // load returns whole documents, so the loop below filters their entries again by id.
        DynamicObject[] pricetsettings = BusinessDataServiceHelper.load("yrpg_exp_pricetsettings",
                selectfieds, new QFilter[]{qFilter});

        DynamicObjectCollection eqwnentryentity = this.getModel().getEntryEntity("yrpg_entryentity");
        // Clearing first leaves the grid holding exactly the rows built here.
        eqwnentryentity.clear();
        for (DynamicObject pricetsetting : pricetsettings) {
            DynamicObjectCollection entryentity = pricetsetting.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                // entry.getLong returns a Long, so contains only matches if the list holds Long
                // values; Long.equals rejects an Integer.
                if(list.contains(entry.getLong("id"))){
                    DynamicObject row = new DynamicObject(eqwnentryentity.getDynamicObjectType());
                    row.set("yrpg_tempnumber",entry.getString("yrpg_tempnumber"));
                    row.set("yrpg_pricestatus",entry.getString("yrpg_pricestatus"));
                    row.set("yrpg_pricerank",entry.getDynamicObject("yrpg_pricerank"));
                    row.set("yrpg_provinceorg",entry.getDynamicObject("yrpg_provinceorg"));
                    row.set("yrpg_saleforce",entry.getDynamicObject("yrpg_saleforce"));
                    row.set("yrpg_accountingcode",entry.getDynamicObject("yrpg_accountingcode"));
                    row.set("yrpg_startdate",entry.getDate("yrpg_startdate"));
                    row.set("yrpg_enddate",entry.getDate("yrpg_enddate"));
                    // yrpg_entryid keeps the link back to the stored entry; click reads it to find
                    // which entries to update.
                    row.set("yrpg_entryid",entry.getLong("id"));
                    row.set("yrpg_price",entry.getBigDecimal("yrpg_price"));
                    row.set("yrpg_exprate",entry.getBigDecimal("yrpg_exprate"));
                    eqwnentryentity.add(row);
                }
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // These parameters are read on every click, but only btnok does any work below.
        List list = (List) this.getView().getFormShowParameter().getCustomParam("entryids");
        List idsumlist = (List) this.getView().getFormShowParameter().getCustomParam("idsumlist");
        List idsumcopyList = (List) this.getView().getFormShowParameter().getCustomParam("idsumcopyList");

        RequestContext requestContext = RequestContext.get();
        long userid = requestContext.getCurrUserId();
        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date startDate = null;
        try {
            startDate = sdf.parse(this.getView().getFormShowParameter().getCustomParam("startDate").toString());
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        if ("btnok".equals(sourceKey)) {
            Calendar calendar = Calendar.getInstance();
            Date endDate = null;
            calendar.setTime(startDate);
            // The new end date is the day before startDate, so the shortened entry and the new
            // price never share a day. Calendar rolls across month and year ends, so a start on
            // the first of a month gives the last day of the previous month.
            calendar.add(Calendar.DATE, -1);
            endDate = calendar.getTime();
            EntryGrid entryGrid = (EntryGrid) this.getControl("yrpg_entryentity");
            // getSelectRows gives grid row indexes, and these line up with positions in the
            // model's entry collection read just below.
            int[] selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entity = this.getModel().getEntryEntity("yrpg_entryentity");

            // TX.required runs the save and the duplicate check in one transaction, so a failed
            // check also undoes the saved end dates.
            try (TXHandle tx = TX.required()) {
                try {
                    // With no row selected, no end date changes, but the duplicate check below
                    // still runs.
                    if(selectRows != null && selectRows.length > 0){
                        List<Long> entryids = new ArrayList<>();
                        for (int selectRow : selectRows) {
                            DynamicObject dynamicObject = entity.get(selectRow);
                            long entryid = dynamicObject.getLong("yrpg_entryid");
                            entryids.add(entryid);
                        }

                        String selectfieds = "entryentity.yrpg_pricestatus," +
                                "entryentity.yrpg_tempnumber,entryentity.yrpg_pricerank," +
                                "entryentity.yrpg_saleforce,entryentity.yrpg_accountingcode," +
                                "entryentity.yrpg_provinceorg,entryentity.yrpg_salesman," +
                                "entryentity.yrpg_custome,entryentity.yrpg_startdate," +
                                "entryentity.yrpg_enddate,entryentity.id";
                        DynamicObject[] pricetsettings = BusinessDataServiceHelper.load("yrpg_exp_pricetsettings",
                                selectfieds, new QFilter[]{new QFilter("entryentity.id", "in", entryids)});
                        for (DynamicObject pricetsetting : pricetsettings) {
                            DynamicObjectCollection entryentity = pricetsetting.getDynamicObjectCollection("entryentity");
                            for (DynamicObject entry : entryentity) {
                                // Only the selected entries get the new end date; the other
                                // entries of the same documents are saved as loaded.
                                if(entryids.contains(entry.getLong("id"))){
                                    entry.set("yrpg_enddate",endDate);
                                }
                            }
                        }
                        // The end dates are saved before the duplicate check. If isRepeatInfo then throws,
                        // they are rolled back and the dialog stays open.
                        SaveServiceHelper.save(pricetsettings);
                    }

                    //最后判断idsumcopyList是否存在重复信息
                    isRepeatInfo(idsumcopyList);
                } catch (Exception ex) {
                    // Marking rollback before rethrowing keeps the transaction from committing
                    // when the handle closes. The rethrown exception also skips the
                    // close-and-refresh block, so the dialog stays open.
                    tx.markRollback();
                    throw ex;
                }
            }

            //关闭弹框，并刷新父界面
            IFormView parentView = this.getView().getParentView();
            // checkaudit runs on the parent before this dialog closes. Then refresh reloads the
            // parent so that it shows the new end dates, and sendFormAction pushes those parent
            // actions to the client.
            parentView.invokeOperation("checkaudit");
            this.getView().close();
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);

        }
    }

    /**
     * 判断是否在某一区间内,26-5
     */
    private boolean isWithinRange() {
        // Reads the server's current date and returns true from day 26 to month end and from day 1
        // to day 5. For example, day 28 or day 3 gives true, while day 10 gives false.
        Calendar calendar = Calendar.getInstance();
        int currentMonth = calendar.get(Calendar.MONTH) + 1; // 月份从 0 开始计数，所以要加 1
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        boolean isWithinRange = currentDay >= 26 || currentDay <= 5;
        return isWithinRange;
    }

    //判断是否重复生成
    private static void isRepeatInfo(List list){
        // Loads each listed entry and queries the same entity for other active entries whose key
        // fields match and whose date range overlaps; the same field list is reused for those
        // queries, and only the number of matches is used.
        String selectfieds = "entryentity.yrpg_tempnumber,entryentity.yrpg_pricestatus," +
                "entryentity.yrpg_tempnumber,entryentity.yrpg_pricerank," +
                "entryentity.yrpg_saleforce,entryentity.yrpg_accountingcode," +
                "entryentity.yrpg_provinceorg,entryentity.yrpg_salesman," +
                "entryentity.yrpg_custome,entryentity.yrpg_startdate," +
                "entryentity.yrpg_enddate,entryentity.id";
        DynamicObject[] pricetsettinginfos = BusinessDataServiceHelper.load("yrpg_exp_pricetsettings",
                selectfieds, new QFilter[]{new QFilter("entryentity.id", "in", list)});

        for (DynamicObject pricetsetting : pricetsettinginfos) {
            DynamicObjectCollection entryentity = pricetsetting.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                // The entries are checked one by one, and the first conflict ends the whole check
                // with an exception, so later entries are not reported.
                if(list.contains(entry.getLong("id"))) {
                    String tempnumber = entry.getString("yrpg_tempnumber");
                    QFilter pricerankfilter = null;
                    String priceranknumber = "";
                    DynamicObject pricerank = entry.getDynamicObject("yrpg_pricerank");
                    // A null price rank leaves priceranknumber unset, so the rank switch below
                    // runs no query for this entry.
                    if(pricerank != null){
                        priceranknumber = pricerank.getString("number");
                        pricerankfilter = new QFilter("entryentity.yrpg_pricerank.number", "=", priceranknumber);
                    }

                    QFilter saleforcefilter = null;
                    DynamicObject saleforce = entry.getDynamicObject("yrpg_saleforce");
                    if (saleforce != null) {
                        String saleforceknumber = saleforce.getString("number");
                        saleforcefilter = new QFilter("entryentity.yrpg_saleforce.number", "=", saleforceknumber);
                    }

                    QFilter accountingcodefilter = null;
                    DynamicObject accountingcode = entry.getDynamicObject("yrpg_accountingcode");
                    if (accountingcode != null) {
                        String accountingcodenumber = accountingcode.getString("number");
                        accountingcodefilter = new QFilter("entryentity.yrpg_accountingcode.number", "=", accountingcodenumber);
                    }else{
                        // Unlike the other dimensions, an entry without an accounting code still
                        // gets an equality filter, compared against null, instead of leaving the
                        // filter unset.
                        accountingcodefilter = new QFilter("entryentity.yrpg_accountingcode.number", "=", null);
                    }

                    QFilter provinceorgfilter = null;
                    DynamicObject provinceorg = entry.getDynamicObject("yrpg_provinceorg");
                    if (provinceorg != null) {
                        String provinceorgnumber = provinceorg.getString("number");
                        provinceorgfilter = new QFilter("entryentity.yrpg_provinceorg.number", "=", provinceorgnumber);
                    }

                    QFilter salesmanfilter = null;
                    DynamicObject salesman = entry.getDynamicObject("yrpg_salesman");
                    if (salesman != null) {
                        String salesmannumber = salesman.getString("number");
                        salesmanfilter = new QFilter("entryentity.yrpg_salesman.number", "=", salesmannumber);
                    }

                    // Only stored entries with status Y count as conflicts.
                    QFilter statusfilter = new QFilter("entryentity.yrpg_pricestatus", "=", "Y");

                    QFilter customefilter = null;
                    DynamicObject custome = entry.getDynamicObject("yrpg_custome");
                    if (custome != null) {
                        String customenumber = custome.getString("number");
                        customefilter = new QFilter("entryentity.yrpg_custome.number", "=", customenumber);
                    }

                    // Excluding the entry's own id keeps it from matching itself; entries with
                    // status F are excluded as well.
                    QFilter noentryidfilter = new QFilter("entryentity.id", "!=", entry.getLong("id"));
                    //排除当前行及状态为F的行
                    noentryidfilter = noentryidfilter.and(new QFilter("entryentity.yrpg_pricestatus", "!=", "F"));
                    Date startdate = entry.getDate("yrpg_startdate");
                    Date enddate = entry.getDate("yrpg_enddate");
                    //日期区间重叠判断，带端点
                    QFilter startdatefilter = new QFilter("entryentity.yrpg_startdate", ">=", startdate);
                    startdatefilter.and(new QFilter("entryentity.yrpg_startdate", "<=", enddate));
                    QFilter enddatefilter = new QFilter("entryentity.yrpg_enddate", ">=", startdate);
                    enddatefilter.and(new QFilter("entryentity.yrpg_enddate", "<=", enddate));
                    startdatefilter.or(enddatefilter);
                    // The third case catches a stored range that strictly encloses this one. For
                    // an entry spanning day 10 to 20, a stored 5–12 matches by its end, 15–25 by
                    // its start, 1–30 by enclosure, and 21–25 does not match.
                    QFilter datefilter = new QFilter("entryentity.yrpg_startdate", "<", startdate);
                    datefilter.and(new QFilter("entryentity.yrpg_enddate", ">", enddate));
                    startdatefilter.or(datefilter);

                    // The rank number decides which fields must be equal. Z compares
                    // yrpg_saleforce and yrpg_accountingcode, S adds yrpg_provinceorg, and Y also
                    // adds yrpg_salesman and yrpg_custome. Any other rank number is not checked.
                    if (!"".equals(priceranknumber)) {
                        if ("Z".equals(priceranknumber)) {
                            //[价格级别]+[销售组织]+[所属核算事业部]+[模板状态]=Y+[日期区间]
                            DynamicObject[] pricetsettings = BusinessDataServiceHelper.load("yrpg_exp_pricetsettings",
                                    selectfieds, new QFilter[]{pricerankfilter, saleforcefilter, accountingcodefilter, startdatefilter, noentryidfilter, statusfilter});
                            if (pricetsettings.length > 0) {
                                // This KDBizException propagates into click's catch block, which
                                // marks the transaction for rollback, so the end dates saved
                                // earlier are undone.
                                throw new KDBizException("模板号" + tempnumber + "存在相同数据,请修改后复核审核");
                            }
                        } else if ("S".equals(priceranknumber)) {
                            //[价格级别]+[省区]+[销售组织]+[所属核算事业部]+[模板状态]=Y+[日期区间]
                            DynamicObject[] pricetsettings = BusinessDataServiceHelper.load("yrpg_exp_pricetsettings",
                                    selectfieds, new QFilter[]{pricerankfilter, provinceorgfilter, saleforcefilter, accountingcodefilter, startdatefilter, noentryidfilter, statusfilter});
                            if (pricetsettings.length > 0) {
                                throw new KDBizException("模板号" + tempnumber + "存在相同数据,请修改后复核审核");
                            }
                        } else if ("Y".equals(priceranknumber)) {
                            //[价格级别]+[省区]+[销售组织]+[销售人员]+[客户]+[所属核算事业部]+[模板状态]=Y+[日期区间]
                            DynamicObject[] pricetsettings = BusinessDataServiceHelper.load("yrpg_exp_pricetsettings",
                                    selectfieds, new QFilter[]{pricerankfilter, provinceorgfilter, saleforcefilter, salesmanfilter, customefilter, accountingcodefilter, startdatefilter, noentryidfilter, statusfilter});
                            if (pricetsettings.length > 0) {
                                throw new KDBizException("模板号" + tempnumber + "存在相同数据,请修改后复核审核");
                            }
                        }
                    }
                }
            }
        }
    }

}
