/*
 * Lets a user build a formula in the platform formula designer and view it as script. Clicking
 * yrpg_formula opens the designer for the entity chosen in yrpg_sourcebill, after saving the
 * designer parameter as JSON in the form's custom parameters. Closing the designer with action
 * formulaform writes the alias text to yrpg_formula and the formula to yrpg_formulascriptbig_tag,
 * and caches a TableModelVar built from that formula. Selecting the tabpage_script tab turns the
 * alias text back into a display script through DesignerFormUtils.transform, using the parameter,
 * variables and enum infos that getParameter, getModelVars and getEnumInfos rebuild from those
 * caches.
 */
package yrpg.slm.exp.plugin.form;

import java.util.EventObject;
import java.util.Vector;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.platform.api.BizEnumInfo;
import kd.bos.formula.platform.api.IFormulaVarInfos;
import kd.bos.formula.platform.api.VarInfo;
import kd.bos.formula.platform.builder.FormulaDesigner;
import kd.bos.formula.platform.builder.FormulaDesignerParameter;
import kd.bos.formula.platform.builder.FormulaDesignerResult;
import kd.bos.formula.platform.sample.CustFormulaFunctionsSample;
import kd.bos.kscript.ParserException;

public class ShowCaculateFormulaFormPlugin extends AbstractFormPlugin
	    implements TabSelectListener {
	  
	  /**
	   * Filled only by getParameter from the cached custom parameter; showFormulaForm builds its
	   * own local parameter instead.
	   */
	  private FormulaDesignerParameter parameter;
	  private Vector enumInfos;
	  /**
	   * Read lazily from the page cache key tablemodelvar, or rebuilt from the saved formula when
	   * that key is empty.
	   */
	  TableModelVar modelVars;
	  @Override
	  public void registerListener(EventObject e) {
	    super.registerListener(e);
	    this.addClickListeners("yrpg_formula");
	    ((Tab) this.getControl("yrpg_tabap")).addTabSelectListener(this);
	  }

	  @Override
	  public void click(EventObject evt) {
	    super.click(evt);
	    Control source = (Control) evt.getSource();
	    // 公式控件的单击事件
	    if (StringUtils.equalsIgnoreCase("yrpg_formula", source.getKey())) {
	      showFormulaForm();
	    }
	  }
	  
	  @Override
	  public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
	    super.closedCallBack(closedCallBackEvent);
	    // 处理子窗口公式控件回传数据
	    if (StringUtils.equalsIgnoreCase("formulaform", closedCallBackEvent.getActionId())) {
	      this.receiveFormulaDesignResult(closedCallBackEvent.getReturnData());
	    }
	  }
	  
	  /**
	   * 显示子模式窗口公式设计器界面
	   */
	  private void showFormulaForm() {
	    DynamicObject objectType = (DynamicObject) this.getModel().getValue("yrpg_sourcebill");

	    // Without a source bill there is no entity to offer the designer, so only a tip is shown.
	    if (objectType != null) {
	      FormulaDesignerParameter parameter = new FormulaDesignerParameter();
	      parameter.setRunMode(0); // 运行模式
	      parameter.setEditable(true); // 是否可编辑 true 可编辑，false 不可编辑
	      
	      // 回填公式的值
	      parameter.setFormulaStr((String) this.getModel().getValue("yrpg_formulascriptbig_tag")); 
	      // 引入对象
	      String entityNumber = (String) objectType.getPkValue(); 
	      // The source bill's primary key serves as the entity number and, below, as the variable
	      // name, labelled with the bill's name.
	      parameter.addEntity(entityNumber); 

	      parameter.addVarInfo(new VarInfo(
	          entityNumber, objectType.getString("name"),
	          "", "", "in",
	          ResManager.loadKDString("业务对象",
	              "ShowFormulaFormModal_SamplePlugin_4",
	              "bos-formula-platform-plugin")));

	      parameter.addBaseFormulaFunctions(); // 添加基本分组函数
	      
	      parameter.addFormulaFunctions(new CustFormulaFunctionsSample());// 添加自定义分组及函数
	      
	      CloseCallBack closeCallBack = new CloseCallBack(this, "formulaform");
	      // Writing the parameter into the custom parameters and then caching the show parameter
	      // is what lets getParameter restore it later under formuladisignerparameter.
	      this.getView().getFormShowParameter().setCustomParam("formuladisignerparameter", SerializationUtils.toJsonString(parameter));
	      this.getView().cacheFormShowParameter();
	      // 调用公式设计器
	      FormulaDesigner.showModal(getView(), closeCallBack, parameter);
	    } else {
	      this.getView().showTipNotification("请先选择源单单据");
	    }
	  }
	  
	  /**
	   * 处理子窗口公式设计器回传数据
	   * 
	   * @param returnStr
	   */
	  private void receiveFormulaDesignResult(Object returnStr) {
	    // A blank return leaves both fields and the variable cache untouched.
	    if (!StringUtils.isBlank(returnStr)) {
	      FormulaDesignerResult designResult = SerializationUtils.fromJsonString((String) returnStr,
	          FormulaDesignerResult.class);
	      this.getModel().setValue("yrpg_formula", designResult.getFormulaAliasStr());
	      this.getModel().setValue("yrpg_formulascriptbig_tag", designResult.getFormulaStr()); 
	      TableModelVar vars = new TableModelVar();
	      vars.init();
	      vars.dealVarDefs(designResult.getFormulaStr(), this.getParameter());
	      // getModelVars reads this key whenever its field is still null, so it picks up these
	      // variables instead of rebuilding them.
	      this.getPageCache().put("tablemodelvar", SerializationUtils.toJsonString(vars));
	    }
	  }
	  
	  private FormulaDesignerParameter getParameter() {
	        if (parameter == null) {
	            String parameterStr = (String) this.getView().getFormShowParameter().getCustomParams().get("formuladisignerparameter");
	            if (StringUtils.isBlank(parameterStr)) {
	                parameter = new FormulaDesignerParameter();
	            } else {
	                parameter = (FormulaDesignerParameter) SerializationUtils.fromJsonString(parameterStr, FormulaDesignerParameter.class);
	            }
	        }
	        return parameter;
	    }

	    private Vector<BizEnumInfo> getEnumInfos() {
	        if (enumInfos == null) {
	            // Nothing in this class writes tablemodelenum, so when the key is absent this
	            // returns null, and that null is passed to transform as it is.
	            String str = this.getPageCache().get("tablemodelenum");
	            if (StringUtils.isNotBlank(str)) {
	                enumInfos = SerializationUtils.fromJsonString(str, Vector.class);
	            }
	        }
	        return enumInfos;
	    }

	    private TableModelVar getModelVars() {
	        if (modelVars == null) {
	            String str = this.getPageCache().get("tablemodelvar");
	            if (StringUtils.isNotBlank(str)) {
	                modelVars = SerializationUtils.fromJsonString(str, TableModelVar.class);
	            } else {
	                // 未经公式设计器回传时，按已保存的公式取变量
	                modelVars = new TableModelVar();
	                modelVars.init();
	                modelVars.dealVarDefs((String) this.getModel().getValue("yrpg_formulascriptbig_tag"), this.getParameter());
	            }
	        }
	        return modelVars;
	    }

	  public void tabSelected(TabSelectEvent e) {
	      // Only the script tab triggers the conversion; the alias text in yrpg_formula is the
	      // source, and the result overwrites yrpg_formulascriptbig_tag.
	      if (StringUtils.equals(e.getTabKey(), "tabpage_script")) {
	          String formulaAliasStr = (String) this.getModel().getValue("yrpg_formula");
	          try {
	              String formulaStr = DesignerFormUtils.transform(formulaAliasStr, this.getParameter(), getModelVars(), getEnumInfos());
	              formulaStr = IFormulaVarInfos.get().getDisplayString(formulaStr);
	              this.getModel().setValue("yrpg_formulascriptbig_tag", formulaStr);
	          } catch (ParserException ex) {
	              String msg = String.format(ResManager.loadKDString("源脚本有语法错误：%s", "FormulaPlatDesignPlugin_7", "bos-formula-platform"), ex.getMessage());
	              this.getView().showErrMessage(msg,
	                      ResManager.loadKDString("公式解析出错", "FormulaPlatDesignPlugin_8", "bos-formula-platform"));
	          }
	      }
	  }
}
