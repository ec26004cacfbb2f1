/*
 * Shows the backup options as six checkboxes, copies them to and from stored settings, and can
 * start a backup on demand. onCreate finds the boxes, hides what does not apply through
 * applyVisibilityRules, then fills them with loadValues. saveValues reads them back. autoBackup
 * and zipBackup are inherited fields, while the other four are static AppSettings fields.
 */
package acc.app.accapp;

import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.ArbBaseActivity;
import acc.db.arbdatabase.DbStringHelper;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

import core.AppConfig;

public class SettingBackup extends BaseActivity {

	public CheckBox checkAutoBackup, checkZipBackup, checkMemoryBackup,
	checkServerBackup, checkOneBackup, checkOfflineBackup;

	public void clickAutoBackup(View v) {
		try {
			// Passes the current checked state of the server and one-backup boxes, not the saved
			// settings, so changes made on screen but not yet saved apply to this backup.
			core.BackupManager.backupNow(this, AppContext.getDatabase(), checkServerBackup.isChecked()
				, checkOneBackup.isChecked(), true);

		} catch(Exception e) { ArbGlobal.addError("Acc458", e); }
	}

	@Override
	public final void saveValues() {
		try {
			autoBackup = checkAutoBackup.isChecked();
			zipBackup = checkZipBackup.isChecked();
			AppSettings.memoryBackup = checkMemoryBackup.isChecked();
			AppSettings.serverBackup = checkServerBackup.isChecked();
			AppSettings.oneBackup = checkOneBackup.isChecked();
			AppSettings.offlineBackup = checkOfflineBackup.isChecked();

		} catch (Exception e) { ArbGlobal.addError("Acc330", e); }
	}

	public final void loadValues() {
		checkAutoBackup.setChecked(autoBackup);
		checkZipBackup.setChecked(zipBackup);
		checkMemoryBackup.setChecked(AppSettings.memoryBackup);
		checkServerBackup.setChecked(AppSettings.serverBackup);
		checkOneBackup.setChecked(AppSettings.oneBackup);
		checkOfflineBackup.setChecked(AppSettings.offlineBackup);
	}

	public final void applyVisibilityRules() {
		// The backup sections stay visible only for appType 1, 11, 12, 13 or 14. For example,
		// appType 15 hides both layouts.
		if(AppConfig.appType != 1
				&& AppConfig.appType != 12
				&& AppConfig.appType != 11
				&& AppConfig.appType != 14
				&& AppConfig.appType != 13
				) {
			findViewById(R.id.layoutTitleBackup).setVisibility(View.GONE);
			findViewById(R.id.layoutOptionBackup).setVisibility(View.GONE);
		}
		
		// Without an open database the same sections are hidden. Both checks only hide views, so
		// their order does not matter and neither can undo the other.
		if(AppContext.getDatabase() == null) {
			findViewById(R.id.layoutTitleBackup).setVisibility(View.GONE);
			findViewById(R.id.layoutOptionBackup).setVisibility(View.GONE);
		}

		// Without full access the offline backup box still shows its loaded state but cannot be
		// changed.
		if(!AppConfig.fullAccess)
			checkOfflineBackup.setEnabled(false);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_backup);
		
		try {
			((ImageView) findViewById(R.id.imageMenu)).setOnClickListener(new MenuClickListener());
			TextView textTitle = (TextView) findViewById(R.id.textTitle);
			textTitle.setText(R.string.backup_setting);
			textTitle.setOnClickListener(new ArbBaseActivity.TitleClickListener());
			textTitle.setOnLongClickListener(new ArbBaseActivity.TitleLongClickListener());

			setLayoutColorAndLang();
	
			checkAutoBackup = (CheckBox) findViewById(R.id.checkAutoBackup);
			checkZipBackup = (CheckBox) findViewById(R.id.checkZipBackup);
			checkMemoryBackup = (CheckBox) findViewById(R.id.checkMemoryBackup);
			checkServerBackup = (CheckBox) findViewById(R.id.checkServerBackup);
			checkOneBackup = (CheckBox) findViewById(R.id.checkOneBackup);
			checkOfflineBackup = (CheckBox) findViewById(R.id.checkOfflineBackup);

			// The memory backup box is hidden when no memory directory exists, but loadValues and
			// saveValues still read and write its checked state.
			if(DbStringHelper.getMemoryDir() == null)
				checkMemoryBackup.setVisibility(View.GONE);

			applyVisibilityRules();
			loadValues();
		} catch (Exception e) {
			ArbGlobal.addError("Acc330", e);
			errorSettingClose();
		}
	}
}
