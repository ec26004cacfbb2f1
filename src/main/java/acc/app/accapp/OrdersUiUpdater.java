/*
 * Runs on the UI thread after OrdersSyncThread has built the adapter. It attaches the adapter to
 * the orders list, then starts either a refresh task or a count task, and plays a notification
 * sound when the adapter's playSound flag is set.
 */
package acc.app.accapp;

import common.OrdersAdapter;
import common.OrdersCountTask;
import common.OrdersRefreshTask;

import android.media.MediaPlayer;

import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public final class OrdersUiUpdater implements Runnable {
	public final OrdersSyncThread thread;

	public OrdersUiUpdater(OrdersSyncThread thread) {
		this.thread = thread;
	}

	@Override
	public void run() {
		final OrdersSyncThread thread = this.thread;
		try {
			thread.orders.ordersList.setAdapter(thread.orders.ordersAdapter);

			if (thread.showWait) {
				OrdersAdapter adapter = thread.orders.ordersAdapter;
				OrdersRefreshTask task = new OrdersRefreshTask(adapter);
				// This runnable already runs on the UI thread, so runOnUiThread runs the task at
				// once instead of queueing it.
				adapter.activity.runOnUiThread(task);
			} else {
				OrdersAdapter adapter = thread.orders.ordersAdapter;
				// Without the wait dialog, the count task is started only when the adapter's count
				// is nonzero.
				if (adapter.count != 0) {
					OrdersCountTask task = new OrdersCountTask(adapter);
					adapter.activity.runOnUiThread(task);
				}
			}

			if (thread.orders.ordersAdapter.playSound) {
				MediaPlayer player = MediaPlayer.create(thread.orders, R.raw.sms);
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// A new player is created for each sound, so releasing it in the
						// completion callback frees it once playback ends.
						mp.release();
					}
				});
				player.start();
			}

		} catch (Exception ex) {
			ArbGlobal.addError("Acc270", ex);
		}
	}
}
