/*
 * Runs the review-audit button of a price settings list. It loads every entry of the selected
 * bills, and for each ranked entry it queries other status Y entries whose end date falls on or
 * after that entry's start date and whose keys match according to the rank. For S and Y entries,
 * the matches get their end date moved to the day before the start date. S and Y entries are then
 * checked for overlapping duplicates, all in one transaction that is rolled back if a clash is
 * found. Matches found by Z entries are not changed here but are passed to a modal form; when
 * there are none, the checkaudit operation runs directly.
 */
package yrpg.slm.exp.plugin.form;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * List plugin with no fields: all state for one click lives in locals of beforeItemClick, so
 * nothing carries over between clicks.
 */
public class PriceSettingCheckAuditListPlugin extends AbstractListPlugin implements Plugin {
    /**
     * Acts only on the yrpg_checkaudit item; any other key does nothing after the super call. The
     * query results, the end-date update and the follow-up form or operation all come from the
     * same selection.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("yrpg_checkaudit".equals(itemKey)) {
            // entryids gathers matched entry ids from all three rank branches and is what the
            // popup receives; syentryids gets only S and Y matches.
            ArrayList<Long> entryids = new ArrayList<>();
            ArrayList<Long> syentryids = new ArrayList<>();
            //获取复核审核的明细
            BillList billList=this.getView().getControl("billlistap");
            // Selected rows are flattened into bill ids and entry ids, so a bill with several
            // ticked entries appears once per row.
            ArrayList idsList = new ArrayList();
            ArrayList entryidsList = new ArrayList();
            ArrayList idcopyList = new ArrayList();
            ArrayList idsumcopyList = new ArrayList();
            ArrayList idsumList= new ArrayList();
            HashMap idsMap = new HashMap();
            ListSelectedRowCollection rs = billList.getSelectedRows();
            for (ListSelectedRow listSelectedRow : rs) {
                Object primaryKeyValue =listSelectedRow.getPrimaryKeyValue();
                Object entrypk = listSelectedRow.getEntryPrimaryKeyValue();
                idsList.add(primaryKeyValue);
                entryidsList.add(entrypk);
                idsMap.put(primaryKeyValue,entryidsList);
            }

            // Holds the start date of the entry being processed and is reused as the cut-off in
            // each branch query and as the key in enddateMap.
            Date startDate = null;
            // Filled from the loaded bills and used in every branch query's not-in filter to
            // exclude the selected bills' own entries.
            ArrayList<Long> checkentryids = new ArrayList<>();
            // Groups S and Y match ids by the start date of the entry that found them. Each key
            // later gets one update that sets those ids' end date to the day before it, so rows
            // found by two entries starting on the same day share one update.
            HashMap<Date, ArrayList<Long>> enddateMap = new HashMap<>();
            // Removes repeated bill ids left by ticking several entries of one bill; for example,
            // three rows of bill b give [b, b, b], which becomes [b].
            idsList = (ArrayList<Long>)idsList.stream().distinct().collect(Collectors.toList());
            entryidsList = (ArrayList<Long>) entryidsList.stream().distinct().collect(Collectors.toList());
            // Includes entryentity.id so query rows can be read with getLong on that name; the
            // same string serves the bill load and all three branch queries.
            String selectfieds="entryentity.yrpg_tempnumber,entryentity.yrpg_pricerank,entryentity.yrpg_saleforce,entryentity.yrpg_accountingcode,entryentity.yrpg_provinceorg,entryentity.yrpg_salesman,entryentity.yrpg_custome,entryentity.yrpg_startdate,entryentity.yrpg_enddate,entryentity.id";
            // With no selected row the whole flow is skipped and a tip is shown instead.
            if(idsList.size()>0) {
                // Loads the selected bills with their entry rows; every entry of each bill is
                // processed afterwards, not only the rows that were ticked in the list.
                DynamicObject[] pricebills = BusinessDataServiceHelper.load("yrpg_exp_pricetsettings", selectfieds
                        , new QFilter[]{new QFilter("id", QCP.in, idsList)
                        });
                // Runs as a separate pass so the list is complete before the first branch query
                // uses it, otherwise an early query could match a later entry of the same
                // selection.
                for (DynamicObject pricebill : pricebills) {
                    pricebill.getDynamicObjectCollection("entryentity").forEach(e -> checkentryids.add(e.getLong("id")));
                }
                for (DynamicObject pricebill : pricebills) {
                    DynamicObjectCollection pricebillentryentity = pricebill.getDynamicObjectCollection("entryentity");
                    for (DynamicObject pricebillentry : pricebillentryentity) {
                        checkentryids.add(pricebillentry.getLong("id"));
                        // startDate is overwritten on every entry, so the value used after the
                        // loops (for the popup) is the start date of the last
                        // entry visited, not of each selected row.
                        startDate = pricebillentry.getDate("yrpg_startdate");
                        // A missing rank gives the empty number, which matches none of the three
                        // branches, so that entry causes no query.
                        DynamicObject pricerank = pricebillentry.getDynamicObject("yrpg_pricerank");
                        String priceranknumber = pricerank == null ? "" : pricerank.getString("number");
                        QFilter pricerankfilter = null;
                        if (pricerank != null) {
                            pricerankfilter = new QFilter("entryentity.yrpg_pricerank.number", QCP.equals, priceranknumber);
                        }
                        // Rank Z: matches must share only the channel and accounting code, and no
                        // rank filter is added, so rows of any rank can match. These matches are
                        // not end-dated here; they are recorded for the popup.
                        if ("Z".equals(priceranknumber)) {
                            // Records every Z entry that searched, whether or not a match was
                            // found.
                            idsumcopyList.add(pricebillentry.getLong("id"));
                            //根据渠道编码过滤
                            QFilter saleforcefilter = null;
                            DynamicObject saleforce = pricebillentry.getDynamicObject("yrpg_saleforce");
                            if (saleforce != null) {
                                // Channel and accounting code are matched by id here, while
                                // isRepeatInfo matches them by number.
                                long saleforceknumber = saleforce.getLong("id");
                                saleforcefilter = new QFilter("entryentity.yrpg_saleforce", QCP.equals, saleforceknumber);
                            }
                            //根据记账编码过滤
                            QFilter accountingcodefilter = null;
                            DynamicObject accountingcode = pricebillentry.getDynamicObject("yrpg_accountingcode");
                            if (accountingcode != null) {
                                long accountingcodenumber = accountingcode.getLong("id");
                                accountingcodefilter = new QFilter("entryentity.yrpg_accountingcode", QCP.equals, accountingcodenumber);
                            }
                            //根据价格状态过滤
                            QFilter statusfilter = new QFilter("entryentity.yrpg_pricestatus", QCP.equals, "Y");
                            // checkentryids holds every entry of the selected bills before any
                            // query runs, so no selected entry can be matched here and end-dated.
                            statusfilter.and(new QFilter("entryentity.id", QCP.not_in, checkentryids));
                            // A candidate must end on or after this entry's start date; with a
                            // start on day 10, a row ending on day 9 is skipped and one ending on
                            // day 10 or later matches.
                            statusfilter.and(new QFilter("entryentity.yrpg_enddate", QCP.large_than_or_equals, startDate));
                            // Each returned row is one entry of the same form, read through
                            // entryentity.id.
                            DataSet pricetsettings = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                                    "yrpg_exp_pricetsettings", selectfieds, new QFilter[]{saleforcefilter, accountingcodefilter, statusfilter}, null);
                            while (pricetsettings.hasNext()) {
                                Row next = pricetsettings.next();
                                Long entryid = next.getLong("entryentity.id");
                                entryids.add(entryid);
                                // Holds Z matches only; whether it is empty decides between the
                                // popup and running checkaudit directly.
                                idsumList.add(entryid);
                            }
                            // Releases the DataSet once all rows are read.
                            pricetsettings.close();
                        } else if ("S".equals(priceranknumber)) {
                            // S entries go to idcopyList, the set passed to the duplicate check
                            // after the end-date update.
                            idcopyList.add(pricebillentry.getLong("id"));
                            // Accepts both rank S and Y, so an S entry can shorten Y rows as well
                            // as other S rows. The null check always passes here, because rank S
                            // needs a loaded rank.
                            QFilter rankfilter = null;
                            if (pricerank != null) {
                                rankfilter = new QFilter("entryentity.yrpg_pricerank.number", QCP.equals, "S");
                                rankfilter.or(new QFilter("entryentity.yrpg_pricerank.number", QCP.equals, "Y"));
                            }
                            //根据渠道编码过滤
                            QFilter saleforcefilter = null;
                            DynamicObject saleforce = pricebillentry.getDynamicObject("yrpg_saleforce");
                            if (saleforce != null) {
                                long saleforceknumber = saleforce.getLong("id");
                                saleforcefilter = new QFilter("entryentity.yrpg_saleforce", QCP.equals, saleforceknumber);
                            }
                            //根据行政组织过滤编码
                            QFilter provinceorgfilter = null;
                            // Province org is matched by number, unlike channel and accounting
                            // code, which use ids.
                            DynamicObject provinceorg = pricebillentry.getDynamicObject("yrpg_provinceorg");
                            if (provinceorg != null) {
                                String provinceorgnumber = provinceorg.getString("number");
                                provinceorgfilter = new QFilter("entryentity.yrpg_provinceorg.number", QCP.equals, provinceorgnumber);
                            }
                            //根据记账编码过滤
                            QFilter accountingcodefilter = null;
                            DynamicObject accountingcode = pricebillentry.getDynamicObject("yrpg_accountingcode");
                            if (accountingcode != null) {
                                long accountingcodenumber = accountingcode.getLong("id");
                                accountingcodefilter = new QFilter("entryentity.yrpg_accountingcode", QCP.equals, accountingcodenumber);
                            }
                            //根据价格状态过滤
                            QFilter statusfilter = new QFilter("entryentity.yrpg_pricestatus", QCP.equals, "Y");
                            // Applies the same exclusion and end-date cut-off as the Z branch,
                            // built as a fresh filter for each entry.
                            statusfilter.and(new QFilter("entryentity.id", QCP.not_in, checkentryids));
                            statusfilter.and(new QFilter("entryentity.yrpg_enddate", QCP.large_than_or_equals, startDate));
                            DataSet pricetsettings = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                                    "yrpg_exp_pricetsettings", selectfieds, new QFilter[]{rankfilter, saleforcefilter, accountingcodefilter, statusfilter, provinceorgfilter}, null);
                            while (pricetsettings.hasNext()) {
                                Row next = pricetsettings.next();
                                Long entryid = next.getLong("entryentity.id");
                                syentryids.add(entryid);
                                // Keyed by this entry's start date, so the later update makes
                                // these rows end the day before this entry begins.
                                enddateMap.computeIfAbsent(startDate, k -> new ArrayList<>()).add(entryid);
                                entryids.add(entryid);
                            }
                            pricetsettings.close();
                        } else if ("Y".equals(priceranknumber)) {
                            // Y entries also go to the duplicate check. Their matches must have
                            // rank Y through pricerankfilter, so unlike S, a Y entry never
                            // shortens S rows.
                            idcopyList.add(pricebillentry.getLong("id"));
                            //根据业务员过滤编码
                            QFilter salesmanfilter = null;
                            DynamicObject salesman = pricebillentry.getDynamicObject("yrpg_salesman");
                            if (salesman != null) {
                                long salesmannumber = salesman.getLong("id");
                                salesmanfilter = new QFilter("entryentity.yrpg_salesman", QCP.equals, salesmannumber);
                            }
                            //根据行政组织过滤编码
                            QFilter provinceorgfilter = null;
                            DynamicObject provinceorg = pricebillentry.getDynamicObject("yrpg_provinceorg");
                            if (provinceorg != null) {
                                String provinceorgnumber = provinceorg.getString("number");
                                provinceorgfilter = new QFilter("entryentity.yrpg_provinceorg.number", QCP.equals, provinceorgnumber);
                            }
                            //根据记账编码过滤
                            QFilter accountingcodefilter = null;
                            DynamicObject accountingcode = pricebillentry.getDynamicObject("yrpg_accountingcode");
                            if (accountingcode != null) {
                                long accountingcodenumber = accountingcode.getLong("id");
                                accountingcodefilter = new QFilter("entryentity.yrpg_accountingcode", QCP.equals, accountingcodenumber);
                            }
                            //根据客户过滤编码
                            QFilter customefilter = null;
                            // Y keys are province org, accounting code, salesman and customer, the
                            // last two matched by id; channel is not among them.
                            DynamicObject custome = pricebillentry.getDynamicObject("yrpg_custome");
                            if (custome != null) {
                                long customenumber = custome.getLong("id");
                                customefilter = new QFilter("entryentity.yrpg_custome", QCP.equals, customenumber);
                            }
                            //根据价格状态过滤
                            QFilter statusfilter = new QFilter("entryentity.yrpg_pricestatus", QCP.equals, "Y");
                            statusfilter.and(new QFilter("entryentity.id", QCP.not_in, checkentryids));
                            statusfilter.and(new QFilter("entryentity.yrpg_enddate", QCP.large_than_or_equals, startDate));
                            DataSet pricetsettings = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                                    "yrpg_exp_pricetsettings", selectfieds, new QFilter[]{pricerankfilter, salesmanfilter, accountingcodefilter, customefilter, statusfilter, provinceorgfilter}, null);
                            while (pricetsettings.hasNext()) {
                                Row next = pricetsettings.next();
                                Long entryid = next.getLong("entryentity.id");
                                syentryids.add(entryid);
                                enddateMap.computeIfAbsent(startDate, k -> new ArrayList<>()).add(entryid);
                                entryids.add(entryid);
                            }
                            pricetsettings.close();
                        }
                    }
                }
                // A refused duplicate check rolls back the end dates written just before it.
                try (TXHandle tx = TX.required()) {
                    // The update runs before the check so that the duplicate check is made against
                    // the shortened end dates. A row just set to end the day before a new start no
                    // longer overlaps that start.
                    try {
                        //将这些明细的结束日期改为开始日期前一天
                        enddateMap.forEach((date, ids) -> updateprovinceandsaleman(ids, date));
                        //校验相关记录不能重复
                        isRepeatInfo(idcopyList);
                    } catch (Exception ex) {
                        // Marking rollback undoes every end date saved in this transaction,
                        // including groups updated before a failing one. The rethrow means neither
                        // the popup nor checkaudit is reached.
                        tx.markRollback();
                        throw ex;
                    }
                }

                // One row can match several selected entries, for example both an S and a Y entry,
                // and would otherwise be listed twice.
                entryids = (ArrayList<Long>) entryids.stream().distinct().collect(Collectors.toList());
                // A non-empty list means at least one Z entry found a match; those rows are left
                // for the modal form instead of running checkaudit here.
                if (idsumList.size() > 0) {        //弹窗跟新数据结束日期
                    FormShowParameter ShowParameter = new FormShowParameter();
                    ShowParameter.setFormId("yrpg_exp_inusepriceset");
                    // entryids also carries S and Y matches, while idsumlist carries just the Z
                    // matches and idsumcopyList the Z entries that searched.
                    ShowParameter.setCustomParam("entryids", entryids);
                    ShowParameter.setCustomParam("startDate", startDate);
                    ShowParameter.setCustomParam("idsumlist", idsumList);
                    ShowParameter.setCustomParam("idsumcopyList", idsumcopyList);
                    ShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(ShowParameter);
                }else{
                    // With no Z matches, the checkaudit operation is invoked at once on the list
                    // view.
                    this.getView().invokeOperation("checkaudit");
                }
            }else{
                // Shown when nothing is selected; the text asks the user to pick at least one row
                // for review audit.
                this.getView().showTipNotification("请选择至少一条数据复核审核！");
            }
        }
    }

    /**
     * Returns true from day 26 to the end of any month and on days 1 to 5, using the current date
     * in the default time zone. For example, day 28 or day 3 gives true and day 15 gives false;
     * the month is read but does not affect the result.
     */
    private boolean isWithinRange() {
        Calendar calendar = Calendar.getInstance();
        int currentMonth = calendar.get(Calendar.MONTH) + 1; // 月份从0开始，所以需要加1
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

        // 判断当前日期是否在26日至次月5日之间
        boolean isWithinRange = (currentDay >= 26)
                                || (currentDay <= 5);

        return isWithinRange;
    }

