// Stand-in for the kd.bos host: reads and writes the variable definitions at the head of a formula script.
// A definition is one line "var <name> = <initval>;" or "var <name>;", optionally followed by "// <alias>".
package kd.bos.formula.platform.api;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface IFormulaVarInfos {

	IVarInfo[] getFormulaVars(String formulaStr);

	String genVarsDefBlock(List<? extends IVarInfo> vars);

	String getDisplayString(String formulaStr);

	static IFormulaVarInfos get() {
		return Plain.INSTANCE;
	}

	/** The one implementation. */
	final class Plain implements IFormulaVarInfos {
		static final Plain INSTANCE = new Plain();
		private static final Pattern DEF = Pattern.compile("^\\s*var\\s+(\\w+)\\s*(?:=\\s*([^;]*))?;\\s*(?://\\s*(.*))?$");

		public IVarInfo[] getFormulaVars(String formulaStr) {
			List<IVarInfo> vars = new ArrayList<>();
			if (formulaStr != null) {
				for (String line : formulaStr.split("\r?\n|\r")) {
					Matcher m = DEF.matcher(line);
					if (m.matches()) {
						String initval = m.group(2) == null ? "" : m.group(2).trim();
						String alias = m.group(3) == null ? "" : m.group(3).trim();
						vars.add(new VarInfo(m.group(1), alias, "", initval, "local", ""));
					}
				}
			}
			return vars.toArray(new IVarInfo[0]);
		}

		public String genVarsDefBlock(List<? extends IVarInfo> vars) {
			StringBuilder sb = new StringBuilder();
			for (IVarInfo v : vars) {
				sb.append("var ").append(v.getVarName());
				if (v.getVarInitval() != null && !v.getVarInitval().trim().isEmpty()) {
					sb.append(" = ").append(v.getVarInitval().trim());
				}
				sb.append(';');
				if (v.getVarAlias() != null && !v.getVarAlias().isEmpty()) {
					sb.append(" // ").append(v.getVarAlias());
				}
				sb.append('\n');
			}
			return sb.toString();
		}

		/** Line breaks of any kind become "\n". */
		public String getDisplayString(String formulaStr) {
			return formulaStr == null ? null : formulaStr.replaceAll("\r\n|\n\r|\r", "\n");
		}
	}
}
