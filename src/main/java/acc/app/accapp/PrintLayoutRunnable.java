/*
 * Applies on the UI thread the print-related visibility that PosMenu.PrintLayoutThread decided,
 * using that thread's menu to reach the views and bill options.
 */
package acc.app.accapp;

import android.view.View;
import android.widget.LinearLayout;

import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public final class PrintLayoutRunnable implements Runnable {

    public final PosMenu.PrintLayoutThread thread;
    public final boolean showTitle, showWaiter;

    public PrintLayoutRunnable(PosMenu.PrintLayoutThread t, boolean mt, boolean mw){
        thread = t;
        showTitle = mt;
        showWaiter = mw;
    }

    @Override
    public final void run() {
        boolean showTitle = this.showTitle;
        try {
            // The waiter print and open-drawer controls are shown only when both flags are true.
            if (showTitle && showWaiter) {
                thread.menu.
                        findViewById(R.id.layoutPrintWaiter).setVisibility(View.VISIBLE);
                thread.menu.
                        findViewById(R.id.layoutOpenDrawer).setVisibility(View.VISIBLE);
            }
            // A true showTitle shows and wires the title control unless hidePrintTitle is set, in
            // which case its visibility is left as it was. A false showTitle hides the control.
            if (showTitle) {
                if (!thread.menu.billOptions.hidePrintTitle) {
                    LinearLayout printTitle = (LinearLayout) thread.menu.
                            findViewById(R.id.layoutPrintTitle);
                    printTitle.setVisibility(View.VISIBLE);
                    printTitle.setOnClickListener(thread.menu.new PrintTitleClickListener());
                    ArbGlobal.addMes("layoutPrintTitle");
                }
            } else {
                thread.menu.
                        findViewById(R.id.layoutPrintTitle).setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc693", ex);
        }
    }
}
