// Stand-in for the kd.bos host: a form's view as its plug-ins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
	IDataModel getModel();

	<T extends Control> T getControl(String key);

	FormShowParameter getFormShowParameter();

	void cacheFormShowParameter();

	IFormView getParentView();

	IPageCache getPageCache();

	<T> T getService(Class<T> type);

	void showForm(FormShowParameter parameter);

	void showMessage(String message);

	void showErrMessage(String message, String title);

	void showTipNotification(String message);

	void showErrorNotification(String message);

	void showSuccessNotification(String message);

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enable, String... keys);

	void updateView();

	void updateView(String key);

	void close();

	OperationResult invokeOperation(String operateKey);

	void sendFormAction(IFormView view);
}
