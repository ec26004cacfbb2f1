/*
 * Shows a dialog for picking a material. The user types text, chooses which column the text
 * matches (code, name, barcode or price) and optionally picks a group, and the list reloads after
 * each change. Every reload builds a new SQL query from the store, settings, user and dialog state
 * and hands it to a fresh SearchMaterialAdapter. Tapping a non-empty row passes its GUID to the
 * OnSetGuid listener and closes the dialog; OK and Cancel only close it. The constructor creates
 * and shows the dialog and runs the first load through its final setButton call. The listener is
 * read only when a row is tapped, so it can be set after construction.
 */
package com.taldavik.accapp;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.taldavik.acclib.GroupsEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbSearchEdit;
import com.dalvevex.arbdatabase.ArbDbSetting;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;

public class SearchMaterials {
    private ArbDbStyleActivity act;
    private Dialog dialogMaterials;
    /**
     * Name of the Materials column that is shown and searched as price, unless the exchange
     * setting replaces it.
     */
    private String priceField;
    /**
     * When this is not the zero GUID, it takes precedence over the POS default group in the
     * query's group clause.
     */
    private String defGroupGUID;
    /**
     * Store whose inventory quantity and POS quantity are summed into Qty.
     */
    private String storeGuid;

    private ListView listMaterial;
    private Button butCode;
    private Button butName;
    private Button butBarcode;
    private Button butPrice;
    private ArbDBEditText editSearch;
    private GroupsEdit editGroups;

    /**
     * Each button's tag holds one of these values, and mat_clicker switches on it. They are
     * constant variables, which lets them serve as case labels.
     */
    private final int searchOK = 0;
    private final int searchCancel = 1;
    private final int searchCode = 2;
    private final int searchName = 3;
    private final int searchBarcode = 4;
    private final int searchPrice = 5;

    /**
     * Current search column; only setButton changes it.
     */
    private int typeSearch = searchName;


    /**
     * Receives the GUID of the picked material.
     */
    public interface OnSetGuid {
        void onSetGuid(String guid);
    }

    public OnSetGuid mOnSetGuid;

