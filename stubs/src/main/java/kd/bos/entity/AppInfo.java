// Stand-in for the kd.bos host: an application (its id is its number here).
package kd.bos.entity;

public class AppInfo {
	private final String number;

	public AppInfo(String number) {
		this.number = number;
	}

	public String getId() {
		return number;
	}
}
