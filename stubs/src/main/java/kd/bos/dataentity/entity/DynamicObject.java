// Stand-in for the kd.bos host: a data object whose properties come from its DynamicObjectType.
// Names are matched without regard to case; "<ref>_id" reads and writes a base-data id; a dotted
// name ("org.number") reads through base-data values; an unknown property is an error.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class DynamicObject implements Serializable {
	private static final long serialVersionUID = 1L;
	private final DynamicObjectType type;
	private final Object[] values;
	private Object parent;
	private boolean fromStore;
	private final Set<String> touched = new HashSet<>();
	private Map<String, DynamicObject> refs;
	private transient Map<String, Object> loaded;

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		this.values = new Object[type.getProperties().size()];
		for (int i = 0; i < values.length; i++) {
			IDataEntityProperty p = type.getProperties().get(i);
			if (p instanceof DynamicCollectionProperty) {
				values[i] = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), this);
			} else {
				values[i] = ((DynamicProperty) p).defaultValue();
			}
		}
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public Object getPkValue() {
		int i = type.indexOf("id");
		return i < 0 ? null : values[i];
	}

	public boolean containsProperty(String name) {
		return type.indexOf(name) >= 0;
	}

	public Object get(int index) {
		Object v = values[index];
		IDataEntityProperty p = type.getProperties().get(index);
		if ((v instanceof Long || v instanceof String) && p instanceof BasedataProp) {
			// one object graph (a loaded or new object, its rows and what they reference) holds one
			// instance per referenced record
			String entity = ((BasedataProp) p).getBaseEntityId();
			Map<String, DynamicObject> refs = graphRefs();
			String key = entity.toLowerCase() + "#" + v;
			DynamicObject ref = refs.get(key);
			if (ref == null) {
				ref = Store.get().loadObject(entity, v);
				if (ref != null) {
					ref.refs = refs;
					refs.put(key, ref);
				}
			}
			if (ref != null) {
				values[index] = ref;
			}
			return ref;
		}
		return v;
	}

	private Map<String, DynamicObject> graphRefs() {
		DynamicObject root = this;
		while (root.refs == null && root.parent instanceof DynamicObject) {
			root = (DynamicObject) root.parent;
		}
		if (root.refs == null) {
			root.refs = new HashMap<>();
		}
		return root.refs;
	}

	public Object get(String name) {
		int i = type.indexOf(name);
		if (i >= 0) {
			return get(i);
		}
		int j = refIdIndex(name);
		if (j >= 0) {
			Object v = values[j];
			return v == null ? Long.valueOf(0L) : v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
		}
		int dot = name.indexOf('.');
		if (dot > 0) {
			Object head = get(name.substring(0, dot));
			if (head == null) {
				return null;
			}
			if (head instanceof DynamicObject) {
				return ((DynamicObject) head).get(name.substring(dot + 1));
			}
		}
		throw new IllegalArgumentException("unknown property " + name + " of " + type.getName());
	}

	public void set(String name, Object value) {
		int i = type.indexOf(name);
		if (i >= 0) {
			set(i, value);
			return;
		}
		int j = refIdIndex(name);
		if (j < 0) {
			throw new IllegalArgumentException("unknown property " + name + " of " + type.getName());
		}
		long id = Values.toLong(value);
		values[j] = id == 0L ? null : Long.valueOf(id);
		touched.add(type.getProperties().get(j).getName().toLowerCase());
	}

	public void set(int index, Object value) {
		IDataEntityProperty p = type.getProperties().get(index);
		if (p instanceof BasedataProp) {
			if (value == null || value instanceof DynamicObject) {
				values[index] = value;
			} else {
				values[index] = Values.key(value);
			}
		} else if (p instanceof DynamicCollectionProperty) {
			DynamicObjectCollection col = (DynamicObjectCollection) values[index];
			if (value != col) {
				Collection<?> items = value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
						: value == null ? new java.util.ArrayList<Object>() : (Collection<?>) value;
				col.clear();
				for (Object item : items) {
					if (item instanceof DynamicObject && ((DynamicObject) item).type == col.getDynamicObjectType()) {
						col.add((DynamicObject) item);
					} else if (p instanceof MulBasedataProp) {
						col.addNew().set("fbasedataid", item);
					} else {
						throw new IllegalArgumentException("not a row of " + p.getName() + ": " + item);
					}
				}
			}
		} else {
			values[index] = ((DynamicProperty) p).convert(value);
		}
		touched.add(p.getName().toLowerCase());
	}

	private int refIdIndex(String name) {
		if (name.length() > 3 && name.toLowerCase().endsWith("_id")) {
			int j = type.indexOf(name.substring(0, name.length() - 3));
			if (j >= 0 && type.getProperties().get(j) instanceof BasedataProp) {
				return j;
			}
		}
		return -1;
	}

	public String getString(String name) {
		Object v = get(name);
		if (v == null || v instanceof String) {
			return (String) v;
		}
		return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
	}

	public long getLong(String name) {
		return Values.toLong(get(name));
	}

	public int getInt(String name) {
		Object v = get(name);
		return v == null ? 0 : v instanceof Number ? ((Number) v).intValue() : Values.toDecimal(v).intValue();
	}

	public BigDecimal getBigDecimal(String name) {
		Object v = get(name);
		return v == null ? BigDecimal.ZERO : Values.toDecimal(v);
	}

	public boolean getBoolean(String name) {
		Object v = get(name);
		return v != null && Values.toBoolean(v);
	}

	public Date getDate(String name) {
		Object v = get(name);
		return v == null || v instanceof Date ? (Date) v : Values.toDate(v);
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	/**
	 * Both bodies are empty in this stub, so properties set between beginResetDirtyFlag and
	 * endResetDirtyFlag still go into the touched set. The platform uses this pair to bracket
	 * changes whose dirty flags are reset.
	 */
	public void beginResetDirtyFlag() {
	}

	public void endResetDirtyFlag() {
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(type.getName()).append('{');
		for (int i = 0; i < values.length; i++) {
			Object v = values[i];
			sb.append(i == 0 ? "" : ", ").append(type.getProperties().get(i).getName()).append('=')
					.append(v instanceof DynamicObject ? "#" + ((DynamicObject) v).getPkValue() : v);
		}
		return sb.append('}').toString();
	}

	// ---- stand-in internals (used by the store) ----

	/** The stored value without loading a base-data object (a ref holds a DynamicObject, a Long id or null). */
	public Object __raw(int index) {
		return values[index];
	}

	public void __setRaw(int index, Object value) {
		values[index] = value;
	}

	public void __setParent(Object parent) {
		this.parent = parent;
	}

	/** True when this object was read from, or written to, the store. */
	public boolean __isFromStore() {
		return fromStore;
	}

	public void __setFromStore(boolean fromStore) {
		this.fromStore = fromStore;
		touched.clear();
	}

	/** The record this object was read from or last written as (null for a new object). */
	public Map<String, Object> __loaded() {
		return loaded;
	}

	public void __setLoaded(Map<String, Object> loaded) {
		this.loaded = loaded;
	}

	/** Lower-case names of the properties set since the object was created or last stored. */
	public Set<String> __touched() {
		return touched;
	}
}
