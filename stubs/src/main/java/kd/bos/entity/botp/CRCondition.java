// Stand-in for the kd.bos host: a condition saved by the condition editor (the project reads its description).
package kd.bos.entity.botp;

public class CRCondition {
	private String exprDesc;

	public String getExprDesc() {
		return exprDesc;
	}

	public void setExprDesc(String exprDesc) {
		this.exprDesc = exprDesc;
	}
}
