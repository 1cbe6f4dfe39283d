// Stand-in for the kd.bos host: a simple (one-value) property of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.standin.Values;

public class DynamicProperty implements IDataEntityProperty {
	private final String name;
	private final String kind; // text, int, long, decimal, date, boolean, ref, any
	private IDataEntityType parent;

	public DynamicProperty(String name, String kind) {
		this.name = name;
		this.kind = kind;
	}

	@Override
	public String getName() {
		return name;
	}

	/** The value kind: text, int, long, decimal, date, boolean, ref or any. */
	public String getKind() {
		return kind;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	@Override
	public Object getValue(Object dataEntity) {
		return ((DynamicObject) dataEntity).get(name);
	}

	@Override
	public void setValue(Object dataEntity, Object value) {
		((DynamicObject) dataEntity).set(name, value);
	}

	/** The value a new object starts with. */
	public Object defaultValue() {
		return Values.defaultOf(kind);
	}

	/** The value converted to this property's kind. */
	public Object convert(Object value) {
		return Values.coerce(kind, value);
	}

	@Override
	public String toString() {
		return name;
	}
}
