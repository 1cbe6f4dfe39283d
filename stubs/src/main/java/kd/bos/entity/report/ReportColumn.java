// Stand-in for the kd.bos host: a report column bound to one field of the query's rows.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
	private final String fieldKey;

	public ReportColumn(String fieldKey, String caption) {
		this.fieldKey = fieldKey;
		setCaption(new LocaleString(caption));
	}

	public String getFieldKey() {
		return fieldKey;
	}
}
