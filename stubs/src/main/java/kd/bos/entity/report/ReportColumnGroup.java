// Stand-in for the kd.bos host: a captioned group of report columns.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumnGroup extends AbstractReportColumn {
	private final List<AbstractReportColumn> children = new ArrayList<>();

	public ReportColumnGroup(String caption) {
		setCaption(new LocaleString(caption));
	}

	public List<AbstractReportColumn> getChildren() {
		return children;
	}
}
