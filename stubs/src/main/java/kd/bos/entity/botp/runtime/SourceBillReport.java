// Stand-in for the kd.bos host: what a conversion did with one source bill.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
	private final Object billId;
	private final String billNo;
	private boolean success = true;
	private String failMessage = "";

	public SourceBillReport(Object billId, String billNo) {
		this.billId = billId;
		this.billNo = billNo;
	}

	public Object getBillId() {
		return billId;
	}

	public String getBillNo() {
		return billNo;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getFailMessage() {
		return failMessage;
	}

	public void fail(String message) {
		success = false;
		failMessage = failMessage.isEmpty() ? message : failMessage + "; " + message;
	}
}
