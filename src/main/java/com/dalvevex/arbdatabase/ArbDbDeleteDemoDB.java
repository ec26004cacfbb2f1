/*
 * Shows a confirmation dialog as soon as the object is built. The positive button turns off the
 * demo-database setting. It then checks for one fixed Materials row, and if that row exists it
 * deletes rows from many tables, keeping a few fixed Customers and Hosts records, and finally logs
 * out. The neutral button only closes the dialog. Exceptions in both the dialog setup and the
 * deletion are swallowed, so a failure leaves only the log messages already written.
 */
package com.dalvevex.arbdatabase;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class ArbDbDeleteDemoDB {

    /**
     * All work happens in the constructor, and the caller gets no result back about which button
     * was pressed.
     */
    public ArbDbDeleteDemoDB(final ArbDbStyleActivity activity)
    {
        try{
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setMessage(ArbDbGlobal.getLang(R.string.meg_use_demo_database));
            // Non-cancelable, so the back key or a touch outside cannot dismiss the dialog and the
            // user must choose one of the two buttons.
            alert.setCancelable(false);
            alert.setPositiveButton(ArbDbGlobal.getLang(R.string.acc_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    deleteDemoDB(activity);
                }
            });

            // Empty listener: the dialog closes with nothing deleted and the demo setting left
            // unchanged.
            alert.setNeutralButton(ArbDbGlobal.getLang(R.string.acc_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            alert.create().show();
        }catch (Exception ignored){

        }
    }

    /**
     * Each statement runs on its own. If one throws, the rows already deleted stay deleted, the
     * remaining statements are skipped and logout is not reached.
     */
    private void deleteDemoDB(ArbDbStyleActivity activity)
    {
        try{

            ArbDbGlobal.addMes("deleteDemoDB:Start");
            // The setting is cleared before the existence check, so it is turned off even when the
            // check finds no row and nothing is deleted.
            ArbDbSetting.setDemoDB(false);
            if (ArbDbGlobal.con().getCount("Materials", "GUID = 'B7B163A7-C2B3-4644-881C-A257E2FB8DC4'") > 0) {
                ArbDbGlobal.addMes("deleteDemoDB:Ok");

                // Accounts must go before Customers because the subquery reads AccountGUID from
                // Customers. Reversing the two lines would make the subquery empty and leave those
                // accounts behind.
                ArbDbGlobal.con().execute("delete from Accounts where GUID in ( select AccountGUID from Customers where GUID <> 'E7F21F09-86BA-4784-BE31-7E13BB6A9492' )");
                ArbDbGlobal.con().execute("delete from Customers where GUID <> 'E7F21F09-86BA-4784-BE31-7E13BB6A9492'");

                // Materials in the five groups are removed before the group rows themselves on the
                // following lines.
                ArbDbGlobal.con().execute("delete from Materials where GroupGUID = 'F26CA28A-7B3D-4D95-86B4-858FB903B692'");
                ArbDbGlobal.con().execute("delete from Materials where GroupGUID = '2456B9CA-B5CF-4787-BB41-4673B6652E78'");
                ArbDbGlobal.con().execute("delete from Materials where GroupGUID = '0AFAB7A5-BDAC-42E4-AD38-DBED3A71D283'");
                ArbDbGlobal.con().execute("delete from Materials where GroupGUID = '9FAEAFD2-6325-4BF5-81E7-D89F633C3428'");
                ArbDbGlobal.con().execute("delete from Materials where GroupGUID = 'BECAD942-6795-40B1-A1FD-D5DE549BCC44'");

                ArbDbGlobal.con().execute("delete from Groups where GUID = 'F26CA28A-7B3D-4D95-86B4-858FB903B692'");
                ArbDbGlobal.con().execute("delete from Groups where GUID = '2456B9CA-B5CF-4787-BB41-4673B6652E78'");
                ArbDbGlobal.con().execute("delete from Groups where GUID = '0AFAB7A5-BDAC-42E4-AD38-DBED3A71D283'");
                ArbDbGlobal.con().execute("delete from Groups where GUID = '9FAEAFD2-6325-4BF5-81E7-D89F633C3428'");
                ArbDbGlobal.con().execute("delete from Groups where GUID = 'BECAD942-6795-40B1-A1FD-D5DE549BCC44'");

                // Every Hosts row except one fixed GUID is removed.
                ArbDbGlobal.con().execute("delete from Hosts where GUID <> '935FE445-F40F-4246-96A5-703A24198D81'");

                // Notes, Parts, Tables and Pos are emptied with no filter.
                ArbDbGlobal.con().execute("delete from Notes");

                ArbDbGlobal.con().execute("delete from Parts");
                ArbDbGlobal.con().execute("delete from Tables");
                ArbDbGlobal.con().execute("delete from Pos");

                ArbDbGlobal.con().execute("delete from PosItems");
                // EntryBondsItems and BillItems are cleared before their EntryBonds and Bills
                // header tables.
                ArbDbGlobal.con().execute("delete from EntryBondsItems");
                ArbDbGlobal.con().execute("delete from EntryBonds");
                ArbDbGlobal.con().execute("delete from BillItems");
                ArbDbGlobal.con().execute("delete from Bills");
                ArbDbGlobal.con().execute("delete from Bonds");

                // Logout runs only after every delete has succeeded.
                ArbDbGlobal.activity.logout();

            }
        }catch (Exception ignored){

        }
    }

}
