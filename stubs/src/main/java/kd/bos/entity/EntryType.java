// Stand-in for the kd.bos host: the row type of an entry (its fields, id and seq).
package kd.bos.entity;

public class EntryType extends EntityType {
	public EntryType(String name) {
		super(name);
	}
}
