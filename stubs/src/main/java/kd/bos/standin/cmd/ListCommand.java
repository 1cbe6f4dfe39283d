// Internal of the kd.bos host stand-in: `list <formId> [action ...]` opens the entity's list with its list plug-ins,
// performs the actions (see FormRunner) and prints what the views showed and the data of each form opened.
package kd.bos.standin.cmd;

import java.io.PrintStream;
import java.util.List;

import kd.bos.standin.FormRunner;

public class ListCommand implements Command {
	public void run(List<String> args, PrintStream out) throws Exception {
		out.println("== list " + args.get(0));
		FormRunner runner = new FormRunner(out);
		runner.openList(args.get(0));
		for (String action : args.subList(1, args.size())) {
			runner.act(action);
		}
		runner.printState();
	}
}
