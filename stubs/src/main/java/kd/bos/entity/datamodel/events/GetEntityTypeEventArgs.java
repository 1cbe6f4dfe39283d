// Stand-in for the kd.bos host: the model asks for its entity type; a plug-in may change it.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class GetEntityTypeEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;

	public GetEntityTypeEventArgs(Object source) {
		super(source);
	}
}
