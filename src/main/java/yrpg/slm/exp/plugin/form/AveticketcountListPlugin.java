/*
 * Adds two toolbar buttons to a list view. Each one opens a different dialog as a modal form: one
 * for price counting and one for account pushing. Any other item key falls through to the default
 * item handling only.
 */
package yrpg.slm.exp.plugin.form;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sdk.plugin.Plugin;

public class AveticketcountListPlugin extends AbstractListPlugin implements Plugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if("yrpg_pricecount".equals(itemKey)){
            FormShowParameter ShowParameter = new FormShowParameter();
            ShowParameter.setFormId("yrpg_exp_pricecountselect");
            // A modal show type makes the user finish or close the dialog before going back to the
            // list.
            ShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(ShowParameter);
        }
        else
        if("yrpg_pushselect".equals(itemKey)){
            FormShowParameter ShowParameter = new FormShowParameter();
            ShowParameter.setFormId("yrpg_exp_accountpush");
            ShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(ShowParameter);
        }

    }

}
