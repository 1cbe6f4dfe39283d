// Stand-in for the kd.bos host: copies the properties of one object onto another (not the id; entry rows as new rows).
package kd.bos.org.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class DynamicObjectUtils {
	public static void copy(DynamicObject source, DynamicObject target) {
		for (IDataEntityProperty p : source.getDataEntityType().getProperties()) {
			String name = p.getName();
			if ("id".equalsIgnoreCase(name) || !target.containsProperty(name)) {
				continue;
			}
			if (p instanceof DynamicCollectionProperty) {
				DynamicObjectCollection to = target.getDynamicObjectCollection(name);
				to.clear();
				for (DynamicObject row : source.getDynamicObjectCollection(name)) {
					copy(row, to.addNew());
				}
				target.__touched().add(name.toLowerCase());
			} else {
				int i = source.getDataEntityType().indexOf(name);
				target.set(name, source.__raw(i));
			}
		}
	}
}
