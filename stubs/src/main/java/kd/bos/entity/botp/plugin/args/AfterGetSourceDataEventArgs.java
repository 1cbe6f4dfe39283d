// Stand-in for the kd.bos host: raised after the source bills are read.
package kd.bos.entity.botp.plugin.args;

public class AfterGetSourceDataEventArgs {
}
