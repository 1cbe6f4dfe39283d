/*
 * Builds the select list for a query over the yrpg_entry_hosandbase entry: the organization
 * reference plus twelve amount columns, four each for the t, h and b groups.
 */
package yrpg.slm.exp.task.saleDailyHelper;

public class HospitalAndBase {



    public static String getTableFields() {
        // Each column is aliased to its own name except yrpg_org, which is read back as org. The
        // string ends without a comma, so a caller that appends more fields must add one first.
        String selectField = "yrpg_entry_hosandbase.yrpg_org org," +
                "yrpg_entry_hosandbase.yrpg_amount_t_kp yrpg_amount_t_kp," +
                "yrpg_entry_hosandbase.yrpg_amount_t_cx yrpg_amount_t_cx," +
                "yrpg_entry_hosandbase.yrpg_amount_t_kp_x yrpg_amount_t_kp_x," +
                "yrpg_entry_hosandbase.yrpg_amount_t_cx_x yrpg_amount_t_cx_x," +
                "yrpg_entry_hosandbase.yrpg_amount_h_kp yrpg_amount_h_kp," +
                "yrpg_entry_hosandbase.yrpg_amount_h_cx yrpg_amount_h_cx," +
                "yrpg_entry_hosandbase.yrpg_amount_h_kp_x yrpg_amount_h_kp_x," +
                "yrpg_entry_hosandbase.yrpg_amount_h_cx_x yrpg_amount_h_cx_x," +
                "yrpg_entry_hosandbase.yrpg_amount_b_kp yrpg_amount_b_kp," +
                "yrpg_entry_hosandbase.yrpg_amount_b_cx yrpg_amount_b_cx," +
                "yrpg_entry_hosandbase.yrpg_amount_b_kp_x yrpg_amount_b_kp_x," +
                "yrpg_entry_hosandbase.yrpg_amount_b_cx_x yrpg_amount_b_cx_x"
        ;

        return selectField;
    }

    public static void getIndexPara()
    {
        String indexType = "yrpg_totalsale_BT";
        String indexField = "yrpg_baseindex";
    }
}
