// Stand-in for the kd.bos host: a sample group of custom formula functions offered in the designer.
package kd.bos.formula.platform.sample;

public class CustFormulaFunctionsSample {

	public String getGroupName() {
		return "custom";
	}
}
