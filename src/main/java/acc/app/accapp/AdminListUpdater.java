/*
 * Puts a loaded admin list on screen: it binds the given adapter to the admin ListView and
 * replaces the title text with the adapter's total, formatted as a number. It changes views, so it
 * has to run on the UI thread.
 */
package acc.app.accapp;

import common.AdminAdapter;
import common.AppConfig;

import android.widget.ListView;
import android.widget.TextView;

import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public final class AdminListUpdater implements Runnable {
	public final AdminLoader loader;
	public final AdminAdapter adapter;

	public AdminListUpdater(AdminLoader loader, AdminAdapter adapter) {
		this.loader = loader;
		this.adapter = adapter;
	}

	@Override
	public void run() {
		try {
			final AdminAdapter adapter = this.adapter;
			PosAdmin admin = this.loader.admin;

			((ListView) admin.findViewById(R.id.listAdmin)).setAdapter(adapter);
			((TextView) admin.findViewById(R.id.textTitle))
					.setText(AppConfig.formatNumber(adapter.getTotal(), false));
		} catch (Exception ex) {
			// A missing view or a failing call is only logged under this code, and the screen
			// keeps what it showed before.
			ArbGlobal.addError("Acc526", ex);
		}
	}
}
