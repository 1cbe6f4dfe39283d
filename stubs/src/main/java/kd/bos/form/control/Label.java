// Stand-in for the kd.bos host: a label whose text the plug-ins set.
package kd.bos.form.control;

public class Label extends Control {
	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		show("label " + getKey() + ": " + text);
	}
}