    /**
     * price names the Materials column used for price, and both GUIDs are put into the SQL as
     * quoted text. Order matters here: every view field must be assigned before the closing
     * setButton, which reads the buttons, editSearch and editGroups to run the first query.
     */
    public SearchMaterials(ArbDbStyleActivity activity, String price, String storeGuid, String groupGUID) {
        try {
            this.storeGuid=storeGuid;
            act = activity;
            priceField = price;
            defGroupGUID = groupGUID;

            if (dialogMaterials != null) {
                if (dialogMaterials.isShowing()) return;
            }

            dialogMaterials = new Dialog(act);
            dialogMaterials.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialogMaterials.setContentView(R.layout.search_materials);
            Global.setLayoutLang(dialogMaterials, R.id.layout_main);
            Global.setColorLayout(null, dialogMaterials, R.id.layout_main, true);

            dialogMaterials.setTitle(Global.act.getLang(R.string.search));

            listMaterial = (ListView) dialogMaterials.findViewById(R.id.listMaterial);

            butCode = (Button) dialogMaterials.findViewById(R.id.butCode);
            // Each button gets a tag and its own mat_clicker, and all of them dispatch on the tag.
            butCode.setTag(searchCode);
            butCode.setOnClickListener(new mat_clicker());
            butName = (Button) dialogMaterials.findViewById(R.id.butName);
            butName.setTag(searchName);
            butName.setOnClickListener(new mat_clicker());
            butBarcode = (Button) dialogMaterials.findViewById(R.id.butBarcode);
            butBarcode.setTag(searchBarcode);
            butBarcode.setOnClickListener(new mat_clicker());
            butPrice = (Button) dialogMaterials.findViewById(R.id.butPrice);
            butPrice.setTag(searchPrice);
            butPrice.setOnClickListener(new mat_clicker());

            Button butOK = (Button) dialogMaterials.findViewById(R.id.buttonOK);
            butOK.setTag(searchOK);
            butOK.setOnClickListener(new mat_clicker());
            Button butCancel = (Button) dialogMaterials.findViewById(R.id.buttonCancel);
            butCancel.setTag(searchCancel);
            butCancel.setOnClickListener(new mat_clicker());

            editSearch = (ArbDBEditText) dialogMaterials.findViewById(R.id.editSearch);
            // Every edit of the search text reruns the whole query. For example, typing three
            // letters runs three queries.
            editSearch.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    setAdapterMaterial(editSearch.getStr());
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }
            });

            editGroups = (GroupsEdit) dialogMaterials.findViewById(R.id.editGroups);
            editGroups.execute(act, true);
            editGroups.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                }
            });
            // A new group reloads the list, posted so that the pick has set the box's text first.
            editGroups.setOnSetGuid(new ArbDbSearchEdit.OnSetGuid() {
                public void onSetGuid(ArbDbClass.DBRow row, String find) {
                    listMaterial.post(new Runnable() {
                        public void run() {
                            setAdapterMaterial(editSearch.getStr());
                        }
                    });
                }
            });

            // Touches outside the dialog do not dismiss it.
            dialogMaterials.setCanceledOnTouchOutside(false);
            dialogMaterials.show();

            // Selects name search and runs the first load with whatever text the box already
            // holds.
            setButton(searchName);
        } catch (Exception e) {
            Global.addError("Acc298", e);
        }
    }

    /**
     * The cast unboxes the Integer tag set in the constructor. The four mode values switch the
     * search column, and OK and Cancel both only dismiss, so neither calls the listener.
     */
    private class mat_clicker implements View.OnClickListener {
        public void onClick(View v) {
            try {
                final int type = (int) v.getTag();
                switch (type) {
                    case searchCode:
                        setButton(searchCode);
                        break;
                    case searchName:
                        setButton(searchName);
                        break;
                    case searchBarcode:
                        setButton(searchBarcode);
                        break;
                    case searchPrice:
                        setButton(searchPrice);
                        break;
                    case searchOK:
                        dialogMaterials.dismiss();
                        break;
                    case searchCancel:
                        dialogMaterials.dismiss();
                        break;
                }

            } catch (Exception e) {
                Global.addError("Acc300", e);
            }
        }
    }

    /**
     * Disables the button of the active mode and enables the rest, then reloads with the current
     * text. For example, setButton(searchCode) leaves Name, Barcode and Price enabled and Code
     * disabled.
     */
    private void setButton(int type) {
        try {
            butCode.setEnabled(type != searchCode);
            butName.setEnabled(type != searchName);
            butBarcode.setEnabled(type != searchBarcode);
            butPrice.setEnabled(type != searchPrice);
            typeSearch = type;

            setAdapterMaterial(editSearch.getStr());
        } catch (Exception e) {
            Global.addError("Acc299", e);
        }
    }

    /**
     * Builds the query in layers, each appended with and: columns and store joins, visibility
     * flags, group restrictions, the stock filter, the dialog's group, and finally the text match.
     */
    private void setAdapterMaterial(String value) {

        try {
            String field = priceField;
            // With the exchange setting, PriceNull replaces priceField for both the displayed
            // price and the price search.
            if (ArbDbSetting.isExchangeMaterialsPOS) field = "PriceNull";

            // The left joins keep materials that have no stock row for the store, and Coalesce
            // turns the missing quantity into 0. For example, inventory 5 with no POS row gives
            // Qty 5.
            String sql = "select Materials.GUID, Materials.Code, Materials." + Global.getFieldName()
                    + " as Name, Materials." + field + " as Price," +
                    " Coalesce(StoresInventory.Qty, 0) + Coalesce(StoresPos.Qty, 0) as Qty " +
                    " from Materials " +
                    " left join StoresInventory on StoresInventory.MaterialGUID = Materials.GUID and (StoresInventory.StoreGUID = '" + storeGuid + "') " +
                    " left join StoresPos on StoresPos.MaterialGUID = Materials.GUID and (StoresPos.StoreGUID = '" + storeGuid + "') ";
            sql += " where (Materials.IsView = 1) and (Materials.IsViewPos = 1) ";

            // A group clause is added only when the default group or the POS default group is
            // non-zero. A non-zero default group wins; otherwise groupsPosDef is included or, with
            // isNotShowGroups, excluded. Both are expanded through Global.getParentGroup.
            if (!(Setting.groupsPosDef.equals("00000000-0000-0000-0000-000000000000")) || !(defGroupGUID.equals("00000000-0000-0000-0000-000000000000"))) {
                if (defGroupGUID.equals("00000000-0000-0000-0000-000000000000") == false)
                    sql += " and (GroupGUID in (" + Global.getParentGroup(defGroupGUID) + "))";
                else {
                    if (Setting.isNotShowGroups)
                        sql += " and (GroupGUID not in (" + Global.getParentGroup(Setting.groupsPosDef) + "))";
                    else
                        sql += " and (GroupGUID in (" + Global.getParentGroup(Setting.groupsPosDef) + "))";
                }
            }
            // For non-admin users limited to their own accounts, a non-zero customized group
            // further narrows the list to that group's expansion, on top of the rules above.
            if (User.customize.isShowAccountOnly) {
                if (!User.isAdmin) {
                    if (!User.customize.groupGUID.equals("00000000-0000-0000-0000-000000000000")) {
                        sql += " and (GroupGUID in (" + Global.getParentGroup(User.customize.groupGUID) + "))";
                    }
                }
            }

            // Hides materials whose summed quantity is zero or negative.
            if(Setting.isMatWarehouseHide)
                sql += " and (Coalesce(StoresInventory.Qty, 0) + Coalesce(StoresPos.Qty, 0) > 0) ";

            // A group picked in the dialog narrows the list to an exact GroupGUID match, without
            // the getParentGroup expansion used above.
            final String groupsGUID = editGroups.getGUID();
            if (!groupsGUID.equals("00000000-0000-0000-0000-000000000000")) {
                sql += " and (GroupGUID = '" + groupsGUID + "') ";
            }
            // Empty text adds no match clause and lists every material the clauses above allow.
            if (!value.equals("")) {
                // quotes doubled so the search text stays inside the SQL literal
                String text = value.replace("'", "''");
                // For example, O'Neil becomes O''Neil, and in code mode the clause reads Code like
                // '%O''Neil%', matching anywhere in the code.
                if (typeSearch == searchCode) sql += " and (Code like '%" + text + "%') ";
                if (typeSearch == searchName)
                    sql += " and (" + Global.getFieldName() + " like '%" + text + "%') ";
                if (typeSearch == searchBarcode) sql += " and (Barcode like '%" + text + "%') ";
                // Matches the same Materials column that is shown as Price above.
                if (typeSearch == searchPrice) sql += " and (Materials." + field + " like '%" + text + "%') ";
            }

            // Each reload creates a new adapter, which runs the query in its constructor. The
            // click listener captures this adapter, so taps read the rows currently shown.
            final SearchMaterialAdapter adapter = new SearchMaterialAdapter(act, dialogMaterials, sql);
            listMaterial.setAdapter(adapter);
            listMaterial.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // A tap on a null row is ignored and leaves the dialog open.
                    if (adapter.row[position] != null) {
                        // The listener runs before the dialog is dismissed.
                        setCurrentGuid(adapter.row[position].guid);

                        dialogMaterials.dismiss();
                    }
                }
            });
        } catch (Exception e) {
            Global.addError("Acc103", e);
        }
    }

    public void setOnSetGuid(OnSetGuid listener) {
        mOnSetGuid = listener;
    }

    /**
     * Public, so a GUID can also be pushed from outside the dialog. With no listener set, it does
     * nothing.
     */
    public void setCurrentGuid(String value) {
        try {
            if (mOnSetGuid != null) mOnSetGuid.onSetGuid(value);
        } catch (Exception e) {
            Global.addError("Acc300", e);
        }
    }

}
