/*
 * Screen that shows a list of tree nodes with a search box. execute builds the node array with
 * fullData, wraps it in an ArbDbTreeAdapter bound to the list view, and routes row selection to
 * clickRow. Each text change, and the keyboard's search action, passes the trimmed query to the
 * adapter's setSearch. The refresh icon runs execute again, rebuilding the data and adapter. Back
 * and finish both go through quit to quitFinish, which closes the screen and asks the global main
 * activity to reload its balance.
 */
package com.dalvevex.arbdatabase;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class ArbDbTreeActivity extends ArbDbStyleActivity {

    public ArbDbTreeAdapter adapter;

    public ArbDbClass.TTreeNode[] treeNode;
    private ArbDBEditText editSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.arb_tree_activity);

            ArbDbGlobal.setLayoutLang(this, R.id.layout_main);
            ArbDbGlobal.setColorLayout(this, R.id.layout_main, true);

            ((ImageView) findViewById(R.id.imageMenu)).setOnClickListener(new ArbDbStyleActivity.close_click());
            ((ImageView) findViewById(R.id.imageRefresh)).setOnClickListener(new refresh_click());
            editSearch = (ArbDBEditText) findViewById(R.id.editArbSearch);
            editSearch.setOnEditorActionListener(new ArbDbTreeActivity.edit_search());

            ImageView imageFavorites = (ImageView) findViewById(R.id.imageFavorites);
            imageFavorites.setOnClickListener(new ArbDbStyleActivity.fav_clicker());
            imageFavorites.setOnLongClickListener(new ArbDbStyleActivity.fav_delete_clicker());
            // The favorites row is made visible only in the Account, Business1 and POS app modes;
            // in any other mode it keeps the visibility the layout gives it.
            if (ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.POS) {
                findViewById(R.id.layoutFavorites).setVisibility(View.VISIBLE);
            }

            TextView ttemp = (TextView) findViewById(R.id.textTitle);
            ttemp.setOnClickListener(new ArbDbStyleActivity.clear_mes_click());
            ttemp.setOnLongClickListener(new ArbDbStyleActivity.processor_click());
            editSearch.setHint(getLang(R.string.search));

            execute();
        } catch (Exception ex) {
            // Any failure while wiring the views is logged under this code and does not propagate,
            // so the screen may open partly set up.
            ArbDbGlobal.addError("DB368", ex);
        }
    }

    public void execute() {
        try {

            final ListView lv = (ListView) findViewById(R.id.listTree);

            // treeNode must be filled before the adapter is built, because the adapter receives
            // the array itself.
            fullData();

            adapter = new ArbDbTreeAdapter(this, treeNode, lv);
            lv.setAdapter(adapter);

            adapter.setOnSetRow(new ArbDbTreeAdapter.OnSetRow() {
                @Override
                public void onSetRow(ArbDbClass.TTreeNode treeNode) {
                    clickRow(treeNode);
                }
            });

            editSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    searchEdit();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {
                }
            });
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB202", ex);
        }
    }

    private boolean searchEdit() {
        // The boolean from the adapter decides whether the editor action below hides the keyboard.
        return adapter.setSearch(editSearch.getText().toString().trim());
    }

    /**
     * Empty here; override it to act on a chosen row, which the adapter's OnSetRow callback passes
     * in.
     */
    public void clickRow(ArbDbClass.TTreeNode tree) {
    }

    // Fills the tree with sample folder and document nodes
    public void fullData() {

        // lev goes up after every odd index and is reset once at index 5, giving levels
        // 0,1,1,2,2,0,0,1,1,2,2,3,3,4,4. Only indexes 0, 5 and 6 become folders.
        int lev = 0, le = 15;

        treeNode = new ArbDbClass.TTreeNode[le];

        for (int a = 0; a < treeNode.length; a++) {
            treeNode[a] = new ArbDbClass.TTreeNode();
            treeNode[a].id = a;
            if (a % 2 != 0) lev++;
            if (a == 5) lev = 0;
            treeNode[a].level = lev;
            if (treeNode[a].level == 0)
                treeNode[a].name = "Folder: " + Integer.toString(a);
            else
                treeNode[a].name = "Doc: " + Integer.toString(a);
        }

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        quit();
    }

    @Override
    public boolean quit() {
        // Always reports success, so closing this screen never waits on a confirmation.
        quitFinish();
        return true;
    }

    @Override
    public void quitFinish() {
        try {
            // This calls the parent's finish and not this class's override, which would lead back
            // into quit.
            super.finish();
            ArbDbGlobal.activity.reloadBalance("quit");
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB202", ex);
        }
    }

    public class refresh_click implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            execute();
        }
    }

    // Runs the search when the keyboard search action is pressed
    private class edit_search implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Consumes only the search action and returns false for the others, so the default
            // behavior still runs for them.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (searchEdit()) hideKeyboard();
                return true;
            }
            return false;
        }
    }
}
