// Stand-in for the kd.bos host: a property holding a collection of rows (entry, multi base data).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicCollectionProperty implements IDataEntityProperty {
	private final String name;
	private IDataEntityType parent;
	public DynamicObjectType _collectionItemPropertyType;

	public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
		this.name = name;
		this._collectionItemPropertyType = itemType;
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

	public DynamicObjectType getItemType() {
		return _collectionItemPropertyType;
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return _collectionItemPropertyType;
	}

	@Override
	public Object getValue(Object dataEntity) {
		return ((DynamicObject) dataEntity).get(name);
	}

	@Override
	public void setValue(Object dataEntity, Object value) {
		((DynamicObject) dataEntity).set(name, value);
	}

	@Override
	public String toString() {
		return name;
	}
}
