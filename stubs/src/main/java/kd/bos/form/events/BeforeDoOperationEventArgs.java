// Stand-in for the kd.bos host: a form operation is about to run; its source is the FormOperate.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {
	private static final long serialVersionUID = 1L;

	public BeforeDoOperationEventArgs(Object source) {
		super(source);
	}
}
