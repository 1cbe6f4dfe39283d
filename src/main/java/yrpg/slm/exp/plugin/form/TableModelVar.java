/*
 * Keeps the ordered list of formula variable rows behind a variable table, starting from one fixed
 * result row. Rows come from the formula text, from variable parsing, from clicks, from button
 * actions and from metadata selection. addVar is the single entry point, and how it treats
 * duplicates depends on the row's createdWay. dealVarDefs turns the variables parsed from a
 * formula string into rows through addVar. getVarsDefBlock hands the current rows back to the
 * platform to build a definition block.
 */
package yrpg.slm.exp.plugin.form;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.formula.platform.api.IFormulaVarInfos;
import kd.bos.formula.platform.api.IVarInfo;
import kd.bos.formula.platform.builder.FormulaDesignerParameter;

class TableModelVar {
    /**
     * Rows stay in insertion order, and getVars returns this same Vector, so changes made by
     * callers through it change the model directly.
     */
    private Vector<TableVarInfo> vars = new Vector();

    public void init() {
       
            // The result row is marked BY_PARSEVARS, so removeVar refuses to delete it. A second
            // init call matches it by name in addVar and does not duplicate it.
            this.addVar(new TableVarInfo("formula_result", ResManager.loadKDString("返回结果", "TableModelVar_0", "bos-formula-platform", new Object[0]), "", "", "return", ResManager.loadKDString("返回结果", "TableModelVar_0", "bos-formula-platform", new Object[0]), TableVarInfo.BY_PARSEVARS));
      
    }

    public int getRowCount() {
        return this.vars.size();
    }

    public Vector<TableVarInfo> getVars() {
        return this.vars;
    }

    public TableVarInfo getRow(int idx) {
        return this.vars.get(idx);
    }

    /**
     * Out-of-range indexes and rows created by variable parsing (BY_PARSEVARS) both return false and
     * leave the list unchanged.
     */
    public boolean removeVar(int idx) {
        // Valid indexes are 0 through size-1; for example, with 3 rows, idx 3 or -1 returns false.
        if (idx >= 0 && idx <= this.vars.size() - 1) {
            TableVarInfo tableVar = this.vars.get(idx);
            if (tableVar.getCreatedWay() == TableVarInfo.BY_PARSEVARS) {
                return false;
            }

            this.vars.remove(idx);
            return true;
        } else {
            return false;
        }
    }

    public void removeAllVars() {
        this.vars.removeAllElements();
    }

    /**
     * Matching is exact and case-sensitive, and the first row with that name wins.
     */
    public TableVarInfo getVarInfoByName(String name) {
        if (name == null) {
            return null;
        } else {
            for(int i = 0; i < this.vars.size(); ++i) {
                if (name.equals(this.vars.get(i).getVarName())) {
                    return this.vars.get(i);
                }
            }

            return null;
        }
    }

    public TableVarInfo getVarInfoByType(String type) {
        if (type == null) {
            return null;
        } else {
            for(int i = 0; i < this.vars.size(); ++i) {
                // Rows whose type is empty after trimming are skipped, so a blank type never
                // matches even if the caller passes a blank string.
                if (!this.vars.get(i).getVarType().trim().equals("") && this.vars.get(i).getVarType().equals(type)) {
                    return this.vars.get(i);
                }
            }

            return null;
        }
    }

    /**
     * Applies the same match as getVarInfoByType but collects every hit in list order; it returns
     * an empty array when nothing matches and null only for a null type.
     */
    public TableVarInfo[] getVarInfosByType(String type) {
        if (type == null) {
            return null;
        } else {
            ArrayList<TableVarInfo> varInfos = new ArrayList(10);
            Iterator iterator = this.vars.iterator();

            while(iterator.hasNext()) {
                TableVarInfo tableVar = (TableVarInfo)iterator.next();
                if (!"".equals(tableVar.getVarType().trim()) && tableVar.getVarType().equals(type)) {
                    varInfos.add(tableVar);
                }
            }

            TableVarInfo[] varInfoArr = new TableVarInfo[varInfos.size()];

            for(int i = 0; i < varInfoArr.length; ++i) {
                varInfoArr[i] = varInfos.get(i);
            }

            return varInfoArr;
        }
    }

