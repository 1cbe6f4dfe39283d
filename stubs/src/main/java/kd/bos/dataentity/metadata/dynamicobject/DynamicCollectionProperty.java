// Stand-in for the kd.bos host: a property holding a collection of rows (entry, multi base data).
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicCollectionProperty extends NamedProperty {
	public DynamicObjectType _collectionItemPropertyType;

	public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
		super(name);
		this._collectionItemPropertyType = itemType;
	}

	public DynamicObjectType getItemType() {
		return _collectionItemPropertyType;
	}
}
