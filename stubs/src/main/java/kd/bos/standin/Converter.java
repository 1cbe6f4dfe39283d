// Stand-in for the kd.bos host: the bill-conversion engine behind ConvertServiceHelper. One target
// bill per source bill: the rule's field map fills its header and entries, the bound conversion
// plug-ins see the real source and target data, and the targets are saved when asked.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.standin.expr.Expr;

public final class Converter {
	private Converter() {
	}

	public static ConvertOperationResult push(PushArgs args, boolean save) {
		ConvertOperationResult result = new ConvertOperationResult();
		ConvertRuleElement rule;
		try {
			rule = ConvertRules.find(args.getRuleId(), args.getSourceEntityNumber(), args.getTargetEntityNumber());
		} catch (RuntimeException e) {
			return failAll(result, e.getMessage());
		}
		String tgt = rule.getTargetEntityNumber();
		MainEntityType srcType = EntityMetadataCache.getDataEntityType(rule.getSourceEntityNumber());
		MainEntityType tgtType = EntityMetadataCache.getDataEntityType(tgt);
		List<AbstractConvertPlugIn> plugins = new ArrayList<>();
		for (String name : rule.getPlugins()) {
			try {
				AbstractConvertPlugIn p = (AbstractConvertPlugIn) Class.forName(name).getDeclaredConstructor().newInstance();
				p.setContext(srcType, tgtType, rule);
				plugins.add(p);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create conversion plug-in " + name, e);
			}
		}

		// the selected bills, once each, in selection order
		Map<Long, ListSelectedRow> selected = new LinkedHashMap<>();
		// Rows are keyed by bill id alone and fill later copies every entry row of each bill, so
		// picking single entry rows changes nothing here, unlike the host engine, which converts
		// only the entry rows that were selected.
		for (ListSelectedRow row : args.getSelectedRows()) {
			selected.putIfAbsent(Values.toLong(row.getPrimaryKeyValue()), row);
		}
		try {
			// Fields that plug-ins add to the query only reach the property map given to
			// afterConvert, since the load below always reads whole bills, while the host engine
			// selects just the fields the rule and its plug-ins ask for.
			AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs();
			for (AbstractConvertPlugIn p : plugins) {
				p.afterBuildQueryParemeter(query);
			}
			Map<Long, DynamicObject> byId = new LinkedHashMap<>();
			if (!selected.isEmpty()) {
				for (DynamicObject o : BusinessDataServiceHelper.load(selected.keySet().toArray(), srcType)) {
					byId.put(Values.toLong(o.getPkValue()), o);
				}
			}
			List<DynamicObject> sources = new ArrayList<>();
			List<SourceBillReport> reports = new ArrayList<>();
			for (Map.Entry<Long, ListSelectedRow> e : selected.entrySet()) {
				DynamicObject src = byId.get(e.getKey());
				SourceBillReport report = new SourceBillReport(e.getKey(), src != null ? billNo(src) : e.getValue().getBillNo() == null ? "" : e.getValue().getBillNo());
				result.getBillReports().add(report);
				if (src == null) {
					report.fail("source bill " + e.getKey() + " of " + rule.getSourceEntityNumber() + " not found");
				} else {
					sources.add(src);
					reports.add(report);
				}
			}
			Map<String, DynamicProperty> fields = sourceFields(srcType, query.getSrcFields());
			AfterGetSourceDataEventArgs got = new AfterGetSourceDataEventArgs();
			for (AbstractConvertPlugIn p : plugins) {
				p.afterGetSourceData(got);
			}

			ExtendedDataEntitySet set = new ExtendedDataEntitySet();
			Map<DynamicObject, SourceBillReport> reportOf = new IdentityHashMap<>();
			// Always one target per source bill, whereas the host's conversion rules can group
			// several source bills or rows into one target.
			for (int i = 0; i < sources.size(); i++) {
				DynamicObject src = sources.get(i);
				try {
					DynamicObject target = BusinessDataServiceHelper.newDynamicObject(tgt);
					fill(rule, src, target);
					if (target.containsProperty("billno") && Values.isDefault(target.get("billno"))) {
						target.set("billno", CodeRuleServiceHelper.getNumber(tgt, target, null));
					}
					ExtendedDataEntity ext = new ExtendedDataEntity(target);
					ext.setValue("SourceRowsGroupKey", src.getPkValue());
					ext.setValue("ConvertSource", Collections.singletonList(src));
					set.add(tgt, ext);
					reportOf.put(target, reports.get(i));
				} catch (RuntimeException ex) {
					reports.get(i).fail(String.valueOf(ex.getMessage()));
				}
			}
			AfterConvertEventArgs converted = new AfterConvertEventArgs(set, fields);
			for (AbstractConvertPlugIn p : plugins) {
				p.afterConvert(converted);
			}
			// No link from target entry rows back to their source rows is built before this event,
			// unlike the host engine, which records those links for afterCreateLink and for later
			// tracking.
			AfterCreateLinkEventArgs linked = new AfterCreateLinkEventArgs(set);
			for (AbstractConvertPlugIn p : plugins) {
				p.afterCreateLink(linked);
			}
			for (ExtendedDataEntity ext : set.FindByEntityKey(tgt)) {
				result.getTargets().add(ext.getDataEntity());
			}
			if (save && !result.getTargets().isEmpty()) {
				save(tgt, result, reportOf);
			}
		} catch (RuntimeException e) {
			// an error outside one bill (e.g. thrown by a plug-in) fails the whole conversion
			result.getTargets().clear();
			result.getTargetBillIds().clear();
			return failAll(result, String.valueOf(e.getMessage()));
		}
		for (SourceBillReport r : result.getBillReports()) {
			if (!r.isSuccess()) {
				result.setSuccess(false);
			}
		}
		return result;
	}

