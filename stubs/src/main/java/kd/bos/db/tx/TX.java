// Stand-in for the kd.bos host: transactions over the store. required() joins the open transaction
// (a rollback mark then undoes the whole of it); requiresNew() always opens its own.
package kd.bos.db.tx;

import kd.bos.standin.Store;

public class TX {
	public static TXHandle required() {
		Object current = Store.get().txCurrent();
		return current != null ? new TXHandle(current, false) : new TXHandle(Store.get().txBegin(), true);
	}

	public static TXHandle requiresNew() {
		return new TXHandle(Store.get().txBegin(), true);
	}
}
