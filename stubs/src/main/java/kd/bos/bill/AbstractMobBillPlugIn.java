// Stand-in for the kd.bos host: the base of mobile bill form plug-ins.
package kd.bos.bill;

public abstract class AbstractMobBillPlugIn extends AbstractBillPlugIn {
}
