/*
 * Binds an editable text field to one database table so the user can pick a row by typing or
 * through a search dialog, and keeps the chosen row in currentRow. execute stores the activity and
 * connection and must run first: it hooks focus loss to checkValue, and clickButton does nothing
 * until it has run. checkValue resolves typed text to a single row through up to three queries of
 * decreasing strictness, and can open the dialog when none is unique. showSearch builds the
 * dialog, and setAdapter fills its list from a SELECT made of getField, getSearchSQL and
 * getWhereAdapter; picking an entry copies that row into currentRow. setGUID loads a row by guid
 * instead, and every selection change goes through setCurrentGuid, which raises OnSetGuid on the
 * UI thread unless setGUIDNotEvent has suppressed it.
 */
package com.dalvevex.arbdatabase;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbSQL;
import com.dalvevex.arbsqlserver.ArbSQLClass;

/**
 * Text field with a search button that is bound to a database table. Typing a code or a name
 * looks up the matching row; the button opens a search dialog that lists the rows of the table.
 *
 * <ul>
 * <li> Source Card={@link ArbDbSearchEdit#openCard()}.</li>
 * <li> Source Report={@link ArbDbSearchEdit#openReport()}.</li>
 * <li> Source Report2={@link ArbDbSearchEdit#openReport2()}.</li>
 * <li> Source Report3={@link ArbDbSearchEdit#openReport3()}.</li>
 *
 * <li> Connection={@link ArbDbSearchEdit#con}.</li>
 * <li> Name of the table={@link ArbDbSearchEdit#tableName}.</li>
 * <li> Number field={@link ArbDbSearchEdit#numberField}.</li>
 * <li> GUID field={@link ArbDbSearchEdit#guidField}.</li>
 * <li> Code field={@link ArbDbSearchEdit#codeField}.</li>
 * <li> Name field={@link ArbDbSearchEdit#nameField}.</li>
 * <li> Field which contains the name in Latin={@link ArbDbSearchEdit#latinNameField}.</li>
 * <li> Notes field={@link ArbDbSearchEdit#notesField}.</li>
 *
 * <li> Order field={@link ArbDbSearchEdit#orderField}.</li>
 * <li> Search1 field={@link ArbDbSearchEdit#searchField1}.</li>
 * <li> Search2 field={@link ArbDbSearchEdit#searchField2}.</li>
 * <li> Search3 field={@link ArbDbSearchEdit#searchField3}.</li>
 * <li> Search4 field={@link ArbDbSearchEdit#searchField4}.</li>
 * <li> Search5 field={@link ArbDbSearchEdit#searchField5}.</li>
 *
 * <li> Hold1 field={@link ArbDbSearchEdit#holdField1}.</li>
 * <li> Hold2 field={@link ArbDbSearchEdit#holdField2}.</li>
 * <li> Hold3 field={@link ArbDbSearchEdit#holdField3}.</li>
 * <li> Addition1 field={@link ArbDbSearchEdit#additionField1}.</li>
 * <li> Addition2 field={@link ArbDbSearchEdit#additionField2}.</li>
 *
 * <li> Filtering expression of the table={@link ArbDbSearchEdit#whereField}.</li>
 * <li> Barcode button in the search dialog={@link ArbDbSearchEdit#isBarcodeSearch}.</li>
 * <li> Show code={@link ArbDbSearchEdit#isShowCode}.</li>
 * <li> Show the list as boxes={@link ArbDbSearchEdit#isShowBox}.</li>
 * <li> Choose the box list by row count={@link ArbDbSearchEdit#isAutoBox}.</li>
 *
 * <li> Connect to the database={@link ArbDbSearchEdit#execute(ArbDbStyleActivity, ArbDbSQL, int)}.</li>
 * <li> Open the search dialog={@link ArbDbSearchEdit#showSearch(String, boolean)}.</li>
 * <li> Filter of the search dialog={@link ArbDbSearchEdit#getWhereAdapter(String)}.</li>
 * </ul>
 */
public class ArbDbSearchEdit extends ArbDbEditBut {

    /** Used to connect to the database.*/
    public ArbDbSQL con = null;

    /**
     * Incremented by rawQuery before each query; being static, it counts queries from every
     * instance together.
     */
    public static int indexProcessorSelect = 0;

    /** The name of the table.*/
    public String tableName = "";
    /** Number field.*/
    public String numberField = "Number";
    /** GUID field.*/
    public String guidField = "GUID";

    /** Code field.*/
    public String codeField = "Code";
    /** Name field.*/
    public String nameField = "Name";
    /** Notes field.*/
    public String notesField = "";

    /** database field which contains a name in Latin */
    public String latinNameField = "";
    /** Order field.*/
    public String orderField = "";

    /** Search1 field.*/
    public String searchField1 = "";
    /** Search2 field.*/
    public String searchField2 = "";
    /** Search3 field.*/
    public String searchField3 = "";
    /** Search4 field.*/
    public String searchField4 = "";
    /** Search5 field.*/
    public String searchField5 = "";
    /** Hold1 field.*/
    public String holdField1 = "";
    /** Hold2 field.*/
    public String holdField2 = "";
    /** Hold3 field.*/
    public String holdField3 = "";
    /** Addition1 field.*/
    public String additionField1 = "";
    /** Addition2 field.*/
    public String additionField2 = "";

    /** Filtering expression of the table.*/
    public String whereField = "";

    /** Show code.*/
    public boolean isShowCode = true;
    /** Show a barcode button in the search dialog.*/
    public boolean isBarcodeSearch = false;

    /**
     * Guards clickAfterText so its newline handling does not run again while it rewrites and
     * resolves the text.
     */
    private boolean enableCheck = true;
    /**
     * Set by execute; clickButton() returns at once while this is false.
     */
    private boolean isExecute = false;
    /**
     * Public flag that setColorUsers sets to false.
     */
    public boolean isReg = true;
    /**
     * While true, changeEmpty2 recounts the table to choose the button icon, and clickButton opens
     * a card instead of the search dialog.
     */
    private boolean isEmpty = false;
    /** Use the red search icon */
    public boolean isRedIcon = false;

