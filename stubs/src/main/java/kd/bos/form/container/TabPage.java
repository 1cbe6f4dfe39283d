// Stand-in for the kd.bos host: one page of a tab control.
package kd.bos.form.container;

public class TabPage extends Container {
	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
		show("tab page " + getKey() + ": " + message);
	}
}
