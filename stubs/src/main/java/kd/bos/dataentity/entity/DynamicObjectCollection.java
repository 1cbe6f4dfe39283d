// Stand-in for the kd.bos host: the rows of an entry (or of a query result), a list of DynamicObject.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private DynamicObjectType type;
	private Object parent;

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(DynamicObjectType type, Object parent) {
		this.type = type;
		this.parent = parent;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		add(row);
		return row;
	}

	@Override
	public boolean add(DynamicObject row) {
		adopt(row);
		return super.add(row);
	}

	@Override
	public void add(int index, DynamicObject row) {
		adopt(row);
		super.add(index, row);
	}

	@Override
	public boolean addAll(Collection<? extends DynamicObject> rows) {
		for (DynamicObject row : rows) {
			adopt(row);
		}
		return super.addAll(rows);
	}

	private void adopt(DynamicObject row) {
		if (parent instanceof DynamicObject && row != null && row.getDataEntityType() == type) {
			row.__setParent(parent);
		}
	}
}
