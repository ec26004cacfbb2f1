/*
 * Shows a prepared box adapter in a plain dialog built from the search-table layout. The search
 * box and its surrounding layout are hidden unless multi mode is asked for.
 */
package com.dalvevex.arbdatabase;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

public class ArbDbSearchTable {
    public Dialog dialog;

    public ArbDbSearchTable(ArbDbStyleActivity act) {

        dialog = new Dialog(act);

    }

    /**
     * Single-choice form: search areas hidden, and tapping outside closes the dialog.
     */
    public void execute(ArbDbBoxAdapter boxAdapter) {

        execute(boxAdapter, false, true);
    }

    public void execute(ArbDbBoxAdapter boxAdapter, boolean isMulti, boolean isClose) {

        try {
            // Must come before setContentView, since window features have to be requested before
            // content is added.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.arb_db_search_table);

            ArbDbGlobal.setLayoutLang(dialog,R.id.layout_main);
            ArbDbGlobal.setColorLayout(null,dialog,R.id.layout_main,true);

            dialog.setTitle(ArbDbGlobal.getLang(R.string.integrated_billing));
            dialog.setCanceledOnTouchOutside(isClose);
            if (!isMulti) {
                dialog.findViewById(R.id.layoutArbSearch).setVisibility(View.GONE);
                dialog.findViewById(R.id.layoutArbSearchBox).setVisibility(View.GONE);
            }
            ListView view = (ListView) dialog.findViewById(R.id.listArbSearch);

            view.setAdapter(boxAdapter);


            dialog.show();
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB024", ex);
        }
    }

    /**
     * Dismiss errors are logged under the same DB024 code as execute.
     */
    public void close() {

        try {

            dialog.dismiss();
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB024", ex);
        }
    }

}
