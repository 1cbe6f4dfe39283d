// Stand-in for the kd.bos host: the type of a DynamicObject (entity, entry row or query row).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
	private final String name;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
	private final Map<String, Integer> index = new HashMap<>();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	/** The property of that name (case-insensitive), or null. */
	public IDataEntityProperty getProperty(String propName) {
		int i = indexOf(propName);
		return i < 0 ? null : properties.get(i);
	}

	public int indexOf(String propName) {
		Integer i = propName == null ? null : index.get(propName.toLowerCase());
		return i == null ? -1 : i;
	}

	public DynamicProperty getPrimaryKey() {
		IDataEntityProperty p = getProperty("id");
		return p instanceof DynamicProperty ? (DynamicProperty) p : null;
	}

	public void addProperty(IDataEntityProperty p) {
		if (p instanceof NamedProperty) {
			((NamedProperty) p).setParent(this);
		}
		index.put(p.getName().toLowerCase(), properties.size());
		properties.add(p);
	}
}
