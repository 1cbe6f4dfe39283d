// Stand-in for the kd.bos host: a form's data model over one data entity of the form's metadata type.
// An entry field's key finds its entry; without a row it means the entry's current row.
// setValue raises propertyChanged on the view's plug-ins when the value changes.
package kd.bos.standin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormModel implements IDataModel {
	private final FormView view;
	private final MainEntityType type;
	private DynamicObject data;
	/** Lower-case key of every entry field (and sub-entry) -> the key of its entry; entries map to their parent entry or null. */
	private final Map<String, String> entryOf = new HashMap<>();
	private final Map<String, IDataEntityProperty> props = new HashMap<>();
	private final Map<String, Integer> currentRows = new HashMap<>();

	public FormModel(FormView view, MainEntityType type) {
		this.view = view;
		this.type = type;
		index(type, null);
	}

	private void index(DynamicObjectType t, String entry) {
		for (IDataEntityProperty p : t.getProperties()) {
			String key = p.getName().toLowerCase();
			if (!props.containsKey(key) || entry == null) {
				props.put(key, p);
				entryOf.put(key, entry);
			}
			if (p instanceof EntryProp) {
				index(((DynamicCollectionProperty) p).getItemType(), p.getName());
			}
		}
	}

	public MainEntityType getType() {
		return type;
	}

	public void setDataEntity(DynamicObject data) {
		this.data = data;
		currentRows.clear();
	}

	@Override
	public DynamicObject getDataEntity() {
		return data;
	}

	/** The property of that field or entry key anywhere in the form, or null. */
	public IDataEntityProperty property(String key) {
		return props.get(key.toLowerCase());
	}

	/** The entry holding that field, or null for a header field. */
	public String entryOf(String key) {
		return entryOf.get(key.toLowerCase());
	}

	@Override
	public Object getValue(String key) {
		String entry = entryOf(key);
		return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
	}

	@Override
	public Object getValue(String key, int row) {
		DynamicObject owner = owner(key, row);
		return owner == null ? null : owner.get(key);
	}

	@Override
	public void setValue(String key, Object value) {
		String entry = entryOf(key);
		setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
	}

	@Override
	public void setValue(String key, Object value, int row) {
		DynamicObject owner = owner(key, row);
		if (owner == null) {
			return;
		}
		IDataEntityProperty p = property(key);
		String before = FormRunner.format(owner.get(key));
		owner.set(key, value);
		if (before.equals(FormRunner.format(owner.get(key)))) {
			return;
		}
		int index = entryOf(key) == null ? 0 : row;
		PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[] { new ChangeData(index) });
		for (AbstractFormPlugin plugin : view.plugins()) {
			plugin.propertyChanged(args);
		}
	}

	/** The object holding that field on that row: the data entity for a header field, else the entry row. */
	private DynamicObject owner(String key, int row) {
		if (property(key) == null) {
			throw new IllegalArgumentException("unknown field " + key + " of form " + type.getName());
		}
		String entry = entryOf(key);
		if (entry == null) {
			return data;
		}
		DynamicObjectCollection rows = getEntryEntity(entry);
		return rows == null || row < 0 || row >= rows.size() ? null : rows.get(row);
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		String parent = entryOf(entryKey);
		if (parent == null) {
			return data.getDynamicObjectCollection(entryKey);
		}
		DynamicObjectCollection parents = getEntryEntity(parent);
		int row = getEntryCurrentRowIndex(parent);
		return row < 0 || row >= parents.size() ? null : parents.get(row).getDynamicObjectCollection(entryKey);
	}

	@Override
	public int createNewEntryRow(String entryKey) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		DynamicObject row = rows.addNew();
		row.set("seq", rows.size());
		setEntryCurrentRowIndex(entryKey, rows.size() - 1);
		return rows.size() - 1;
	}

	@Override
	public void deleteEntryData(String entryKey) {
		getEntryEntity(entryKey).clear();
		currentRows.remove(entryKey.toLowerCase());
	}

	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		Integer row = currentRows.get(entryKey.toLowerCase());
		if (row != null) {
			return row;
		}
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		return rows == null || rows.isEmpty() ? -1 : 0;
	}

	public void setEntryCurrentRowIndex(String entryKey, int row) {
		currentRows.put(entryKey.toLowerCase(), row);
	}
}
