// Stand-in for the kd.bos host: reads a write-back rule by id: a metadata entry of that id with "kind": "writebackrule".
package kd.bos.metadata.botp;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.Meta;

public class WriteBackRuleReader {

	public WriteBackRuleMetadata loadMeta(String ruleId, boolean fromCache) {
		JSONObject def = Meta.raw(ruleId);
		if (def == null || !"writebackrule".equals(def.getString("kind"))) {
			return null;
		}
		return new WriteBackRuleMetadata(def.getString("isv") == null ? "" : def.getString("isv"));
	}
}
