// Stand-in for the kd.bos host: a control on a form, found by its key.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.standin.FormView;

public class Control {
	private String key;
	private IFormView view;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	/** Records what the control was asked to show, on its view. */
	protected void show(String text) {
		if (view instanceof FormView) {
			((FormView) view).show(text);
		}
	}
}
