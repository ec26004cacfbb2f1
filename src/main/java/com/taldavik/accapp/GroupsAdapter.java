/*
 * Supplies the group boxes of the point-of-sale screen and, when a group is tapped, asks the
 * owning PosBase to reload the materials of that group. startSetting counts the visible groups to
 * size the grid. clickCell either reloads at once or shows a wait dialog and reloads on a worker
 * thread. execute must be called with the PosBase first, because reloadMats does nothing while
 * posBase is null.
 */
package com.taldavik.accapp;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.dalvevex.arbdatabase.ArbDbBoxAdapter;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbSQL;

public  class GroupsAdapter extends ArbDbBoxAdapter {
    @Override
    public ArbDbSQL getConnection() {
        return Global.conSync();
    }

    /**
     * Read once when the adapter is created, so a later change to Setting.groupCountPos does not
     * affect this instance.
     */
    public int groupCount = Setting.groupCountPos;
    public PosBase posBase;
    public  void execute(PosBase posBase, ArbDbStyleActivity act, Dialog dialog,
                         ArbDbSQL con,  String sql, boolean isShowCode, String field, String format, int rowID, boolean isShowImage) {
        this.posBase = posBase;
        super.execute(act, dialog, con, sql, isShowCode, field, format, rowID, isShowImage);
    }

    @Override
    public void startSetting() {
        super.startSetting();
        try {
            String where = " (IsView = 1) and (IsViewPos = 1) ";
            if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1) {
                where += " and (IsViewWaiters = 1) ";
            }
            // Only groups flagged both for view and for the POS are counted; in waiter mode
            // IsViewWaiters must also be set.
            int dbCount = Global.conSync().getCount("Groups", where);
            // The grid width is capped at groupCount: with 12 visible groups and a cap of 8 it
            // becomes 8, and with 5 groups it stays 5.
            columnCount = (dbCount > groupCount ? groupCount : dbCount);
            imageID = R.drawable.group;

        } catch (Exception ex) {
            Global.addError("Acc234", ex);
        }
    }
    private ProgressDialog dialogWait;

    @Override
    public void clickCell(final String guid) {
        super.clickCell(guid);
        try {
            // The reload runs directly on the calling thread when progress display is off or sync
            // startup is active. An exception in this check falls through to the threaded path
            // below.
            if (!Setting.isShowProcesses || Setting.isSyncStartup()) {
                reloadMats(guid);
                return;
            }
        } catch (Exception ex) {
            Global.addError("Acc235", ex);
        }

        if (Setting.isShowProcesses)
            dialogWait = ProgressDialog.show(act, "", Global.getLang(R.string.meg_get_please_wait), true);


        // thread for sleeping
        new Thread() {
            public void run() {
                try {
                    sleep(1);
                    reloadMats(guid);

                } catch (Exception e) {
                    Global.addError("Acc254", e);
                } finally {
                    if (Setting.isShowProcesses)
                        dialogWait.cancel();
                }
            }
        }.start();
    }

    public void reloadMats(String groupGUID) {
        if (posBase != null) {
            posBase.reloadMats(groupGUID);
        }
    }

    @Override
    public void setBox(int i) {
        super.setBox(i);
    }

    @Override
    public void setBoxLong(int i) {
        super.setBoxLong(i);
    }

    @Override
    public boolean isLoadImage() {
        return true;
    }



}