    //将指定明细的结束日期更新为开始日期的前一天
    private void updateprovinceandsaleman(ArrayList  syentryids,Date startDate){
        // Loads only bills that hold at least one listed entry, edits the matching entries and
        // saves those bills, so entries of the same bill that are not in the list keep their end
        // dates.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        // Subtracting one day rolls across month and year boundaries, so a start on the first of a
        // month gives the last day of the previous month.
        calendar.add(Calendar.DATE, -1);
        Date newDate = calendar.getTime();
        String selectfieds="entryentity.yrpg_pricestatus,entryentity.yrpg_tempnumber,entryentity.yrpg_pricerank,entryentity.yrpg_saleforce,entryentity.yrpg_accountingcode,entryentity.yrpg_provinceorg,entryentity.yrpg_salesman,entryentity.yrpg_custome,entryentity.yrpg_startdate,entryentity.yrpg_enddate,entryentity.id";
        DynamicObject[] pricetsettings = BusinessDataServiceHelper.load("yrpg_exp_pricetsettings",selectfieds
                ,new QFilter[]{new QFilter("entryentity.id", QCP.in,syentryids)});
        for(DynamicObject pricetsetting:pricetsettings){
            DynamicObjectCollection entryentity = pricetsetting.getDynamicObjectCollection("entryentity");
            for(DynamicObject entry:entryentity){
                // The list holds boxed Long ids from query rows, and getLong's result is boxed to
                // Long, so contains compares values. An entry that is not listed is left untouched
                // even though its bill is saved.
                if(syentryids.contains(entry.getLong("id"))) {
                    entry.set("yrpg_enddate",newDate);
                }
            }
        }
        // Saves all loaded bills in one call. From the click handler this runs inside the
        // transaction opened there, so a later failure can undo it.
        SaveServiceHelper.save(pricetsettings);
    }

