// Stand-in for the kd.bos host: the view's channel to the client (actions sent, control state posted back).
package kd.bos.form;

public interface IClientViewProxy {
	void addAction(String actionName, Object param);

	Object getViewState(String key);
}