    /** Show the list as boxes, without the search field.*/
    public boolean isShowBox = false;
    /** On the first search, show boxes when the row count is not above the maximum.*/
    public boolean isAutoBox = false;
    /**
     * Makes the isAutoBox row count run only on the first showSearch; later dialogs keep whatever
     * isShowBox that count produced.
     */
    private boolean isStartAutoBox = true;

    /** Last searched text*/
    public String findLast = "";
    /** is changed cell text*/
    private boolean isChangeText = false;
    /**
     * Optional label; when it is set and a card or report class exists, execute makes it bold and
     * clickable to open the card menu.
     */
    public TextView textViewID = null;
    /**
     * The selected row; a fresh DBRow means nothing is selected. getGUID and the hold and addition
     * getters read it, so it must be replaced or filled on every selection change.
     */
    public ArbDbClass.DBRow currentRow = new ArbDbClass.DBRow();
    public ArbDbStyleActivity act;
    /**
     * Rebuilt by each showSearch; setAdapter and the row listener use it, so setAdapter must not
     * run before showSearch has created it.
     */
    private Dialog dialogSearch;
    /**
     * Search text field inside the dialog, read by searchEdit and by the add image handler.
     */
    private ArbDBEditText editSearch;

    /**
     * Guid and text handed to the card menu; set by openCard(View, ...) and card_dialog_click,
     * read by openCardMenu and the report menus.
     */
    private String guidHoldList;
    private String findHoldList;

    public ArbDbSearchEdit(Context context) {
        super(context);
    }

    public ArbDbSearchEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArbDbSearchEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Binds the field to the activity and the database connection.
     *
     * @param act         ArbDbStyleActivity
     * @param con         ArbDbSQL
     * @param imageLayout int
     */
    public void execute(final ArbDbStyleActivity act, final ArbDbSQL con, int imageLayout) {
        try {
            this.con = con;
            this.act = act;
            isExecute = true;
            // Leaving the field resolves the typed text; passing true lets checkValue open the
            // search dialog when the text matches no single row.
            this.setOnFocusChangeListener(new OnFocusChangeListener() {
                public void onFocusChange(View v, boolean onFocus) {
                    try {
                        if (!onFocus) {
                            checkValue(true);
                        }
                    } catch (Exception e) {
                        ArbDbGlobal.addError("DB134", e);
                    }
                }
            });
        } catch (Exception e) {
            ArbDbGlobal.addError("DB134", e);
        }

        try {
            // Only tables with a card or report class get a clickable label; isEnableAddCard also
            // makes showSearch show the add image.
            if (textViewID != null && isSourceCard()) {
                textViewID.setTypeface(textViewID.getTypeface(), Typeface.BOLD);
                textViewID.setOnClickListener(new card_click());
                isEnableAddCard = true;
            }
        } catch (Exception e) {
            ArbDbGlobal.addError("DB184", e);
            ArbDbGlobal.addMes(tableName);
        }

        refresh();
    }

    private boolean isEnableAddCard = false;

    /**
     * True when any of openCard, openReport, openReport2 or openReport3 returns a class; all four
     * return null in this class, so it stays false unless a subclass overrides one.
     */
    private boolean isSourceCard() {
        if (openCard() != null)
            return true;
        if (openReport() != null)
            return true;
        if (openReport2() != null)
            return true;
        if (openReport3() != null)
            return true;
        return false;
    }


    /**
     * Acts only while isEmpty is true: it recounts the rows that pass whereField and picks the add
     * icon for an empty table, else the red or the normal search icon.
     */
    public void changeEmpty2() {
        if (isEmpty)
            try {
                isEmpty = con.getCount(tableName, whereField) == 0;
                if (isEmpty)
                    bmpButton = getResources().getDrawable(R.drawable.arb_db_add);
                else if (isRedIcon)
                    bmpButton = getResources().getDrawable(R.drawable.arb_db_search_red);
                else
                    bmpButton = getResources().getDrawable(R.drawable.arb_db_search);
            } catch (Exception e) {
                ArbDbGlobal.addError("DB244", e);
            }
    }

    @Override
    public void clear() {
        clear(false);
    }

    /**
     * With isOneId, a filtered table holding exactly one row selects that row instead of clearing;
     * any other count, or isOneId false, clears the text and the selection.
     */
    public void clear(boolean isOneId) {
        try {
            if (!isOneId) {
                setTextThread("");
                currentRow = new ArbDbClass.DBRow();
                // A fresh row reaches the listener only when its guid differs from the last
                // reported one.
                setCurrentGuid(currentRow, "");
            } else {
                if (con.getCount(tableName, whereField) == 1)
                    setGUID(con.getValueGuid(tableName, guidField, whereField), "");
                else {
                    setTextThread("");
                    currentRow = new ArbDbClass.DBRow();
                    setCurrentGuid(currentRow, "");
                }
            }
        } catch (Exception e) {
            ArbDbGlobal.addError("DB138", e);
        }
    }

    /**
     * Prefers the name of the selected row and falls back to the raw field text, so it can return
     * typed text that matched nothing.
     */
    public String getName() {
        if (!currentRow.name.equals(""))
            return currentRow.name;
        else
            return this.getText().toString();
    }

    public String getGUID() {
        // Resolves any pending typed text first, without opening the dialog, so the returned guid
        // agrees with what is shown.
        checkValue(false);
        return currentRow.guid;
    }

    public String getHold1() {
        return currentRow.hold1;
    }

    public String getHold2() {
        return currentRow.hold2;
    }

    public String getHold3() {
        return currentRow.hold3;
    }

    public String getAddition1() {
        return currentRow.addition1;
    }

    public String getAddition2() {
        return currentRow.addition2;
    }

