// Stand-in for the kd.bos host: the org tree, answered from the org_relation records in the store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Each org_relation record puts one org (org) under its parent (parent) in one structure view
 * (view, e.g. "rm_mkt_lx"). getSubOrgLimitLevel reads every view.
 */
public class OrgUnitServiceHelper {

	/** The superiors of the org in that view, nearest first; empty when it has none. */
	public static List<Long> getAllSuperiorOrgs(String viewNumber, Long orgId) {
		Map<Long, Long> parents = new LinkedHashMap<>();
		for (DynamicObject row : relations(viewNumber)) {
			parents.put(row.getLong("org"), row.getLong("parent"));
		}
		List<Long> result = new ArrayList<>();
		Long parent = parents.get(orgId);
		while (parent != null && parent != 0L && !result.contains(parent) && !parent.equals(orgId)) {
			result.add(parent);
			parent = parents.get(parent);
		}
		return result;
	}

	/**
	 * The subordinates of the given orgs down to the given number of levels (1 = direct
	 * subordinates only; 0 or less = all levels), the given orgs themselves included when
	 * includeSelf is true.
	 */
	public static List<Long> getSubOrgLimitLevel(List<Long> orgIds, int level, boolean includeSelf) {
		Collection<DynamicObject> rows = relations(null);
		List<Long> result = new ArrayList<>();
		if (includeSelf) {
			result.addAll(orgIds);
		}
		List<Long> current = new ArrayList<>(orgIds);
		for (int depth = 1; !current.isEmpty() && (level <= 0 || depth <= level); depth++) {
			List<Long> next = new ArrayList<>();
			for (DynamicObject row : rows) {
				long org = row.getLong("org");
				if (current.contains(row.getLong("parent")) && !result.contains(org) && !orgIds.contains(org)) {
					result.add(org);
					next.add(org);
				}
			}
			current = next;
		}
		return result;
	}

	private static Collection<DynamicObject> relations(String viewNumber) {
		QFilter[] filters = viewNumber == null ? new QFilter[0] : new QFilter[] { new QFilter("view", "=", viewNumber) };
		return QueryServiceHelper.query("org_relation", "org,parent,view", filters);
	}
}
