// Stand-in for the kd.bos host: hears that a mobile table is about to create its columns.
package kd.bos.form.mcontrol.mobtable.events;

public interface IBeforeCreateMobTableColumnsListener {
	void beforeCreateMobTableColumns(BeforeCreateMobTableColumnsEvent event);
}
