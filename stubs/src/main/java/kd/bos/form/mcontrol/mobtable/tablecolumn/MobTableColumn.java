// Stand-in for the kd.bos host: a column of a mobile table (its key and caption).
package kd.bos.form.mcontrol.mobtable.tablecolumn;

public class MobTableColumn {
	private final String key;
	private final String caption;

	public MobTableColumn(String key, String caption) {
		this.key = key;
		this.caption = caption;
	}

	public String getKey() {
		return key;
	}

	public String getCaption() {
		return caption;
	}
}
