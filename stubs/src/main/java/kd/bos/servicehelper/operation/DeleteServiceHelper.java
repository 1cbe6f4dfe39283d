// Stand-in for the kd.bos host: deletes records from the store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class DeleteServiceHelper {
	/** Deletes the records that match; returns how many. */
	public static int delete(String entityName, QFilter[] filters) {
		return Store.get().delete(entityName, Query.ids(entityName, filters, null, 0));
	}
}
