/*
 * Activity that starts a DisplayManager when it is created and stops it when it is destroyed. The
 * manager uses the database config selected by AppSettings.valueIndex.
 */
package acc.app.accapp;

import common.DisplayManager;
import common.PosScreen;

import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.DatabaseConfig;

import android.os.Bundle;

import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

/**
 * شاشة العرض لنقطة البيع
 */
public class PosDisplay extends PosScreen {

	public DisplayManager display;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {

			setContentView(R.layout.pos_display);
			setLayoutColorAndLang();

			display = new DisplayManager();
			display.start(this, null, DatabaseConfig.values[AppSettings.valueIndex]);

			// إعادة القيمة إلى 0 وحفظ الإعدادات
			if (AppSettings.displayFlag != 0) {
				AppSettings.displayFlag = 0;
				AppSettings.saveSettings();
			}

			startScreen();
		} catch (Exception ex) {
			ArbGlobal.addError("Acc690", ex);
		}
	}

	@Override
	public final void onDestroy() {
		try {

			// display is assigned only in onCreate, so this stop depends on onCreate having
			// reached that assignment.
			display.stop();
			super.onDestroy();
		} catch (Exception ex) {
			ArbGlobal.addError("Acc691", ex);
		}
	}

}