	private static ConvertOperationResult failAll(ConvertOperationResult result, String message) {
		result.setSuccess(false);
		result.setMessage(message);
		for (SourceBillReport r : result.getBillReports()) {
			if (r.isSuccess()) {
				r.fail(message);
			}
		}
		return result;
	}

	/** Runs the target's save operation; targets it saved give their ids, the others fail their source. */
	private static void save(String tgt, ConvertOperationResult result, Map<DynamicObject, SourceBillReport> reportOf) {
		DynamicObject[] objs = result.getTargets().toArray(new DynamicObject[0]);
		OperationResult saved = Operations.execute(tgt, "save", objs);
		Map<Long, List<String>> errors = new LinkedHashMap<>();
		for (IOperateInfo info : saved.getAllErrorOrValidateInfo()) {
			errors.computeIfAbsent(Values.toLong(info.getPkValue()), k -> new ArrayList<>()).add(info.getMessage());
		}
		Set<Long> ok = new HashSet<>();
		for (Object pk : saved.getSuccessPkIds()) {
			ok.add(Values.toLong(pk));
		}
		for (DynamicObject t : objs) {
			long id = Values.toLong(t.getPkValue());
			if (id != 0 && !errors.containsKey(id) && (saved.isSuccess() || ok.contains(id))) {
				result.getTargetBillIds().add(id);
				continue;
			}
			List<String> msgs = errors.get(id);
			String msg = msgs != null ? String.join("; ", msgs) : saved.getMessage();
			reportOf.get(t).fail("target not saved: " + (msg == null || msg.isEmpty() ? "save failed" : msg));
		}
		if (!saved.isSuccess() && saved.getMessage() != null) {
			result.setMessage(saved.getMessage());
		}
	}

	private static String billNo(DynamicObject src) {
		DynamicObjectType type = src.getDataEntityType();
		for (String key : new String[] { "billno", "number" }) {
			if (type.getProperty(key) != null) {
				return src.getString(key);
			}
		}
		return "";
	}

	/** Source field key (header fields by name, entry fields as "entry.field" and by bare name) to property. */
	private static Map<String, DynamicProperty> sourceFields(MainEntityType srcType, List<String> added) {
		Map<String, DynamicProperty> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (IDataEntityProperty p : srcType.getProperties()) {
			if (p instanceof DynamicProperty) {
				map.put(p.getName(), (DynamicProperty) p);
			}
		}
		for (String key : added) {
			if (!map.containsKey(key)) {
				IDataEntityProperty p = srcType.findProperty(key.substring(key.lastIndexOf('.') + 1));
				if (p instanceof DynamicProperty) {
					map.put(key, (DynamicProperty) p);
				}
			}
		}
		return map;
	}

