// Stand-in for the kd.bos host: locks the extension controls of a write-back rule form.
package kd.bos.designer.botp.extcontrol.domain;

import java.util.function.Supplier;

public class WBExtControlLockDomain extends WBExtControlDomain {
	public WBExtControlLockDomain(Supplier<String> isv) {
		super(isv);
	}
}
