/*
 * Edits the Translation table, where each row pairs a Name with a replacement Value. The list is
 * built by TranslationAdapter on a background thread behind a progress dialog and attached to the
 * list on the UI thread. Tapping a row copies its name and value into the two edit fields and
 * marks it as selected. The add button replaces any existing row with the same Name, then clears
 * the fields and reloads the list.
 */
package acc.app.accapp;

import a.TranslationAdapter;

import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.ArbBaseActivity;
import acc.db.arbdatabase.ArbDBEditText;
import acc.db.arbdatabase.ArbDbButton;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbStatement;
import arb.mhm.arbsqlserver.ArbSQLGlobal;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class SettingRename extends ArbBaseActivity {

    public TranslationAdapter adapter;
    public ArbDBEditText originEdit;
    public ArbDBEditText contrastEdit;
    public ListView translationList;

    /**
     * Calls loadTranslations before the edit fields and the item listener are bound; the adapter
     * is built asynchronously, so no row can be tapped until it has been attached.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_rename);
        try {
            setLayoutColorAndLang();
            ((ImageView) findViewById(R.id.imageMenu))
                    .setOnClickListener(new MenuClickListener());
            ((ImageView) findViewById(R.id.imageRefresh))
                    .setOnClickListener(new RefreshClickListener());

            TextView textTitle = findViewById(R.id.textTitle);
            textTitle.setText(getLang(R.string.acc_rename));
            textTitle.setOnClickListener(new TitleClickListener());
            textTitle.setOnLongClickListener(new TitleLongClickListener());

            translationList = findViewById(R.id.listTree);
            loadTranslations();

            originEdit = findViewById(R.id.editOrigin);
            contrastEdit = findViewById(R.id.editContrast);
            ArbDbButton butAdd = findViewById(R.id.butAdd);
            butAdd.setOnClickListener(new AddClickListener());

            // Copies the tapped row into the edit fields so it can be re-added with a new value;
            // value is cast to String, which assumes the adapter stores text there.
            translationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                    try {
                        adapter.selectedPosition = position;
                        originEdit.setText(adapter.items[position].name);
                        contrastEdit.setText((String) adapter.items[position].value);
                        adapter.refresh();
                    } catch (Exception e) {
                        ArbGlobal.addError("Acc1174", e);
                    }
                }
            });
        } catch (Exception e) {
            ArbGlobal.addError("Acc330", e);
            errorSettingClose();
        }

    }

    /**
     * Builds a new adapter off the UI thread and hands only setAdapter to the UI thread. The
     * progress dialog is cancelled in finally, so it closes even when loading fails. Each call
     * replaces the adapter field, which discards the previous selection.
     */
    public final void loadTranslations() {
        final ProgressDialog progressDialog = ProgressDialog.show(this, "", AppContext.getLangString(R.string.loading_please_wait), true);
        new Thread() {
            public void run() {
                try {
                    adapter = new TranslationAdapter(SettingRename.this);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            translationList.setAdapter(adapter);
                        }
                    });
                } catch (Exception e) {
                    ArbGlobal.addError("Acc1175", e);
                } finally {
                    progressDialog.cancel();
                }
            }
        }.start();

    }

    /**
     * Adds or replaces a translation only when both fields are non-empty; otherwise nothing is
     * written, but the fields are still cleared and the list is reloaded. The delete before the
     * insert keeps at most one row per Name. In the delete, single quotes are doubled, so it's
     * becomes 'it''s'; the insert uses bound parameters instead. Number is the current maximum
     * plus one, so a table whose highest Number is 7 gets 8.
     */
    public final class AddClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            try {
                String origin = originEdit.getStr();
                String contrast = contrastEdit.getStr();
                if (!origin.equals("") && !contrast.equals("")) {
                    AppContext.getDatabase().execSQL("delete from Translation where Name = '" + origin.replace("'", "''") + "'");

                    int Number = AppContext.getMaxNumber("Translation") + 1;
                    ArbDbStatement statement = AppContext.getDatabase()
                            .compileStatement(" insert into Translation  (Number, GUID, Name, Value,ModifiedDate, UserGUID)  values  (?, ?, ?, ?, ?, ?) ");
                    statement.bindInt(1, Number);
                    statement.bindGuid(2, ArbSQLGlobal.newGuid());
                    statement.bindStr(3, origin);
                    statement.bindStr(4, contrast);
                    statement.bindDateTime(5, AppContext.getDateTimeNow());
                    statement.bindGuid(6, AppContext.userGUID);
                    statement.executeInsert();
                }
                originEdit.clearValue();
                contrastEdit.clearValue();
                loadTranslations();
            } catch (Exception e) {
                ArbGlobal.addError("Acc1176", e);
            }
        }

    }

    /**
     * Reloads the list from the database without clearing the edit fields.
     */
    public final class RefreshClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            loadTranslations();
        }

    }

}
