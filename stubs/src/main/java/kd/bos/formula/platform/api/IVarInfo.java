// Stand-in for the kd.bos host: a variable of a formula (name, alias shown to the user, type, scope).
package kd.bos.formula.platform.api;

public interface IVarInfo {
	String getVarName();

	String getVarAlias();

	String getVarType();

	String getVarInitval();

	String getVarScope();

	String getVarDesc();
}
