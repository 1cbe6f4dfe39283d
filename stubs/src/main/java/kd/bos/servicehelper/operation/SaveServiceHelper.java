// Stand-in for the kd.bos host: writes data objects to the store; saveOperate runs the save operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;

public class SaveServiceHelper {
	/** Saves each object (see Store.save) and returns them, now with their ids. */
	public static Object[] save(DynamicObject[] dataEntities) {
		for (DynamicObject o : dataEntities) {
			Store.get().save(o);
		}
		return dataEntities;
	}

	public static void update(DynamicObject[] dataEntities) {
		save(dataEntities);
	}

	/** Runs the save operation of the entity with its bound plug-ins. */
	public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
		return Operations.execute(entityNumber, "save", dataEntities);
	}
}
