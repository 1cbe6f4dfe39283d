// Internal of the kd.bos host stand-in: `op <entity> <opKey> <id ...>` loads the records, runs the
// operation pipeline on them and prints the OperationResult and the events it raised.
package kd.bos.standin.cmd;

import java.io.PrintStream;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Events;
import kd.bos.standin.Operations;

public class OpCommand implements Command {
	public void run(List<String> args, PrintStream out) throws Exception {
		String entity = args.get(0);
		String opKey = args.get(1);
		Object[] ids = new Object[args.size() - 2];
		for (int i = 2; i < args.size(); i++) {
			ids[i - 2] = Long.valueOf(args.get(i));
		}
		DynamicObject[] objs = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity));
		out.println("== op " + entity + " " + opKey + " on " + objs.length + " of " + ids.length + " records, plug-ins "
				+ Operations.plugins(entity, opKey));
		int events = Events.log().size();
		OperationResult result = Operations.execute(entity, opKey, objs);
		print(result, out);
		printEvents(events, out);
	}

	static void print(OperationResult result, PrintStream out) {
		out.println("success: " + result.isSuccess());
		out.println("message: " + result.getMessage());
		out.println("success ids: " + result.getSuccessPkIds());
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
			out.println("error: " + (info.getPkValue() == null ? "" : info.getPkValue() + " ") + info.getMessage());
		}
	}

	static void printEvents(int from, PrintStream out) {
		List<String> log = Events.log();
		for (String line : log.subList(from, log.size())) {
			out.println("== " + line);
		}
	}
}
