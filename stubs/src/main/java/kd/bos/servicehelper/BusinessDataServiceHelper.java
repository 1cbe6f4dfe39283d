// Stand-in for the kd.bos host: loads whole data objects from the store (base data values are loaded
// on first read). The select list is not needed here: every property is loaded.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class BusinessDataServiceHelper {
	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(Meta.type(entityName));
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		return load(entityName, selectProperties, filters, null, 0);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
		return load(entityName, selectProperties, filters, orderBy, 0);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
		List<DynamicObject> out = new ArrayList<>();
		for (Object id : Query.ids(entityName, filters, orderBy, top)) {
			out.add(Store.get().loadObject(entityName, id));
		}
		return out.toArray(new DynamicObject[0]);
	}

	/** Objects of those ids, in that order (ids not found are left out). */
	public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
		List<DynamicObject> out = new ArrayList<>();
		for (Object pk : pkArray) {
			DynamicObject o = Store.get().loadObject(type.getName(), pk);
			if (o != null) {
				out.add(o);
			}
		}
		return out.toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return Store.get().loadObject(entityName, pk);
	}

	public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
		return loadSingle(entityName, null, filters);
	}

	/** The first object that matches, or null. */
	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		DynamicObject[] objs = load(entityName, selectProperties, filters, null, 1);
		return objs.length == 0 ? null : objs[0];
	}
}
