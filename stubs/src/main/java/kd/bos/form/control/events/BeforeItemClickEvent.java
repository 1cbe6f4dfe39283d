// Stand-in for the kd.bos host: a toolbar item is about to be clicked.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends ItemClickEvent {
	private static final long serialVersionUID = 1L;

	public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
		super(source, itemKey, operationKey);
	}
}