    /**
     * Builds the select list, aliasing each configured column to a fixed name so cursor reads such
     * as getStr("Name") and the adapters work whatever the table's real column names are. Empty
     * field names are left out, and a comma goes in only after a non-empty part. Example with the
     * defaults and no other fields: Number as Number , Code as Code , Name as Name , GUID as GUID.
     */
    private String getField() {
        String sql = "";
        try {
            if (!numberField.equals("")) {
                sql = numberField + " as Number ";
            } else
                sql = "";

            if (!codeField.equals("")) {
                if (!sql.equals(""))
                    sql += " , ";

                sql = sql + codeField + " as Code ";
            }

            if (!nameField.equals("")) {
                if (!sql.equals(""))
                    sql += " , ";

                // falls back to the Latin name when the name is empty
                if (latinNameField.equals(""))
                    sql += nameField + " as Name ";
                else
                    sql += " Case " + nameField + "     " +
                            "When '' then " + latinNameField + "     " +
                            "else " + nameField +
                            " end as Name ";
            }

            if (!notesField.equals("")) {
                if (!sql.equals(""))
                    sql += " , ";

                sql += notesField + " as Notes ";
            }

            if (!guidField.equals("")) {
                if (!sql.equals(""))
                    sql += " , ";

                sql += guidField + " as GUID ";
            }

            if (!holdField1.equals("")) {
                if (!sql.equals(""))
                    sql += " , ";

                sql += holdField1 + " as Hold1 ";
            }
            if (!holdField2.equals("")) {
                if (!sql.equals(""))
                    sql += " , ";

                sql += holdField2 + " as Hold2 ";
            }
            if (!holdField3.equals("")) {
                if (!sql.equals(""))
                    sql += " , ";

                sql += holdField3 + " as Hold3 ";
            }

            if (!additionField1.equals("")) {
                if (!sql.equals(""))
                    sql += " , ";

                sql += additionField1 + " as Addition1 ";
            }
            if (!additionField2.equals("")) {
                if (!sql.equals(""))
                    sql += " , ";

                sql += additionField2 + " as Addition2 ";
            }
        } catch (Exception e) {
            ArbDbGlobal.addError("DB139", e);
        }
        return sql;
    }


    /**
     * Fills the dialog list with rows matching whereCon, as boxes or as a plain list, and returns
     * the adapter's row count; on error it shows a toast and returns 0. findLast keeps the text of
     * this search.
     */
    public int setAdapter(final String whereCon) {
        try {
            findLast = whereCon;
            ArbDbAdapter adapt = null;

            // getSearchSQL lets a subclass change the base SELECT before the WHERE clause is
            // appended.
            String sql = " SELECT " + getField() + " from " + tableName;

            sql = getSearchSQL(sql) + getWhereAdapter(whereCon);
            // Rows are always sorted by name last; orderField, when set, sorts first.
            if (orderField.equals(""))
                sql += " order by " + nameField;
            else
                sql += " order by " + orderField + ", " + nameField;
            if (isShowBox) {
                adapt = getBoxAdapter(dialogSearch, con, sql);
            } else {
                adapt = getEditAdapte(dialogSearch, con, sql);
            }


            ListView lstView = (ListView) dialogSearch.findViewById(R.id.listArbSearch);

            lstView.setAdapter(adapt);
            lstView.setClickable(true);
            lstView.setCacheColorHint(0);
            // Picking an entry copies the row into currentRow, reports it through setCurrentGuid,
            // shows its text and closes the dialog.
            adapt.setOnSetRow(new ArbDbAdapter.OnSetRow() {
                public void onSetRow(ArbDbClass.DBRow row) {

                    String txtNAme = "";
                    // Example: code 12 and name Milk show 12-Milk; with isShowCode false only
                    // Milk; with an empty name, only 12.
                    if (!row.code.equals("") && !row.name.equals("") && isShowCode)
                        txtNAme = row.code + "-" + row.name;
                    else if (!row.code.equals("") && isShowCode)
                        txtNAme = row.code;
                    else
                        txtNAme = row.name;

                    // Cleared so that, with the text now set and a guid selected, the checkValue
                    // run by the dismiss listener leaves this selection alone.
                    isChangeText = false;
                    currentRow.guid = row.guid;
                    currentRow.name = row.name;
                    currentRow.hold1 = row.hold1;
                    currentRow.hold2 = row.hold2;
                    currentRow.hold3 = row.hold3;

                    currentRow.addition1 = row.addition1;
                    currentRow.addition2 = row.addition2;

                    setCurrentGuid(currentRow, "");

                    isChangeText = false;
                    setTextCheck(txtNAme);
                    dialogSearch.dismiss();
                }
            });

            return adapt.rowCount;
        } catch (Exception e) {
            Toast.makeText(act, " Error " + tableName + codeField + " " + e.getMessage(), Toast.LENGTH_LONG).show();
            return 0;
        }

    }

    public ArbDbBoxAdapter getBoxAdapter(Dialog dialog, ArbDbSQL condb, String sql) {
        ArbDbBoxAdapter editAdapter = new ArbDbBoxAdapter();
        editAdapter.execute(null, dialog, condb, sql, isShowCode, "", nameField, -1, ArbDbSetting.isShowImageCard);

        return editAdapter;
    }

    public ArbDbEditAdapter getEditAdapte(Dialog dialog, ArbDbSQL condb, String sql) {
        return new ArbDbEditAdapter(dialog, condb, sql, isShowCode, isRight1);
    }

    /**
     * Every query in this class goes through here, so the static counter is bumped before the
     * connection runs the SQL.
     */
    public ArbDbCursor rawQuery(String sql) throws Exception {
        indexProcessorSelect++;
        return con.rawQuery(sql);
    }

