// Stand-in for the kd.bos host: a label whose text the plug-ins set.
package kd.bos.form.control;

public class Label extends Control {
	public void setText(String text) {
		show("label " + getKey() + ": " + text);
	}
}
