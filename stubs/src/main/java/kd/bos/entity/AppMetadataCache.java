// Stand-in for the kd.bos host: application metadata.
package kd.bos.entity;

public class AppMetadataCache {
	public static AppInfo getAppInfo(String appNumber) {
		return new AppInfo(appNumber);
	}
}
