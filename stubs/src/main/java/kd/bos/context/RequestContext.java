// Stand-in for the kd.bos host: the context of the current request (user and org of the run).
package kd.bos.context;

public class RequestContext {
	private static final RequestContext CURRENT = new RequestContext();
	private long currUserId = 1L;

	public static RequestContext get() {
		return CURRENT;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}

	public String getUserId() {
		return String.valueOf(currUserId);
	}

	public long getOrgId() {
		return 1L;
	}
}
