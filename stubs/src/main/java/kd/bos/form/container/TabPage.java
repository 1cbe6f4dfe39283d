// Stand-in for the kd.bos host: one page of a tab control.
package kd.bos.form.container;

public class TabPage extends Container {
	public void setMessage(String message) {
		show("tab page " + getKey() + ": " + message);
	}
}
