/*
 * Screen that lists balances per admin user in a ListView and shows the grand total in the title
 * bar. Loading runs on a background thread behind a progress dialog, then hands the finished
 * adapter to the UI thread. The refresh icon repeats the load.
 */
package com.taldavik.accapp;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbGlobal;

public class PosAdmin extends PosClient {
    private ArbDbClass.AdminUsers[] adminUsers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isCardOptions = false;

        setContentView(R.layout.pos_admin);

        startSetting();
        Global.setLayoutLang(this, R.id.layout_main);
        Global.setColorLayout(this, R.id.layout_main);

        reloadBalance();
    }

    @Override
    public void startSetting() {
        super.startSetting();
        try {
            TextView textTitle = (TextView) findViewById(R.id.textTitle);
            // The title shows the balance label until a load finishes and replaces it with the
            // total.
            textTitle.setText(Global.getLang(R.string.balance));

            ImageView imageRefresh = (ImageView) findViewById(R.id.imageRefresh);
            imageRefresh.setOnClickListener(new refresh_click());

            reloadBalance();
        } catch (Exception ex) {
            Global.addError("Acc052", ex);
        }
    }

    private void reloadBalance() {
        try {
            // The dialog is indeterminate and is cancelled in the finally block, so it closes
            // whether the fetch succeeds or throws.
            final ProgressDialog dialogWaite = ProgressDialog.show(this, "", ArbDbGlobal.getLang(R.string.loading_please_wait), true);

            final Thread threadRun = new Thread() {
                public void run() {
                    try {
                        Thread.sleep(1);

                        // The balances are fetched off the UI thread; only the adapter built from
                        // them is passed to the UI thread.
                        ArbDbClass.AdminUsers[] adminUsers = (new BalanceAll()).getBalanceAll();

                        final AdminAdapter adminAdapter = new AdminAdapter(PosAdmin.this, adminUsers);

                        // View updates have to run on the UI thread, so the list and title are set
                        // inside runOnUiThread.
                        PosAdmin.this.runOnUiThread(new Runnable() {
                            public void run() {

                                ListView listPos = (ListView) findViewById(R.id.listAdmin);

                                listPos.setAdapter(adminAdapter);

                                TextView textTitle = (TextView) findViewById(R.id.textTitle);

                                textTitle.setText(ArbDbFormat.price(adminAdapter.getTotalAll()));

                            }
                        });

                    } catch (Exception ex) {
                        Global.addError("Acc526", ex);
                    }finally {
                        dialogWaite.cancel();
                    }
                }
            };
            threadRun.start();

        } catch (Exception ex) {
            Global.addError("Acc621", ex);
        }

    }

    public class refresh_click implements View.OnClickListener {
        public void onClick(View v) {
            reloadBalance();
        }
    }



}
