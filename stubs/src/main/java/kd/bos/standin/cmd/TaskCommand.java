// Internal of the kd.bos host stand-in: `task <TaskClass> [key=value ...]` runs a scheduled task
// the way the scheduler does: execute(RequestContext, params).
package kd.bos.standin.cmd;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

public class TaskCommand implements Command {
	private static final String[] PACKAGES = { "", "yrpg.slm.exp.task.", "yrpg.slm.exp.task.saleDailyTasks.",
			"yrpg.slm.exp.task.primaryDataTasks." };

	public void run(List<String> args, PrintStream out) throws Exception {
		Class<?> cls = findClass(args.get(0));
		Map<String, Object> params = new HashMap<>();
		for (String arg : args.subList(1, args.size())) {
			int eq = arg.indexOf('=');
			params.put(arg.substring(0, eq), arg.substring(eq + 1));
		}
		out.println("== task " + cls.getName() + " " + params);
		AbstractTask task = (AbstractTask) cls.getDeclaredConstructor().newInstance();
		task.execute(RequestContext.get(), params);
	}

	private static Class<?> findClass(String name) throws ClassNotFoundException {
		for (String pkg : PACKAGES) {
			try {
				return Class.forName(pkg + name);
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		throw new ClassNotFoundException(name);
	}
}
