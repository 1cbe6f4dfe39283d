// Stand-in for the kd.bos host: opens the formula designer dialog; it closes with a FormulaDesignerResult as JSON
// (in a launcher run, the `return:` action supplies it).
package kd.bos.formula.platform.builder;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class FormulaDesigner {
	public static final String FORM_ID = "formula_designer";

	public static void showModal(IFormView view, CloseCallBack closeCallBack, FormulaDesignerParameter parameter) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FORM_ID);
		showParameter.setCustomParam("parameter", SerializationUtils.toJsonString(parameter));
		showParameter.setCloseCallBack(closeCallBack);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		view.showForm(showParameter);
	}
}
