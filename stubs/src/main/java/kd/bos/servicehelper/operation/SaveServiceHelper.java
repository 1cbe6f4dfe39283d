// Stand-in for the kd.bos host: writes data objects to the store (no operation plug-ins run here).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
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

	// saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option), which runs
	// the save operation with its plug-ins, goes here (owned by the operations work).
}
