// Stand-in for the kd.bos host: a tab control; selecting a page raises tabSelected on its listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
	private final List<TabSelectListener> listeners = new ArrayList<>();
	private String currentTab;

	public void addTabSelectListener(TabSelectListener listener) {
		listeners.add(listener);
	}

	public void activeTab(String tabKey) {
		currentTab = tabKey;
		show("active tab " + getKey() + ": " + tabKey);
	}

	public String getCurrentTab() {
		return currentTab;
	}

	/** The user selects a page: the listeners hear it. */
	public void selectTab(String tabKey) {
		currentTab = tabKey;
		for (TabSelectListener listener : new ArrayList<>(listeners)) {
			listener.tabSelected(new TabSelectEvent(this, tabKey));
		}
	}

	public boolean hasListeners() {
		return !listeners.isEmpty();
	}
}
