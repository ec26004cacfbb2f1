/*
 * Orders screen. onCreate wires the title, back and refresh buttons and the order details list,
 * loads the orders, and, while syncOnStart is true, schedules an OrdersTimerTask one second later.
 * loadOrders resets pendingCount, shows the wait dialog on request and starts an OrdersSyncThread.
 * That thread fills ordersAdapter and posts OrdersUiUpdater to attach it to ordersList.
 * refreshOrders posts the same load onto the UI thread.
 */
package acc.app.accapp;

import common.OrderScreen;
import common.OrdersAdapter;
import common.OrdersTimerTask;

import acc.db.arbdatabase.ArbBaseActivity;
import acc.db.arbdatabase.AppContext;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

import java.util.Timer;

public class PosOrder extends OrderScreen {

	public ListView ordersList;
	public OrdersAdapter ordersAdapter;
	public boolean syncOnStart = true;
	public int pendingCount = 0;
	public static final int defaultValue = 0;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {

			setContentView(R.layout.pos_order);
			setLayoutColorAndLang();

			// عنوان الشاشة
			TextView textTitle = (TextView) findViewById(R.id.textTitle);
			textTitle.setOnClickListener(new ArbBaseActivity.TitleClickListener());
			textTitle.setOnLongClickListener(new ArbBaseActivity.TitleLongClickListener());

			// إرجاع للخلف
			ImageView imageBack = (ImageView) findViewById(R.id.imageMenu);
			imageBack.setOnClickListener(new OrdersBackClickListener());

			// مزامنة الطلبات
			ImageView imageRefresh = (ImageView) findViewById(R.id.imageRefresh);
			imageRefresh.setOnClickListener(new OrdersRefreshClickListener());

			// قائمة الطلبات
			ordersList = (ListView) findViewById(R.id.listOrders);

			// إعداد شاشة عرض الطلبيات
			try {

				// عرض تفاصيل الطلبية
				listDetails = (ListView) findViewById(R.id.listDetails);
				listDetails.setAdapter(detailsAdapter);

				// زر إنهاء الطلب
				Button saveOrder = (Button) findViewById(R.id.butEndOrder);
				saveOrder.setOnClickListener(new OrderScreen.EndOrderClickListener());
				// إخفاء إجمالي الطلبية
				findViewById(R.id.layoutTotal).setVisibility(View.GONE);

			} catch (Exception ex) {
				ArbGlobal.addError("Acc298", ex);
			}

			loadOrders(true);

			if (syncOnStart) {
				// The Handler binds to the looper of the thread running onCreate, the UI thread,
				// which gives the timer task a way back to it; the Timer fires on its own thread.
				Handler handler = new Handler();
				new Timer().schedule(new OrdersTimerTask(this, handler), 1000L);
			}

			String title = getLang(R.string.orders_screen);

			// تبديل العنوان ليظهر اسم الجزء المحدد
			if (!BaseActivity.partGUID.equals("00000000-0000-0000-0000-000000000000"))
				title += " / " + AppContext.getDatabase().getValueStr("Parts", AppContext.getNameField(), "GUID = '" + BaseActivity.partGUID + "'", "");

			textTitle.setText(title);
		} catch (Exception ex) {
			ArbGlobal.addError("Acc1223", ex);
		}
	}

	@Override
	public final void finish() {
		// Cleared before finishing, so syncOnStart reads false once the screen is closing.
		syncOnStart = false;
		super.finish();
	}

	// ===============================
	// Click Events
	// ===============================
	public final class OrdersBackClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}

	public final class OrdersRefreshClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			loadOrders(true);
		}
	}

	// ===============================
	// Load & Sync
	// ===============================
	@Override
	public final void refreshOrders(final boolean showWait) {
		pendingCount = defaultValue;
		// loadOrders can open a dialog, so it is posted to the UI thread rather than run on the
		// caller's thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					loadOrders(showWait);
				} catch (Exception ex) {
					ArbGlobal.addError("Acc270", ex);
				}
			}
		});
	}

	/**
	 * قراءة الطلبات
	 */
	public final void loadOrders(boolean showWait) {
		pendingCount = defaultValue;
		if (showWait)
			showDialogWait(R.string.sync_please_wait);

		// Each call starts a new thread, so the database connection and adapter building never
		// block the UI thread.
		OrdersSyncThread thread = new OrdersSyncThread(this, showWait);
		thread.start();
	}

}
