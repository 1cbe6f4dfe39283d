// Internal of the kd.bos host stand-in: one launcher command.
package kd.bos.standin.cmd;

import java.io.PrintStream;
import java.util.List;

public interface Command {
	void run(List<String> args, PrintStream out) throws Exception;
}
