// Stand-in for the kd.bos host: a date/time field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {
	public DateTimeProp(String name) {
		super(name, "date");
	}
}
