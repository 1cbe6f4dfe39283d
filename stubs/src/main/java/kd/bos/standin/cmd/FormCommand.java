// Internal of the kd.bos host stand-in: `form <formId> [--param key=value ...] [action ...]` opens the form with its
// plug-ins (custom parameters: text, or JSON when the value starts with [ or {; "pkid" opens that record), performs
// the actions (see FormRunner) and prints what the views showed and the data of each form opened.
package kd.bos.standin.cmd;

import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.standin.FormRunner;

public class FormCommand implements Command {
	public void run(List<String> args, PrintStream out) throws Exception {
		String formId = args.get(0);
		Map<String, Object> params = new LinkedHashMap<>();
		int i = 1;
		while (i + 1 < args.size() && "--param".equals(args.get(i))) {
			String kv = args.get(i + 1);
			int eq = kv.indexOf('=');
			String value = kv.substring(eq + 1);
			params.put(kv.substring(0, eq), value.startsWith("[") || value.startsWith("{") ? JSON.parse(value) : value);
			i += 2;
		}
		out.println("== form " + formId + (params.isEmpty() ? "" : " " + params));
		FormRunner runner = new FormRunner(out);
		runner.open(formId, params);
		for (String action : args.subList(i, args.size())) {
			runner.act(action);
		}
		runner.printState();
	}
}
