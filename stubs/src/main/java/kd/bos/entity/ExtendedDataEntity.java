// Stand-in for the kd.bos host: a data entity as handed to validators and conversion plug-ins,
// with extra values by name (a conversion sets "SourceRowsGroupKey" and "ConvertSource").
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
	private final DynamicObject dataEntity;
	private final Map<String, Object> values = new HashMap<>();

	public ExtendedDataEntity(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public Object getValue(String key) {
		return values.containsKey(key) ? values.get(key) : dataEntity.get(key);
	}

	public void setValue(String key, Object value) {
		values.put(key, value);
	}
}
