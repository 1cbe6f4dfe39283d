// Stand-in for the kd.bos host: one changed value (its row) of a property change.
package kd.bos.entity.datamodel.events;

public class ChangeData {
	private final int rowIndex;

	public ChangeData(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}
}