	/** Applies the rule's field map: header fields, then per target entry one row per source entry row. */
	private static void fill(ConvertRuleElement rule, DynamicObject src, DynamicObject target) {
		DynamicObjectType tgtType = target.getDataEntityType();
		DynamicObjectType srcType = src.getDataEntityType();
		Map<String, Map<String, String>> entries = new LinkedHashMap<>();
		for (Map.Entry<String, String> m : rule.getFieldMap().entrySet()) {
			String key = m.getKey();
			int dot = key.indexOf('.');
			if (dot > 0 && tgtType.getProperty(key.substring(0, dot)) instanceof EntryProp) {
				entries.computeIfAbsent(key.substring(0, dot), k -> new LinkedHashMap<>()).put(key.substring(dot + 1), m.getValue());
			} else {
				put(target, key, value(src, null, null, m.getValue()));
			}
		}
		for (Map.Entry<String, Map<String, String>> e : entries.entrySet()) {
			String srcEntry = null;
			for (String path : e.getValue().values()) {
				int dot = path.indexOf('.');
				if (dot > 0 && srcType.getProperty(path.substring(0, dot)) instanceof EntryProp) {
					srcEntry = path.substring(0, dot);
					break;
				}
			}
			DynamicObjectCollection rows = target.getDynamicObjectCollection(e.getKey());
			List<DynamicObject> srcRows = new ArrayList<>();
			if (srcEntry == null) {
				srcRows.add(null);
			} else {
				srcRows.addAll(src.getDynamicObjectCollection(srcEntry));
			}
			for (DynamicObject srcRow : srcRows) {
				DynamicObject row = rows.addNew();
				for (Map.Entry<String, String> m : e.getValue().entrySet()) {
					put(row, m.getKey(), value(src, srcEntry, srcRow, m.getValue()));
				}
			}
		}
	}

	/** A source path ("field", "ref.field", "entry.field" read on the current source entry row) or "=expression". */
	private static Object value(DynamicObject src, String srcEntry, DynamicObject srcRow, String spec) {
		if (spec.startsWith("=")) {
			return Expr.parse(spec.substring(1)).eval(name -> value(src, srcEntry, srcRow, name));
		}
		if (srcEntry != null && spec.regionMatches(true, 0, srcEntry + ".", 0, srcEntry.length() + 1)) {
			return path(srcRow, spec.substring(srcEntry.length() + 1));
		}
		return path(src, spec);
	}

	/** Reads a dotted path; an entry met on the way gives its first row. */
	private static Object path(DynamicObject obj, String path) {
		Object v = obj;
		for (String seg : path.split("\\.")) {
			if (v instanceof DynamicObjectCollection) {
				v = ((DynamicObjectCollection) v).isEmpty() ? null : ((DynamicObjectCollection) v).get(0);
			}
			if (!(v instanceof DynamicObject)) {
				return null;
			}
			v = ((DynamicObject) v).get(seg);
		}
		return v;
	}

	/** Sets a target field: base data by object or id, multi base data by rows, other kinds converted. */
	private static void put(DynamicObject target, String field, Object v) {
		IDataEntityProperty p = target.getDataEntityType().getProperty(field);
		if (p instanceof MulBasedataProp) {
			DynamicObjectCollection rows = target.getDynamicObjectCollection(field);
			rows.clear();
			List<Object> refs = new ArrayList<>();
			if (v instanceof DynamicObjectCollection) {
				for (DynamicObject r : (DynamicObjectCollection) v) {
					refs.add(r.get("fbasedataid"));
				}
			} else if (v != null) {
				refs.add(v);
			}
			for (Object ref : refs) {
				rows.addNew().set("fbasedataid", ref instanceof DynamicObject ? ref : Values.toLong(ref));
			}
		} else if (p instanceof BasedataProp) {
			if (v instanceof String && !((String) v).trim().matches("-?\\d+")) {
				// a constant base-data value given by its number ("='number'" in the field map)
				DynamicObject ref = BusinessDataServiceHelper.loadSingle(((BasedataProp) p).getBaseEntityId(), "id",
						new QFilter[] { new QFilter("number", "=", v) });
				v = ref == null ? null : ref.getPkValue();
			}
			boolean same = v instanceof DynamicObject && ((DynamicObject) v).getDataEntityType().getName()
					.equalsIgnoreCase(((BasedataProp) p).getBaseEntityId());
			target.set(field, v == null || same ? v : (Object) Values.toLong(v));
		} else if (p instanceof DynamicProperty) {
			target.set(field, ((DynamicProperty) p).convert(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v));
		} else {
			target.set(field, v); // unknown field: the data object reports it
		}
	}
}
