// Internal of the kd.bos host stand-in: `balance <balanceEntity> <field=value,...> ...` updates the
// balance: each argument after the entity is one row; its amount fields are added to the balance row
// with the same dimension values (references by id). Prints the result.
package kd.bos.standin.cmd;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.standin.Balances;

public class BalanceCommand implements Command {
	public void run(List<String> args, PrintStream out) throws Exception {
		List<Map<String, String>> deltas = new ArrayList<>();
		for (String arg : args.subList(1, args.size())) {
			Map<String, String> delta = new LinkedHashMap<>();
			for (String pair : arg.split(",")) {
				int eq = pair.indexOf('=');
				delta.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
			}
			deltas.add(delta);
		}
		out.println("== balance " + args.get(0) + " " + deltas);
		OpCommand.print(Balances.update(args.get(0), deltas), out);
	}
}
