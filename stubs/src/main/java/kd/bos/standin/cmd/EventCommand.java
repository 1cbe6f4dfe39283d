// Internal of the kd.bos host stand-in: `event <eventNumber> <json> [businesskey ...]` raises a
// business event for the plug-ins subscribed to it in the metadata and prints what happened.
package kd.bos.standin.cmd;

import java.io.PrintStream;
import java.util.List;

import kd.bos.standin.Events;

public class EventCommand implements Command {
	public void run(List<String> args, PrintStream out) throws Exception {
		int from = Events.log().size();
		Events.trigger(args.get(0), args.get(1), args.subList(2, args.size()));
		OpCommand.printEvents(from, out);
	}
}
