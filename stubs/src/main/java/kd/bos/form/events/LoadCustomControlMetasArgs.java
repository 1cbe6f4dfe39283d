// Stand-in for the kd.bos host: a form may add controls of its own while it loads.
package kd.bos.form.events;

import java.util.EventObject;

public class LoadCustomControlMetasArgs extends EventObject {
	private static final long serialVersionUID = 1L;

	public LoadCustomControlMetasArgs(Object source) {
		super(source);
	}
}
