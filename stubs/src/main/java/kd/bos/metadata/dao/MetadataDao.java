// Stand-in for the kd.bos host: whether metadata of that number exists.
package kd.bos.metadata.dao;

import kd.bos.standin.Meta;

public class MetadataDao {
	public static boolean checkNumber(String number) {
		return Meta.exists(number);
	}
}
