// Stand-in for the kd.bos host: a panel holding other controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
	private final List<String> collapseFields = new ArrayList<>();

	public List<String> getCollapseFields() {
		return collapseFields;
	}
}
