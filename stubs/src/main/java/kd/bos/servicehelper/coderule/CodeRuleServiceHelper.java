// Stand-in for the kd.bos host: code rules give each entity a running bill number.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
	private static final Map<String, Integer> COUNTERS = new HashMap<>();

	public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
		return new CodeRuleInfo(entityNumber);
	}

	public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
		return getNumber(codeRule.getEntityNumber(), dataEntity, null);
	}

	/**
	 * This stub ignores the bill and org and numbers each entity ENTITY-000001 upward, whereas the
	 * host follows the configured code rule.
	 */
	public static synchronized String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
		int next = COUNTERS.merge(entityNumber, 1, Integer::sum);
		return entityNumber.toUpperCase() + "-" + String.format("%06d", next);
	}

	public static synchronized void reset() {
		COUNTERS.clear();
	}
}
