// Stand-in for the kd.bos host: a form's data model (its data entity, fields and entry rows).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
	DynamicObject getDataEntity();

	/** A header field, or an entry field on the entry's current row. */
	Object getValue(String key);

	Object getValue(String key, int row);

	/** Sets a header field (or an entry field on its current row) and raises propertyChanged. */
	void setValue(String key, Object value);

	void setValue(String key, Object value, int row);

	DynamicObjectCollection getEntryEntity(String entryKey);

	int createNewEntryRow(String entryKey);

	void deleteEntryData(String entryKey);

	int getEntryCurrentRowIndex(String entryKey);
}
