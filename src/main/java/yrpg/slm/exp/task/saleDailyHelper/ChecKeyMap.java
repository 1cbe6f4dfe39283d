/*
 * Maps each sale team number to a dotted triple of daily-bill entry collection, org field and rate
 * field, which CheckDataIsCorrect splits on dots to find the rate to compare.
 */
package yrpg.slm.exp.task.saleDailyHelper;

import java.util.HashMap;
import java.util.Map;

public class ChecKeyMap {

    // team number -> "daily entry.org field.rate field"
    Map<String, String> keyMap = new HashMap<>();

    ChecKeyMap() {
        keyMap.put("01", "yrpg_entry_hosandbase.yrpg_org.yrpg_compare_h_y_cx");
        keyMap.put("02", "yrpg_entry_retail.yrpg_org_r.yrpg_compare_r_y_cx");
        // Teams 03 and 04 resolve to the same entry, org field and rate field.
        keyMap.put("03", "yrpg_entry_hosandbase.yrpg_org.yrpg_compare_b_y_cx");
        keyMap.put("04", "yrpg_entry_hosandbase.yrpg_org.yrpg_compare_b_y_cx");
    }
}
