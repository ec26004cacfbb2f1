/*
 * Turns the touch POS screen into a restricted waiter screen by hiding controls and blocking
 * access. onCreate hides a fixed set of layouts and sets kitchen and table use by
 * AppConfig.appType, calling applyWaiterMode for type 6 and for type 3 without full access.
 * onSelectionChanged reapplies those restrictions for type 3. loadHostSettings copies the current
 * host's row from Hosts into posState and BaseActivity statics, shows or hides the print, paid,
 * delete and bill-type controls to match, and closes the wait dialog at the end.
 */
package acc.app.accapp;

import core.AppConfig;

import acc.db.arbdatabase.AccessMode;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class PosWaiter extends PosTouchBase
{
    //---------------------------------------------------------------------------------------------------
    public final void applyWaiterMode()
    {
        try
        {
            // All four access modes are blocked and editing is switched off before the panels are
            // hidden. An exception is logged, and whatever was set before it stays in effect.
            canEdit= false;
            addAccess = AccessMode.Block;
            editAccess = AccessMode.Block;
            deleteAccess = AccessMode.Block;
            notesAccess = AccessMode.Block;
            findViewById(R.id.layoutDetailsNotes).setVisibility(View.GONE);
            findViewById(R.id.layoutTotalPos).setVisibility(View.GONE);
            findViewById(R.id.layoutRightPos).setVisibility(View.GONE);
            findViewById(R.id.layoutNew).setVisibility(View.GONE);
            customersEdit.setReadOnly();
            accountEdit.setReadOnly();
        }
        catch (Exception e)
        {
            ArbGlobal.addError("Acc1037",e);
        }
    }
    //---------------------------------------------------------------------------------------------------
    @Override
    public final void loadHostSettings()
    {
        try
        {
            ArbDbCursor dc = null;
            try
            {
                boolean IsPrint = false;
                boolean IsClose = false;
                boolean IsPayment = false;
                try
                {
                    // The host is looked up by AppContext.hostGuid. When no row exists, the three
                    // flags stay false, so the print title is hidden and the posState and
                    // BaseActivity values read from the row keep their previous values.
                    String s1 = "select * from Hosts where GUID = '"+ AppContext.hostGuid +"'";
                    dc = AppContext.getDb().rawQuery(s1);
                    dc.moveToFirst();
                    if (!dc.isAfterLast())
                    {
                        IsPrint = dc.getBool("IsPrint");
                        IsClose = dc.getBool("IsClose");
                        IsPayment = dc.getBool("IsPayment");
                        // canCancelOrder can only be turned off here, because it is overwritten
                        // only when it is already true.
                        if (posState.canCancelOrder)
                        {
                            posState.canCancelOrder = dc.getBool("IsCancelOrder");
                        }
                        BaseActivity.allowEdit = dc.getBool("IsEdit");
                        posState.canChangePrice = dc.getBool("IsChangePrice");
                        // A delivery host is locked to bill type index 3 and doesn't use tables.
                        isLocked = dc.getBool("IsDelivery");
                        if (isLocked)
                        {
                            posState.useTables = false;
                            posState.billTypeIndex = 3;
                        }
                        // A host without the close right clears isCloseBill only when closing is
                        // required, and it always turns off isPaidEnabled.
                        if ((!IsClose) && (BaseActivity.isCloseBill))
                        {
                            if (BaseActivity.isCloseRequired)
                            {
                                BaseActivity.isCloseBill = false;
                            }
                        }
                        if ((!IsClose) && (BaseActivity.isPaidEnabled))
                        {
                            BaseActivity.isPaidEnabled = false;
                        }
                    }
                }
                finally
                {
                    if (dc != null)
                    {
                        dc.close();
                    }
                }
                // These checks run after the host row is applied, so they see the final values,
                // including statics set elsewhere.
                if (!posState.canCancelOrder)
                {
                    findViewById(R.id.layoutPosDelete).setVisibility(View.GONE);
                }
                if (!BaseActivity.isPaidEnabled)
                {
                    findViewById(R.id.layoutPosPaid).setVisibility(View.GONE);
                }
                // SET LAY OPEN DRAWER TO HIDE
                findViewById(R.id.layoutOpenDrawer).setVisibility(View.GONE);

                // IsPrint shows the waiter print button only when IsClose is also set, and shows
                // the print title only when the setting allows it. It also hides the bill type
                // layout. IsPayment then shows layoutViewBill02 and sets useSimpleBillPages.
                if (IsPrint)
                {
                    if (IsClose)
                    {
                        findViewById(R.id.layoutPrintWaiter).setVisibility(View.VISIBLE);
                    }
                    if (AppSettings.showPrintTitle())
                    {
                        LinearLayout printTitle =  findViewById(R.id.layoutPrintTitle);
                        printTitle.setVisibility(View.VISIBLE);
                        printTitle.setOnClickListener(new PrintTitleClick());
                    }
                    findViewById(R.id.layoutTypeBill).setVisibility(View.GONE);
                    if (IsPayment)
                    {
                        findViewById(R.id.layoutViewBill02).setVisibility(View.VISIBLE);
                    }
                    useSimpleBillPages = IsPayment;
                }
                else
                {
                    findViewById(R.id.layoutPrintTitle).setVisibility(View.GONE);
                }
                // The spinner is synced last, so a delivery host's index 3 is the one selected.
                if (typeBillSpinner != null)
                {
                    typeBillSpinner.setSelection(posState.billTypeIndex);
                }
            }
            catch (Exception e)
            {
                ArbGlobal.addError("Acc1156",e);
            }
        }
        finally
        {
            // The wait dialog is closed whether or not the host settings were read.
            closeDialogWait(null);
        }
    }
    //---------------------------------------------------------------------------------------------------
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try
        {
            // layoutViewBill05 stays only for appType 3. layoutViewBill02 is hidden here, but
            // loadHostSettings can show it again for a host with IsPayment.
            if (AppConfig.appType != 3)
            {
                findViewById(R.id.layoutViewBill05).setVisibility(View.GONE);
            }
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
            findViewById(R.id.layoutNet).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutFirstPaymentBank).setVisibility(View.GONE);
            findViewById(R.id.layoutBillTotal).setVisibility(View.GONE);
            findViewById(R.id.layoutSave).setVisibility(View.GONE);
            findViewById(R.id.layoutPrint).setVisibility(View.GONE);

            // Print orders is shown if either order printing or kitchen printing is not blocked.
            if ((getPrintOrderAccess() != AccessMode.Block) || (getPrintKitchenAccess() != AccessMode.Block))
            {
                findViewById(R.id.layoutPrintOrders).setVisibility(View.VISIBLE);
            }

            // Type 2 uses both kitchen and tables. Type 3 uses neither and gets waiter
            // restrictions unless it has full access, while type 6 always gets them.
            if (AppConfig.appType == 2)
            {
                posState.useKitchen = true;
                posState.useTables = true;
            }
            if (AppConfig.appType == 3)
            {
                posState.useKitchen = false;
                posState.useTables = false;
                if (!AppContext.fullAccess)
                {
                    applyWaiterMode();
                }
            }
            if (AppConfig.appType == 6)
            {
                applyWaiterMode();
            }

            LinearLayout totalTaxLayout = findViewById(R.id.layout_total_tax);
            // A zero width with weight 1 makes the total tax layout take its share of the row by
            // weight.
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            parms.weight = 1;
            totalTaxLayout.setLayoutParams(parms);

        }
        catch (Exception e)
        {
            ArbGlobal.addError("Acc1038",e);
        }
    }
    //---------------------------------------------------------------------------------------------------
    @Override
    public final void onSelectionChanged(int position, String guid)
    {
        super.onSelectionChanged(position, guid);
        // For type 3 without full access, the restrictions are applied again after the base
        // handler, except when the selected GUID is the all-zero one.
        if ((AppConfig.appType == 3) && (!AppContext.fullAccess) && (!guid.equals("00000000-0000-0000-0000-000000000000")))
        {
            applyWaiterMode();
        }
    }
    //---------------------------------------------------------------------------------------------------
}
