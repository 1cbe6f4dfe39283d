// Stand-in for the kd.bos host: raised after the targets were linked to their source bills.
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

public class AfterCreateLinkEventArgs {
	private final ExtendedDataEntitySet targetExtDataEntitySet;

	public AfterCreateLinkEventArgs(ExtendedDataEntitySet targetExtDataEntitySet) {
		this.targetExtDataEntitySet = targetExtDataEntitySet;
	}

	public ExtendedDataEntitySet getTargetExtDataEntitySet() {
		return targetExtDataEntitySet;
	}
}
