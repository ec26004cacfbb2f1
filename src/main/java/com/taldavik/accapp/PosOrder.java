/*
 * Shows an orders screen whose list is filled by an OrderPartAdapter built on a background thread
 * and attached on the UI thread. onCreate wires the title, menu and refresh buttons, calls
 * startOrderDetails, does a first load with a wait dialog, then starts checkOrderTime.
 * checkOrderTime re-arms itself every second and runs a silent reload once indexRefresh passes
 * Setting.updateTime; every reload resets that counter. isHoldRefresh pauses the counting, and
 * isEnableOrder, cleared in finish, ends the loop. When the adapter reports a new order, a sound
 * plays.
 */
package com.taldavik.accapp;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbStyleActivity;

import java.util.Timer;
import java.util.TimerTask;

public class PosOrder extends OrderDetails {
    private ListView listOrders;
    private OrderPartAdapter adapter;
    /**
     * Declare this variable for quit from Thread if not enable order.
     */
    public boolean isEnableOrder = true;
    /**
     * If true not refresh orders.
     */
    public boolean isHoldRefresh = false;
    /**
     * Index of refresh to check wait time (updateTime).
     */
    private int indexRefresh = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.pos_order);

            Global.setLayoutLang(this, R.id.layout_main);
            // --------------- set title ---------------
            TextView v = (TextView) findViewById(R.id.textTitle);
            v.setText(getLang(R.string.orders_screen));
            // --------------- click_mes ---------------
            v.setOnClickListener(new ArbDbStyleActivity.clear_mes_click());
            // --------------- long_click_processor ---------------
            v.setOnLongClickListener(new ArbDbStyleActivity.processor_click());
            // --------------- menu ---------------
            ImageView i_menu = (ImageView) findViewById(R.id.imageMenu);
            i_menu.setOnClickListener(new menu_click());
            // --------------- refresh ---------------
            ImageView i_refresh = (ImageView) findViewById(R.id.imageRefresh);
            i_refresh.setOnClickListener(new refresh_click());
            // --------------- list of orders ---------------
            listOrders = (ListView) findViewById(R.id.listOrders);
            // --------------- set color ---------------
            Global.setColorLayout(PosOrder.this, R.id.layout_main, true);

            startOrderDetails();

            // The first load shows the wait dialog, which also makes the adapter use
            // reloadStartDetails rather than reloadHoldDetails.
            reloadDetails(true);

            // Start the periodic refresh of the orders
            checkOrderTime();
        } catch (Exception err) {
            Global.addError("Acc271", err);
        }
    }

    private void reloadDetails(final boolean isShow) {
        // Resetting here means the periodic timer waits a full Setting.updateTime ticks after any
        // reload, manual or automatic.
        indexRefresh = 0;

        if (isShow)
            showDialogWait(R.string.sync_please_wait);

        new Thread() {
            @Override
            public void run() {
                try {
                    // With no connection the thread returns without replacing the adapter; the
                    // finally block still closes the wait dialog.
                    if (!Global.isCheckConnect(PosOrder.this)) {
                        return;
                    }

                    adapter = new OrderPartAdapter(PosOrder.this);
                    // The adapter is built off the UI thread, but attaching and loading it touch
                    // the ListView, so that part is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listOrders.setAdapter(adapter);

                                // Load details
                                if (isShow)
                                    adapter.reloadStartDetails();
                                else
                                    adapter.reloadHoldDetails();

                                // if new order waiting, so sound sms
                                if (adapter.isNew) {
                                    // Each sound gets its own MediaPlayer, which is released in
                                    // its completion listener once playback ends.
                                    MediaPlayer player = MediaPlayer.create(PosOrder.this, R.raw.sms);
                                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            mp.release();
                                        }
                                    });
                                    player.start();
                                }
                            } catch (Exception err) {
                                Global.addError("Acc270", err);
                            }
                        }
                    });
                } catch (Exception err) {
                    Global.addError("Acc271", err);
                } finally {
                    // Runs on every exit path, including the early return for no connection, so a
                    // shown dialog is always closed.
                    if (isShow)
                        closeDialogWait();
                }
            }
        }.start();
    }

    @Override
    public void reloadDetails2(final boolean isShow) {
        // The counter is reset at once rather than when the posted runnable runs, so ticks in
        // between do not trigger a second reload.
        indexRefresh = 0;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    reloadDetails(isShow);
                } catch (Exception err) {
                    Global.addError("Acc270", err);
                }
            }
        });
    }

    private void checkOrderTime() {
        if (!isEnableOrder)
            return;

        // new Handler() binds to the calling thread's looper; the first call comes from onCreate
        // and later ones from this handler's own posts, so every tick runs on the UI thread.
        final Handler handler = new Handler();

        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            public void run() {
                // Each Timer serves a single tick and is cancelled inside its task, ending its
                // thread; the next tick creates a fresh Timer.
                timer.cancel();
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            if (isEnableOrder) {
                                if (!isHoldRefresh) {
                                    indexRefresh++;
                                    // Example: with Setting.updateTime = 30, the reload fires on
                                    // the 31st tick, about 31 seconds after the last reset.
                                    if (indexRefresh > Setting.updateTime) {
                                        reloadDetails2(false);
                                    }
                                }
                                // The timer is re-armed even while isHoldRefresh is true, so
                                // counting resumes as soon as the hold is lifted.
                                checkOrderTime();
                            }
                        } catch (Exception err) {
                            Global.addError("Acc270", err);
                        }
                    }
                });
            }
        };
        timer.schedule(timerTask, 1000);
    }

    @Override
    public void finish() {
        // Cleared before finishing so a pending tick neither reloads nor schedules another timer.
        isEnableOrder = false;
        super.finish();
    }

    private class refresh_click implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            reloadDetails(true);
        }
    }

    private class menu_click implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            finish();
        }
    }
}
