// Stand-in for the kd.bos host: the conversion rules, read from the metadata entry "botp_rules":
// {"botp_rules": {"kind": "rules", "rules": [{"id", "name", "source", "target", "default", "enabled",
//   "fieldMap": {"targetField": "sourcePath", "entry.field": "entry.path" | "header.path" | "=expression"},
//   "plugins": ["class", ...]}]}}
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.exception.KDBizException;

public final class ConvertRules {
	private ConvertRules() {
	}

	/** Every rule in the metadata, in file order. */
	public static List<ConvertRuleElement> all() {
		List<ConvertRuleElement> rules = new ArrayList<>();
		JSONObject def = Meta.raw("botp_rules");
		JSONArray list = def == null ? null : def.getJSONArray("rules");
		if (list == null) {
			return rules;
		}
		for (int i = 0; i < list.size(); i++) {
			JSONObject r = list.getJSONObject(i);
			Map<String, String> fieldMap = new LinkedHashMap<>();
			JSONObject fm = r.getJSONObject("fieldMap");
			if (fm != null) {
				for (String k : fm.keySet()) {
					fieldMap.put(k, fm.getString(k));
				}
			}
			List<String> plugins = new ArrayList<>();
			JSONArray ps = r.getJSONArray("plugins");
			if (ps != null) {
				for (int j = 0; j < ps.size(); j++) {
					plugins.add(ps.getString(j));
				}
			}
			rules.add(new ConvertRuleElement(r.getString("id"), r.getString("name"), r.getString("source"), r.getString("target"),
					r.getBooleanValue("default"), !Boolean.FALSE.equals(r.getBoolean("enabled")), fieldMap, plugins));
		}
		return rules;
	}

	/**
	 * Puts the rules into the store as the host's rule list, as the host keeps it: botp_crlist
	 * records (number = rule id, sourceentitynumber / targetentitynumber = bos_entityobject,
	 * enabled "1"/"0"), adding the bos_entityobject records they need. Not journaled (like seed data);
	 * does nothing when the metadata has no botp_crlist.
	 */
	public static void publish() {
		if (!Meta.exists("botp_crlist")) {
			return;
		}
		Store store = Store.get();
		Map<String, Object> entityIds = new LinkedHashMap<>();
		for (Map<String, Object> rec : store.records("bos_entityobject")) {
			entityIds.put(String.valueOf(rec.get("number")).toLowerCase(), rec.get("id"));
		}
		JSONArray missing = new JSONArray();
		for (ConvertRuleElement r : all()) {
			for (String e : new String[] { r.getSourceEntityNumber(), r.getTargetEntityNumber() }) {
				if (!entityIds.containsKey(e.toLowerCase())) {
					long id = store.newId();
					entityIds.put(e.toLowerCase(), id);
					missing.add(new JSONObject().fluentPut("id", id).fluentPut("number", e).fluentPut("name", e));
				}
			}
		}
		JSONArray list = new JSONArray();
		for (ConvertRuleElement r : all()) {
			list.add(new JSONObject().fluentPut("number", r.getId()).fluentPut("name", r.getName())
					.fluentPut("sourceentitynumber", entityIds.get(r.getSourceEntityNumber().toLowerCase()))
					.fluentPut("targetentitynumber", entityIds.get(r.getTargetEntityNumber().toLowerCase()))
					.fluentPut("enabled", r.isEnabled() ? "1" : "0"));
		}
		store.seed(new JSONObject().fluentPut("bos_entityobject", missing).fluentPut("botp_crlist", list).toJSONString());
	}

	public static ConvertRuleElement get(String ruleId) {
		for (ConvertRuleElement r : all()) {
			if (r.getId().equals(ruleId)) {
				return r;
			}
		}
		return null;
	}

	/**
	 * The rule a push uses: the one named by ruleId (its source and target must match those given),
	 * else the enabled rule from source to target marked default, else the only enabled one.
	 */
	public static ConvertRuleElement find(String ruleId, String source, String target) {
		if (ruleId != null && !ruleId.isEmpty()) {
			ConvertRuleElement r = get(ruleId);
			if (r == null || !r.isEnabled()) {
				throw new KDBizException("no enabled conversion rule " + ruleId);
			}
			if ((source != null && !source.equalsIgnoreCase(r.getSourceEntityNumber()))
					|| (target != null && !target.equalsIgnoreCase(r.getTargetEntityNumber()))) {
				throw new KDBizException("conversion rule " + ruleId + " converts " + r.getSourceEntityNumber() + " to "
						+ r.getTargetEntityNumber() + ", not " + source + " to " + target);
			}
			return r;
		}
		List<ConvertRuleElement> pair = new ArrayList<>();
		for (ConvertRuleElement r : all()) {
			if (r.isEnabled() && r.getSourceEntityNumber().equalsIgnoreCase(source) && r.getTargetEntityNumber().equalsIgnoreCase(target)) {
				if (r.isDefault()) {
					return r;
				}
				pair.add(r);
			}
		}
		if (pair.size() == 1) {
			return pair.get(0);
		}
		throw new KDBizException(pair.isEmpty() ? "no conversion rule from " + source + " to " + target
				: "no default conversion rule from " + source + " to " + target);
	}
}
