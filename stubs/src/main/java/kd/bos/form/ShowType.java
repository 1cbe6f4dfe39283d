// Stand-in for the kd.bos host: how a form is shown.
package kd.bos.form;

public enum ShowType {
	Modal, MainNewTabPage
}
