// Stand-in for the kd.bos host: the operation pipeline. Runs the plug-ins bound in the metadata
// ("operations": {"<opKey>": ["<class>", ...]} on the entity) around the operation's own work.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Operations {
	private Operations() {
	}

	/** The plug-in classes bound to (entity, opKey), in order; empty when none. */
	public static List<String> plugins(String entity, String opKey) {
		List<String> names = new ArrayList<>();
		JSONObject def = Meta.raw(entity);
		JSONObject ops = def == null ? null : def.getJSONObject("operations");
		JSONArray list = ops == null ? null : ops.getJSONArray(opKey);
		if (list != null) {
			for (int i = 0; i < list.size(); i++) {
				names.add(list.getString(i));
			}
		}
		return names;
	}

	public static OperationResult execute(String entity, String opKey, DynamicObject[] objs) {
		OperationResult result = new OperationResult();
		MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
		List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
		for (String name : plugins(entity, opKey)) {
			try {
				AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) Class.forName(name)
						.getDeclaredConstructor().newInstance();
				plugin.setBillEntityType(type);
				plugins.add(plugin);
			} catch (ReflectiveOperationException ex) {
				throw new IllegalStateException("cannot create operation plug-in " + name, ex);
			}
		}
		try {
			PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
			AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.onPreparePropertys(prepare);
			}
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.onAddValidators(validators);
			}
			ExtendedDataEntity[] extended = new ExtendedDataEntity[objs.length];
			for (int i = 0; i < objs.length; i++) {
				extended[i] = new ExtendedDataEntity(objs[i]);
			}
			for (AbstractValidator validator : validators.getValidators()) {
				validator.setDataEntities(extended);
				validator.validate();
				result.getAllErrorOrValidateInfo().addAll(validator.getErrors());
			}
			if (!result.getAllErrorOrValidateInfo().isEmpty()) {
				StringBuilder message = new StringBuilder();
				for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
					message.append(message.length() == 0 ? "" : "\n").append(info.getMessage());
				}
				result.setSuccess(false);
				result.setMessage(message.toString());
				return result;
			}
			BeforeOperationArgs before = new BeforeOperationArgs(opKey, objs);
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.beforeExecuteOperationTransaction(before);
			}
			try (TXHandle tx = TX.required()) {
				try {
					BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, objs);
					for (AbstractOperationServicePlugIn plugin : plugins) {
						plugin.beginOperationTransaction(begin);
					}
					work(entity, opKey, objs);
					EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, objs);
					for (AbstractOperationServicePlugIn plugin : plugins) {
						plugin.endOperationTransaction(end);
					}
				} catch (RuntimeException ex) {
					tx.markRollback();
					throw ex;
				}
			}
			AfterOperationArgs after = new AfterOperationArgs(opKey, objs);
			for (AbstractOperationServicePlugIn plugin : plugins) {
				plugin.afterExecuteOperationTransaction(after);
			}
		} catch (KDBizException ex) {
			return failed(result, ex.getMessage());
		}
		for (DynamicObject obj : objs) {
			result.getSuccessPkIds().add(obj.getPkValue());
		}
		result.setMessage(opKey + " succeeded");
		return result;
	}

	/** Fails the result with the message, also given as an error on no particular record. */
	static OperationResult failed(OperationResult result, String message) {
		result.setSuccess(false);
		result.setMessage(message);
		result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(null, message));
		return result;
	}

	/** The operation's own work: save, submit (status B), audit (C), unaudit (A), delete; other keys none. */
	private static void work(String entity, String opKey, DynamicObject[] objs) {
		String status = "submit".equals(opKey) ? "B" : "audit".equals(opKey) ? "C" : "unaudit".equals(opKey) ? "A" : null;
		if (status != null && hasField(entity, "billstatus")) {
			for (DynamicObject obj : objs) {
				obj.set("billstatus", status);
			}
		}
		if (status != null || "save".equals(opKey)) {
			SaveServiceHelper.save(objs);
		} else if ("delete".equals(opKey) && objs.length > 0) {
			List<Object> ids = new ArrayList<>();
			for (DynamicObject obj : objs) {
				ids.add(obj.getPkValue());
			}
			DeleteServiceHelper.delete(entity, new QFilter[] { new QFilter("id", "in", ids) });
		}
	}

	private static boolean hasField(String entity, String field) {
		JSONObject def = Meta.raw(entity);
		JSONObject fields = def == null ? null : def.getJSONObject("fields");
		if (fields != null) {
			for (String key : fields.keySet()) {
				if (key.equalsIgnoreCase(field)) {
					return true;
				}
			}
		}
		return false;
	}
}
