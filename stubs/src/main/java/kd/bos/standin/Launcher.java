// Stand-in for the kd.bos host: the launcher does the host's part of calling the plug-ins.
// Usage: [--data FILE]... [--user ID] <command> [args...]; commands are classes
// kd.bos.standin.cmd.<Name>Command (task, op, form, list, report, convert, event, balance).
// At the end it prints every record the run saved or deleted.
package kd.bos.standin;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.standin.cmd.Command;

public class Launcher {
	public static void main(String[] args) throws Exception {
		run(args, System.out);
	}

	public static void run(String[] args, PrintStream out) throws Exception {
		Store.reset();
		CodeRuleServiceHelper.reset();
		RequestContext.get().setCurrUserId(1L);
		List<String> rest = new ArrayList<>(Arrays.asList(args));
		while (!rest.isEmpty() && rest.get(0).startsWith("--")) {
			String opt = rest.remove(0);
			String value = rest.remove(0);
			if ("--data".equals(opt)) {
				Store.get().seed(new File(value));
			} else if ("--user".equals(opt)) {
				RequestContext.get().setCurrUserId(Long.parseLong(value));
			} else {
				throw new IllegalArgumentException("unknown option " + opt);
			}
		}
		if (rest.isEmpty()) {
			throw new IllegalArgumentException("usage: [--data FILE]... [--user ID] task|op|form|list|report|convert|event|balance ...");
		}
		ConvertRules.publish();
		String name = rest.remove(0);
		Command command = (Command) Class.forName("kd.bos.standin.cmd." + Character.toUpperCase(name.charAt(0))
				+ name.substring(1) + "Command").getDeclaredConstructor().newInstance();
		int journalStart = Store.get().journal().size();
		command.run(rest, out);
		List<String> journal = Store.get().journal();
		out.println("== records saved or deleted: " + (journal.size() - journalStart));
		for (String line : journal.subList(journalStart, journal.size())) {
			out.println(line);
		}
	}
}
