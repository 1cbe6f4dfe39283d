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

	public void setContext(MainEntityType srcMainType, MainEntityType tgtMainType, ConvertRuleElement rule) {
		this.srcMainType = srcMainType;
		this.tgtMainType = tgtMainType;
		this.rule = rule;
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

	/** The stand-in's conversions are all pushes. */
	public ConvertOpType getOpType() {
		return ConvertOpType.Push;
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
