// Stand-in for the kd.bos host: a transaction scope; closing it commits, or undoes the writes if markRollback was called.
package kd.bos.db.tx;

import kd.bos.standin.Store;

public class TXHandle implements AutoCloseable {
	private final Object tx;
	private final boolean owner;

	TXHandle(Object tx, boolean owner) {
		this.tx = tx;
		this.owner = owner;
	}

	public void markRollback() {
		Store.get().txMarkRollback(tx);
	}

	@Override
	public void close() {
		if (owner) {
			Store.get().txEnd(tx);
		}
	}
}
