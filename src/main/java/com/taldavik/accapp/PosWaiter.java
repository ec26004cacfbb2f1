/*
 * Sets up a touch POS bill screen for waiter and delivery devices: onCreate hides most bill
 * controls, sets table rules by app mode, and may lock the screen, then calls startSettingWaiter.
 * That method reads the current host's row from the Hosts table on a background thread. It writes
 * the edit and delivery flags into shared state there, and posts the print, close and payment
 * visibility changes back to the UI thread. getRecordMaster re-applies the Delivery-mode lock
 * after each master record the base class loads, so the lock state can change as records load.
 */
package com.taldavik.accapp;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class PosWaiter extends PosTouchBase {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // layoutViewBill05 stays visible only in Delivery mode; every other mode hides it
            // here.
            if (TypeApp.modeApp != ArbDbTypeApp.ModeApp.Delivery)
                findViewById(R.id.layoutViewBill05).setVisibility(View.GONE);
            findViewById(R.id.layoutViewBill03).setVisibility(View.GONE);
            findViewById(R.id.layoutViewBill02).setVisibility(View.GONE);
            findViewById(R.id.layoutViewBill01).setVisibility(View.GONE);
            findViewById(R.id.layoutPosGift).setVisibility(View.GONE);
            findViewById(R.id.layoutOpenDrawer).setVisibility(View.GONE);
            findViewById(R.id.layoutDelivery).setVisibility(View.GONE);
            findViewById(R.id.layoutGrid).setVisibility(View.GONE);
            findViewById(R.id.layoutNumber).setVisibility(View.GONE);
            findViewById(R.id.layoutNext).setVisibility(View.GONE);
            findViewById(R.id.layoutLast).setVisibility(View.GONE);
            findViewById(R.id.layoutPrior).setVisibility(View.GONE);
            findViewById(R.id.layoutFirst).setVisibility(View.GONE);
            findViewById(R.id.layoutTax).setVisibility(View.GONE);
            findViewById(R.id.layoutDiscount).setVisibility(View.GONE);
            findViewById(R.id.layoutExtra).setVisibility(View.GONE);
            // Net is the only total row this screen forces visible; tax, discount, extra and bill
            // total are all hidden.
            findViewById(R.id.layoutNet).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutFirstPaymentBank).setVisibility(View.GONE);
            findViewById(R.id.layoutBillTotal).setVisibility(View.GONE);
            findViewById(R.id.layoutSave).setVisibility(View.GONE);
            findViewById(R.id.layoutPrint).setVisibility(View.GONE);
            // Print-orders is shown unless both the add and the modify powers are Block; for
            // example, add Block with modify not Block still shows it.
            if (!(PowerAdd()== ArbDbClass.TypeFieldUser.Block&&PowerModified()==ArbDbClass.TypeFieldUser.Block))
                findViewById(R.id.layoutPrintOrders).setVisibility(View.VISIBLE);

            // Waiter1 forces a mandatory table, and Delivery clears both flags; any other mode
            // keeps whatever posPatterns already holds.
            if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1) {
                posPatterns.isTableUsed = true;
                posPatterns.isMandatoryTable = true;
            }
            if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery) {
                posPatterns.isTableUsed = false;
                posPatterns.isMandatoryTable = false;
                if (!Global.isViewPosHost)
                    setReadOnly();
            }
            // Runs after the mode defaults above, so a host row with IsDelivery set can still
            // clear isMandatoryTable and replace defTypeBill.
            startSettingWaiter();

            LinearLayout layout = (LinearLayout) findViewById(R.id.layout_total_tax);
            // Zero width with weight 1 makes layout_total_tax share horizontal space with its
            // siblings by weight instead of its own measured width.
            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT);
            param1.weight = 1;
            layout.setLayoutParams(param1);
        } catch (Exception e) {
            Global.addError("Acc1038", e);
        }

    }

    /**
     * Left empty, so calls to this method on this screen do nothing.
     */
    public void setInfoNumber() throws Exception {

    }

    /**
     * Left empty, so calls to this method on this screen do nothing.
     */
    public void stateButton() {

    }

    public void getRecordMaster(String guid, boolean isReset) {
        // The base load runs first, so the lock below is applied on top of whatever that load
        // displayed.
        super.getRecordMaster(guid, isReset);

        // In Delivery mode, loading any master record other than that fixed GUID locks the screen,
        // unless this device views as the host, as in onCreate. Loading that GUID leaves the
        // current state unchanged.
        if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery) {
            // guid must be non-null on this path, since equals is called on it.
            if (!Global.isViewPosHost && !guid.equals("00000000-0000-0000-0000-000000000000"))
                setReadOnly();
        }
    }

    /**
     * Locks the bill: clears isNew, blocks all powers, hides notes, totals, the right panel and
     * the New button, and makes the customer and notes editors read-only; errors are logged, not
     * thrown.
     */
    private void setReadOnly() {
        try {
            isNew = false;

            openPowerAllBlock();
            findViewById(R.id.layoutDetailsNotes).setVisibility(View.GONE);
            findViewById(R.id.layoutTotalPos).setVisibility(View.GONE);
            findViewById(R.id.layoutRightPos).setVisibility(View.GONE);
            findViewById(R.id.layoutNew).setVisibility(View.GONE);
            editCustomers.setReadOnly();
            editNotes.setReadOnly();
        } catch (Exception e) {
            Global.addError("Acc1037", e);
        }
    }

    // Loads this host's waiter permissions and applies them to the screen.
    public void startSettingWaiter() {

        // The database read runs on a plain thread, and every view change is posted back through
        // runOnUiThread.
        new Thread() {
            public void run() {
                ArbDbCursor cursor = null;
                try {
                    // These stay false when no Hosts row matches, so the print-waiter, drawer and
                    // payment controls stay hidden.
                    boolean isWaiterPrint = false;
                    boolean isWaiterClose = false;
                    boolean isWaiterPayment = false;
                    try {
                        // Only the first returned row is read; any further rows for the same GUID
                        // are ignored.
                        String sql = "select IsPrint, IsClose, IsEdit, IsDelivery, IsPayment from Hosts where GUID = '" +
                                Global.hostGUID + "'";
                        cursor = Global.conSync().rawQuery(sql);
                        cursor.moveToFirst();
                        if (!cursor.isAfterLast()) {
                            isWaiterPrint = cursor.getBool("IsPrint");
                            isWaiterClose = cursor.getBool("IsClose");
                            isWaiterPayment = cursor.getBool("IsPayment");
                            // IsEdit and IsDelivery are written to shared fields directly from
                            // this background thread, before the UI runnable is posted.
                            Setting.isAllowModifyAfterPrinting=cursor.getBool("IsEdit");
                            isDeliveryMain = cursor.getBool("IsDelivery");
                            if (isDeliveryMain) {
                                posPatterns.isMandatoryTable = false;
                                // A delivery host gets bill type 3, which the spinner selects
                                // below.
                                posPatterns.defTypeBill = 3;
                            }
                        }
                    } finally {

                        // The cursor is closed even when a getBool call throws.
                        if (cursor != null)
                            cursor.close();
                    }

                    // Copied into final locals so the anonymous Runnable can capture them.
                    final boolean f_isWaiterPrint = isWaiterPrint;
                    final boolean f_isWaiterClose = isWaiterClose;
                    final boolean f_isWaiterPayment = isWaiterPayment;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // Example: print true, close false, payment true hides
                                // layoutTypeBill and shows layoutViewBill02, but leaves the
                                // print-waiter and drawer buttons hidden.
                                if (f_isWaiterPrint) {
                                    if (f_isWaiterClose) {
                                        findViewById(R.id.layoutPrintWaiter).setVisibility(View.VISIBLE);
                                        if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Waiter1)
                                            findViewById(R.id.layoutOpenDrawer).setVisibility(View.VISIBLE);
                                    }
                                    if (Setting.isActiveModifiedBill()) {
                                        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutPrintTitle);
                                        layout.setVisibility(View.VISIBLE);
                                        layout.setOnClickListener(new print_title_click());
                                    }
                                    findViewById(R.id.layoutTypeBill).setVisibility(View.GONE);
                                    if (f_isWaiterPayment)
                                        findViewById(R.id.layoutViewBill02).setVisibility(View.VISIBLE);
                                    isWaiterPaymentMain = f_isWaiterPayment;
                                } else
                                    findViewById(R.id.layoutPrintTitle).setVisibility(View.GONE);
                                // Runs in both branches, so the spinner always shows defTypeBill,
                                // including any value set by IsDelivery.
                                spinnerTypeBill.setSelection(posPatterns.defTypeBill);
                            } catch (Exception e) {
                                Global.addError("Acc711", e);
                            }
                        }
                    });
                } catch (Exception e) {
                    Global.addError("Acc712", e);
                } finally {
                    // The wait dialog is closed even when the query fails. This call runs on the
                    // background thread and may execute before the posted UI runnable.
                    closeDialogWait(null);
                }

            }
        }.start();
    }

}
