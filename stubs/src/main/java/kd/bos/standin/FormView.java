// Stand-in for the kd.bos host: the view of one open form or list. It holds the form's plug-ins, its data
// model, the controls created by key, and records what it is asked to show (FormRunner prints it).
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {
	public static final String CLICK = "click";
	public static final String ITEM_CLICK = "item";
	public static final String BILL_LIST = "billlistap";

	/**
	 * Control types by the name a form's metadata may give in "controls": {"<key>": "<type>"}; a type may also
	 * be a class name.
	 */
	public static final Map<String, String> CONTROL_TYPES = new HashMap<>();
	static {
		String f = "kd.bos.form.";
		CONTROL_TYPES.put("control", f + "control.Control");
		CONTROL_TYPES.put("button", f + "control.Button");
		CONTROL_TYPES.put("label", f + "control.Label");
		CONTROL_TYPES.put("entrygrid", f + "control.EntryGrid");
		CONTROL_TYPES.put("filtergrid", f + "control.FilterGrid");
		CONTROL_TYPES.put("cardentry", f + "cardentry.CardEntry");
		CONTROL_TYPES.put("container", f + "container.Container");
		CONTROL_TYPES.put("tab", f + "container.Tab");
		CONTROL_TYPES.put("tabpage", f + "container.TabPage");
		CONTROL_TYPES.put("basedataedit", f + "field.BasedataEdit");
		CONTROL_TYPES.put("billlist", "kd.bos.list.BillList");
		CONTROL_TYPES.put("reportlist", "kd.bos.report.ReportList");
	}

	private final FormRunner runner;
	private final FormShowParameter parameter;
	private final FormView parent;
	private final boolean list;
	private final FormModel model;
	private final List<AbstractFormPlugin> plugins = new ArrayList<>();
	private final Map<String, Control> controls = new LinkedHashMap<>();
	private final Map<String, Set<AbstractFormPlugin>> listeners = new HashMap<>();
	private final Map<String, String> pageCache = new LinkedHashMap<>();
	private final List<QFilter> listFilters = new ArrayList<>();
	private boolean closed;
	private Object returnData;

	/** A view of the form (or, when list is true, the list) parameter.getFormId(); its plug-ins come from the metadata. */
	public FormView(FormRunner runner, FormShowParameter parameter, FormView parent, boolean list) {
		this.runner = runner;
		this.parameter = parameter;
		this.parent = parent;
		this.list = list;
		String formId = parameter.getFormId();
		this.model = !list && Meta.exists(formId) ? new FormModel(this, Meta.type(formId)) : null;
		JSONObject def = Meta.raw(formId);
		JSONArray names = def == null ? null : def.getJSONArray("plugins");
		for (int i = 0; names != null && i < names.size(); i++) {
			try {
				Object plugin = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance();
				if (plugin instanceof AbstractListPlugin == list) {
					((AbstractFormPlugin) plugin).setView(this);
					plugins.add((AbstractFormPlugin) plugin);
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create plug-in " + names.getString(i), e);
			}
		}
	}

	public String getFormId() {
		return parameter.getFormId();
	}

	public boolean isList() {
		return list;
	}

	public boolean isClosed() {
		return closed;
	}

	public Object getReturnData() {
		return returnData;
	}

	public List<AbstractFormPlugin> plugins() {
		return new ArrayList<>(plugins);
	}

	/** Records a line of what the view showed. */
	public void show(String text) {
		runner.shown(this, text);
	}

	/** The plug-in hears that kind of event (CLICK, ITEM_CLICK) on the controls with those keys. */
	public void listen(AbstractFormPlugin plugin, String kind, String... keys) {
		for (String key : keys) {
			String k = kind + ":" + key.toLowerCase();
			Set<AbstractFormPlugin> set = listeners.get(k);
			if (set == null) {
				set = new LinkedHashSet<>();
				listeners.put(k, set);
			}
			set.add(plugin);
		}
	}

	/** The plug-ins listening for that kind of event on that key, in plug-in order. */
	public List<AbstractFormPlugin> listeners(String kind, String key) {
		Set<AbstractFormPlugin> set = listeners.get(kind + ":" + key.toLowerCase());
		List<AbstractFormPlugin> out = new ArrayList<>();
		for (AbstractFormPlugin p : plugins) {
			if (set != null && set.contains(p)) {
				out.add(p);
			}
		}
		return out;
	}

	/** True when the plug-in listens for some event of that kind. */
	public boolean listensFor(AbstractFormPlugin plugin, String kind) {
		for (Map.Entry<String, Set<AbstractFormPlugin>> e : listeners.entrySet()) {
			if (e.getKey().startsWith(kind + ":") && e.getValue().contains(plugin)) {
				return true;
			}
		}
		return false;
	}

	public List<QFilter> listFilters() {
		return listFilters;
	}

	/** Whether the form is a mobile one (its entries are card entries). */
	private boolean mobile() {
		for (AbstractFormPlugin p : plugins) {
			if (p instanceof AbstractMobFormPlugin || p instanceof AbstractMobBillPlugIn) {
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- IFormView

	@Override
	public IDataModel getModel() {
		return model;
	}

	public FormModel model() {
		return model;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Control> T getControl(String key) {
		Control c = controls.get(key.toLowerCase());
		if (c == null) {
			OnGetControlArgs args = new OnGetControlArgs(this);
			for (AbstractFormPlugin p : plugins) {
				p.onGetControl(args);
			}
			c = create(key);
			c.setKey(key);
			c.setView(this);
			controls.put(key.toLowerCase(), c);
		}
		return (T) c;
	}

	private Control create(String key) {
		String type = null;
		JSONObject def = Meta.raw(getFormId());
		if (def != null && def.getJSONObject("controls") != null) {
			type = def.getJSONObject("controls").getString(key);
		}
		if (type == null) {
			type = inferType(key);
		}
		String cls = CONTROL_TYPES.containsKey(type) ? CONTROL_TYPES.get(type) : type;
		try {
			return (Control) Class.forName(cls).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create control " + key + " of type " + type, e);
		}
	}

	/** The control type implied by the key: a field's editor, an entry's grid, else by the usual key names. */
	private String inferType(String key) {
		String k = key.toLowerCase();
		IDataEntityProperty p = model == null ? null : model.property(key);
		if (p instanceof EntryProp) {
			return mobile() ? "cardentry" : "entrygrid";
		}
		if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
			return "basedataedit";
		}
		if (p != null) {
			return "control";
		}
		if (k.equals(BILL_LIST)) {
			return "billlist";
		}
		if (k.equals("reportlistap")) {
			return "reportlist";
		}
		if (k.contains("filtergrid")) {
			return "filtergrid";
		}
		if (k.contains("mobtable")) {
			return "kd.bos.form.mcontrol.mobtable.MobTable";
		}
		if (k.contains("tabpage")) {
			return "tabpage";
		}
		if (k.contains("tabap") || k.endsWith("tab")) {
			return "tab";
		}
		if (k.contains("label")) {
			return "label";
		}
		if (k.contains("panel") || k.contains("flex")) {
			return "container";
		}
		return "button";
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return parameter;
	}

	// The stand-in keeps one show parameter for the page's whole life, so there is nothing more to keep.
	@Override
	public void cacheFormShowParameter() {
	}

	@Override
	public IFormView getParentView() {
		return parent;
	}

	@Override
	public IPageCache getPageCache() {
		return new IPageCache() {
			public String get(String key) {
				return pageCache.get(key);
			}

			public void put(String key, String value) {
				pageCache.put(key, value);
			}
		};
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getService(Class<T> type) {
		if (type == IClientViewProxy.class) {
			return (T) new IClientViewProxy() {
				public void addAction(String actionName, Object param) {
					show("client action " + actionName + ": " + param);
				}

				public Object getViewState(String key) {
					return null; // the client posts no control state back here
				}
			};
		}
		// Every service type other than IClientViewProxy throws here, whereas the platform view
		// also supplies other services through this call.
		throw new IllegalArgumentException("no service " + type.getName());
	}

	@Override
	public void showForm(FormShowParameter p) {
		// Unlike the platform view, which sends the form to the client, this stub only records a
		// line and queues a new child view; FormRunner opens it after the current action has
		// finished.
		show("show form " + p.getFormId() + " (" + p.getOpenStyle().getShowType() + ")"
				+ (p.getCloseCallBack() == null ? "" : " callback " + p.getCloseCallBack().getActionId())
				+ (p.getCustomParams().isEmpty() ? "" : " params " + FormRunner.brief(p.getCustomParams())));
		runner.pending(new FormView(runner, p, this, false));
	}

	@Override
	public void showMessage(String message) {
		show("message: " + message);
	}

	@Override
	public void showErrMessage(String message, String title) {
		show("error message: " + title + ": " + message);
	}

	@Override
	public void showTipNotification(String message) {
		show("tip: " + message);
	}

	@Override
	public void showErrorNotification(String message) {
		show("error notification: " + message);
	}

	@Override
	public void showSuccessNotification(String message) {
		show("success notification: " + message);
	}

	@Override
	public void setVisible(Boolean visible, String... keys) {
		// This only records a line, and so do setEnable and both updateView methods. The stub
		// keeps no visible, enabled or refreshed state for these keys, while the platform view
		// changes those controls on the client.
		show("visible " + visible + ": " + String.join(", ", keys));
	}

	@Override
	public void setEnable(Boolean enable, String... keys) {
		show("enable " + enable + ": " + String.join(", ", keys));
	}

	@Override
	public void updateView() {
		show("update view");
	}

	@Override
	public void updateView(String key) {
		show("update " + key);
	}

	@Override
	public void close() {
		if (!closed) {
			closed = true;
			show("close" + (returnData == null ? "" : ", return data " + FormRunner.brief(returnData)));
			runner.closed(this);
		}
	}

	public void returnDataToParent(Object data) {
		this.returnData = data;
	}

	@Override
	public OperationResult invokeOperation(String operateKey) {
		FormOperate operate = new FormOperate(operateKey);
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
		for (AbstractFormPlugin p : plugins) {
			p.beforeDoOperation(before);
		}
		OperationResult result = new OperationResult();
		if ("refresh".equals(operateKey)) {
			refresh();
		} else if ("close".equals(operateKey)) {
			close();
		} else if (list || model != null && !"form".equals(kind())) {
			DynamicObject[] objs = list ? selectedObjects() : new DynamicObject[] { model.getDataEntity() };
			result = Operations.execute(entity(), operateKey, objs);
			StringBuilder sb = new StringBuilder("operation " + operateKey + " on " + objs.length + " record(s): "
					+ (result.isSuccess() ? "success" : "failed") + (result.getMessage() == null ? "" : ", " + result.getMessage()));
			for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
				sb.append("\n  ").append(info.getMessage());
			}
			show(sb.toString());
		} else {
			show("operation " + operateKey + " (nothing to do on this form)");
		}
		AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey);
		for (AbstractFormPlugin p : plugins) {
			p.afterDoOperation(after);
		}
		return result;
	}

	private String kind() {
		JSONObject def = Meta.raw(getFormId());
		return def == null || def.getString("kind") == null ? "bill" : def.getString("kind");
	}

	/** The entity whose records the form shows: metadata key "entity", else the form id itself. */
	public String entity() {
		JSONObject def = Meta.raw(getFormId());
		return def == null || def.getString("entity") == null ? getFormId() : def.getString("entity");
	}

	/** The records of the list's selected rows (each once), as the list's operations get them. */
	private DynamicObject[] selectedObjects() {
		BillList billList = getControl(BILL_LIST);
		Set<Object> ids = new LinkedHashSet<>();
		for (ListSelectedRow row : billList.getSelectedRows()) {
			ids.add(row.getPrimaryKeyValue());
		}
		List<DynamicObject> objs = new ArrayList<>();
		for (Object id : ids) {
			DynamicObject o = Store.get().loadObject(getFormId(), id);
			if (o != null) {
				objs.add(o);
			}
		}
		return objs.toArray(new DynamicObject[0]);
	}

	/**
	 * The body is empty, so nothing from the given view reaches any client. The platform view
	 * sends that view's pending client actions along with the response.
	 */
	@Override
	public void sendFormAction(IFormView view) {
	}

	/** A list shows its rows again; a form reloads its record from the store. */
	public void refresh() {
		if (list) {
			runner.showRows(this);
		} else if (model != null && model.getDataEntity() != null) {
			DynamicObject again = Store.get().loadObject(entity(), model.getDataEntity().getPkValue());
			if (again != null && entity().equalsIgnoreCase(getFormId())) {
				model.setDataEntity(again);
			}
			show("refresh");
		}
	}

	@Override
	public String toString() {
		return getFormId() + (list ? " list" : "");
	}

	/** The controls created so far. */
	public List<Control> controls() {
		return new ArrayList<>(controls.values());
	}
}
