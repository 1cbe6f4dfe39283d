// Stand-in for the kd.bos host: bill conversion (push) by the conversion rules in the metadata.
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.standin.Converter;

public class ConvertServiceHelper {
	/** Builds the target bills; saves them only when args.setAutoSave(true). */
	public static ConvertOperationResult push(PushArgs args) {
		return Converter.push(args, args.isAutoSave());
	}

	/** Builds and saves the target bills. */
	public static ConvertOperationResult pushAndSave(PushArgs args) {
		return Converter.push(args, true);
	}
}
