// Stand-in for the kd.bos host: entity metadata by entity number.
package kd.bos.entity;

import kd.bos.standin.Meta;

public class EntityMetadataCache {
	public static MainEntityType getDataEntityType(String entityNumber) {
		return Meta.type(entityNumber);
	}
}
