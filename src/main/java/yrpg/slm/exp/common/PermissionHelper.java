package yrpg.slm.exp.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限工具类
 */
public class PermissionHelper {

	private PermissionHelper() {
	}

	/**
	 * 获取用户在某应用、某实体的某权限项上有权限的组织ID。
	 * 返回null表示不受限制（有全部组织权限）；返回列表（可为空）表示只能用列表中的组织。
	 *
	 * @param userId       用户ID
	 * @param appId        应用ID
	 * @param entityNumber 实体编码
	 * @param permItemId   权限项ID
	 */
	public static List<Long> getUserPermOrgs(Long userId, String appId, String entityNumber, String permItemId) {
		HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(userId, appId, entityNumber, permItemId);
		if (result.hasAllOrgPerm()) {
			return null;
		}
		return new ArrayList<>(result.getHasPermOrgs());
	}
}
