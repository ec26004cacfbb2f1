/*
 * Fills a layout with one checkbox for each row of a query returning GUID and Name columns. It
 * stores each box's checked state in settings, keyed by optionSaveGUID, an underscore and the
 * option name. It turns the GUIDs of checked boxes into quoted, comma-separated lists for SQL.
 * startOption fills the parallel optionGUID and optionName arrays that every other method walks.
 * Checkboxes are found by name, so names must be unique.
 */
package com.dalvevex.arbdatabase;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public class ArbDbOptionsActivity extends ArbDbPartActivity {

    public String[] optionGUID;
    public String[] optionName;
    public String optionSaveGUID = "";

    /**
     * Returns the number of rows copied into the arrays. Errors are logged rather than thrown.
     */
    public int startOption(ArbDbSQL sql, String strCmd, int idPlace, int idLang) {
        int result = 0;
        try {
            LinearLayout layoutMain = (LinearLayout)findViewById(idPlace);
            layoutMain.setVisibility(View.VISIBLE);

            ArbDbCursor cur = null;
            try {
                cur = sql.rawQuery(strCmd);

                int size = cur.getCountRow();
                // i starts at -1 and is incremented before use, so the first row lands at index 0
                // of arrays sized by getCountRow.
                int i = -1;
                optionGUID = new String[size];
                optionName = new String[size];

                for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
                    i++;
                    optionGUID[i] = cur.getGuid("GUID");
                    optionName[i] = cur.getStr("Name");
                    result++;
                }
            } finally {
                // Closing in finally releases the cursor even when reading a row fails.
                if (cur != null) cur.close();
            }

            View v = getPartMain(ArbDbGlobal.getLang(idLang), optionGUID, optionName, false, false);
            layoutMain.addView(v);

            // Saved states can only be applied after getPartMain has created the checkboxes.
            loadOption();
        } catch (Exception ex) {
            ArbDbGlobal.addError(ArbDbMeg.Error0211, ex);
        }
        return result;
    }

    /**
     * For example, if boxes with GUIDs A and B are checked, the result is 'A', 'B'. With nothing
     * checked, or when startOption has not run and the array is null, the result is an empty
     * string.
     */
    public String getOption() {
        String result = "";
        try {
            for (int i = 0; i < optionGUID.length; i++) {
                CheckBox chk = getCheckBoxPart(optionName[i]);
                if (chk != null) {
                    if (chk.isChecked()) {
                        if (!result.equals("")) result += ", ";
                        result += "'" + optionGUID[i] + "'";
                    }
                }
            }
        } catch (Exception ex) {
            ArbDbGlobal.addError(ArbDbMeg.Error0210, ex);
            return "";
        }
        return result;
    }

    /**
     * Each quote is doubled so the list can sit inside a quoted literal of a dynamic MSSQL
     * statement, and the whole list is wrapped in parentheses. For example, A and B give (''A'',
     * ''B''). An empty list stays empty, without parentheses.
     */
    public String getOptionMSSQL() {
        String result = "";
        try {
            for (int i = 0; i < optionGUID.length; i++) {
                CheckBox chk = getCheckBoxPart(optionName[i]);
                if (chk != null) {
                    if (chk.isChecked()) {
                        if (!result.equals("")) result += ", ";
                        result += "''" + optionGUID[i] + "''";
                    }
                }
            }
        } catch (Exception ex) {
            ArbDbGlobal.addError(ArbDbMeg.Error0210, ex);
        }

        if (!result.equals("")) result = "(" + result + ")";
        return result;
    }

    private void loadOption() {
        try {
            for (int i = 0; i < optionGUID.length; i++) {
                CheckBox chk = getCheckBoxPart(optionName[i]);
                if (chk != null) {
                    // Only boxes that are currently checked read their saved value, which defaults
                    // to true. A box that starts unchecked stays unchecked.
                    if (chk.isChecked()) {
                        boolean bol = ArbDbSetting.getBool(optionSaveGUID + "_" + optionName[i], true);
                        chk.setChecked(bol);
                    }
                }
            }
        } catch (Exception ex) {
            ArbDbGlobal.addError(ArbDbMeg.Error0213, ex);
        }
    }

    public void saveOption() {
        // Returns early when startOption has never filled the arrays. Otherwise it writes the
        // state of every checkbox it finds.
        if (optionGUID == null)
            return;

        try {
            for (int i = 0; i < optionGUID.length; i++) {
                CheckBox chk = getCheckBoxPart(optionName[i]);
                if (chk != null)
                    ArbDbSetting.setBool(optionSaveGUID + "_" + optionName[i], chk.isChecked());
            }
        } catch (Exception ex) {
            ArbDbGlobal.addError(ArbDbMeg.Error0214, ex);
        }
    }

}
