// Stand-in for the kd.bos host: turns a formula's alias text (what the user sees) into script text and back.
// Variable aliases become variable names; "[entity.field]" references to the added entities lose their brackets;
// unbalanced brackets, parentheses or quotes are a ParserException.
package kd.bos.formula.platform.engine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.formula.platform.api.BizEnumInfo;
import kd.bos.formula.platform.api.IVarInfo;
import kd.bos.kscript.ParserException;

public class FormulaTransformer {
	private final List<IVarInfo> vars = new ArrayList<>();
	private final List<String> entities = new ArrayList<>();

	/**
	 * enumInfos is ignored in this stub, so business enum aliases pass through untranslated,
	 * whereas the host's transformer maps them as well.
	 */
	public FormulaTransformer(List<? extends IVarInfo> vars, List<BizEnumInfo> enumInfos) {
		if (vars != null) {
			this.vars.addAll(vars);
		}
	}

	public void addEntityTypes(MainEntityType[] entityTypes) {
		for (MainEntityType type : entityTypes) {
			if (type != null) {
				entities.add(type.getName());
			}
		}
	}

	public String transforme(String aliasText) throws ParserException {
		check(aliasText);
		String text = replace(aliasText, true);
		for (String entity : entities) {
			text = text.replaceAll("\\[(" + java.util.regex.Pattern.quote(entity) + "\\.[\\w.]+)\\]", "$1");
		}
		return text;
	}

	public String reverseTransform(String script) throws ParserException {
		check(script);
		return replace(script, false);
	}

	private String replace(String text, boolean aliasToName) {
		if (text == null) {
			return "";
		}
		List<IVarInfo> sorted = new ArrayList<>(vars);
		sorted.sort(Comparator.comparingInt((IVarInfo v) -> -len(aliasToName ? v.getVarAlias() : v.getVarName())));
		for (IVarInfo v : sorted) {
			String from = aliasToName ? v.getVarAlias() : v.getVarName();
			String to = aliasToName ? v.getVarName() : v.getVarAlias();
			if (from != null && !from.isEmpty() && to != null && !to.isEmpty()) {
				text = text.replace(from, to);
			}
		}
		return text;
	}

	private static int len(String s) {
		return s == null ? 0 : s.length();
	}

	private static void check(String text) throws ParserException {
		if (text == null) {
			return;
		}
		int round = 0;
		int square = 0;
		boolean quoted = false;
		for (char c : text.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
			} else if (!quoted) {
				round += c == '(' ? 1 : c == ')' ? -1 : 0;
				square += c == '[' ? 1 : c == ']' ? -1 : 0;
				if (round < 0 || square < 0) {
					throw new ParserException("unexpected '" + c + "'");
				}
			}
		}
		if (quoted || round != 0 || square != 0) {
			throw new ParserException(quoted ? "unclosed string" : "unclosed bracket");
		}
	}
}
