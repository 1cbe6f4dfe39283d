/*
 * Converts formula text between the alias form a user edits and the script form the formula engine
 * runs, and edits a formula textarea while keeping the browser caret in place. Both conversions
 * build a FormulaTransformer from the TableModelVar variables and enum info, and register the
 * metadata of each entity listed in the designer parameter. insertExpression reads the caret
 * through getCursorIndex, splices text with insertCharacter, writes the model value, then queues
 * the client action setTextareaCursorPosition, which setCursorIndex also sends on its own.
 */
package yrpg.slm.exp.plugin.form;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.formula.platform.api.BizEnumInfo;
import kd.bos.formula.platform.api.IFormulaVarInfos;
import kd.bos.formula.platform.builder.FormulaDesignerParameter;
import kd.bos.formula.platform.engine.FormulaTransformer;
import kd.bos.kscript.ParserException;

class DesignerFormUtils
{
	/**
	 * The run mode sets the output shape: modes 0 and 1 give a full script, mode 2 gives the bare
	 * converted expression with entity types, and any other mode converts without entity types.
	 * parameter must not be null, because getRunMode is read before any check.
	 */
	public static String transform(String formulaAliasStr,FormulaDesignerParameter parameter,TableModelVar modelVars,Vector<BizEnumInfo> enumInfos)
	  throws ParserException
	{
	    String varsBlock = modelVars.getVarsDefBlock();
	    String script = "";
	    if ((parameter.getRunMode() == 0) || (parameter.getRunMode() == 1))
	    {
	      FormulaTransformer tran = new FormulaTransformer(modelVars.getVars(), enumInfos);
	      
	      addEntityTypes(tran, parameter);
	      
	      script = tran.transforme(formulaAliasStr);
	      
	      // The variable definitions come before the converted expression, and the trailing
	      // statement returns formula_result.
	      return varsBlock + script + "\n\rreturn formula_result;";
	    }
	    if (parameter.getRunMode() == 2)
	    {
	      FormulaTransformer tran = new FormulaTransformer(modelVars.getVars(), enumInfos);
	      addEntityTypes(tran, parameter);
	      
	      script = tran.transforme(formulaAliasStr);
	      
	      return script;
	    }
	    FormulaTransformer tran = new FormulaTransformer(modelVars.getVars(), enumInfos);
	    return tran.transforme(formulaAliasStr);
	  }
	  
	  /**
	   * Registers one MainEntityType per key of the parameter's entity map, in the map's iteration
	   * order. A null parameter or an empty map leaves the transformer unchanged.
	   */
	  private static void addEntityTypes(FormulaTransformer tran, FormulaDesignerParameter parameter)
	  {
	    if ((parameter == null) || (parameter.getEntities().isEmpty())) {
	      return;
	    }
	    MainEntityType[] entityTypes = new MainEntityType[parameter.getEntities().size()];
	    
	    int i = 0;
	    Iterator<String> keyIterator = parameter.getEntities().keySet().iterator();
	    MainEntityType mainType;
	    while (keyIterator.hasNext())
	    {
	      String entityNumber = keyIterator.next();
	      mainType = (MainEntityType)EntityMetadataCache.getDataEntityType(entityNumber);
	      
	      entityTypes[i] = mainType;
	      
	      i++;
	    }
	    tran.addEntityTypes(entityTypes);
	  }
	  
	  /**
	   * Turns stored script back into alias text: the script is first mapped to its display string
	   * through IFormulaVarInfos, then reverse-converted with the same variables and entity types
	   * that transform uses.
	   */
	  public static String reverseTransform(String formulaStr, FormulaDesignerParameter parameter, TableModelVar modelVars, Vector<BizEnumInfo> enumInfos)
	    throws ParserException
	  {
	    String displayStr = IFormulaVarInfos.get().getDisplayString(formulaStr);
	    FormulaTransformer tran = new FormulaTransformer(modelVars.getVars(), enumInfos);
	    addEntityTypes(tran, parameter);
	    
	    return tran.reverseTransform(displayStr);
	  }
	  
	  public static void insertExpression(IFormView view, String buttonKey, String textFieldKey, String str)
	  {
	    int pos = getCursorIndex(view, buttonKey, textFieldKey);
	    
	    int cursorIndex = 0;
	    
	    String expression = (String)view.getModel().getValue(textFieldKey);
	    // A blank field takes str unpadded, with the caret after it. Otherwise str is wrapped in
	    // spaces: "a+b" with caret 3 and str "c" becomes "a+b c ", and the caret moves to 3 + 3 =
	    // 6.
	    if (StringUtils.isBlank(expression))
	    {
	      expression = str;
	      cursorIndex = str.length();
	    }
	    else
	    {
	      String insertStr = " " + str + " ";
	      expression = insertCharacter(expression, insertStr, pos);
	      
	      cursorIndex = pos + insertStr.length();
	    }
	    view.getModel().setValue(textFieldKey, expression);
	    
	    Map<String, Object> cursorMap = new HashMap();
	    cursorMap.put("cursorIndex", Integer.valueOf(cursorIndex));
	    cursorMap.put("ctrlKey", textFieldKey);
	    IClientViewProxy proxy = (IClientViewProxy)view.getService(IClientViewProxy.class);
	    proxy.addAction("setTextareaCursorPosition", cursorMap);
	  }
	  
	  /**
	   * Splices str into pStr at pos, clamping pos to the length so that a large position appends.
	   * ("ab", "x", 1) gives "axb" and ("ab", "x", 9) gives "abx". pos must not be negative.
	   */
	  public static String insertCharacter(String pStr, String str, int pos)
	  {
	    if (pStr.length() < pos) {
	      pos = pStr.length();
	    }
	    StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < pos; i++) {
	      sb.append(pStr.charAt(i));
	    }
	    sb.append(str);
	    for (int i = pos; i < pStr.length(); i++) {
	      sb.append(pStr.charAt(i));
	    }
	    return sb.toString();
	  }
	  
	  /**
	   * The caret defaults to the end of the current text, or 0 when blank. The view state of
	   * buttonKey overrides it, read from its focus map when there is one, else from a key named
	   * after the field.
	   */
	  public static int getCursorIndex(IFormView view, String buttonKey, String textFieldKey)
	  {
	    String textValue = (String)view.getModel().getValue(textFieldKey);
	    int cursorIndex = StringUtils.isBlank(textValue) ? 0 : textValue.length();
	    
	    IClientViewProxy proxy = (IClientViewProxy)view.getService(IClientViewProxy.class);
	    Object listPostData = proxy.getViewState(buttonKey);
	    if ((listPostData instanceof Map))
	    {
	      Map<String, Object> map = (Map)listPostData;
	      if (map.get("focus") != null)
	      {
	        Map<String, Object> focus = (Map)map.get("focus");
	        if (focus.get(textFieldKey) != null) {
	          cursorIndex = ((Integer)focus.get(textFieldKey)).intValue();
	        }
	      }
	      else if (map.get(textFieldKey) != null)
	      {
	        cursorIndex = ((Integer)map.get(textFieldKey)).intValue();
	      }
	    }
	    return cursorIndex;
	  }
	  
	  public static void setCursorIndex(IFormView view, String textFieldKey, int focusIndex)
	  {
	    Map<String, Object> cursorMap = new HashMap();
	    cursorMap.put("ctrlKey", textFieldKey);
	    cursorMap.put("cursorIndex", Integer.valueOf(focusIndex));
	    IClientViewProxy proxy = (IClientViewProxy)view.getService(IClientViewProxy.class);
	    proxy.addAction("setTextareaCursorPosition", cursorMap);
	  }
}
