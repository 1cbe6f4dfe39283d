// Stand-in for the kd.bos host: a control is being created by key.
package kd.bos.form.events;

import java.util.EventObject;

public class OnGetControlArgs extends EventObject {
	private static final long serialVersionUID = 1L;

	public OnGetControlArgs(Object source) {
		super(source);
	}
}
