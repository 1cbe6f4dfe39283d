// Stand-in for the kd.bos host: the extension-control part of a write-back rule form, for the rule's ISV.
package kd.bos.designer.botp.extcontrol.domain;

import java.util.function.Supplier;

public class WBExtControlDomain {
	private final Supplier<String> isv;

	public WBExtControlDomain(Supplier<String> isv) {
		this.isv = isv;
	}

	public String getIsv() {
		return isv.get();
	}
}
