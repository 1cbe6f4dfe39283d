/*
 * Turns saved filter-condition JSON into a QFilter and evaluates a JavaScript formula against one
 * query row with Rhino, returning a BigDecimal. ConditionAnalysis unwraps an optional
 * filterCondition envelope, deserializes a FilterCondition and lets FilterBuilder build the
 * QFilter, falling back to 1 = 1 at each empty step. runFormula binds the row's properties as
 * script variables, removes bare var declarations of names it has bound, wraps any script
 * containing return in a function, and converts the result through toDecimal. Each runFormula call
 * enters and exits its own Rhino Context.
 */
package yrpg.slm.exp.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

/**
 * 条件解析与公式计算：把过滤器保存的条件转成QFilter，按公式脚本计算单行数据的金额
 */
public class ConditionAndCaculate {

	/** 公式结果变量名 */
	private static final String RESULT_VAR = "formula_result";

	/** 不带初始值的变量声明，如 "var formula_result;" */
	private static final Pattern BARE_VAR = Pattern.compile("\\bvar\\s+([A-Za-z_$][\\w$]*)\\s*;");

	public ConditionAndCaculate() {
	}

	/**
	 * 把过滤条件JSON解析为实体上的QFilter。
	 * 既接受过滤条件本身，也接受含filterCondition键的整个条件对象（取其中的filterCondition）；
	 * 条件为空或没有条件行时返回 1 = 1（全部匹配）。
	 *
	 * @param entityType    实体元数据
	 * @param conditionJson 条件JSON
	 */
	public QFilter ConditionAnalysis(MainEntityType entityType, String conditionJson) {
		if (StringUtils.isBlank(conditionJson)) {
			return QFilter.of("1 = 1");
		}
		String filterJson = conditionJson;
		// The envelope is used only when the text parses to an object that has a filterCondition
		// key; otherwise the whole text is taken as the condition itself.
		Object parsed = JSON.parse(conditionJson);
		if (parsed instanceof JSONObject && ((JSONObject) parsed).containsKey("filterCondition")) {
			Object inner = ((JSONObject) parsed).get("filterCondition");
			if (inner == null) {
				return QFilter.of("1 = 1");
			}
			// The inner condition may be stored as a JSON string or as a nested object; a nested
			// object is serialized back to text so both reach fromJsonString the same way.
			filterJson = inner instanceof String ? (String) inner : JSON.toJSONString(inner);
			if (StringUtils.isBlank(filterJson)) {
				return QFilter.of("1 = 1");
			}
		}
		FilterCondition condition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
		FilterBuilder builder = new FilterBuilder(entityType, condition);
		builder.buildFilter(false);
		QFilter qFilter = builder.getQFilter();
		// A null QFilter from the builder becomes 1 = 1, so callers always get a filter they can
		// combine.
		return qFilter == null ? QFilter.of("1 = 1") : qFilter;
	}

