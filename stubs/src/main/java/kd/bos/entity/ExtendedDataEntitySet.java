// Stand-in for the kd.bos host: extended data entities grouped by entity key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {
	private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

	public void add(String entityKey, ExtendedDataEntity entity) {
		byKey.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(entity);
	}

	public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
		List<ExtendedDataEntity> list = byKey.get(entityKey);
		return list == null ? new ExtendedDataEntity[0] : list.toArray(new ExtendedDataEntity[0]);
	}
}
