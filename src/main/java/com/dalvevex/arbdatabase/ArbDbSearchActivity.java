/*
 * Shows a searchable pick-list dialog over one database table and passes the chosen row's Number
 * and GUID to getRecord. dialogSearch inflates the dialog and runs the first query. Every later
 * edit of the search box reruns setAdapterSearch, including text filled in from a barcode scan
 * returned to onActivityResult. That method builds SQL through getSqlAdapter and getField from the
 * public field-name settings, which are read on each query and so must be set before dialogSearch.
 * It then binds a list adapter or, when isSearchButton is set, a box adapter.
 */
package com.dalvevex.arbdatabase;

import android.app.Dialog;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.dalvevex.arbstandard.ArbConvert;

public class ArbDbSearchActivity extends ArbDbChangeActivity {
    private ListView listSearch;
    private ArbDbDialog dialogSearch;
    /**
     * Slots written by addDeleteTable; the array starts null, so it has to be allocated with
     * enough length before either overload is called.
     */
    public DeleteTables[] deleteTable;
    public boolean isSearchButton = false;
    public String tableName = "";
    public String numberField = "Number";
    public String guidField = "GUID";
    public String codeField = "Code";
    public String nameField = "Name";
    public String latinNameField = "LatinName";
    public String holdField = "";
    /**
     * Raw SQL condition ANDed onto the name and code match in getSqlAdapter; empty means none.
     */
    public String whereField = "";
    public String whereNumberField = "";
    /**
     * Columns compared for exact equality with the search text, each ORed on after whereField;
     * empty ones are skipped.
     */
    public String searchField1 = "";
    public String searchField2 = "";
    public String searchField3 = "";
    public String searchField4 = "";
    public String searchField5 = "";
    public boolean isBarcodeSearch = false;
    public boolean isBarcodeSearchCard = false;
    public class DeleteTables {
        String tableName = "";
        String fieldName = "";
    }
 /**
  * Starts the barcode scanner with request code 6, which onActivityResult matches to route the
  * scan into the search box.
  */
 private class barcode_click implements android.view.View.OnClickListener {
 public void onClick(View v) {
     try {
         ArbDbGlobal.openBarcode(ArbDbSearchActivity.this, 6);
     } catch (Exception ex) {
         ArbDbGlobal.addError("DB200", ex);
     }
 }
}

    public void addDeleteTable(int listIndex, String tableName) {
        addDeleteTable(listIndex, tableName, "");
    }

    public void addDeleteTable(int listIndex, String tableName, String fieldName) {
        this.deleteTable[listIndex] = new DeleteTables();
        this.deleteTable[listIndex].tableName = tableName;
        this.deleteTable[listIndex].fieldName = fieldName;
    }

    /**
     * Every query gets the same five aliases, Number, Code, Name, GUID and Hold, with '' selected
     * for any blank field name, then getColorField is appended. With the defaults, Latin names off
     * and no hold field, the result is "Number as Number , Code as Code , Name as Name  , GUID as
     * GUID  , '' as Hold". res is never empty after the first step, so each separator check adds
     * the comma. On an exception, DB023 is logged and the text built so far is returned.
     */
    private String getField() {
        String res = "";
        try {

            if ((!numberField.equals("")))
                res = numberField + " as Number";
            else
                res += "'' as Number";
            if (!codeField.equals("")) {
                if (!res.equals(""))
                    res += " , ";
                res += codeField + " as Code";
            } else {
                if (!res.equals(""))
                    res += " , ";
                res += "'' as Code";
            }
            // The Latin column is used only when the setting is on and a Latin column is named,
            // the same choice getSqlAdapter makes for matching and ordering.
            if (ArbDbSetting.isUseLatinName && !latinNameField.equals("")) {
                if (!res.equals(""))
                    res += " , ";

                res += latinNameField + " as Name ";

            } else {
                if (!nameField.equals("")) {
                    if (!res.equals(""))
                        res += " , ";
                    res += nameField + " as Name ";
                } else {
                    if (!res.equals(""))
                        res += " , ";
                    res += "'' as Name";
                }
            }
            if ((!guidField.equals(""))) {
                if ((!res.equals("")))
                    res += " , ";
                res += guidField + " as GUID ";
            } else {
                if ((!res.equals("")))
                    res += " , ";
                res += "'' as GUID";
            }
            if ((!holdField.equals(""))) {
                if ((!res.equals("")))
                    res += " , ";
                res += holdField + " as Hold ";
            } else {
                if ((!res.equals("")))
                    res += " , ";
                res += "'' as Hold";
            }

            // Appended with no separator, so a non-empty override has to begin with its own comma.
            res += getColorField();

        } catch (Exception ex) {
            ArbDbGlobal.addError("DB023", ex);
        }

        return res;

    }

