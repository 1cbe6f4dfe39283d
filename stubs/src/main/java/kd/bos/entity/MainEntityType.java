// Stand-in for the kd.bos host: the type of a main entity (bill, base data, ...), built from the metadata.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
	private final String alias;

	public MainEntityType(String name, String alias) {
		super(name);
		this.alias = alias;
	}

	/** The physical table name (metadata key "table"). */
	public String getAlias() {
		return alias;
	}

	/** A header property, or else a property of any entry (depth first); null if none. */
	public IDataEntityProperty findProperty(String name) {
		return find(this, name);
	}

	private static IDataEntityProperty find(DynamicObjectType type, String name) {
		IDataEntityProperty p = type.getProperty(name);
		if (p != null) {
			return p;
		}
		for (IDataEntityProperty q : type.getProperties()) {
			if (q instanceof EntryProp) {
				IDataEntityProperty r = find(((DynamicCollectionProperty) q).getItemType(), name);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}
}
