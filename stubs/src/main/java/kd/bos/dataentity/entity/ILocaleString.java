// Stand-in for the kd.bos host: a text in several languages.
package kd.bos.dataentity.entity;

public interface ILocaleString {
	String getLocaleValue();
}