	/**
	 * 按公式脚本计算一行数据，返回BigDecimal。
	 * 脚本为JavaScript语法（公式设计器生成的脚本：变量定义块 + 公式 + "return formula_result;"），
	 * 行上每个字段以字段名作为变量，同时挂在以实体编码命名的对象上（如 yrpg_exp_businesslist.yrpg_qty）；
	 * formula_result 初始为0。脚本有return时取返回值，否则取最后一个表达式的值，都没有时取formula_result。
	 *
	 * @param formulaScript 公式脚本
	 * @param row           一行数据（QueryServiceHelper.query的结果行）
	 * @param entityName    实体编码
	 */
	public Object runFormula(String formulaScript, DynamicObject row, String entityName) {
		Context cx = Context.enter();
		try {
			// Optimization level -1 runs the script in Rhino's interpreted mode instead of
			// compiling it to classes.
			cx.setOptimizationLevel(-1);
			ScriptableObject scope = cx.initStandardObjects();
			NativeObject entity = new NativeObject();
			Set<String> bound = new HashSet<>();
			// Every property is bound both as a top-level variable and on the entity object; bound
			// records each name for the declaration removal below.
			for (IDataEntityProperty prop : row.getDataEntityType().getProperties()) {
				String name = prop.getName();
				Object value = toScriptValue(cx, scope, row.get(name));
				ScriptableObject.putProperty(scope, name, value);
				ScriptableObject.putProperty(entity, name, value);
				bound.add(name);
			}
			ScriptableObject.putProperty(scope, entityName, entity);
			// formula_result starts at 0, so a script that never assigns it yields 0.
			ScriptableObject.putProperty(scope, RESULT_VAR, 0);
			bound.add(entityName);
			bound.add(RESULT_VAR);

			// 去掉已绑定变量的空声明，否则函数内的同名局部变量会遮住绑定的值
			Matcher matcher = BARE_VAR.matcher(formulaScript == null ? "" : formulaScript);
			StringBuffer body = new StringBuffer();
			while (matcher.find()) {
				// With formula_result bound, "var formula_result;" loses its declaration, while
				// "var x;" for an unbound x is written back unchanged. quoteReplacement keeps a
				// literal $ or backslash in that text.
				matcher.appendReplacement(body, bound.contains(matcher.group(1)) ? "" : Matcher.quoteReplacement(matcher.group()));
			}
			matcher.appendTail(body);

			Object result;
			// Any return, even one inside a comment or a string, selects the function wrapper,
			// because a return at top level is a syntax error.
			if (Pattern.compile("\\breturn\\b").matcher(body).find()) {
				// Inside the wrapper, undeclared names refer to the scope's globals, so an
				// assignment to formula_result updates the property read back below.
				result = cx.evaluateString(scope, "(function(){\n" + body + "\n})()", "formula", 0, null);
			} else {
				result = cx.evaluateString(scope, body.toString(), "formula", 1, null);
			}
			// A null or undefined result falls back to formula_result as held in the scope.
			if (result == null || result instanceof Undefined) {
				result = ScriptableObject.getProperty(scope, RESULT_VAR);
			}
			return toDecimal(Context.jsToJava(result, Object.class));
		} finally {
			Context.exit();
		}
	}

	private static Object toScriptValue(Context cx, Scriptable scope, Object value) {
		if (value instanceof DynamicObject) {
			// Base data reaches the script as its primary key, and every number, BigDecimal
			// included, becomes a double.
			value = ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof Date) {
			// A date becomes a script Date built from its epoch milliseconds.
			return cx.newObject(scope, "Date", new Object[] { (double) ((Date) value).getTime() });
		}
		if (value == null || value instanceof String || value instanceof Boolean) {
			return value;
		}
		// Any other type is wrapped by Rhino as a Java object.
		return Context.javaToJS(value, scope);
	}

	private static BigDecimal toDecimal(Object value) {
		BigDecimal result;
		if (value instanceof BigDecimal) {
			result = (BigDecimal) value;
		} else if (value instanceof Number) {
			double d = ((Number) value).doubleValue();
			// NaN or Infinity, for instance from a division by zero in the script, throws instead
			// of returning.
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				throw new ArithmeticException("formula result is " + d);
			}
			// A double is rounded half up to 10 decimals and its trailing zeros are stripped: 0.1
			// + 0.2, computed as 0.30000000000000004, comes back as 0.3.
			result = BigDecimal.valueOf(d).setScale(10, RoundingMode.HALF_UP).stripTrailingZeros();
		} else if (value instanceof Boolean) {
			result = (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
		} else if (value == null) {
			throw new IllegalArgumentException("formula gives no result");
		} else {
			// Any other value is parsed from its trimmed text; a non-numeric string throws
			// NumberFormatException.
			result = new BigDecimal(value.toString().trim());
		}
		// stripTrailingZeros can leave a negative scale (1200 becomes 1.2E+3); setting scale 0
		// gives back the plain 1200.
		return result.scale() < 0 ? result.setScale(0) : result;
	}
}
