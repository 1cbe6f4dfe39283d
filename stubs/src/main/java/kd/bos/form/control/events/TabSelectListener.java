// Stand-in for the kd.bos host: hears tab page selections.
package kd.bos.form.control.events;

public interface TabSelectListener {
	void tabSelected(TabSelectEvent e);
}
