// Stand-in for the kd.bos host: user org permissions, answered from the perm_userorg records in the store.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Each perm_userorg record grants one user either all orgs (allorg = true) or one org (org), for
 * an app (appid), an entity (entitynum) and a permission item (permitem); a blank one of these
 * three means any. A user with no record has no org.
 */
public class PermissionServiceHelper {

	/** Orgs the user holds any permission on. */
	public static HasPermOrgResult getUserHasPermOrgs(Long userId) {
		return getUserHasPermOrgs(userId, null, null, null);
	}

	/** Orgs the user holds this permission item on, for this app and entity. */
	public static HasPermOrgResult getUserHasPermOrgs(Long userId, String appId, String entityNum, String permItemId) {
		DynamicObjectCollection rows = QueryServiceHelper.query("perm_userorg", "allorg,org,appid,entitynum,permitem",
				new QFilter[] { new QFilter("user", "=", userId) });
		List<Long> orgs = new ArrayList<>();
		for (DynamicObject row : rows) {
			if (!matches(row.getString("appid"), appId) || !matches(row.getString("entitynum"), entityNum)
					|| !matches(row.getString("permitem"), permItemId)) {
				continue;
			}
			if (row.getBoolean("allorg")) {
				return new HasPermOrgResult(true, new ArrayList<Long>());
			}
			long org = row.getLong("org");
			if (org != 0L && !orgs.contains(org)) {
				orgs.add(org);
			}
		}
		return new HasPermOrgResult(false, orgs);
	}

	private static boolean matches(String granted, String asked) {
		return asked == null || granted == null || granted.trim().isEmpty() || granted.equals(asked);
	}
}
