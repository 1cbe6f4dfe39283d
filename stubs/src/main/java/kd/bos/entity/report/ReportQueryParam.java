// Stand-in for the kd.bos host: the parameter of one report query (its filter).
package kd.bos.entity.report;

public class ReportQueryParam {
	private FilterInfo filter = new FilterInfo();

	public FilterInfo getFilter() {
		return filter;
	}

	public void setFilter(FilterInfo filter) {
		this.filter = filter;
	}
}
