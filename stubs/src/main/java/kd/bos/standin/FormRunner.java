// Stand-in for the kd.bos host: the host's part of running forms and lists for the launcher (and tests).
// open() opens a form or list with its plug-ins; act() performs one user action on the form in front
// (the last opened one still open); forms shown by a plug-in open after the action, and a closed form's
// CloseCallBack hears it after the action. What the views showed is printed after each action.
//
// Actions: set:field=value  set:entry.field[row]=value (rows are created as needed; the row becomes current)
//   click:key  item:itemKey[=opKey]  do:opKey  f7:field[=value]  tab:[tabKey=]pageKey  row:entry=index
//   select:id[/entryId],... (list rows)  select:entry=row,... (entry grid rows)  return:[data]  close
// A base-data value is an id or a number of the referenced entity; a multi base-data value is a comma list;
// a filter grid key takes a FilterCondition as JSON. Other parts may add actions to ACTIONS.
package kd.bos.standin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.mcontrol.mobtable.MobTable;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class FormRunner {
	/** Extra actions by name (e.g. a report's "query"): handler(runner, argument after the colon). */
	public static final Map<String, BiConsumer<FormRunner, String>> ACTIONS = new LinkedHashMap<>();
	private static final Pattern FIELD = Pattern.compile("^(?:(\\w+)\\.)?(\\w+)(?:\\[(\\d+)\\])?$");

	private final PrintStream out;
	private final List<FormView> stack = new ArrayList<>();
	private final List<FormView> opened = new ArrayList<>();
	private final List<FormView> pendingOpens = new ArrayList<>();
	private final List<FormView> pendingCloses = new ArrayList<>();
	private final List<String> shown = new ArrayList<>();
	private int printed;

	public FormRunner(PrintStream out) {
		this.out = out;
	}

	// ---------------------------------------------------------------- opening

	/** Opens a form (its non-list plug-ins); params are its custom parameters, "pkid" loads that record. */
	public FormView open(String formId, Map<String, Object> params) {
		FormShowParameter p = new FormShowParameter();
		p.setFormId(formId);
		p.getCustomParams().putAll(params);
		return run(new FormView(this, p, null, false));
	}

	/** Opens the list of an entity with its list plug-ins. */
	public FormView openList(String formId) {
		ListShowParameter p = new ListShowParameter();
		p.setFormId(formId);
		return run(new FormView(this, p, null, true));
	}

	private FormView run(FormView v) {
		try {
			start(v);
		} catch (Throwable t) {
			shown(v, "error: " + describe(t));
		}
		settle();
		flush();
		return v;
	}

	private void start(FormView v) {
		stack.add(v);
		opened.add(v);
		StringBuilder names = new StringBuilder();
		for (AbstractFormPlugin p : v.plugins()) {
			names.append(names.length() == 0 ? "" : ", ").append(p.getClass().getSimpleName());
		}
		shown(v, "open" + (v.isList() ? " list" : "") + (names.length() == 0 ? "" : ", plug-ins " + names));
		if (v.getParentView() != null) {
			v.getFormShowParameter().setCustomParams(acrossRequest(v.getFormShowParameter().getCustomParams()));
		}
		EventObject e = new EventObject(v);
		for (AbstractFormPlugin p : v.plugins()) {
			p.initialize();
		}
		for (AbstractFormPlugin p : v.plugins()) {
			p.registerListener(e);
		}
		for (AbstractFormPlugin p : v.plugins()) {
			p.loadCustomControlMetas(new LoadCustomControlMetasArgs(v));
		}
		if (v.isList()) {
			SetFilterEvent filter = new SetFilterEvent(v, v.listFilters());
			for (AbstractFormPlugin p : v.plugins()) {
				((AbstractListPlugin) p).setFilter(filter);
			}
			showRows(v);
			return;
		}
		FormModel model = v.model();
		if (model == null) {
			return; // a host dialog: nothing to bind
		}
		for (AbstractFormPlugin p : v.plugins()) {
			p.getEntityType(new GetEntityTypeEventArgs(v));
		}
		Object pk = v.getFormShowParameter().getCustomParam("pkid");
		if (pk != null) {
			String entity = v.entity();
			DynamicObject stored = Store.get().loadObject(entity, Values.toLong(pk));
			if (stored == null) {
				throw new IllegalArgumentException("no " + entity + " record " + pk);
			}
			DynamicObject data = stored;
			if (!entity.equalsIgnoreCase(v.getFormId())) {
				data = new DynamicObject(model.getType());
				copy(stored, data);
			}
			model.setDataEntity(data);
			for (AbstractFormPlugin p : v.plugins()) {
				p.loadData(new LoadDataEventArgs(v, data));
			}
			for (AbstractFormPlugin p : v.plugins()) {
				p.afterLoadData(e);
			}
		} else {
			BizDataEventArgs create = new BizDataEventArgs(v);
			for (AbstractFormPlugin p : v.plugins()) {
				p.createNewData(create);
			}
			model.setDataEntity(new DynamicObject(model.getType()));
			for (AbstractFormPlugin p : v.plugins()) {
				p.afterCreateNewData(e);
			}
		}
		for (AbstractFormPlugin p : v.plugins()) {
			p.beforeBindData(e);
		}
		for (AbstractFormPlugin p : v.plugins()) {
			p.afterBindData(e);
		}
		for (Control c : v.controls()) {
			if (c instanceof MobTable) {
				((MobTable) c).showData();
			}
		}
	}

	/** Copies the values of the properties both objects have (entries row by row). */
	private static void copy(DynamicObject from, DynamicObject to) {
		DynamicObjectType t = to.getDataEntityType();
		for (IDataEntityProperty p : t.getProperties()) {
			if (!from.containsProperty(p.getName())) {
				continue;
			}
			if (p instanceof EntryProp) {
				DynamicObjectCollection rows = to.getDynamicObjectCollection(p.getName());
				for (DynamicObject row : from.getDynamicObjectCollection(p.getName())) {
					copy(row, rows.addNew());
				}
			} else if (p instanceof DynamicCollectionProperty) {
				to.set(p.getName(), from.getDynamicObjectCollection(p.getName()));
			} else {
				to.set(p.getName(), from.get(p.getName()));
			}
		}
	}

	/** Custom parameters as a form shown by a plug-in gets them from the host: through JSON, dates as text, whole numbers as Long. */
	private static Map<String, Object> acrossRequest(Map<String, Object> params) {
		String text = JSON.toJSONStringWithDateFormat(params, "yyyy-MM-dd HH:mm:ss", SerializerFeature.DisableCircularReferenceDetect);
		@SuppressWarnings("unchecked")
		Map<String, Object> copy = (Map<String, Object>) plain(JSON.parseObject(text, Feature.OrderedField));
		return copy;
	}

	private static Object plain(Object v) {
		if (v instanceof JSONObject) {
			Map<String, Object> m = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : ((JSONObject) v).entrySet()) {
				m.put(e.getKey(), plain(e.getValue()));
			}
			return m;
		}
		if (v instanceof JSONArray) {
			List<Object> l = new ArrayList<>();
			for (Object o : (JSONArray) v) {
				l.add(plain(o));
			}
			return l;
		}
		return v instanceof Integer ? Long.valueOf((Integer) v) : v;
	}

	void pending(FormView v) {
		pendingOpens.add(v);
	}

	void closed(FormView v) {
		pendingCloses.add(v);
	}

	/** Delivers close callbacks and opens shown forms until nothing is left. */
	private void settle() {
		while (!pendingCloses.isEmpty() || !pendingOpens.isEmpty()) {
			if (!pendingCloses.isEmpty()) {
				FormView c = pendingCloses.remove(0);
				stack.remove(c);
				CloseCallBack cb = c.getFormShowParameter().getCloseCallBack();
				if (cb != null) {
					try {
						cb.getPlugin().closedCallBack(new ClosedCallBackEvent(c, cb.getActionId(), c.getReturnData()));
					} catch (Throwable t) {
						shown((FormView) cb.getPlugin().getView(), "error: " + describe(t));
					}
				}
				continue;
			}
			FormView o = pendingOpens.remove(0);
			try {
				start(o);
			} catch (Throwable t) {
				shown(o, "error: " + describe(t));
			}
		}
	}

	// ---------------------------------------------------------------- actions

	/** The form in front: the last opened one still open. */
	public FormView current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** Performs one action on the form in front, then opens/closes what it caused and prints what was shown. */
	public void act(String action) {
		flush();
		out.println("> " + action);
		FormView v = current();
		if (v == null) {
			out.println("error: no open form");
			return;
		}
		int colon = action.indexOf(':');
		String name = colon < 0 ? action : action.substring(0, colon);
		String arg = colon < 0 ? "" : action.substring(colon + 1);
		try {
			dispatch(v, name, arg);
		} catch (Throwable t) {
			shown(v, "error: " + describe(t));
		}
		settle();
		flush();
	}

	private void dispatch(FormView v, String name, String arg) {
		switch (name) {
		case "set":
			set(v, arg);
			break;
		case "click":
			click(v, arg);
			break;
		case "item":
			item(v, arg);
			break;
		case "do":
			v.invokeOperation(arg);
			break;
		case "f7":
			f7(v, arg);
			break;
		case "tab":
			tab(v, arg);
			break;
		case "row":
			v.model().setEntryCurrentRowIndex(before(arg, '='), Integer.parseInt(after(arg, '=')));
			break;
		case "select":
			select(v, arg);
			break;
		case "return":
			v.returnDataToParent(arg.isEmpty() ? null : arg);
			v.close();
			break;
		case "close":
			v.close();
			break;
		default:
			BiConsumer<FormRunner, String> handler = ACTIONS.get(name);
			if (handler == null) {
				throw new IllegalArgumentException("unknown action " + name);
			}
			handler.accept(this, arg);
		}
	}

	private void set(FormView v, String arg) {
		String lhs = before(arg, '=');
		String value = after(arg, '=');
		Matcher m = FIELD.matcher(lhs);
		FormModel model = v.model();
		if (!m.matches() || model == null) {
			throw new IllegalArgumentException("cannot set " + lhs);
		}
		String field = m.group(2);
		IDataEntityProperty p = model.property(field);
		if (p == null) {
			Control c = v.getControl(field);
			if (!(c instanceof FilterGrid)) {
				throw new IllegalArgumentException("unknown field " + field);
			}
			((FilterGrid) c).getFilterGridState().setFilterCondition(SerializationUtils.fromJsonString(value, FilterCondition.class));
			return;
		}
		String entry = model.entryOf(field);
		Object converted = convert(p, value);
		if (entry == null) {
			model.setValue(field, converted);
			return;
		}
		int row = m.group(3) == null ? model.getEntryCurrentRowIndex(entry) : Integer.parseInt(m.group(3));
		while (model.getEntryEntity(entry).size() <= row || row < 0) {
			row = Math.max(row, model.createNewEntryRow(entry));
		}
		model.setEntryCurrentRowIndex(entry, row);
		model.setValue(field, converted, row);
	}

	/** The value typed for a field: base data by id or number, multi base data as a comma list, others as text. */
	private static Object convert(IDataEntityProperty p, String value) {
		if (value == null || value.isEmpty() || "null".equals(value)) {
			return null;
		}
		if (p instanceof BasedataProp) {
			return resolve(((BasedataProp) p).getBaseEntityId(), value);
		}
		if (p instanceof MulBasedataProp) {
			List<Object> ids = new ArrayList<>();
			for (String token : value.split(",")) {
				ids.add(resolve(((MulBasedataProp) p).getBaseEntityId(), token.trim()));
			}
			return ids;
		}
		return value;
	}

	private static Object resolve(String entity, String token) {
		if (token.matches("-?\\d+")) {
			if (Store.get().record(entity, Long.valueOf(token)) == null) {
				throw new IllegalArgumentException("no " + entity + " record " + token);
			}
			return Long.valueOf(token);
		}
		List<Object> ids = Query.ids(entity, new QFilter[] { new QFilter("number", "=", token) }, null, 0);
		if (ids.isEmpty()) {
			throw new IllegalArgumentException("no " + entity + " numbered " + token);
		}
		return ids.get(0);
	}

	private void click(FormView v, String key) {
		List<AbstractFormPlugin> targets = v.listeners(FormView.CLICK, key);
		if (targets.isEmpty()) {
			shown(v, "click " + key + ": no plug-in listens");
			return;
		}
		EventObject e = new EventObject(v.getControl(key));
		for (AbstractFormPlugin p : targets) {
			p.click(e);
		}
	}

	/** A toolbar item: a list's plug-ins all hear it, a form's those that added item click listeners. */
	private void item(FormView v, String arg) {
		String itemKey = before(arg, '=');
		String opKey = arg.indexOf('=') < 0 ? null : after(arg, '=');
		List<AbstractFormPlugin> targets = new ArrayList<>();
		for (AbstractFormPlugin p : v.plugins()) {
			if (v.isList() || v.listensFor(p, FormView.ITEM_CLICK)) {
				targets.add(p);
			}
		}
		Control toolbar = v.getControl("toolbarap");
		BeforeItemClickEvent before = new BeforeItemClickEvent(toolbar, itemKey, opKey);
		for (AbstractFormPlugin p : targets) {
			p.beforeItemClick(before);
		}
		ItemClickEvent click = new ItemClickEvent(toolbar, itemKey, opKey);
		for (AbstractFormPlugin p : targets) {
			p.itemClick(click);
		}
		if (opKey != null && !v.isClosed()) {
			v.invokeOperation(opKey);
		}
	}

	/** Opens a base-data field's picker: its listeners set the filter, then the rows it offers are shown. */
	private void f7(FormView v, String arg) {
		String lhs = before(arg, '=');
		Matcher m = FIELD.matcher(lhs);
		FormModel model = v.model();
		IDataEntityProperty p = m.matches() && model != null ? model.property(m.group(2)) : null;
		String entity = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId()
				: p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : null;
		if (entity == null) {
			throw new IllegalArgumentException(lhs + " is not a base-data field");
		}
		String field = m.group(2);
		ListShowParameter list = new ListShowParameter();
		list.setFormId(entity);
		BasedataEdit edit = v.getControl(field);
		BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, p, list);
		for (BeforeF7SelectListener l : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
			l.beforeF7Select(e);
		}
		List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
		if (list.getListFilterParameter().getFilter() != null) {
			filters.add(0, list.getListFilterParameter().getFilter());
		}
		List<Object> ids = Query.ids(entity, filters.toArray(new QFilter[0]), null, 0);
		StringBuilder sb = new StringBuilder("f7 " + field + ": " + entity + (filters.isEmpty() ? "" : " where " + filters)
				+ ", " + ids.size() + " row(s)");
		for (Object id : ids) {
			sb.append("\n  ").append(format(Store.get().loadObject(entity, id)));
		}
		shown(v, sb.toString());
		if (arg.indexOf('=') >= 0) {
			Object value = convert(p, after(arg, '='));
			List<?> chosen = value instanceof List ? (List<?>) value : java.util.Collections.singletonList(value);
			if (!ids.containsAll(chosen)) {
				shown(v, "f7 " + field + ": " + after(arg, '=') + " is not offered");
				return;
			}
			set(v, lhs + "=" + after(arg, '='));
		}
	}

	private void tab(FormView v, String arg) {
		List<Tab> tabs = new ArrayList<>();
		String page = after(arg, '=');
		if (arg.indexOf('=') >= 0) {
			tabs.add((Tab) v.getControl(before(arg, '=')));
		} else {
			for (Control c : v.controls()) {
				if (c instanceof Tab && ((Tab) c).hasListeners()) {
					tabs.add((Tab) c);
				}
			}
		}
		boolean heard = false;
		for (Tab t : tabs) {
			heard |= t.hasListeners();
			t.selectTab(page);
		}
		if (!heard) {
			shown(v, "tab " + page + ": no plug-in listens");
		}
	}

	private void select(FormView v, String arg) {
		if (arg.indexOf('=') >= 0) {
			String[] tokens = after(arg, '=').split(",");
			int[] rows = new int[tokens.length];
			for (int i = 0; i < rows.length; i++) {
				rows[i] = Integer.parseInt(tokens[i].trim());
			}
			EntryGrid grid = v.getControl(before(arg, '='));
			grid.selectRows(rows);
			return;
		}
		ListSelectedRowCollection rows = new ListSelectedRowCollection();
		for (String token : arg.split(",")) {
			String[] ids = token.trim().split("/");
			ListSelectedRow row = new ListSelectedRow(Long.valueOf(ids[0]));
			if (ids.length > 1) {
				row.setEntryPrimaryKeyValue(Long.valueOf(ids[1]));
			}
			DynamicObject o = Store.get().loadObject(v.getFormId(), Long.valueOf(ids[0]));
			if (o != null && o.containsProperty("billno")) {
				row.setBillNo(o.getString("billno"));
			}
			rows.add(row);
		}
		BillList list = v.getControl(FormView.BILL_LIST);
		list.setSelectedRows(rows);
	}

	private static String before(String s, char c) {
		int i = s.indexOf(c);
		return i < 0 ? s : s.substring(0, i);
	}

	private static String after(String s, char c) {
		int i = s.indexOf(c);
		return i < 0 ? s : s.substring(i + 1);
	}

	// ---------------------------------------------------------------- printing

	/** Records a line the view showed. */
	public void shown(FormView v, String text) {
		shown.add("[" + v + "] " + text);
	}

	/** Prints the lines recorded since the last flush. */
	public void flush() {
		while (printed < shown.size()) {
			out.println(shown.get(printed++));
		}
	}

	/** Shows the rows a list offers under its filters. */
	void showRows(FormView v) {
		List<Object> ids = Query.ids(v.getFormId(), v.listFilters().toArray(new QFilter[0]), null, 0);
		StringBuilder sb = new StringBuilder("rows" + (v.listFilters().isEmpty() ? "" : " where " + v.listFilters()) + ": " + ids.size());
		for (Object id : ids) {
			DynamicObject o = Store.get().loadObject(v.getFormId(), id);
			sb.append("\n  #").append(id);
			for (String f : new String[] { "billno", "number", "name", "billstatus", "status", "enable" }) {
				if (o.containsProperty(f)) {
					sb.append(' ').append(f).append('=').append(format(o.get(f)));
				}
			}
			for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
				if (p instanceof EntryProp) {
					List<Object> rows = new ArrayList<>();
					for (DynamicObject r : o.getDynamicObjectCollection(p.getName())) {
						rows.add(r.getPkValue());
					}
					sb.append(' ').append(p.getName()).append('=').append(rows);
				}
			}
		}
		shown(v, sb.toString());
	}

	/** Prints the data of every form opened in the run: fields with a value, entry rows one a line. */
	public void printState() {
		flush();
		for (FormView v : opened) {
			if (v.model() == null || v.model().getDataEntity() == null) {
				continue;
			}
			out.println("== data of " + v.getFormId());
			printObject(v.model().getDataEntity(), "", "", out);
		}
	}

	private static void printObject(DynamicObject o, String indent, String head, PrintStream out) {
		StringBuilder fields = new StringBuilder();
		for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
			Object value = p instanceof EntryProp ? null : o.get(p.getName());
			if (!Values.isDefault(value)) {
				fields.append(fields.length() == 0 ? "" : ", ").append(p.getName()).append('=').append(format(value));
			}
		}
		out.println(indent + head + (fields.length() == 0 && head.isEmpty() ? "(no values)" : fields));
		for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
			if (p instanceof EntryProp) {
				DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
				for (int i = 0; i < rows.size(); i++) {
					printObject(rows.get(i), indent + "  ", p.getName() + "[" + i + "]: ", out);
				}
			}
		}
	}

	/** Printable value: base data as "id (number name)", multi base data as a list of those, dates and decimals plain. */
	public static String format(Object v) {
		if (v instanceof DynamicObject) {
			DynamicObject o = (DynamicObject) v;
			StringBuilder sb = new StringBuilder(String.valueOf(o.getPkValue()));
			String label = "";
			for (String f : new String[] { "number", "name" }) {
				if (o.containsProperty(f) && !Values.isDefault(o.get(f))) {
					label += (label.isEmpty() ? "" : " ") + Values.format(o.get(f));
				}
			}
			return label.isEmpty() ? sb.toString() : sb.append(" (").append(label).append(')').toString();
		}
		if (v instanceof DynamicObjectCollection) {
			List<String> items = new ArrayList<>();
			for (DynamicObject row : (DynamicObjectCollection) v) {
				items.add(row.containsProperty("fbasedataid") ? format(row.get("fbasedataid")) : format(row));
			}
			return items.toString();
		}
		return Values.format(v);
	}

	/** Short printable form of parameters and return data: long texts are cut. */
	static String brief(Object v) {
		if (v instanceof Map) {
			Map<String, String> m = new LinkedHashMap<>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
				m.put(String.valueOf(e.getKey()), brief(e.getValue()));
			}
			return m.toString();
		}
		String s = v instanceof String ? (String) v : v instanceof java.util.Date ? Values.format(v) : String.valueOf(v);
		return s.length() <= 160 ? s : s.substring(0, 140) + "... (" + s.length() + " chars)";
	}

	static String describe(Throwable t) {
		if (t instanceof KDBizException) {
			return t.getMessage();
		}
		Throwable cause = t;
		while (cause.getCause() != null && cause instanceof RuntimeException && cause.getMessage() != null
				&& cause.getMessage().equals(String.valueOf(cause.getCause()))) {
			cause = cause.getCause();
		}
		String where = "";
		for (StackTraceElement e : cause.getStackTrace()) {
			if (e.getClassName().startsWith("yrpg.")) {
				where = " at " + e.getClassName().substring(e.getClassName().lastIndexOf('.') + 1) + "." + e.getMethodName()
						+ ":" + e.getLineNumber();
				break;
			}
		}
		return cause + where;
	}
}
