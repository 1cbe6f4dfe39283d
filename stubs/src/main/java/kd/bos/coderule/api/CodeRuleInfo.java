// Stand-in for the kd.bos host: a numbering (code) rule of an entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {
	private final String entityNumber;

	public CodeRuleInfo(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getEntityNumber() {
		return entityNumber;
	}
}
