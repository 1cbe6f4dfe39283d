// Stand-in for the kd.bos host: the open style of a form to show.
package kd.bos.form;

public class OpenStyle {
	private ShowType showType = ShowType.MainNewTabPage;

	public ShowType getShowType() {
		return showType;
	}

	public void setShowType(ShowType showType) {
		this.showType = showType;
	}
}
