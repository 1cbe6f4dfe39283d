// Stand-in for the kd.bos host: what every property of a DynamicObjectType has: its name and the type it belongs to.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

abstract class NamedProperty implements IDataEntityProperty {
	private final String name;
	private IDataEntityType parent;

	NamedProperty(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	void setParent(IDataEntityType parent) {
		this.parent = parent;
	}
}
