// Stand-in for the kd.bos host: a simple (one-value) property of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Values;

public class DynamicProperty extends NamedProperty {
	private final String kind; // text, int, long, decimal, date, boolean, ref, any

	public DynamicProperty(String name, String kind) {
		super(name);
		this.kind = kind;
	}

	/** The value kind: text, int, long, decimal, date, boolean, ref or any. */
	public String getKind() {
		return kind;
	}

	public Object getValue(Object dataEntity) {
		return ((DynamicObject) dataEntity).get(getName());
	}

	public void setValue(Object dataEntity, Object value) {
		((DynamicObject) dataEntity).set(getName(), value);
	}

	/** The value a new object starts with. */
	public Object defaultValue() {
		return Values.defaultOf(kind);
	}

	/** The value converted to this property's kind. */
	public Object convert(Object value) {
		return Values.coerce(kind, value);
	}
}
