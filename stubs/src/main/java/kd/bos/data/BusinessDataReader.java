// Stand-in for the kd.bos host: loads the base-data values referenced by data objects (including entry rows).
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.property.BasedataProp;

public class BusinessDataReader {
	/**
	 * This stub ignores type and walks each object's own type, while kd.bos loads references by
	 * the given type.
	 */
	public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
		for (Object o : dataEntities) {
			load((DynamicObject) o);
		}
	}

	private static void load(DynamicObject o) {
		for (int i = 0; i < o.getDataEntityType().getProperties().size(); i++) {
			IDataEntityProperty p = o.getDataEntityType().getProperties().get(i);
			if (p instanceof BasedataProp) {
				o.get(i);
			} else if (p instanceof DynamicCollectionProperty) {
				for (DynamicObject row : (DynamicObjectCollection) o.get(i)) {
					load(row);
				}
			}
		}
	}
}