    /**
     * Dismisses only a showing dialog and keeps the reference; the next dialogSearch builds a
     * fresh one.
     */
    public void closeDialogSearch() {
        if (dialogSearch != null) {
            if (dialogSearch.isShowing())
                dialogSearch.dismiss();
        }
    }

    /**
     * Returns false while a search dialog is already showing, and also when an exception is logged
     * as DB024. Otherwise it returns true, even when nothing matched and the dialog was discarded.
     */
    public boolean dialogSearch(String findtext) {
        try {


            if (dialogSearch != null) {
                if (dialogSearch.isShowing())
                    return false;
            }
            dialogSearch = new ArbDbDialog(this, R.layout.arb_db_search_table, 0);

            if (isSearchButton) {
                dialogSearch.hideKeyboard();
                dialogSearch.findViewById(R.id.layoutArbSearchBox).setVisibility(View.GONE);
            }
            if (isBarcodeSearchCard || (isBarcodeSearch && (ArbDbSetting.indexPrintQrType > 0 || ArbDbSetting.isPrintBarcodeInvoice))) {
                ImageView text = (ImageView) dialogSearch.findViewById(R.id.imageBarcode);
                text.setVisibility(View.VISIBLE);
                text.setOnClickListener(new barcode_click());
            }


            final ArbDBEditText editSearch = (ArbDBEditText) dialogSearch.findViewById(R.id.editArbSearch);
            // Set before the watcher is attached, so it starts no query; the first query runs
            // explicitly below, once listSearch is assigned.
            editSearch.setText(findtext);
            listSearch = (ListView) dialogSearch.findViewById(R.id.listArbSearch);

            editSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    setAdapterSearch(editSearch.getStr());
                }


            });
            dialogSearch.setCanceledOnTouchOutside(true);
            // An empty first result shows a message instead of an empty list. It also nulls
            // dialogSearch, so onActivityResult ignores any later scan.
            int countDetail = setAdapterSearch(findtext);
            if (countDetail > 0) {
                dialogSearch.show();
                hideKeyboard();
            } else {
                ArbDbGlobal.showMes(R.string.meg_no_details);
                dialogSearch.dismiss();
                dialogSearch = null;
            }
            return true;
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB024", ex);
            return false;

        }
    }
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 6 ) {
        String txt = "";

            try {
                if (resultCode == RESULT_OK) {
                    if (dialogSearch==null) return;
                    ArbDBEditText editText = (ArbDBEditText) dialogSearch.findViewById(R.id.editArbSearch);
                    txt = data.getStringExtra("SCAN_RESULT");
                    txt= txt.trim();
                    // A nine-character scan goes through StrToInt. A nonzero result is written
                    // back via Integer.toString, so a number with leading zeros is searched
                    // without them, while zero keeps the scanned text. Setting the text fires the
                    // watcher and requeries the list.
                    if (txt.length() == 9) {
                        int num = ArbConvert.StrToInt(txt);
                        if (num != 0)
                            editText.setText(Integer.toString(num));
                        else
                            editText.setText(txt);
                    } else
                        editText.setText(txt);
                } else if (resultCode == RESULT_CANCELED) {
                    ArbDbGlobal.showMes(R.string.cancel_barcode);
                }
            } catch (Exception ex) {
                ArbDbGlobal.addError("DB154", ex);
            }
    }
}
    /**
     * Builds a name-column LIKE '%text%' match, ORed with a code LIKE match and an exact match
     * against sumFieldString of code, '-' and name. whereField is ANDed onto that group, then each
     * searchField equality is ORed on. Since AND binds tighter than OR, a searchField match is
     * returned whether or not it meets whereField. getwhereAdapter is ANDed outside the whole
     * group, so it limits every row. Text ab'c becomes LIKE '%ab''c%'. On an exception, DB175 is
     * logged and "" is returned.
     */
    public String getSqlAdapter(String newText) {
        try {
            String fieldName = nameField;
            if (ArbDbSetting.isUseLatinName && !latinNameField.equals(""))
                fieldName = latinNameField;

            // escape quotes so the search text stays a literal
            if (newText != null)
                newText = newText.replace("'", "''");
            String sql = " (" + fieldName + " LIKE '%" + newText + "%') ";
            if (!codeField.equals("")) {
                sql += " or (" + codeField + " LIKE '%" + newText + "%') ";
                sql += " or (" + ArbDbGlobal.con().sumFieldString(codeField, "'-'", fieldName) + " = '" + newText + "') ";

            }
            sql = " ( " + sql + " ) ";
            if (!whereField.equals(""))
                sql += " and " + whereField;

            if (!searchField1.equals(""))
                sql += " or (" + searchField1 + " = '" + newText + "')";
            if (!searchField2.equals(""))
                sql += " or (" + searchField2 + " = '" + newText + "')";
            if (!searchField3.equals(""))
                sql += " or (" + searchField3 + " = '" + newText + "')";
            if (!searchField4.equals(""))
                sql += " or (" + searchField4 + " = '" + newText + "')";
            if (!searchField5.equals(""))
                sql += " or (" + searchField5 + " = '" + newText + "')";
            sql = " select " + getField() + " from " + tableName + " where ( " + sql + " ) ";
            String sqlWhere = getwhereAdapter();
            if (!sqlWhere.equals(""))
                sql += " and (" + sqlWhere + ")";

            // Sorts by the same column the name match used, so Latin mode orders by the Latin
            // name.
            sql += " order by " + fieldName;
            return sql;
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB175", ex);
            return "";
        }
    }

    /**
     * Empty here, so a chosen row has no effect unless this is overridden; both adapter paths
     * reach it through clickGetRecord.
     */
    public void getRecord(int number, String guid) {
    }

     public void clickGetRecord(int number, String guid) {
         getRecord(number, guid);
     }
    /**
     * Rebuilds the list for the text and returns the row count, which dialogSearch uses to decide
     * whether to show the dialog. Needs listSearch and dialogSearch assigned. Errors are toasted,
     * logged as DB025 and reported as zero rows.
     */
    private int setAdapterSearch(String newText) {

        try {

            String sql = getSqlAdapter(newText);


            if (!isSearchButton) {
                // A new adapter and click listener are bound on every call, so clicks always read
                // the latest query's rows.
                final ArbDbSearchAdapter adapter = getDBSearchAdapter(null, dialogSearch, sql);
                listSearch.setAdapter(adapter);
                listSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {

                        // Null slots are skipped, so tapping one neither picks a record nor closes
                        // the dialog.
                        if (adapter.rows[position] != null) {
                            clickGetRecord(adapter.rows[position].number, adapter.rows[position].guid);
                            dialogSearch.dismiss();
                        }
                    }
                });
                return adapter.rowCount;
            } else {

                ArbDbBoxAdapter adapterBox = getDBBoxAdapter(null, dialogSearch, sql);
                listSearch.setAdapter(adapterBox);
                return adapterBox.rowCount;
            }

        } catch (Exception ex) {
            Toast.makeText(this, " Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            ArbDbGlobal.addError("DB025", ex);
            return 0;
        }
    }

    /**
     * act is null on the path from setAdapterSearch, so the adapter inflates through the dialog.
     */
    public ArbDbSearchAdapter getDBSearchAdapter(ArbDbStyleActivity act, Dialog dlg, String sql) {

        return new ArbDbSearchAdapter(act, dlg, ArbDbGlobal.con(), sql);
    }

    public String getwhereAdapter() {
        return "";
    }

    public ArbDbBoxAdapter getDBBoxAdapter(ArbDbStyleActivity act, Dialog dlg, String sql) {

        ArbDbBoxAdapter adapterBox = new ArbDbBoxAdapter();
        adapterBox.execute(act, dlg, ArbDbGlobal.con(), sql, ArbDbSetting.isShowCode,
                ArbDbConst.defPath(), nameField, -1, ArbDbSetting.isShowImageCard);
        // Choosing a row in box mode hands it to clickGetRecord and closes the search dialog.
        adapterBox.setOnSetRow(new ArbDbAdapter.OnSetRow() {
            @Override
            public void onSetRow(ArbDbClass.DBRow row) {
                clickGetRecord(row.number, row.guid);
                dialogSearch.dismiss();
            }
        });
        return adapterBox;
    }

    public String getColorField() {
        return "";
    }
}
