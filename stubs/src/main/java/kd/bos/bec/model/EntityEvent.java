// Stand-in for the kd.bos host: a business event about records of an entity (their business keys).
package kd.bos.bec.model;

import java.util.List;

public class EntityEvent extends KDBizEvent {
	private final String entityNumber;
	private final List<String> businesskeys;

	public EntityEvent(Long eventId, String source, String entityNumber, List<String> businesskeys) {
		super(eventId, source);
		this.entityNumber = entityNumber;
		this.businesskeys = businesskeys;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public List<String> getBusinesskeys() {
		return businesskeys;
	}
}
