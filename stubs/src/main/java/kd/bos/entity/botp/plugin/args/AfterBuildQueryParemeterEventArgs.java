// Stand-in for the kd.bos host: raised before the source bills are read; plug-ins add source fields.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

public class AfterBuildQueryParemeterEventArgs {
	private final List<String> srcFields = new ArrayList<>();

	public void addSrcField(String fieldKey) {
		if (fieldKey != null && !srcFields.contains(fieldKey)) {
			srcFields.add(fieldKey);
		}
	}

	public List<String> getSrcFields() {
		return srcFields;
	}
}
