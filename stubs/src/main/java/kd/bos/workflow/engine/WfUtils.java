// Stand-in for the kd.bos host: workflow string helpers.
package kd.bos.workflow.engine;

public class WfUtils {
	public static boolean isNotEmpty(String text) {
		return text != null && !text.trim().isEmpty();
	}
}
