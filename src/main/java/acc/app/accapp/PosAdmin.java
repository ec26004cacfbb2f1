/*
 * Activity that lists admins with a total. loadAdmins shows a progress dialog and starts an
 * AdminLoader thread with it. AdminListUpdater, which reads the loader's admin activity, puts the
 * loaded list and its formatted total on screen. startSetting hides the card, gift and PayPal POS
 * sections that settings turn off, wires the refresh button and loads the list. onCreate also
 * loads it and wires the title and menu clicks.
 */
package acc.app.accapp;

import acc.db.arbdatabase.ArbBaseActivity;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class PosAdmin extends ArbBaseActivity {

	public static final int noSelection = 0;

	/**
	 * قراءة المشرفين للتطبيق
	 */
	public final void loadAdmins() {
		try {

			final String message = getLang(R.string.loading_please_wait);
			// The last argument makes the dialog indeterminate; the dialog is handed to
			// AdminLoader together with this activity.
			final ProgressDialog progressBar = ProgressDialog.show(PosAdmin.this, "", message, true);

			AdminLoader ts = new AdminLoader(this, progressBar);
			ts.start();

		} catch (Exception ex) {
			ArbGlobal.addError("Acc1211", ex);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {

			setContentView(R.layout.pos_admin);
			startSetting();
			setLayoutColorAndLang();

			loadAdmins();

			TextView textTitle = (TextView) findViewById(R.id.textTitle);
			textTitle.setOnClickListener(new TitleClickListener());
			textTitle.setOnLongClickListener(new TitleLongClickListener());

			ImageView imageBack = (ImageView) findViewById(R.id.imageMenu);
			imageBack.setOnClickListener(new MenuClickListener());

		} catch (Exception ex) {
			ArbGlobal.addError("Acc334", ex);
			errorSettingClose();
		}
	}

	@Override
	public final void startSetting() {
		super.startSetting();

		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		// This is an initial title; AdminListUpdater overwrites it with the formatted total once
		// the list is loaded.
		textTitle.setText(AppContext.getLangText(R.string.balance));

		if (!AppSettings.isCardPOS)
			findViewById(R.id.layoutCardPOS).setVisibility(View.GONE);
		if (!AppSettings.isGiftPOS)
			findViewById(R.id.layoutGiftPOS).setVisibility(View.GONE);
		if (!AppSettings.isPaypalPOS)
			findViewById(R.id.layoutPaypalPOS).setVisibility(View.GONE);

		((ImageView) findViewById(R.id.imageRefresh)).setOnClickListener(new AdminRefreshClickListener());

		loadAdmins();
	}

	// -----------------------------تحديث قائمة المستخدمين
	public final class AdminRefreshClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			loadAdmins();
		}
	}


}
