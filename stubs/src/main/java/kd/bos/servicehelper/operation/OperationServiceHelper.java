// Stand-in for the kd.bos host: runs an operation on stored records.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Operations;

/**
 * Ignores option, which the kd.bos host passes on to the operation.
 */
public class OperationServiceHelper {
	public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds,
			OperateOption option) {
		DynamicObject[] objs = BusinessDataServiceHelper.load(pkIds, EntityMetadataCache.getDataEntityType(entityNumber));
		return Operations.execute(entityNumber, operationKey, objs);
	}
}
