// Stand-in for the kd.bos host: a write-back rule's metadata (the project reads its ISV).
package kd.bos.metadata.botp;

public class WriteBackRuleMetadata {
	private final String id;
	private final String isv;

	public WriteBackRuleMetadata(String id, String isv) {
		this.id = id;
		this.isv = isv;
	}

	public String getId() {
		return id;
	}

	public String getIsv() {
		return isv;
	}
}
