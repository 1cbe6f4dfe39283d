package yrpg.slm.exp.plugin.report;

import java.math.BigDecimal;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.sdk.plugin.Plugin;

public class TotalBusinessReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {

    // Merges the source datasets, keeps sales teams 03 and 04, sums the figures per group and organisation,
    // and computes the ratio columns; every row gets the first group's highest number.
    private DataSet getGruopOrgDataSet(DataSet mainDateSet,DataSet minDataSet,DataSet maxDataSet,BigDecimal periodmonth) {
        // The inputs are copied before the union because a DataSet is consumed as it is read, and
        // the callers may still need the originals. The union of the three sources requires them
        // to have matching columns.
        DataSet gruoporgDataSet = mainDateSet.copy().union(minDataSet.copy()).union(maxDataSet.copy());
        // Only rows whose sales team is 03 or 04 enter the totals. Rows of other teams are dropped
        // before summing.
        gruoporgDataSet = gruoporgDataSet.filter("yrpg_viewsalesteam in ('03','04')");
        // Sums each figure per gruop and org name pair, so rows from all three sources fall into
        // the same group when these names match. number keeps the highest value in each group. Any
        // column not listed here is not available to the selects below.
        gruoporgDataSet = gruoporgDataSet.copy().groupBy(new String[] { "gruop", "yrpg_orgname", "yrpg_proorgname" })
                .sum("yrpg_sykpbysj").sum("yrpg_sykptgtz").sum("yrpg_sykphctz").sum("yrpg_sykpthtz").sum("yrpg_sykphptz")
                .sum("yrpg_sykpwnhctz").sum("yrpg_sykpwnth").sum("yrpg_sykpbyhj").sum("yrpg_sykpsyljwnth")
                .sum("yrpg_sykpsyljwnthcw").sum("yrpg_sykpljwn").sum("yrpg_sykpljsjwnhpcw").sum("yrpg_sykpsylj")
                .sum("yrpg_sykpljsj").sum("yrpg_sykpqnljsj").sum("yrpg_xsebysj")
                .sum("yrpg_xsethzg").sum("yrpg_xsebyhj").sum("yrpg_sxeqntq").sum("yrpg_sxesylj").sum("yrpg_sxeljsj")
                .sum("yrpg_sxeqnljsj").sum("yrpg_sykpxssr").sum("yrpg_sykpbywnth").sum("yrpg_sykpbyhp")
                .sum("yrpg_sykpbyth").sum("yrpg_monthindex").sum("yrpg_sykpxssrtz").sum("yrpg_sykpchtz")
                .sum("yrpg_bysykpbyhj").sum("yrpg_bysykpqntq").sum("yrpg_cxxssrtz").sum("yrpg_cxchtz").sum("yrpg_cxbyhj")
                .sum("yrpg_cxqntq").sum("yrpg_sykpsysj").sum("yrpg_ljsykpljsj").sum("yrpg_ljsykpqntq").sum("yrpg_cxkpsysj")
                .sum("yrpg_cxkplj").sum("yrpg_cxkpqntq").sum("yrpg_sykpqntq").sum("yrpg_cxxssr").sum("yrpg_sykpssysj")
                .sum("yrpg_sykpsywnth").sum("yrpg_sykpsyhp").sum("yrpg_sykpsyth").sum("yrpg_sykptz")
                .sum("yrpg_sykpch").sum("yrpg_ljsykpxssr").sum("yrpg_sykpljwnth").sum("yrpg_sykpljhp").sum("yrpg_sykpljth")
                .sum("yrpg_ljsykptz").sum("yrpg_ljsykpch")
                .sum("yrpg_cxkpxssr").sum("yrpg_cxkptz").sum("yrpg_cxkpch").sum("yrpg_cxkptxssr").sum("yrpg_cxkptxtz").sum("yrpg_cxkptch")
                .max("number")
                .finish();
        // Fixes the marker columns for these rows: gruop 1, order 8, both sum flags 0 and the name
        // column null. The team and org id columns are set to null because the grouping keeps only
        // the names. Each ratio appears twice. The plain column returns 0 when its divisor is 0.
        // The column ending in "1" returns null in that case and otherwise returns the value
        // rounded to 2 places with '%' appended. Example: a current total of 120 against a
        // prior-year figure of 100 gives 20 in the plain column and "20.0%"-style text in the text
        // column. Several text columns also return null when the numerator or the difference is 0,
        // so a zero change shows blank rather than "0%". Year-on-year (tbzz) columns divide the
        // difference by the prior figure. Completion (wcl) columns divide the actual figure by
        // yrpg_monthindex, and the cumulative ones by yrpg_monthindex times periodmonth.
        gruoporgDataSet = gruoporgDataSet.select(new String[]{"0 yrpg_minsumgruop","0  yrpg_maxsumgruop", "number","1 gruop","8 order","null yrpg_sumname","yrpg_sykpbysj"
                ,"yrpg_sykptgtz","yrpg_sykphctz","yrpg_sykpthtz","yrpg_sykphptz","yrpg_sykpwnhctz"
                ,"yrpg_sykpwnth","yrpg_sykpbyhj","yrpg_sykpsyljwnth","yrpg_sykpsyljwnthcw","yrpg_sykpljwn"
                ,"yrpg_sykpljsjwnhpcw","yrpg_sykpqntq","case when yrpg_sykpqntq=0 then 0 else (yrpg_sykpbyhj-yrpg_sykpqntq)/yrpg_sykpqntq*100 end  yrpg_sykptbzz"
                ,"case when yrpg_sykpqntq=0 then null when yrpg_sykpbyhj-yrpg_sykpqntq=null then null else round((yrpg_sykpbyhj-yrpg_sykpqntq)/yrpg_sykpqntq*100,2)+'%' end yrpg_sykptbzz1"
                ,"yrpg_sykpsylj","yrpg_sykpljsj","yrpg_sykpqnljsj"
                ,"case when yrpg_sykpqnljsj=0 then 0 else (yrpg_sykpljsj-yrpg_sykpqnljsj)/yrpg_sykpqnljsj*100 end yrpg_sykpqntbzz"
                ,"case when yrpg_sykpqnljsj=0 then null when yrpg_sykpljsj-yrpg_sykpqnljsj=0 then null when yrpg_sykpljsj-yrpg_sykpqnljsj=null then null else round((yrpg_sykpljsj-yrpg_sykpqnljsj)/yrpg_sykpqnljsj*100,2)+'%' end yrpg_sykpqntbzz1"
                ,"null yrpg_viewsalesteam", "null yrpg_org", "null yrpg_proorg","yrpg_orgname","yrpg_proorgname","yrpg_xsebysj"
                ,"yrpg_xsethzg","yrpg_xsebyhj","yrpg_sxeqntq"
                ,"case when yrpg_sxeqntq=0 then 0 else (yrpg_xsebyhj-yrpg_sxeqntq)/yrpg_sxeqntq*100 end yrpg_sxetbzz"
                ,"case when yrpg_sxeqntq=0 then null when yrpg_xsebyhj-yrpg_sxeqntq=null then null else round((yrpg_xsebyhj-yrpg_sxeqntq)/yrpg_sxeqntq*100,2)+'%' end yrpg_sxetbzz1"
                ,"yrpg_sxesylj","yrpg_sxeljsj","yrpg_sxeqnljsj"
                ,"case when yrpg_sxeqnljsj=0 then 0 else (yrpg_sxeljsj-yrpg_sxeqnljsj)/yrpg_sxeqnljsj*100 end yrpg_sxeqqntbzz"
                ,"case when yrpg_sxeqnljsj=0 then null when yrpg_sxeljsj-yrpg_sxeqnljsj=0 then null when yrpg_sxeljsj-yrpg_sxeqnljsj=null then null else round((yrpg_sxeljsj-yrpg_sxeqnljsj)/yrpg_sxeqnljsj*100,2)+'%' end yrpg_sxeqqntbzz1",
                "yrpg_sykpxssr","yrpg_sykpbywnth","yrpg_sykpbyhp","yrpg_sykpbyth","yrpg_cxxssr","yrpg_monthindex"
                ,"yrpg_sykpxssrtz","yrpg_sykpchtz" ,"yrpg_bysykpbyhj"
                ,"case when yrpg_monthindex=0 then 0 else yrpg_bysykpbyhj/yrpg_monthindex*100 end yrpg_sykpwcl"
                ,"case when yrpg_monthindex=0 then null when yrpg_bysykpbyhj=0 then null when yrpg_bysykpbyhj=null then null else (round(yrpg_bysykpbyhj/yrpg_monthindex*100,2)+'%') end yrpg_sykpwcl1"
                ," yrpg_bysykpqntq"
                ,"case when yrpg_bysykpqntq=0 then 0 else (yrpg_bysykpbyhj-yrpg_bysykpqntq)/yrpg_bysykpqntq*100 end yrpg_bysykptbzz"
                ,"case when yrpg_bysykpqntq=0 then null when yrpg_bysykpbyhj-yrpg_bysykpqntq=0 then null when yrpg_bysykpbyhj-yrpg_bysykpqntq=null then null  else round((yrpg_bysykpbyhj-yrpg_bysykpqntq)/yrpg_bysykpqntq*100,2)+'%' end yrpg_bysykptbzz1"
                ,"yrpg_cxxssrtz","yrpg_cxchtz","yrpg_cxbyhj"
                ,"case when yrpg_monthindex=0 then 0 else yrpg_cxbyhj/yrpg_monthindex*100 end yrpg_cxwcl"
                ,"case when yrpg_monthindex=0 then null when yrpg_cxbyhj=0 then null when yrpg_cxbyhj=null then null else round(yrpg_cxbyhj/yrpg_monthindex*100,2)+'%' end  yrpg_cxwcl1"
                ,"yrpg_cxqntq"
                ,"case when yrpg_cxqntq=0 then 0 else (yrpg_cxbyhj-yrpg_cxqntq)/yrpg_cxqntq*100 end yrpg_cxtbzz"
                ,"case when yrpg_cxqntq=0 then null when yrpg_cxbyhj-yrpg_cxqntq=0 then null when yrpg_cxbyhj-yrpg_cxqntq=null then null else round((yrpg_cxbyhj-yrpg_cxqntq)/yrpg_cxqntq*100,2)+'%' end yrpg_cxtbzz1"
                ,"yrpg_sykpssysj","yrpg_sykpsywnth","yrpg_sykpsyhp","yrpg_sykpsyth","yrpg_sykptz","yrpg_sykpch","yrpg_sykpsysj"
                ,"yrpg_ljsykpxssr","yrpg_sykpljwnth","yrpg_sykpljhp","yrpg_sykpljth","yrpg_ljsykptz","yrpg_ljsykpch"
                ,"yrpg_ljsykpljsj"
                ,"case when yrpg_monthindex=0 then 0 else (yrpg_ljsykpljsj/(yrpg_monthindex*"+periodmonth+"))*100 end  yrpg_ljsykpwcl"
                ,"case when yrpg_monthindex=0 then null when yrpg_ljsykpljsj=0 then null when yrpg_ljsykpljsj=null then null else round((yrpg_ljsykpljsj/(yrpg_monthindex*"+periodmonth+"))*100,2)+'%' end yrpg_ljsykpwcl1" ,"yrpg_ljsykpqntq"
                ,"case when yrpg_ljsykpqntq=0 then 0 else (yrpg_ljsykpljsj-yrpg_ljsykpqntq)/yrpg_ljsykpqntq*100 end yrpg_ljsykptbzz"
                ,"case when yrpg_ljsykpqntq=0 then null when yrpg_ljsykpljsj-yrpg_ljsykpqntq=0 then null when yrpg_ljsykpljsj-yrpg_ljsykpqntq=null then null else round((yrpg_ljsykpljsj-yrpg_ljsykpqntq)/yrpg_ljsykpqntq*100,2)+'%' end yrpg_ljsykptbzz1"
                ,"yrpg_cxkpxssr","yrpg_cxkptz","yrpg_cxkpch","yrpg_cxkpsysj","yrpg_cxkptxssr","yrpg_cxkptxtz","yrpg_cxkptch"
                ,"yrpg_cxkplj"
                ,"case when yrpg_monthindex=0 then 0 else yrpg_cxkplj/(yrpg_monthindex*"+periodmonth+")*100 end yrpg_cxkpwcl"
                ,"case when yrpg_monthindex=0 then null when yrpg_cxkplj=0 then null when yrpg_cxkplj=null then null else round(yrpg_cxkplj/(yrpg_monthindex*"+periodmonth+")*100,2)+'%' end yrpg_cxkpwcl1"
                ,"yrpg_cxkpqntq"
                ,"case when yrpg_cxkpqntq=0 then 0 else (yrpg_cxkplj-yrpg_cxkpqntq)/yrpg_cxkpqntq*100 end yrpg_cxkptbzz"
                ,"case when yrpg_cxkpqntq=0 then null when yrpg_cxkplj-yrpg_cxkpqntq=0 then null when yrpg_cxkplj-yrpg_cxkpqntq=null then null else round((yrpg_cxkplj-yrpg_cxkpqntq)/yrpg_cxkpqntq*100,2)+'%' end yrpg_cxkptbzz1"});
        // Sorting happens here, before the number column is overwritten below. After that
        // overwrite this order is kept, but it can no longer be seen from the data.
        gruoporgDataSet = gruoporgDataSet.orderBy(new String[]{"number"});
        // Takes the highest "number" for each "gruop". After the first select every row has gruop
        // set to 1, so this yields a single row holding the highest number over all rows.
        DataSet numberDataSet = gruoporgDataSet.copy().groupBy(new String[]{"gruop"}).max("number").finish();
        numberDataSet = numberDataSet.select("number");
        Integer maxnumber = 0;
        // On an empty result no row exists and maxnumber stays 0, so each output row then carries
        // number 0.
        if (numberDataSet.hasNext()){
            // getInteger returns an Integer; if the grouped maximum is null, maxnumber becomes
            // null and the concatenation below puts the text "null" in the number expression.
            maxnumber=numberDataSet.next().getInteger("number");
        }
        // Rebuilds every column from the previous select, but with the "number" column replaced by
        // the literal maxnumber, so all rows share one value after this step. The ratio
        // expressions are evaluated again on the already summed columns, which gives the same
        // results as the first pass. Changes to the column list or to a ratio formula must be made
        // in both selects, or the output of the first is lost.
        gruoporgDataSet = gruoporgDataSet.copy().select(new String[]{"0 yrpg_minsumgruop","0  yrpg_maxsumgruop",maxnumber+" number","1 gruop","8 order","null yrpg_sumname","yrpg_sykpbysj"
                ,"yrpg_sykptgtz","yrpg_sykphctz","yrpg_sykpthtz","yrpg_sykphptz","yrpg_sykpwnhctz"
                ,"yrpg_sykpwnth","yrpg_sykpbyhj","yrpg_sykpsyljwnth","yrpg_sykpsyljwnthcw","yrpg_sykpljwn"
                ,"yrpg_sykpljsjwnhpcw","yrpg_sykpqntq","case when yrpg_sykpqntq=0 then 0 else (yrpg_sykpbyhj-yrpg_sykpqntq)/yrpg_sykpqntq*100 end yrpg_sykptbzz"
                ,"case when yrpg_sykpqntq=0 then null when yrpg_sykpbyhj-yrpg_sykpqntq=null then null else round((yrpg_sykpbyhj-yrpg_sykpqntq)/yrpg_sykpqntq*100,2)+'%' end yrpg_sykptbzz1"
                ,"yrpg_sykpsylj","yrpg_sykpljsj","yrpg_sykpqnljsj"
                ,"case when yrpg_sykpqnljsj=0 then 0 else (yrpg_sykpljsj-yrpg_sykpqnljsj)/yrpg_sykpqnljsj*100 end yrpg_sykpqntbzz"
                ,"case when yrpg_sykpqnljsj=0 then null when yrpg_sykpljsj-yrpg_sykpqnljsj=0 then null when yrpg_sykpljsj-yrpg_sykpqnljsj=null then null else round((yrpg_sykpljsj-yrpg_sykpqnljsj)/yrpg_sykpqnljsj*100,2)+'%' end yrpg_sykpqntbzz1"
                ,"null yrpg_viewsalesteam", "null yrpg_org", "null yrpg_proorg","yrpg_orgname","yrpg_proorgname","yrpg_xsebysj"
                ,"yrpg_xsethzg","yrpg_xsebyhj","yrpg_sxeqntq"
                ,"case when yrpg_sxeqntq=0 then 0 else (yrpg_xsebyhj-yrpg_sxeqntq)/yrpg_sxeqntq*100 end yrpg_sxetbzz"
                ,"case when yrpg_sxeqntq=0 then null when yrpg_xsebyhj-yrpg_sxeqntq=null then null else round((yrpg_xsebyhj-yrpg_sxeqntq)/yrpg_sxeqntq*100,2)+'%' end yrpg_sxetbzz1"
                ,"yrpg_sxesylj","yrpg_sxeljsj","yrpg_sxeqnljsj"
                ,"case when yrpg_sxeqnljsj=0 then 0 else (yrpg_sxeljsj-yrpg_sxeqnljsj)/yrpg_sxeqnljsj*100 end yrpg_sxeqqntbzz"
                ,"case when yrpg_sxeqnljsj=0 then null when yrpg_sxeljsj-yrpg_sxeqnljsj=0 then null when yrpg_sxeljsj-yrpg_sxeqnljsj=null then null else round((yrpg_sxeljsj-yrpg_sxeqnljsj)/yrpg_sxeqnljsj*100,2)+'%' end yrpg_sxeqqntbzz1",
                "yrpg_sykpxssr","yrpg_sykpbywnth","yrpg_sykpbyhp","yrpg_sykpbyth","yrpg_cxxssr","yrpg_monthindex"
                ,"yrpg_sykpxssrtz","yrpg_sykpchtz" ,"yrpg_bysykpbyhj"
                ,"case when yrpg_monthindex=0 then 0 else yrpg_bysykpbyhj/yrpg_monthindex*100 end yrpg_sykpwcl"
                ,"case when yrpg_monthindex=0 then null when yrpg_bysykpbyhj=0 then null  when yrpg_bysykpbyhj=null then null else (round(yrpg_bysykpbyhj/yrpg_monthindex*100,2)+'%') end yrpg_sykpwcl1"
                ," yrpg_bysykpqntq"
                ,"case when yrpg_bysykpqntq=0 then 0 else (yrpg_bysykpbyhj-yrpg_bysykpqntq)/yrpg_bysykpqntq*100 end yrpg_bysykptbzz"
                ,"case when yrpg_bysykpqntq=0 then null when yrpg_bysykpbyhj-yrpg_bysykpqntq=0 then null when yrpg_bysykpbyhj-yrpg_bysykpqntq=null then null  else round((yrpg_bysykpbyhj-yrpg_bysykpqntq)/yrpg_bysykpqntq*100,2)+'%' end yrpg_bysykptbzz1"
                ,"yrpg_cxxssrtz","yrpg_cxchtz","yrpg_cxbyhj"
                ,"case when yrpg_monthindex=0 then 0 else yrpg_cxbyhj/yrpg_monthindex*100 end yrpg_cxwcl"
                ,"case when yrpg_monthindex=0 then null when yrpg_cxbyhj=0 then null when yrpg_cxbyhj=null then null else round(yrpg_cxbyhj/yrpg_monthindex*100,2)+'%' end  yrpg_cxwcl1"
                ,"yrpg_cxqntq"
                ,"case when yrpg_cxqntq=0 then 0 else (yrpg_cxbyhj-yrpg_cxqntq)/yrpg_cxqntq*100 end yrpg_cxtbzz"
                ,"case when yrpg_cxqntq=0 then null when yrpg_cxbyhj-yrpg_cxqntq=0 then null when yrpg_cxbyhj-yrpg_cxqntq=null then null else round((yrpg_cxbyhj-yrpg_cxqntq)/yrpg_cxqntq*100,2)+'%' end yrpg_cxtbzz1"
                ,"yrpg_sykpssysj","yrpg_sykpsywnth","yrpg_sykpsyhp","yrpg_sykpsyth","yrpg_sykptz","yrpg_sykpch","yrpg_sykpsysj"
                ,"yrpg_ljsykpxssr","yrpg_sykpljwnth","yrpg_sykpljhp","yrpg_sykpljth","yrpg_ljsykptz","yrpg_ljsykpch"
                ,"yrpg_ljsykpljsj"
                ,"case when yrpg_monthindex=0 then 0 else (yrpg_ljsykpljsj/(yrpg_monthindex*"+periodmonth+"))*100 end yrpg_ljsykpwcl"
                ,"case when yrpg_monthindex=0 then null when yrpg_ljsykpljsj=0 then null when yrpg_ljsykpljsj=null then null else round((yrpg_ljsykpljsj/(yrpg_monthindex*"+periodmonth+"))*100,2)+'%' end yrpg_ljsykpwcl1"
                ,"yrpg_ljsykpqntq"
                ,"case when yrpg_ljsykpqntq=0 then 0 else (yrpg_ljsykpljsj-yrpg_ljsykpqntq)/yrpg_ljsykpqntq*100 end yrpg_ljsykptbzz",
                "case when yrpg_ljsykpqntq=0 then null when yrpg_ljsykpljsj-yrpg_ljsykpqntq=0 then null when yrpg_ljsykpljsj-yrpg_ljsykpqntq=null then null else round((yrpg_ljsykpljsj-yrpg_ljsykpqntq)/yrpg_ljsykpqntq*100,2)+'%' end yrpg_ljsykptbzz1",
                "yrpg_cxkpxssr","yrpg_cxkptz","yrpg_cxkpch","yrpg_cxkpsysj","yrpg_cxkptxssr","yrpg_cxkptxtz","yrpg_cxkptch"
                ,"yrpg_cxkplj"
                ,"case when yrpg_monthindex=0 then 0 else yrpg_cxkplj/(yrpg_monthindex*"+periodmonth+")*100 end yrpg_cxkpwcl"
                ,"case when yrpg_monthindex=0 then null when yrpg_cxkplj=0 then null when yrpg_cxkplj=null then null else round(yrpg_cxkplj/(yrpg_monthindex*"+periodmonth+")*100,2)+'%' end yrpg_cxkpwcl1"
                ,"yrpg_cxkpqntq"
                ,"case when yrpg_cxkpqntq=0 then 0 else (yrpg_cxkplj-yrpg_cxkpqntq)/yrpg_cxkpqntq*100 end yrpg_cxkptbzz"
                ,"case when yrpg_cxkpqntq=0 then null when yrpg_cxkplj-yrpg_cxkpqntq=0 then null when yrpg_cxkplj-yrpg_cxkpqntq=null then null else round((yrpg_cxkplj-yrpg_cxkpqntq)/yrpg_cxkpqntq*100,2)+'%' end yrpg_cxkptbzz1"});
        // Returns a copy so the caller can read the rows without affecting this dataset.
        return gruoporgDataSet.copy();
    }
}
