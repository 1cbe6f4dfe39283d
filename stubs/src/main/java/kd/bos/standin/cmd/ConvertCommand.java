// Internal of the kd.bos host stand-in: `convert <ruleId> <id ...>` pushes the source bills through the
// conversion rule and saves the targets, as a push from a list does, and prints the conversion report.
package kd.bos.standin.cmd;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class ConvertCommand implements Command {
	public void run(List<String> args, PrintStream out) throws Exception {
		List<ListSelectedRow> rows = new ArrayList<>();
		for (String id : args.subList(1, args.size())) {
			rows.add(new ListSelectedRow(Long.valueOf(id)));
		}
		PushArgs pushArgs = new PushArgs();
		pushArgs.setRuleId(args.get(0));
		pushArgs.setSelectedRows(rows);
		ConvertOperationResult result = ConvertServiceHelper.pushAndSave(pushArgs);
		out.println("== convert " + args.get(0) + ": success=" + result.isSuccess()
				+ (result.getMessage() == null ? "" : ", message=" + result.getMessage()));
		for (SourceBillReport report : result.getBillReports()) {
			out.println("source " + report.getBillId() + " " + report.getBillNo() + ": "
					+ (report.isSuccess() ? "ok" : "failed: " + report.getFailMessage()));
		}
		out.println("targets " + result.getTargetBillIds());
	}
}
