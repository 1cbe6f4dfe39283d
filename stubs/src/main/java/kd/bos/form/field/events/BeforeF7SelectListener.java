// Stand-in for the kd.bos host: hears a base-data field's picker (F7) about to open.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
	void beforeF7Select(BeforeF7SelectEvent e);
}
