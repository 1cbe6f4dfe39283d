// Stand-in for the kd.bos host: a multi base-data field; its rows (pkid, fbasedataid) hold the referenced objects under fbasedataid.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicCollectionProperty {
	private final String baseEntityId;

	public MulBasedataProp(String name, String baseEntityId) {
		super(name, itemType(name, baseEntityId));
		this.baseEntityId = baseEntityId;
	}

	private static DynamicObjectType itemType(String name, String baseEntityId) {
		DynamicObjectType t = new DynamicObjectType(name);
		t.addProperty(new DynamicProperty("pkid", "long"));
		t.addProperty(new BasedataProp("fbasedataid", baseEntityId));
		return t;
	}

	/** The referenced entity number. */
	public String getBaseEntityId() {
		return baseEntityId;
	}
}
