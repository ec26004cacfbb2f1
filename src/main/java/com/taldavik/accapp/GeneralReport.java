/*
 * Base screen for reports: it builds a start/end date range, a user picker, OK and cancel buttons,
 * a favorites strip and a settings strip. A subclass supplies the report layout and title through
 * getLayoutID and getTitleID, and declares columns in reloadColumn with startColumn and the
 * addColumn helpers. setOptionView turns each column of non-zero width into a checkbox whose state
 * is restored from saved settings. OK (or a long press for the Latin variant) checks the database
 * connection on a worker thread, then, on the UI thread, copies the checkbox states into
 * colReport, saves them and passes the columns to ReportPreview. Intent extras can pin account,
 * card, bill or material GUIDs, and a scanned barcode is reduced to a 36-character line before it
 * reaches searchBarcode and clickOK.
 */
package com.taldavik.accapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavik.acclib.CalendarEdit;
import com.taldavik.acclib.UsersEdit;
import com.taldavik.accapp.PreviewAdapter.ColReport;
import com.dalvevex.arbdatabase.ArbDbButton;
import com.dalvevex.arbdatabase.ArbDbCardGeneral.TTypeField;
import com.dalvevex.arbdatabase.ArbDbOptionsActivity;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp.ModeApp;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class GeneralReport extends ArbDbOptionsActivity {

	public CalendarEdit editStartDate, editEndDate;
    public UsersEdit editUsers;
	public String title = "";

    /**
     * Sized by startColumn and filled in order by addColumn; entries whose size1 is 0.0 stay in
     * the array but get no checkbox on the options panel.
     */
    public ColReport[] colReport;
    /**
     * The all-zero GUID means nothing is pinned; startSeting swaps in a value from the intent
     * extras when one is present.
     */
    public String cardHoldGUID = "00000000-0000-0000-0000-000000000000", billHoldGUID = "00000000-0000-0000-0000-000000000000";
    public String accountHoldGUID = "00000000-0000-0000-0000-000000000000", materialHoldGUID = "00000000-0000-0000-0000-000000000000";

    public boolean isUseReportWin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // All setup shares one try, so the first failure logs Acc969 with the title and skips
        // every later step, including dateNow and startSeting.
        try {
		    if (getOrientation() == ArbDbStyleActivity.OrientationScreen.LANDSCAPE) {
			    setContentView(R.layout.general_report_landscape);
		    } else {
			    setContentView(R.layout.general_report_portrait);
		    }
            isUseReportWin = Setting.isUseDateReportWin();

		    LinearLayout layoutButton = findViewById(R.id.layout_button);

		    LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(getLayoutID(), null);
		    final LinearLayout layoutReport = layout.findViewById(R.id.layout_report_main);

		    // With the base getTitleID value of -1 the string lookup throws, and the exception
		    // ends up in the catch below.
		    title = getString(getTitleID());

		    TextView textTitle = findViewById(R.id.textTitle);
		    textTitle.setText(title);
		    textTitle.setOnClickListener(new clear_mes_click());
		    textTitle.setOnLongClickListener(new processor_click());

		    ImageView imageFavorites = findViewById(R.id.imageFavorites);
		    OnClickListener fav_click = new fav_clicker();
		    imageFavorites.setOnClickListener(fav_click);

            OnLongClickListener fav_delete_click = new fav_delete_clicker();
            imageFavorites.setOnLongClickListener(fav_delete_click);

		    // The favorites strip stays in its layout state except in the Account, Business1 and
		    // POS modes, where it is made visible.
		    if ((TypeApp.modeApp == ModeApp.Account) || (TypeApp.modeApp == ModeApp.Business1) || (TypeApp.modeApp == ModeApp.POS)) {
			    View layoutFavorites = findViewById(R.id.layoutFavorites);
			    layoutFavorites.setVisibility(View.VISIBLE);
		    }

            ArbDbButton buttonOk = layout.findViewById(R.id.arb_db_buttonOK);
            buttonOk.setImage(this, R.drawable.but_ok);
		    OnClickListener ok_click = new ok_clicker();
		    buttonOk.setOnClickListener(ok_click);
		    OnLongClickListener latin_click = new latin_clicker();
		    buttonOk.setOnLongClickListener(latin_click);

            ArbDbButton buttonCancel = layout.findViewById(R.id.arb_db_buttonCancel);
            OnClickListener cancel_click = new close_click();
		    buttonCancel.setOnClickListener(cancel_click);
            buttonCancel.setImage(this, R.drawable.but_cancel);

		    // startReport must run before the dateNow call below because it is what assigns
		    // editEndDate; reversing them would hit a null field.
		    startReport(layout);

		    layoutButton.addView(layoutReport);
		    Setting.settingLayout(this, R.id.layout_setting, optionSaveGUID, false, false);

		    // startYearReport has already set the start date inside startReport, so this sets the
		    // end of the range to today.
		    editEndDate.dateNow();
			gravityTextView(R.id.layout_setting);
		    startSeting();
		} catch (Exception ex){
			Global.addError("Acc969", ex, title);
		}
	}

	/**
	 * Base value -1 is not a real layout, so inflating it in onCreate throws unless a subclass
	 * returns its own id.
	 */
	public int getLayoutID(){
		return -1;
	}

	public int getTitleID(){
		return -1;
	}

    /**
     * Order matters: the date editors and users are bound first, then reloadColumn must leave
     * colReport non-null, because setOptionView reads colReport.length right away.
     */
    public void startReport(View rootView){
        editStartDate = rootView.findViewById(R.id.editStartDate);
        editStartDate.execute(this);
        editStartDate.startYearReport();
        editEndDate = rootView.findViewById(R.id.editEndDate);
	    editEndDate.execute(this);
        loadUsers(rootView);

	    reloadColumn();

	    setOptionView();
    }

    /**
     * A layout with no editUsers view makes execute throw on null; the empty catch swallows that,
     * so editUsers may stay null afterwards.
     */
    public void loadUsers(View rootView){
        try {
            editUsers = rootView.findViewById(R.id.editUsers);
            editUsers.execute(this);
        } catch (Exception ex){
        }
    }

	/**
	 * Empty hook; columns come from calling startColumn(n) and then up to n addColumn calls here.
	 */
	public void reloadColumn(){
	}

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The back key and every finish call go through quit, so the base class gets the first chance
     * to handle closing.
     */
    @Override
    public void finish() {
        quit();
    }

	/**
	 * When super.quit reports it has handled closing, quitFinish is skipped; the method returns
	 * true either way.
	 */
	public boolean quit() {
		if (super.quit())
			return true;

        quitFinish();
		return true;
	}

	private void startSeting(){
        try {
            Global.setLayoutLang(this, R.id.layout_main);
	        Global.setColorLayout(this, R.id.layout_main, true);
	        ImageView imageMenu = findViewById(R.id.imageMenu);
            imageMenu.setOnClickListener(new close_click());

            ImageView imageSave = findViewById(R.id.imageSave);
            OnClickListener save_click = new save_click();
            imageSave.setOnClickListener(save_click);

            ImageView imageRestart = findViewById(R.id.imageRestart);
            OnClickListener restart_click = new restart_click();
            imageRestart.setOnClickListener(restart_click);
        } catch (Exception ex) {
            Global.addError("Acc238", ex);
        }

        // gravityTextView returns a boolean, and only when it is true is the options label aligned
        // to the right.
        if (gravityTextView(R.id.layoutReports))
	        ((TextView)findViewById(R.id.textOption)).setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

	    // Each extra is read in its own try. A missing key gives a null string, s.equals then
	    // throws, and the empty catch leaves that GUID at its zero default. Blank or all-zero
	    // values are ignored the same way.
	    try {
		    if (getIntent().getExtras() != null) {
			    String s = getIntent().getExtras().getString("AccountGUID");
			    if (!s.equals("") && !s.equals("00000000-0000-0000-0000-000000000000")) {
				    accountHoldGUID = s;
			    }
			    Global.addMes("accountHoldGUID: " + accountHoldGUID);
		    }
	    } catch (Exception ignored) {
	    }

	    try {
		    if (getIntent().getExtras() != null) {
			    String s = getIntent().getExtras().getString("GUID");
			    if (!s.equals("") && !s.equals("00000000-0000-0000-0000-000000000000")) {
				    cardHoldGUID = s;
			    }
			    Global.addMes("cardHoldGUID: " + cardHoldGUID);
		    }
	    } catch (Exception ignored) {
	    }

	    try {
		    if (getIntent().getExtras() != null) {
			    String s = getIntent().getExtras().getString("BillGUID");
			    if (!s.equals("") && !s.equals("00000000-0000-0000-0000-000000000000")) {
				    billHoldGUID = s;
			    }
			    Global.addMes("billHoldGUID: " + billHoldGUID);
		    }
	    } catch (Exception ignored) {
	    }

	    try {
		    if (getIntent().getExtras() != null) {
			    String s = getIntent().getExtras().getString("MaterialGUID");
			    if (!s.equals("") && !s.equals("00000000-0000-0000-0000-000000000000")) {
				    materialHoldGUID = s;
			    }
			    Global.addMes("materialHoldGUID: " + materialHoldGUID);
		    }
	    } catch (Exception ignored) {
	    }
    }

    private class ok_clicker implements View.OnClickListener {
        public void onClick(View v) {
            clickOKThreed(false);
        }
    }

    private class latin_clicker implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            clickOKThreed(true);
            return true;
        }
    }

    /**
     * The connection check runs off the UI thread, where it may block, and clickOK is posted back
     * to the UI thread because it reads checkboxes. With no connection the user gets a message and
     * no report is built.
     */
    public void clickOKThreed(final boolean isLatin) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    if (!Global.isCheckConnect(GeneralReport.this)) {
                        Global.showMes(R.string.meg_error_connecting_database);
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                clickOK(isLatin);
                            } catch (Exception ex){
                                Global.addError("Acc272", ex);
                            }
                        }
                    });
                } catch (Exception ex) {
                    Global.addError("Acc713", ex);
                }
            }
        };
        t.start();
    }

	/**
	 * setColumn runs first so the report sees the current checkbox choices; the empty GUID passed
	 * on makes the base two-argument overload do nothing more.
	 */
	public void clickOK(boolean isLatin){

        setColumn();
        clickOK(isLatin, "");
	}

    /**
     * Only the barcode path passes a non-empty GUID, and here that just re-reads the column
     * choices.
     */
    public void clickOK(boolean isLatin, String GUID){
        if (!GUID.equals("")) {
            setColumn();
        }
    }

	public void startOption(ArbDbSQL cur, String title, int index){
        startOption(cur, title, R.id.layout_options_add, index);
    }

    /**
     * An int name is a string resource id resolved through Global.getLang; the String overloads
     * use the text as given.
     */
    public ColReport addColumnStr(double size1, String field, int name){
        return addColumn(size1, field, TTypeField.String, Global.getLang(name));
    }

    public ColReport addColumnStr(double size1, String field, String name){
        return addColumn(size1, field, TTypeField.String, name);
    }

    /**
     * Width 0.0 keeps GUID columns out of the options panel, and the field name doubles as the
     * display name.
     */
    public ColReport addColumnGuid(String field){
        return addColumn(0.0, field, TTypeField.Guid, field);
    }

    public ColReport addColumnPrice(double size1, String field, int name){
        return addColumn(size1, field, TTypeField.Price, Global.getLang(name));
    }

    public ColReport addColumnPrice(double size1, String field, String name){
        return addColumn(size1, field, TTypeField.Price, name);
    }

    public ColReport addColumnQty(double size1, String field, int name){
        return addColumn(size1, field, TTypeField.Qty, Global.getLang(name));
    }

    public ColReport addColumnDate(double size1, String field, int name){
        return addColumn(size1, field, TTypeField.Date, Global.getLang(name));
    }

    public ColReport addColumnTime(double size1, String field, int name){
        return addColumn(size1, field, TTypeField.Time, Global.getLang(name));
    }

    public ColReport addColumnDateTime(double size1, String field, int name){
        return addColumn(size1, field, TTypeField.DateTime, Global.getLang(name));
    }

    public ColReport addColumn(double size1, String field, TTypeField type, int name){
        return addColumn(size1, field, type, Global.getLang(name));
    }

    public int indexCol = -1;

    /**
     * Needs startColumn(n) first, and at most n calls per cycle: after startColumn(3), three calls
     * fill slots 0 to 2 and a fourth throws ArrayIndexOutOfBoundsException. Every new column
     * starts visible.
     */
    public ColReport addColumn(double size1, String field, TTypeField type, String name){
        indexCol++;
        colReport[indexCol] = new ColReport();
        colReport[indexCol].field = field;
        colReport[indexCol].name = name;
        colReport[indexCol].size1 = size1;
        colReport[indexCol].type = type;
        colReport[indexCol].isView = true;
        return colReport[indexCol];
    }

    /**
     * Matches on field, not the display name, and returns null when nothing matches; a slot that
     * addColumn never filled throws a NullPointerException here.
     */
    public ColReport getColumn(String name){
        for (int i = 0; i < colReport.length; i++)
            if (colReport[i].field.equals(name))
                return colReport[i];
        return null;
    }

    /**
     * Resets indexCol to -1 so the next addColumn writes slot 0; any earlier columns are dropped
     * with the old array.
     */
    public void startColumn(int Size){
        indexCol = -1;
        colReport = new ColReport[Size];
    }

    /**
     * Hidden columns get empty strings rather than being skipped, so index i in both arrays still
     * lines up with colReport[i].
     */
    private void setOptionView(){
        try {
            restartButtonMain();

            LinearLayout layoutOptions = findViewById(R.id.layout_options);

	        String GUIDCols[] = new String[colReport.length];
	        String NameCols[] = new String[colReport.length];
            for (int i = 0; i < colReport.length; i++){
                if (colReport[i].size1 == 0.0) {
	                GUIDCols[i] = "";
                    NameCols[i] = "";
                } else {
	                GUIDCols[i] = colReport[i].field;
                    NameCols[i] = colReport[i].name;
                }
            }

	        layoutOptions.addView(getPartMain(Global.getLang(R.string.view_option), GUIDCols, NameCols, false, false));

            for (int i = 0; i < colReport.length; i++){
                if (colReport[i].size1 != 0.0){
                    // Checkboxes are found by display name, so two columns with the same name
                    // resolve to the same box.
                    CheckBox check = getCheckBoxPart(colReport[i].name);
                    if (check != null) {
	                    // The saved key is optionSaveGUID + "_" + field; when nothing is saved,
	                    // isView (true from addColumn) is used as the default.
	                    check.setChecked(Setting.getBool(optionSaveGUID + "_" + colReport[i].field, colReport[i].isView));
                    }
                }
            }
        } catch (Exception ex) {
            Global.addError("Acc295", ex);
        }
    }

    /**
     * Reverse of setOptionView: each checkbox state is written to isView and saved under the same
     * key, and only then are the columns handed to ReportPreview and saveOption called.
     */
    public void setColumn(){
        try {
            for (int i = 0; i < colReport.length; i++){
                if (colReport[i].size1 != 0.0){
                    CheckBox check = getCheckBoxPart(colReport[i].name);
                    if (check != null) {
                        colReport[i].isView = check.isChecked();
		                Setting.setBool(optionSaveGUID + "_" + colReport[i].field, check.isChecked());
                    }
                }
            }

            ReportPreview.setColumn(colReport);
            saveOption();
        } catch (Exception ex) {
            Global.addError("Acc400", ex);
        }
    }

    public class save_click implements View.OnClickListener {
        public void onClick(View v) {
            try {
                // The true flag makes settingLayout save the current setting values, whereas
                // onCreate passes false to load them.
                Setting.settingLayout(GeneralReport.this, R.id.layout_setting, optionSaveGUID, true, false);
                Global.showMes(R.string.meg_save_successfully);
            } catch (Exception ignored) {
            }
        }
    }
    public class restart_click implements View.OnClickListener {
        public void onClick(View v) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(GeneralReport.this);
                builder.setMessage(getLang(R.string.meg_sure_settings_reset_default));
                builder.setCancelable(false);
                builder.setPositiveButton(getLang(R.string.acc_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // The last flag true resets the settings to their defaults,
                                    // and the screen then closes through finish and quit.
                                    Setting.settingLayout(GeneralReport.this, R.id.layout_setting, optionSaveGUID, false, true);
                                    Global.showMes(R.string.reset_default);
                                    finish();
                                } catch (Exception ignored) {
                                }
                            }
                        });
                builder.setNegativeButton(getLang(R.string.acc_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } catch (Exception ex) {
                Global.addError("Acc713", ex);
            }
        }
    }

    /**
     * Empty hook; onActivityResult calls it with the reduced barcode before clickOK.
     */
    public void searchBarcode(String GUID){}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
	    // Results for request code 6 carry the scanned text in the SCAN_RESULT extra; the text is
	    // trimmed and reduced to a GUID before use.
	    if (requestCode == 6) {
			try {
				if (resultCode == Activity.RESULT_OK) {
					String contents = data.getStringExtra("SCAN_RESULT");
					contents = barcodeToGUID(contents.trim());
                    searchBarcode(contents);
                    clickOK(false, contents);
				} else if (resultCode == Activity.RESULT_CANCELED) {
					Global.showMes(R.string.cancel_barcode);
				}
			} catch (Exception ex) {
				Global.addError("Acc347", ex);
			}
		}
    }

    /**
     * Returns the first trimmed line exactly 36 characters long, then the trimmed text after the
     * last newline if that is 36 long, otherwise the input unchanged. For "ab\n<36 chars>\nxy",
     * "ab" is skipped and the second line is returned.
     */
    private String barcodeToGUID(String contents){
        try {
            String S = "";
            if (contents.equals(""))
                return contents;

            // Scan line by line for the first 36-character GUID
            String rest = contents;
            // The test is > 0, so a newline at position 0 ends the loop, and the remaining text,
            // leading newline included, is trimmed and checked as a single piece below.
            while (rest.indexOf("\n") > 0) {
                int j = rest.indexOf("\n");
                if (j != 0) {
                    S = rest.substring(0, j);
                } else {
                    S = "";
                }
                j++;
                rest = rest.substring(j, rest.length());

                if (!S.equals("")){
                    S = S.trim();
                    if (S.length() == 36)
                        return S;
                }
            }

            rest = rest.trim();
            if (rest.length() == 36)
                return rest;
        } catch (Exception ex) {
            Global.addError("Acc307", ex);
        }
        // Reached for empty input, for no 36-character line, or after a logged exception; the
        // original text is passed on unchanged.
        return contents;
    }
}
