// Stand-in for the kd.bos host: what the formula designer returns (the formula and its alias text).
package kd.bos.formula.platform.builder;

public class FormulaDesignerResult {
	private String formulaStr;
	private String formulaAliasStr;

	public String getFormulaStr() {
		return formulaStr;
	}

	public void setFormulaStr(String formulaStr) {
		this.formulaStr = formulaStr;
	}

	public String getFormulaAliasStr() {
		return formulaAliasStr;
	}

	public void setFormulaAliasStr(String formulaAliasStr) {
		this.formulaAliasStr = formulaAliasStr;
	}
}
