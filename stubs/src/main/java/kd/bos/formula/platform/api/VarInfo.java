// Stand-in for the kd.bos host: a formula variable.
package kd.bos.formula.platform.api;

public class VarInfo implements IVarInfo {
	private String varName;
	private String varAlias;
	private String varType;
	private String varInitval;
	private String varScope;
	private String varDesc;

	public VarInfo() {
	}

	public VarInfo(String name, String alias, String type, String initval, String scope, String desc) {
		this.varName = name;
		this.varAlias = alias;
		this.varType = type;
		this.varInitval = initval;
		this.varScope = scope;
		this.varDesc = desc;
	}

	public String getVarName() {
		return varName;
	}

	public void setVarName(String varName) {
		this.varName = varName;
	}

	public String getVarAlias() {
		return varAlias;
	}

	public void setVarAlias(String varAlias) {
		this.varAlias = varAlias;
	}

	public String getVarType() {
		return varType;
	}

	public void setVarType(String varType) {
		this.varType = varType;
	}

	public String getVarInitval() {
		return varInitval;
	}

	public void setVarInitval(String varInitval) {
		this.varInitval = varInitval;
	}

	public String getVarScope() {
		return varScope;
	}

	public void setVarScope(String varScope) {
		this.varScope = varScope;
	}

	public String getVarDesc() {
		return varDesc;
	}

	public void setVarDesc(String varDesc) {
		this.varDesc = varDesc;
	}
}
