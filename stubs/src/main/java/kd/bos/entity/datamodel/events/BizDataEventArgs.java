// Stand-in for the kd.bos host: a new data entity is being created.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BizDataEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;

	public BizDataEventArgs(Object source) {
		super(source);
	}
}
