// Stand-in for the kd.bos host: new record ids (one running sequence per run).
package kd.bos.servicehelper;

import kd.bos.standin.Store;

public class DBServiceHelper {
	public static long[] genLongIds(String tableName, int count) {
		return Store.get().newIds(count);
	}
}
