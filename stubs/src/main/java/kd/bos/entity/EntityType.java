// Stand-in for the kd.bos host: an entity type (main entity or entry), built from the metadata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
	public EntityType(String name) {
		super(name);
	}
}