    //判断list中的明细是否有相同的数据，有则抛出异常
    private static void isRepeatInfo(List list){
        // Throws on the first listed entry that overlaps another row with the same keys. The click
        // handler passes only S and Y entries, so the Z branch below is not reached from there.
        String  selectfieds = "entryentity.yrpg_tempnumber,entryentity.yrpg_pricestatus,entryentity.yrpg_tempnumber,entryentity.yrpg_pricerank,entryentity.yrpg_saleforce,entryentity.yrpg_accountingcode,entryentity.yrpg_provinceorg,entryentity.yrpg_salesman,entryentity.yrpg_custome,entryentity.yrpg_startdate,entryentity.yrpg_enddate,entryentity.id";
        DynamicObject[] pricetsettinginfos = BusinessDataServiceHelper.load("yrpg_exp_pricetsettings",selectfieds
                ,new QFilter[]{new QFilter("entryentity.id", QCP.in,list)});//包含list中明细的
        for(DynamicObject pricetsetting:pricetsettinginfos){
            DynamicObjectCollection entryentity = pricetsetting.getDynamicObjectCollection("entryentity");
            for(DynamicObject entry:entryentity) {
                // Other entries of the loaded bills are skipped. Each listed entry is compared
                // against every status Y entry of the form, including entries of its own bill.
                if(list.contains(entry.getLong("id"))){
                    String tempnumber = entry.getString("yrpg_tempnumber");
                    QFilter pricerankfilter = null;
                    String priceranknumber = "";
                    DynamicObject pricerank = entry.getDynamicObject("yrpg_pricerank");
                    if(pricerank != null){
                        priceranknumber = pricerank.getString("number");
                        pricerankfilter = new QFilter("entryentity.yrpg_pricerank.number",QCP.equals, priceranknumber);
                    }
                    QFilter saleforcefilter = null;
                    DynamicObject saleforce = entry.getDynamicObject("yrpg_saleforce");
                    if (saleforce != null) {
                        String saleforceknumber = saleforce.getString("number");
                        saleforcefilter = new QFilter("entryentity.yrpg_saleforce.number", QCP.equals, saleforceknumber);
                    }
                    QFilter accountingcodefilter = null;
                    DynamicObject accountingcode = entry.getDynamicObject("yrpg_accountingcode");
                    if (accountingcode != null) {
                        String accountingcodenumber = accountingcode.getString("number");
                        accountingcodefilter = new QFilter("entryentity.yrpg_accountingcode.number", QCP.equals, accountingcodenumber);
                    }else{
                        // Unlike the other keys, a missing accounting code still adds a filter,
                        // with a null value, rather than leaving that key unconstrained.
                        accountingcodefilter= new QFilter("entryentity.yrpg_accountingcode.number", QCP.equals,null);
                    }
                    //根据价格状态过滤
                    QFilter statusfilter = new QFilter("entryentity.yrpg_pricestatus", QCP.equals, "Y");
                    //根据行政组织过滤编码
                    QFilter provinceorgfilter = null;
                    DynamicObject provinceorg = entry.getDynamicObject("yrpg_provinceorg");
                    if(provinceorg != null){
                        String provinceorgnumber = provinceorg.getString("number");
                        provinceorgfilter = new QFilter("entryentity.yrpg_provinceorg.number",QCP.equals, provinceorgnumber);
                    }
                    //根据业务员过滤编码
                    QFilter salesmanfilter = null;
                    DynamicObject salesman = entry.getDynamicObject("yrpg_salesman");
                    if(salesman != null){
                        String salesmannumber = salesman.getString("number");
                        salesmanfilter = new QFilter("entryentity.yrpg_salesman.number",QCP.equals, salesmannumber);
                    }
                    //根据客户过滤编码
                    QFilter customefilter = null;
                    DynamicObject custome = entry.getDynamicObject("yrpg_custome");
                    if(custome != null){
                        String customenumber = custome.getString("number");
                        customefilter = new QFilter("entryentity.yrpg_custome.number",QCP.equals, customenumber);
                    }
                    //过滤条件id外所有的
                    QFilter noentryidfilter = new QFilter("entryentity.id",QCP.not_equals,entry.getLong("id"));
                    noentryidfilter = noentryidfilter.and(new QFilter("entryentity.yrpg_pricestatus", QCP.not_equals, "F"));
                    Date startdate = entry.getDate("yrpg_startdate");
                    Date enddate = entry.getDate("yrpg_enddate");
                    // The three date clauses together find any row whose period overlaps this
                    // entry's period. With this entry on days 10 to 20, a row on days 15 to 30
                    // matches by its start, one on days 1 to 12 by its end, and one on days 5 to
                    // 25 by covering the whole range.
                    QFilter startdatefilter = new QFilter("entryentity.yrpg_startdate",QCP.large_than_or_equals,startdate);
                    startdatefilter.and(new QFilter("entryentity.yrpg_startdate",QCP.less_than_or_equals,enddate));
                    QFilter enddatefilter = new QFilter("entryentity.yrpg_enddate",QCP.large_than_or_equals,startdate);
                    enddatefilter.and(new QFilter("entryentity.yrpg_enddate",QCP.less_than_or_equals,enddate));
                    // The or calls attach the end-date and covering clauses to startdatefilter,
                    // which is why only startdatefilter is passed to the loads below.
                    startdatefilter.or(enddatefilter);
                    QFilter datefilter = new QFilter("entryentity.yrpg_startdate",QCP.less_than,startdate);
                    datefilter.and(new QFilter("entryentity.yrpg_enddate",QCP.large_than,enddate));
                    startdatefilter.or(datefilter);
                    // An entry without a rank is not checked at all.
                    if(!"".equals(priceranknumber)){
                        if ("Z".equals(priceranknumber)) {
                            //根据渠道和记账编码判断
                            DynamicObject[] pricetsettings = BusinessDataServiceHelper.load("yrpg_exp_pricetsettings",selectfieds
                                    ,new QFilter[]{pricerankfilter,saleforcefilter,accountingcodefilter,startdatefilter,noentryidfilter,statusfilter});
                            // A Z clash needs the same rank, channel and accounting code.
                            if(pricetsettings.length>0){
                                throw new KDBizException("模板号"+tempnumber+"存在相同数据,请修改后复核审核");
                            }
                        }else if("S".equals(priceranknumber)){
                            //根据行政组织、渠道和记账编码判断
                            DynamicObject[] pricetsettings = BusinessDataServiceHelper.load("yrpg_exp_pricetsettings",selectfieds
                                    ,new QFilter[]{pricerankfilter,provinceorgfilter,saleforcefilter,accountingcodefilter,startdatefilter,noentryidfilter,statusfilter});
                            // S compares province org, channel and accounting code, each by
                            // number.
                            if(pricetsettings.length>0) {
                                throw new KDBizException("模板号" + tempnumber + "存在相同数据,请修改后复核审核");
                            }
                        }else if("Y".equals(priceranknumber)) {
                            //根据行政组织、渠道、业务员、客户和记账编码判断
                            DynamicObject[] pricetsettings = BusinessDataServiceHelper.load("yrpg_exp_pricetsettings", selectfieds
                                    , new QFilter[]{pricerankfilter, provinceorgfilter,saleforcefilter, salesmanfilter, customefilter, accountingcodefilter, startdatefilter, noentryidfilter, statusfilter});
                            // Y compares all five keys by number: province org, channel, salesman,
                            // customer and accounting code.
                            if (pricetsettings.length > 0) {
                                // Only the "Y" message names the clashing template. That name is
                                // read from an entry row that itself meets the same conditions.
                                DynamicObject clash = QueryServiceHelper.queryOne("yrpg_exp_pricetsettings", "entryentity.yrpg_tempnumber"
                                        , new QFilter[]{pricerankfilter, provinceorgfilter, saleforcefilter, salesmanfilter, customefilter, accountingcodefilter, startdatefilter, noentryidfilter, statusfilter});
                                // The message names this entry's template number, with the
                                // clashing one appended when the second query returns a row. In
                                // the click handler this exception triggers the rollback.
                                throw new KDBizException("模板号" + tempnumber + "存在相同数据" + (clash == null ? "" : clash.getString("entryentity.yrpg_tempnumber")) + ",请修改后复核审核");
                            }
                        }
                    }
                }
            }
        }
    }

}
