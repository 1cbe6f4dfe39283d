// Stand-in for the kd.bos host: what the formula designer opens with (formula, entities, variables, functions).
package kd.bos.formula.platform.builder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.formula.platform.api.VarInfo;
import kd.bos.formula.platform.sample.CustFormulaFunctionsSample;

public class FormulaDesignerParameter {
	private int runMode;
	private boolean editable;
	private String formulaStr;
	private Map<String, String> entities = new LinkedHashMap<>();
	private List<VarInfo> varInfos = new ArrayList<>();
	private List<String> functionGroups = new ArrayList<>();

	public int getRunMode() {
		return runMode;
	}

	public void setRunMode(int runMode) {
		this.runMode = runMode;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public String getFormulaStr() {
		return formulaStr;
	}

	public void setFormulaStr(String formulaStr) {
		this.formulaStr = formulaStr;
	}

	/** Entity number to entity number, in the order added. */
	public Map<String, String> getEntities() {
		return entities;
	}

	public void setEntities(Map<String, String> entities) {
		this.entities = entities;
	}

	public void addEntity(String entityNumber) {
		entities.put(entityNumber, entityNumber);
	}

	public List<VarInfo> getVarInfos() {
		return varInfos;
	}

	public void setVarInfos(List<VarInfo> varInfos) {
		this.varInfos = varInfos;
	}

	public void addVarInfo(VarInfo varInfo) {
		varInfos.add(varInfo);
	}

	public List<String> getFunctionGroups() {
		return functionGroups;
	}

	public void setFunctionGroups(List<String> functionGroups) {
		this.functionGroups = functionGroups;
	}

	public void addBaseFormulaFunctions() {
		functionGroups.add("base");
	}

	public void addFormulaFunctions(CustFormulaFunctionsSample functions) {
		functionGroups.add(functions.getGroupName());
	}
}
