// Stand-in for the kd.bos host: a base-data (reference) field; its value is an object of the referenced entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.standin.Meta;

public class BasedataProp extends DynamicProperty {
	private final String baseEntityId;

	public BasedataProp(String name, String baseEntityId) {
		super(name, "ref");
		this.baseEntityId = baseEntityId;
	}

	/** The referenced entity number. */
	public String getBaseEntityId() {
		return baseEntityId;
	}

	public MainEntityType getComplexType() {
		return Meta.type(baseEntityId);
	}
}
