// Stand-in for the kd.bos host: marker interface of the host's extension plug-ins.
package kd.sdk.plugin;

public interface Plugin {
}
