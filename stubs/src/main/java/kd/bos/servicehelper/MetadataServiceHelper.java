// Stand-in for the kd.bos host: entity metadata by entity number.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.Meta;

public class MetadataServiceHelper {
	public static MainEntityType getDataEntityType(String entityNumber) {
		return Meta.type(entityNumber);
	}
}
