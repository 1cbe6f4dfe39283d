// Stand-in for the kd.bos host: base class of conversion plug-ins; the engine
// (kd.bos.standin.Converter) sets the context and raises the events in this order.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;

public abstract class AbstractConvertPlugIn {
	private MainEntityType srcMainType;
	private MainEntityType tgtMainType;
	private ConvertRuleElement rule;
	private ConvertOpType opType = ConvertOpType.Push;

	public void setContext(MainEntityType srcMainType, MainEntityType tgtMainType, ConvertRuleElement rule,
			ConvertOpType opType) {
		this.srcMainType = srcMainType;
		this.tgtMainType = tgtMainType;
		this.rule = rule;
		this.opType = opType;
	}

	public MainEntityType getSrcMainType() {
		return srcMainType;
	}

	public MainEntityType getTgtMainType() {
		return tgtMainType;
	}

	public ConvertRuleElement getRule() {
		return rule;
	}

	public ConvertOpType getOpType() {
		return opType;
	}

	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
	}

	public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
	}

	public void afterConvert(AfterConvertEventArgs e) {
	}

	public void afterCreateLink(AfterCreateLinkEventArgs e) {
	}
}
