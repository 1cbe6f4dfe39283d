// Stand-in for the kd.bos host: a report column bound to one field of the query's rows.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {
	private String fieldKey;
	private String fieldType;

	public ReportColumn() {
	}

	public ReportColumn(String fieldKey, String caption, String fieldType) {
		this.fieldKey = fieldKey;
		this.fieldType = fieldType;
		setCaption(new LocaleString(caption));
	}

	public String getFieldKey() {
		return fieldKey;
	}

	public void setFieldKey(String fieldKey) {
		this.fieldKey = fieldKey;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}
}
