/*
 * Formula variable row that records how it was created, so that TableModelVar can choose between
 * its duplicate rules. createdWay holds one of the BY_ constants, or -1 when it is unset.
 */
package yrpg.slm.exp.plugin.form;

import kd.bos.formula.platform.api.IVarInfo;
import kd.bos.formula.platform.api.VarInfo;

class TableVarInfo extends VarInfo {
    public static final int BY_CLICK = 1;
    public static final int BY_PARSEBODY = 2;
    public static final int BY_PARSEVARS = 3;
    public static final int BY_METASELECT = 4;
    public static final int BY_BUTTONACTION = 5;
    /**
     * -1 matches none of the BY_ constants, so addVar handles such rows under its general per-type
     * branch.
     */
    private int createdWay = -1;

    public TableVarInfo() {
    }

    public TableVarInfo(String name, String alias, String type, String initval, String scope, String desc, int createdWay) {
        super(name, alias, type, initval, scope, desc);
        // A null alias becomes "", so the suffix added in addVar gives "1" rather than "null1".
        if (alias == null) {
            this.setVarAlias("");
        }

        this.createdWay = createdWay;
    }

    public TableVarInfo(IVarInfo varInfo) {
        // Copies come in with createdWay -1; callers must set it if they need a specific addVar
        // rule.
        this(varInfo.getVarName(), varInfo.getVarAlias(), varInfo.getVarType(), varInfo.getVarInitval(), varInfo.getVarScope(), varInfo.getVarDesc(), -1);
    }

    public int getCreatedWay() {
        return this.createdWay;
    }

    public void setCreatedWay(int way) {
        this.createdWay = way;
    }
}