    /**
     * Opens the search dialog with the rows matching the given text.
     *
     * @param NameSearch text to search for
     * @param isCheck    keep the dialog open even when nothing is found
     */
    public boolean showSearch(String NameSearch, boolean isCheck) {
        // Returns false when the field cannot take focus, is read-only or a dialog is already
        // showing; otherwise true, also after an error or when nothing was found.
        try {
            if (!isFocusable())
                return false;

            if (isReadOnly)
                return false;
            if (dialogSearch != null && dialogSearch.isShowing())
                return false;

            // isAutoBox decides box mode once: boxes when the filtered row count is not above
            // ArbDbSetting.numberMaxBox. Example with a maximum of 20: 15 rows give boxes, 30 give
            // a list, for this dialog and later ones.
            if (!isShowBox && isAutoBox)
                if (isStartAutoBox) {
                    isShowBox = con.getCount(tableName, whereField) <= ArbDbSetting.numberMaxBox;
                    isStartAutoBox = false;
                }

            dialogSearch = new Dialog(act);
            dialogSearch.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogSearch.setContentView(R.layout.arb_db_search_table);
            ArbDbGlobal.setLayoutLang(dialogSearch, R.id.layout_main);
            ArbDbGlobal.setColorLayout(null, dialogSearch, R.id.layout_main, true);

            // Box mode hides the search field and lists every row, so any passed search text is
            // dropped.
            if (isShowBox) {
                dialogSearch.findViewById(R.id.layoutArbSearch).setVisibility(View.GONE);
                dialogSearch.findViewById(R.id.layoutArbSearchBox).setVisibility(View.GONE);
                NameSearch = "";
            }
            if (isBarcodeSearch) {
                ImageView areCodes = (ImageView) dialogSearch.findViewById(R.id.imageBarcode);
                areCodes.setVisibility(View.VISIBLE);
                areCodes.setOnClickListener(new barcode_click());
            }

            if (!isShowCode) {

                dialogSearch.findViewById(R.id.textArbCode).setVisibility(View.GONE);
            }

            if (!additionField1.equals("")) {

                dialogSearch.findViewById(R.id.textArbAddition1).setVisibility(View.VISIBLE);
            }
            if (!additionField2.equals("")) {

                dialogSearch.findViewById(R.id.textArbAddition2).setVisibility(View.VISIBLE);
            }

            if (!notesField.equals("")) {

                dialogSearch.findViewById(R.id.textArbNotes).setVisibility(View.VISIBLE);
            }

            editSearch = (ArbDBEditText) dialogSearch.findViewById(R.id.editArbSearch);

            editSearch.setOnEditorActionListener(new edit_search());
            editSearch.setText(NameSearch);
            ImageView imageAdd = (ImageView) dialogSearch.findViewById(R.id.imageAdd);
            imageAdd.setOnClickListener(new card_dialog_click());

            if (isEnableAddCard)
                imageAdd.setVisibility(View.VISIBLE);

            // Typing marks the text as changed; for SQLite2 and MSSQL connections the list
            // refreshes on each change, for other connection types only when the search key is
            // pressed (edit_search).
            editSearch.addTextChangedListener(
                    new TextWatcher() {

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            isChangeText = true;
                        }

                        public void afterTextChanged(Editable s) {
                            isChangeText = true;
                            if (con.typeSQL == ArbSQLClass.TypeSQL.SQLite2 || con.typeSQL == ArbSQLClass.TypeSQL.MSSQL)
                                searchEdit();
                        }

                        public void onTextChanged(CharSequence s, int start, int count, int after) {
                        }
                    }
            );

            dialogSearch.setCanceledOnTouchOutside(true);

            // The list is filled before the dismiss listener is attached; closing the dialog later
            // hides the keyboard and resolves the field text without reopening the search.
            int nrow = setAdapter(NameSearch);
            dialogSearch.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    act.hideKeyboard();
                    checkValue(false);
                }
            });
            // When nothing was found and nothing was typed, a message replaces the dialog unless
            // isCheck asks to show it anyway; with typed text the dialog opens even when empty so
            // the user can change the search.
            if (nrow <= 0 && !isCheck && NameSearch.equals("")) {
                ArbDbGlobal.showMes(R.string.meg_no_details);
                dialogSearch.dismiss();
                dialogSearch = null;
                return true;
            } else {
                dialogSearch.show();
            }

        } catch (Exception e) {
            ArbDbGlobal.addError("DB159", e);
        }
        return true;

    }

    /**
     * Refills the search list with the text of the search field.
     *
     * @return true
     */
    private boolean searchEdit() {
        // Needs an open dialog, since editSearch and dialogSearch both come from showSearch.
        String NameSearch = editSearch.getText().toString();
        setAdapter(NameSearch);

        return true;
    }

    /**
     * Label for the card entry in the card menu; empty here, as are the three report labels below.
     */
    public String getCardText() {
        return "";
    }

    public String getReportText() {
        return "";
    }

    public String getReport2Text() {
        return "";
    }

    public String getReport3Text() {
        return "";
    }

    /**
     * return open Open Card
     *
     * @return Class<?>
     */

    public Class<?> openCard() {
        // Activity class for the card; null here, which leaves the card link, the add image and
        // the card menu off until a subclass returns a class.
        return null;
    }

    /**
     * return open Open Report
     *
     * @return Class<?>
     */

    public Class<?> openReport() {
        return null;
    }

    public Class<?> openReport2() {
        return null;
    }

    public Class<?> openReport3() {
        return null;
    }

    private class barcode_click implements android.view.View.OnClickListener {

        public void onClick(View v) {
            try {

                ArbDbGlobal.openBarcode(act, 10);

            } catch (Exception e) {
                ArbDbGlobal.addError("DB200", e);
            }
        }
    }

    /**
     * runOnUiThread runs at once on the UI thread and posts otherwise, so callers on any thread
     * can update the field.
     */
    public void setTextThread(final String text) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                setText(text);
            }
        });

    }

    public void setTextColorThread(final int color) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                setTextColor(color);
            }
        });
    }

    /**
     * Skips identical text, so no change event is raised when the text is already right;
     * exceptions are swallowed.
     */
    public void setTextCheck(String text) {
        try {
            if (!getText().toString().equals(text))
                setTextThread(text);
        } catch (Exception e) {
        }
    }

    public void setGUID(String guid) {
        // Turns events back on before loading, so this guid change does raise OnSetGuid even after
        // an earlier setGUIDNotEvent.
        restartEnableEventFalse(1);
        setGUID(guid, "");
    }

    /**
     * When notAutority is true the field shows only a hint with empty text and currentRow is left
     * as it was; otherwise the guid loads normally with the hint cleared.
     */
    public void setGUIDSecurity(String guid, boolean notAutority) {
        if (notAutority) {
            setHint(ArbDbGlobal.getLang(R.string.mes_you_have_authority));
            setText("");
        } else {
            setHint("");
            setGUID(guid);
        }

    }

    /**
     * Sets the text and guid without raising the OnSetGuid event.
     *
     * @param guid    String
     *                input guid
     */
    public void setGUIDNotEvent(final String guid) {
        // Events stay off until the first listener run consumes the flag or 100 ms pass, whichever
        // comes first.
        setEnableEventFalse();
        setGUID(guid, "");
    }

    /**
     * Loads the row with this guid, within whereField, into currentRow and shows it as code-name;
     * find is passed on to the listener.
     */
    public void setGUID(final String strGUID, final String find) {
        String strNewGuid = strGUID;

        String txtStr = getText().toString().trim();
        // Unless the text was edited, asking for the current guid again does nothing: both
        // all-zero with empty text, or both non-zero with text shown.
        if (isChangeText) {

        } else if (currentRow.guid.equals("00000000-0000-0000-0000-000000000000") && currentRow.guid.equals(strNewGuid)
                && txtStr.equals("")) return;
        else if (!currentRow.guid.equals("00000000-0000-0000-0000-000000000000") && currentRow.guid.equals(strNewGuid)
                && !txtStr.equals("")) return;

        // A missing connection or table, or a null, empty or all-zero guid, clears the selection
        // and the text instead of querying.
        if (con == null || strNewGuid == null || tableName.equals("") || strNewGuid.equals("")
                || strNewGuid.equals("00000000-0000-0000-0000-000000000000")) {
            currentRow = new ArbDbClass.DBRow();
            setCurrentGuid(currentRow, find);

            setTextThread("");

            setTextColorThread(Color.BLACK);
            return;
        }


        ArbDbCursor cursor = null;
        String sql = "";
        try {

            sql = " SELECT " + getField() + " from " + tableName;

            // Single quotes in the guid are doubled so the SQL string literal stays intact.
            sql += " where (" + guidField + " = '" + strNewGuid.replace("'", "''") + "')";

            if (!whereField.equals(""))
                sql += " and " + whereField;

            cursor = rawQuery(sql);

            int f = cursor.getCountRow();
            cursor.moveToFirst();

            boolean isFind = false;
            // Only exactly one matching row counts as found; zero rows clear the selection and
            // turn the text red.
            if (!cursor.isAfterLast() && f == 1) {

                String txtID = "";

                if (!codeField.equals("") && isShowCode)
                    txtID = cursor.getStr("Code");

                String txtName = "";

                if (!txtID.equals(""))
                    txtName = txtID + "-";
                txtName += cursor.getStr("Name");
                currentRow.guid = cursor.getGuid("GUID");
                currentRow.name = cursor.getStr("Name");

                if (!holdField1.equals(""))
                    currentRow.hold1 = cursor.getStr("Hold1");
                if (!holdField2.equals(""))
                    currentRow.hold2 = cursor.getStr("Hold2");
                if (!holdField3.equals(""))
                    currentRow.hold3 = cursor.getStr("Hold3");

                if (!additionField1.equals(""))
                    currentRow.addition1 = cursor.getStr("Addition1");
                if (!additionField2.equals(""))
                    currentRow.addition2 = cursor.getStr("Addition2");

                setCurrentGuid(currentRow, find);
                setTextCheck(txtName);
                isChangeText = false;
                isFind = true;
            }


            if (!isFind) {
                currentRow = new ArbDbClass.DBRow();
                setCurrentGuid(currentRow, find);
                setTextThread("");

                setTextColorThread(Color.RED);
            } else {
                setTextColorThread(Color.BLACK);
            }

        } catch (Exception e1) {
            ArbDbGlobal.addError("DB006", e1);
            ArbDbGlobal.addMes(sql);
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception e) {
                ArbDbGlobal.addError("DB006", e);
                ArbDbGlobal.addMes(sql);
            }
        }
    }

    /**
     * Resolves the typed text to one row. Up to three queries run in order and stop at the first
     * that returns exactly one row: exact match on code, search fields, Latin name, notes or
     * code-name; exact name; name containing the text. If none is unique, isClickShow opens the
     * dialog with the text, otherwise the selection is cleared and the text is kept in red.
     */
    public void checkValue(boolean isClickShow) {
        try {
            String txtStr = getText().toString().trim();

            // Without an edit since the last resolve, a consistent field is left alone: empty text
            // with an all-zero guid, or text with any other guid.
            if (isChangeText) {

            } else if (currentRow.guid.equals("00000000-0000-0000-0000-000000000000") && txtStr.equals("")) return;
            else if (!currentRow.guid.equals("00000000-0000-0000-0000-000000000000") && !txtStr.equals("")) return;

            findLast = txtStr;
            // Empty text clears the selection in black and runs no query.
            if (con == null || tableName.equals("") || txtStr.equals("")) {
                currentRow = new ArbDbClass.DBRow();
                setCurrentGuid(currentRow, "");
                setTextColorThread(Color.BLACK);
                return;
            }

            // quotes doubled for use inside SQL string literals
            String findText = txtStr.replace("'", "''");
            boolean isFind = false;
            ArbDbCursor cursor = null;
            String sql = "";

            sql = getField();

            // exact match on the code and search fields
            if (!codeField.equals("")) {
                // This first query runs only when codeField is set; otherwise the name queries go
                // first.
                sql = " SELECT " + sql + " from " + tableName;

                sql += " where ((" + codeField + " = '" + findText + "')";
                if (!searchField1.equals(""))
                    sql += " or (" + searchField1 + " = '" + findText + "')";
                if (!searchField2.equals(""))
                    sql += " or (" + searchField2 + " = '" + findText + "')";
                if (!searchField3.equals(""))
                    sql += " or (" + searchField3 + " = '" + findText + "')";
                if (!searchField4.equals(""))
                    sql += " or (" + searchField4 + " = '" + findText + "')";
                if (!searchField5.equals(""))
                    sql += " or (" + searchField5 + " = '" + findText + "')";
                if (!latinNameField.equals(""))
                    sql += " or (" + latinNameField + " = '" + findText + "')";

                if (!notesField.equals(""))
                    sql += " or (" + notesField + " = '" + findText + "')";

                // sumFieldString builds the connection's concatenation of code, '-' and name, so
                // text shown as 12-Milk finds its row again.
                sql += " or (" + con.sumFieldString(codeField, "'-'", nameField) + " = '" + findText + "')) ";
                if (!whereField.equals(""))
                    sql += " and " + whereField;

                try {
                    cursor = rawQuery(sql);
                    int f = cursor.getCountRow();

                    cursor.moveToFirst();

                    // Two or more matches count as not found here, so an ambiguous code falls
                    // through to the name queries.
                    if (!cursor.isAfterLast() && f == 1) {

                        String txtID = "";

                        if (!codeField.equals("") && isShowCode)
                            txtID = cursor.getStr("Code");

                        String txtName = "";

                        if (!txtID.equals(""))
                            txtName = txtID + "-";
                        txtName += cursor.getStr("Name");
                        currentRow.guid = cursor.getGuid("GUID");
                        currentRow.name = cursor.getStr("Name");
                        if (!holdField1.equals(""))
                            currentRow.hold1 = cursor.getStr("Hold1");
                        if (!holdField2.equals(""))
                            currentRow.hold2 = cursor.getStr("Hold2");
                        if (!holdField3.equals(""))
                            currentRow.hold3 = cursor.getStr("Hold3");

                        if (!additionField1.equals(""))
                            currentRow.addition1 = cursor.getStr("Addition1");
                        if (!additionField2.equals(""))
                            currentRow.addition2 = cursor.getStr("Addition2");
                        // The typed text goes to the listener as find, not the displayed code-name
                        // text.
                        setCurrentGuid(currentRow, txtStr);
                        setTextCheck(txtName);
                        isChangeText = false;
                        isFind = true;
                    }
                } finally {


                    if (cursor != null)
                        cursor.close();
                }
            }
            // exact match on the name
            if (!isFind) {
                sql = getField();
                sql = " SELECT " + sql + " from " + tableName;
                sql += " where (" + nameField + " = '" + findText + "')";
                if (!whereField.equals(""))
                    sql += " and " + whereField;

                try {
                    cursor = rawQuery(sql);
                    int f = cursor.getCountRow();

                    cursor.moveToFirst();

                    if (!cursor.isAfterLast() && f == 1) {
                        String txtID = "";

                        if (!codeField.equals("") && isShowCode)
                            txtID = cursor.getStr("Code");

                        String txtName = "";

                        if (!txtID.equals(""))
                            txtName = txtID + "-";
                        txtName += cursor.getStr("Name");
                        currentRow.guid = cursor.getGuid("GUID");
                        currentRow.name = cursor.getStr("Name");
                        if (!holdField1.equals(""))
                            currentRow.hold1 = cursor.getStr("Hold1");
                        if (!holdField2.equals(""))
                            currentRow.hold2 = cursor.getStr("Hold2");
                        if (!holdField3.equals(""))
                            currentRow.hold3 = cursor.getStr("Hold3");

                        if (!additionField1.equals(""))
                            currentRow.addition1 = cursor.getStr("Addition1");
                        if (!additionField2.equals(""))
                            currentRow.addition2 = cursor.getStr("Addition2");
                        setCurrentGuid(currentRow, txtStr);
                        setTextCheck(txtName);
                        isChangeText = false;
                        isFind = true;
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
            // partial match on the name
            if (!isFind) {
                sql = getField();
                sql = " SELECT " + sql + " from " + tableName;
                // Example: typing ilk matches Milk; if Silk also exists, two rows match and the
                // row is not chosen.
                sql += " where (" + nameField + " LIKE '%" + findText + "%')";
                if (!whereField.equals(""))
                    sql += " and " + whereField;

                try {
                    cursor = rawQuery(sql);
                    int f = cursor.getCountRow();

                    cursor.moveToFirst();

                    if (!cursor.isAfterLast() && f == 1) {
                        String txtID = "";

                        if (!codeField.equals("") && isShowCode)
                            txtID = cursor.getStr("Code");

                        String txtName = "";

                        if (!txtID.equals(""))
                            txtName = txtID + "-";
                        txtName += cursor.getStr("Name");
                        currentRow.guid = cursor.getGuid("GUID");
                        currentRow.name = cursor.getStr("Name");
                        if (!holdField1.equals(""))
                            currentRow.hold1 = cursor.getStr("Hold1");
                        if (!holdField2.equals(""))
                            currentRow.hold2 = cursor.getStr("Hold2");
                        if (!holdField3.equals(""))
                            currentRow.hold3 = cursor.getStr("Hold3");

                        if (!additionField1.equals(""))
                            currentRow.addition1 = cursor.getStr("Addition1");
                        if (!additionField2.equals(""))
                            currentRow.addition2 = cursor.getStr("Addition2");
                        setCurrentGuid(currentRow, txtStr);
                        setTextCheck(txtName);
                        isChangeText = false;
                        isFind = true;
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }

            if (!isFind) {
                // The dialog opens on the UI thread with the typed text; currentRow is left as it
                // was until the user picks a row.
                if (isClickShow) {
                    showSearchThread(txtStr);
                    setTextColorThread(Color.BLACK);
                    return;
                } else {
                    // The typed text stays, in red, with an empty selection, so getName then
                    // returns the raw text.
                    currentRow = new ArbDbClass.DBRow();
                    setCurrentGuid(currentRow, txtStr);
                    setTextThread(txtStr);
                    setTextColorThread(Color.RED);
                }
            } else {
                setTextColorThread(Color.BLACK);
            }

        } catch (Exception e) {
            ArbDbGlobal.addError("DB194", e);
        }
    }

    public void showSearchThread(final String str) {
        act.runOnUiThread(new Runnable() {
            public void run() {
                showSearch(str, false);
            }
        });
    }


    /**
     * Builds the WHERE clause for the dialog list: the name contains the text, as typed or
     * upper-cased, or any search, Latin, notes, code or code-name field equals it, or the
     * getDecodeSearchSpace condition holds; whereField is then ANDed on. Returns an empty string
     * when both are empty, and also on error.
     */
    public String getWhereAdapter(String whereCon) {

        String sql = "";

        try {
            if (!whereCon.trim().equals("")) {
                // quotes doubled for use inside SQL string literals
                String findText = whereCon.replace("'", "''");

                sql = " (" + nameField + " LIKE '%" + findText + "%') ";

                // Upper-casing both sides makes this test ignore the letter case of the name.
                sql += " or (UPPER(" + nameField + ") LIKE '%" + findText.toUpperCase() + "%') ";

                if (!searchField1.equals(""))
                    sql += " or (" + searchField1 + " = '" + findText + "')";
                if (!searchField2.equals(""))
                    sql += " or (" + searchField2 + " = '" + findText + "')";
                if (!searchField3.equals(""))
                    sql += " or (" + searchField3 + " = '" + findText + "')";
                if (!searchField4.equals(""))
                    sql += " or (" + searchField4 + " = '" + findText + "')";
                if (!searchField5.equals(""))
                    sql += " or (" + searchField5 + " = '" + findText + "')";

                if (!latinNameField.equals(""))
                    sql += " or (" + latinNameField + " = '" + findText + "')";

                if (!notesField.equals(""))
                    sql += " or (" + notesField + " = '" + findText + "')";

                if (!codeField.equals("")) {
                    sql += " or (" + codeField + " = '" + findText + "') ";
                    sql += " or (" + con.sumFieldString(codeField, "'-'", nameField) + " = '" + findText + "') ";
                }

                // Built from the untrimmed text; added only when getDecodeSearchSpace returns a
                // non-empty condition.
                String txde = ArbDbGlobal.getDecodeSearchSpace(nameField, whereCon);
                if (!txde.equals(""))
                    sql += " or (" + txde + ") ";

                // The parentheses keep the OR chain apart from the AND with whereField. Example:
                // text ab and whereField Active=1 give where ( (Name LIKE '%ab%') or ... ) and
                // Active=1.
                sql = " where ( " + sql + " ) ";
            }

            if (!whereField.equals("")) {
                if (sql.equals(""))
                    sql = " where ";
                else
                    sql += " and ";
                sql += whereField;
            }

            return sql;

        } catch (Exception e) {
            ArbDbGlobal.addError("DB142", e);
            return "";
        }

    }

    /**
     * Hook to change the base SELECT before the WHERE clause; returns it unchanged here.
     */
    public String getSearchSQL(String sql) {
        return sql;
    }

    private class card_click implements View.OnClickListener {
        public void onClick(View v) {
            try {
                // Resolves typed text first so the card menu gets the current guid and text.
                checkValue(false);
                openCard(v, currentRow.guid, getText().toString());
            } catch (Exception e) {
                ArbDbGlobal.addError("DB387", e);
            }
        }
    }

    private class card_dialog_click implements View.OnClickListener {
        public void onClick(View v) {
            try {
                // The add image opens the card with no row selected, passing the search text so
                // openCard2 sends it as the Name extra.
                guidHoldList = "00000000-0000-0000-0000-000000000000";
                findHoldList = editSearch.getText().toString();
                openCardMenu();
            } catch (Exception e) {
                ArbDbGlobal.addError("DB389", e);
            }
        }
    }

    private class edit_search implements TextView.OnEditorActionListener {

        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the search key refreshes the list and hides the keyboard; other actions return
            // false so default handling runs.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (searchEdit())
                    act.hideKeyboard();
            } else return false;
            return true;
        }

    }

    @Override
    public void reloadImage() {
        // Only loads an icon when none is set, so an icon chosen by changeEmpty2 is kept.
        if (bmpButton == null) {
            if (isRedIcon)
                bmpButton = getResources().getDrawable(R.drawable.arb_db_search_red);
            else
                bmpButton = getResources().getDrawable(R.drawable.arb_db_search);
        }
    }

    public void clickButton() {
        try {
            // Ignored until execute has run; opens the dialog, or a card when isEmpty, with the
            // trimmed text.
            if (!isExecute)
                return;
            clickButton(currentRow, getText().toString().trim());
            setTextColorThread(Color.BLACK);

        } catch (Exception e) {
            ArbDbGlobal.addError("DB143", e);
        }
    }

    public void clickAfterText() {
        try {
            // A newline in the text acts as enter: the text is trimmed and resolved with the
            // dialog as fallback; enableCheck blocks a second run until this one ends, even on
            // error.
            isChangeText = true;
            if (getText().toString().contains("\n") && enableCheck) {
                enableCheck = false;

                try {
                    setTextThread(getText().toString().trim());
                    checkValue(true);
                } finally {
                    enableCheck = true;
                }


            }
        } catch (Exception e) {
            ArbDbGlobal.addError("DB143", e);
        }
    }

    public boolean clickButton(ArbDbClass.DBRow row, String s) {
        // isEmpty opens a card for the given row and text; otherwise the search dialog opens and
        // stays open even with nothing found.
        if (isEmpty) {
            openCard(null, row.guid, s);
            return true;
        } else {
            return showSearch(s, true);
        }
    }

    private void openCard(View v, String guid, String find) {
        try {
            // Does nothing when none of the four classes is set.
            if (openCard() == null && openReport() == null &&
                    openReport2() == null && openReport3() == null)
                return;

            guidHoldList = guid;
            findHoldList = find;

            // The menu gets a label for each available card or report; its entries call back into
            // the open...Menu methods, which read guidHoldList and findHoldList.
            ArbDbMenuCards card = new ArbDbMenuCards();

            if (openCard() != null)
                card.cardName = getCardText();
            if (openReport() != null)
                card.cardReport = getReportText();
            if (openReport2() != null)
                card.cardReport2 = getReport2Text();
            if (openReport3() != null)
                card.cardReport3 = getReport3Text();

            card.excute(act, v, this);
        } catch (Exception e) {
            ArbDbGlobal.addError("DB140", e);
        }
    }

    public void openCardMenu() {
        // One fixed guid value is replaced by an all-zero guid and empty text before the card
        // opens; any other held guid and text pass through.
        if (guidHoldList.equals("E7F21F09-86BA-4784-BE31-7E13BB6A9492"))
            openCard("00000000-0000-0000-0000-000000000000", "", openCard());
        else
            openCard(guidHoldList, findHoldList, openCard());
    }

    public void openReportMenu() {
        openCard(guidHoldList, findHoldList, openReport());
    }

    public void openReport2Menu() {
        openCard(guidHoldList, findHoldList, openReport2());
    }

    public void openReport3Menu() {
        openCard(guidHoldList, findHoldList, openReport3());
    }

    private void openCard2(String guid, String find, Class<?> mClass) {
        if (mClass == null)
            return;

        Intent intent = null;

        try {
            ArbDbGlobal.addMes("openCard:" + guid);
            ArbDbGlobal.addMes("openCard:" + find);
            intent = new Intent(act, mClass);
            // A real guid goes in as the GUID extra; an empty or all-zero guid sends the text as
            // the Name extra instead.
            if (!guid.equals("00000000-0000-0000-0000-000000000000") && !guid.equals(""))
                intent.putExtra("GUID", guid);
            else
                intent.putExtra("Name", find);

            act.startActivity(intent);
        } catch (Exception e) {
            ArbDbGlobal.addError("DB140", e);
        }
    }

    public void openCard(String guid, String find, final Class<?> mClass) {
        if (mClass == null)
            return;
        final String guid2 = guid;
        final String find2 = find;
        try {

            // SQLite2 connections open the card at once; other types first check the connection on
            // a background thread behind a progress dialog.
            if (ArbDbGlobal.getTypeCon() == ArbSQLClass.TypeSQL.SQLite2) {
                openCard2(guid2, find2, mClass);
                return;
            }
            final ProgressDialog progressDialog = ProgressDialog.show(act, "",
                    ArbDbGlobal.getLang(R.string.meg_open_please_wait), true);
            new Thread() {
                public void run() {
                    try {
                        if (ArbDbGlobal.isCheckConnect(act)) {
                            // Starting an activity must happen on the UI thread, so only the
                            // connection check stays on the worker thread.
                            act.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {

                                        openCard2(guid2, find2, mClass);

                                    } catch (Exception e) {
                                        ArbDbGlobal.addError("DB358", e);
                                    }
                                }
                            });
                        } else
                            ArbDbGlobal.showMes(R.string.meg_error_connecting_database);
                    } catch (Exception e1) {
                        ArbDbGlobal.addError("DB357", e1);
                    } finally {
                        // The progress dialog closes whether the check succeeded, failed or threw.
                        progressDialog.cancel();
                    }
                }
            }.start();

        } catch (Exception e) {
            ArbDbGlobal.addError("DB359", e);
        }

    }

    public void setOnSetGuid(OnSetGuid onSetGuid) {
        mOnSetGuid = onSetGuid;
    }

    public OnSetGuid mOnSetGuid;
    private String holdCurrentGUID = "";

    public void setCurrentGuid(final ArbDbClass.DBRow r, final String find) {
        try {
            // Repeating the last reported guid is silent; the held guid is updated even when the
            // listener call is then suppressed, so a later identical guid will not fire either.
            if (holdCurrentGUID.equals(r.guid)) return;
            holdCurrentGUID = r.guid;
            if (mOnSetGuid != null)
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        // A pending setGUIDNotEvent suppression is consumed here in place of
                        // calling the listener.
                        if (restartEnableEventFalse(0)) return;
                        mOnSetGuid.onSetGuid(r, find);
                    }
                });
        } catch (Exception e) {
            ArbDbGlobal.addError("DB195", e);
        }
    }

    public static interface OnSetGuid {
        public void onSetGuid(ArbDbClass.DBRow row, String find);
    }

    public void closeDialog() {
        try {

            if (dialogSearch == null)
                return;
            // Dismissing runs the dismiss listener set in showSearch, which resolves the field
            // text.
            dialogSearch.dismiss();
            dialogSearch = null;
        } catch (Exception e) {
            ArbDbGlobal.addError("DB200", e);
        }

    }

    public boolean isClear() {
        // Resolves typed text through getGUID first; true only for the all-zero guid.
        return getGUID().equals("00000000-0000-0000-0000-000000000000");
    }

    /**
     * When true, each change of isEnableEvent is logged.
     */
    public boolean isMesEnableEvent = false;
    /**
     * False while OnSetGuid calls are suppressed by setGUIDNotEvent.
     */
    private boolean isEnableEvent = true;

    /**
     * Returns true and turns events back on when they were off, false when they were already on;
     * the int only labels the log message.
     */
    private boolean restartEnableEventFalse(int i) {
        if (isEnableEvent) return false;
        isEnableEvent = true;
        if (isMesEnableEvent)
            ArbDbGlobal.addMes("isEnableEvent: True" + Integer.toString(i));
        return true;
    }

    private void setEnableEventFalse() {
        try {
            if (!isEnableEvent) return;
            isEnableEvent = false;
            if (isMesEnableEvent)
                ArbDbGlobal.addMes("isEnableEvent: False" + Integer.toString(1));
            // Turns events back on after 100 ms even if no listener run consumed the flag; new
            // Handler() uses the calling thread's looper, and if it throws, the empty catch leaves
            // events off until a listener run or setGUID(String) turns them on.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    restartEnableEventFalse(2);
                }
            }, 100);
        } catch (Exception e) {
        }

    }

    /**
     * Clearing bmpButton before reloadImage makes it load the red icon in place of the current
     * one.
     */
    public void setColorUsers() {
        isRedIcon = true;
        ArbDbGlobal.addMes("setColorUsers: " + tableName);
        bmpButton = null;
        isReg = false;
        reloadImage();
    }
}
