// Stand-in for the kd.bos host: a sample group of custom formula functions offered in the designer.
package kd.bos.formula.platform.sample;

import java.util.Arrays;
import java.util.List;

public class CustFormulaFunctionsSample {

	public String getGroupName() {
		return "custom";
	}

	public List<String> getFunctionNames() {
		return Arrays.asList("ROUND", "IF");
	}
}
