// Stand-in for the kd.bos host: the balance service. A balance entity declares in its metadata
// "balance": {"amounts": ["<decimal field>", ...], "plugins": ["<IBalanceUpdatePlugin class>", ...]}.
// An update is a list of rows {field: value}: the amount fields are added to the balance row whose
// other (dimension) fields equal the given values (created when missing; references by id). All rows
// are written in one transaction; then the plug-ins' afterUpdate runs, and a KDBizException from
// one undoes the update and fails it with its message.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Balances {
	private Balances() {
	}

	public static OperationResult update(String entity, List<Map<String, String>> deltas) {
		JSONObject def = Meta.raw(entity).getJSONObject("balance");
		JSONArray amounts = def.getJSONArray("amounts");
		JSONArray plugins = def.getJSONArray("plugins");
		JSONObject fields = Meta.raw(entity).getJSONObject("fields");
		OperationResult result = new OperationResult();
		List<Long> ids = new ArrayList<>();
		try (TXHandle tx = TX.required()) {
			try {
				for (Map<String, String> delta : deltas) {
					List<QFilter> filters = new ArrayList<>();
					for (Map.Entry<String, String> e : delta.entrySet()) {
						if (!amounts.contains(e.getKey())) {
							String type = fields.getString(e.getKey());
							boolean ref = type != null && type.startsWith("ref:");
							filters.add(new QFilter(ref ? e.getKey() + ".id" : e.getKey(), "=", value(type, e.getValue())));
						}
					}
					DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id," + String.join(",", fields.keySet()),
							filters.toArray(new QFilter[0]));
					DynamicObject row = found.length > 0 ? found[0] : BusinessDataServiceHelper.newDynamicObject(entity);
					for (Map.Entry<String, String> e : delta.entrySet()) {
						if (amounts.contains(e.getKey())) {
							BigDecimal old = row.getBigDecimal(e.getKey());
							row.set(e.getKey(), (old == null ? BigDecimal.ZERO : old).add(new BigDecimal(e.getValue())));
						} else if (found.length == 0) {
							row.set(e.getKey(), value(fields.getString(e.getKey()), e.getValue()));
						}
					}
					SaveServiceHelper.save(new DynamicObject[] { row });
					ids.add(row.getLong("id"));
				}
				BalanceUpdateArgs args = new BalanceUpdateArgs(entity, ids);
				for (int i = 0; plugins != null && i < plugins.size(); i++) {
					((IBalanceUpdatePlugin) Class.forName(plugins.getString(i)).getDeclaredConstructor().newInstance())
							.afterUpdate(args);
				}
			} catch (RuntimeException ex) {
				tx.markRollback();
				throw ex;
			} catch (ReflectiveOperationException ex) {
				tx.markRollback();
				throw new IllegalStateException(ex);
			}
		} catch (KDBizException ex) {
			return Operations.failed(result, ex.getMessage());
		}
		result.getSuccessPkIds().addAll(ids);
		result.setMessage("balance updated");
		return result;
	}

	private static Object value(String type, String text) {
		if (type == null || type.equals("text")) {
			return text;
		}
		if (type.equals("decimal")) {
			return new BigDecimal(text);
		}
		if (type.equals("int")) {
			return Integer.valueOf(text);
		}
		return Long.valueOf(text);
	}
}
