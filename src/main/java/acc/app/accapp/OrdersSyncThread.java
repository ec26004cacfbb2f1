/*
 * Background thread that connects to the database for a PosOrder screen and builds its
 * OrdersAdapter off the UI thread. It then posts OrdersUiUpdater through runOnUiThread to attach
 * the result. If the connection fails, it shows an error message instead.
 */
package acc.app.accapp;

import common.OrdersAdapter;

import acc.db.arbdatabase.AppContext;

import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public final class OrdersSyncThread extends Thread {
	public final PosOrder orders;
	public final boolean showWait;

	public OrdersSyncThread(PosOrder orders, boolean showWait) {
		super();
		this.orders = orders;
		this.showWait = showWait;
	}

	@Override
	public void run() {
		PosOrder orders = this.orders;
		boolean showWait = this.showWait;

		try {
			if (AppContext.connectDatabase(orders)) {
				// إنشاء محول الطلبات
				orders.ordersAdapter = new OrdersAdapter(orders);
				// تحديث الواجهة في ال main thread
				orders.runOnUiThread(new OrdersUiUpdater(this));
				return;
			} else {
				orders.showMes(R.string.meg_error_connecting_database);
				if (showWait)
					orders.closeDialogWait(null);
			}

		} catch (Exception ex) {
			ArbGlobal.addError("Acc1224", ex);
		} finally {
			// The finally block also runs after the return above, so the wait dialog is closed as
			// soon as the UI update has been posted.
			if (showWait)
				orders.closeDialogWait(null);
		}
	}
}