    public TableVarInfo addVar(TableVarInfo varInfo) {
        TableVarInfo oldVarInfo;
        Set varNames;
        // Click-created rows are never added; the caller gets the existing row with that name, or
        // null if there is none.
        if (varInfo.getCreatedWay() == TableVarInfo.BY_CLICK) {
            return this.getVarInfoByName(varInfo.getVarName());
        } else if (varInfo.getCreatedWay() == TableVarInfo.BY_BUTTONACTION) {
            varNames = new HashSet();
            Iterator iterator = this.vars.iterator();

            while(iterator.hasNext()) {
                TableVarInfo row = (TableVarInfo)iterator.next();
                varNames.add(row.getVarName());
            }

            String theName = varInfo.getVarName();

            // A number is always appended, even when the bare name is free, and the first free
            // suffix from 1 upward is used. For example, with existing names {"v1","v2"} and name
            // "v", the loop tries v1 and v2, then takes v3. Because at most size names are taken,
            // the bound size+1 always finds a free one.
            for(int idx = 1; idx <= varNames.size() + 1; ++idx) {
                theName = varInfo.getVarName() + String.valueOf(idx);
                if (!varNames.contains(theName)) {
                    varInfo.setVarName(theName);
                    // The alias gets the same suffix as the name, so alias "Var" becomes "Var3"
                    // alongside "v3".
                    varInfo.setVarAlias(varInfo.getVarAlias() + String.valueOf(idx));
                    break;
                }
            }

            this.vars.add(varInfo);
            return varInfo;
        } else if (varInfo.getCreatedWay() != TableVarInfo.BY_PARSEBODY && varInfo.getCreatedWay() != TableVarInfo.BY_PARSEVARS) {
            if (!this.isBasicVarType(varInfo.getVarType())) {
                oldVarInfo = this.getVarInfoByType(varInfo.getVarType());
                if (oldVarInfo != null) {
                    return oldVarInfo;
                }
            }

            this.vars.add(varInfo);
            return varInfo;
        } else {
            // Parse-created rows are unique by name; the existing row is returned unchanged and
            // the new row's type, initial value and description are dropped.
            oldVarInfo = this.getVarInfoByName(varInfo.getVarName());
            if (oldVarInfo != null) {
                return oldVarInfo;
            } else {
                this.vars.add(varInfo);
                return varInfo;
            }
        }
    }

    private boolean isBasicVarType(String type) {
        if (type == null) {
            return false;
        } else {
            return type.equals("in") || type.equals("local");
        }
    }

    public void dealVarDefs(String formulaStr, FormulaDesignerParameter parameter) {
        // When the designer's run mode is 2, nothing is parsed.
        if (parameter.getRunMode() != 2) {
            IVarInfo[] varInfos = IFormulaVarInfos.get().getFormulaVars(formulaStr);
            if (varInfos != null && varInfos.length > 0) {
                for(int i = 0; i < varInfos.length; ++i) {
                    // Each parsed variable is wrapped as BY_PARSEBODY, so addVar skips any name
                    // already in the table, including "formula_result".
                    TableVarInfo varInfo = new TableVarInfo(varInfos[i].getVarName(), varInfos[i].getVarAlias(), varInfos[i].getVarType(), varInfos[i].getVarInitval(), varInfos[i].getVarScope(), varInfos[i].getVarDesc(), TableVarInfo.BY_PARSEBODY);
                    this.addVar(varInfo);
                }
            }

        }
    }

    public String getVarsDefBlock() {
        // The block is built by the platform's formula variable service from every row currently
        // in the list.
        return IFormulaVarInfos.get().genVarsDefBlock(this.vars);
    }
}
