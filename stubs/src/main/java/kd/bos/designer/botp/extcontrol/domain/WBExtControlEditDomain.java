// Stand-in for the kd.bos host: edits the extension controls of a write-back rule form; the project's forms
// have no extension-control buttons, so a click on any other key does nothing.
package kd.bos.designer.botp.extcontrol.domain;

import java.util.function.Supplier;

import kd.bos.form.plugin.AbstractFormPlugin;

public class WBExtControlEditDomain extends WBExtControlDomain {
	public static final String EDIT_BUTTON = "btn_extcontrol_edit";

	public WBExtControlEditDomain(Supplier<String> isv) {
		super(isv);
	}

	public void clickExtControlButton(AbstractFormPlugin plugin, String key) {
		if (EDIT_BUTTON.equals(key)) {
			plugin.getView().showTipNotification("extension controls of ISV " + getIsv());
		}
	}
}
