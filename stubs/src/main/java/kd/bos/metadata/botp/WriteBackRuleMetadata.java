// Stand-in for the kd.bos host: a write-back rule's metadata (the project reads its ISV).
package kd.bos.metadata.botp;

public class WriteBackRuleMetadata {
	private final String isv;

	public WriteBackRuleMetadata(String isv) {
		this.isv = isv;
	}

	public String getIsv() {
		return isv;
	}
}
