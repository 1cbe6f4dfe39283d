// Stand-in for the kd.bos host: an entry (a collection of rows) of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {
	public EntryProp(String name, DynamicObjectType itemType) {
		super(name, itemType);
	}
}
