/*
 * Tracks whether the user has edited a screen, and asks before closing it. setChangeLayout walks a
 * view tree from a LinearLayout root and hooks each ArbDbEditBut text change and each CheckBox or
 * RadioButton click it reaches so that it sets isChangeCard. startChangeCard then clears the flag
 * at once and again half a second later. finish and the back key go through checkChangesSave,
 * which either quits at once or shows a save/cancel/no prompt; quitting may reload the balance
 * before the real finish. dialogWait holds the one progress dialog that showDialogWait opens and
 * closeDialogWait dismisses, both on the UI thread.
 */
package com.dalvevex.arbdatabase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.dalvevex.arbstandard.ArbGlobal;

public class ArbDbChangeActivity extends ArbDbStyleActivity {
    /**
     * One progress dialog shared by showDialogWait and closeDialogWait; a new show dismisses the
     * one still showing before replacing it.
     */
    public ProgressDialog dialogWait;
    /**
     * Raised by any hooked view; checkChangesSave and onBackPressed read it to decide whether to
     * prompt before closing.
     */
    public boolean isChangeCard = false;
    /**
     * When false, setChangeCard ignores every write, including the resets from startChangeCard;
     * only setChangeCard0 still changes isChangeCard.
     */
    public boolean isActiveChangeCard = true;
    /**
     * Read only when quitting: when true, quitFinish asks ArbDbGlobal.activity to reload its
     * balance before finishing.
     */
    public boolean isReloadBalance = false;
    /**
     * Copied from the setting when this object is built, so a later change to the setting does not
     * reach this instance unless the field is reassigned.
     */
    public boolean isShowProcesses = ArbDbSetting.isShowProcesses;

    /**
     * Clears the flag now and schedules a second clear. The delay thread is always started from
     * the UI thread; a caller on a worker thread posts the start there first.
     */
    public void startChangeCard() {
        try {
            setChangeCard(false);
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startChangeCardThread();
                    }
                });
            } else {
                startChangeCardThread();
            }
        } catch (Exception e) {
            ArbDbGlobal.addError("DB038", e);
        }
    }

    private void startChangeCardThread() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                // The pause lets listeners fired by values set right after wiring, such as a
                // record loaded into the fields, raise the flag before it is cleared again. A real
                // edit within these 500 ms is also forgotten, and a load that ends later leaves
                // the flag set.
                ArbGlobal.sleepThread(500L);
                setChangeCard(false);
            }
        };
        thread.start();
    }

    public boolean getChangeCard() {
        return isChangeCard;
    }

    public void setChangeCard(boolean value) {
        if (isActiveChangeCard) {
            setChangeCard0(value);
        }
    }

    public void setChangeCard0(boolean value) {
        isChangeCard = value;
    }

    /**
     * Only LinearLayout children of a scroll view are followed; any other direct child is skipped.
     */
    private void setChangeLayout(ScrollView layout) {
        try {
            int size = layout.getChildCount();
            View v;
            for (int i = 0; i < size; i++) {
                v = layout.getChildAt(i);
                if (v instanceof LinearLayout) {
                    setChangeLayout((LinearLayout) v);
                }
            }
        } catch (Exception e) {
            ArbDbGlobal.addError("DB038", e);
        }
    }

    /**
     * Only FrameLayout children of a tab strip are walked.
     */
    private void setChangeLayout(TabWidget layout) {
        try {
            int size = layout.getChildCount();
            View v;
            for (int i = 0; i < size; i++) {
                v = layout.getChildAt(i);
                if (v instanceof FrameLayout) {
                    setChangeLayout((FrameLayout) v);
                }
            }
        } catch (Exception e) {
            ArbDbGlobal.addError("DB039", e);
        }
    }

    private void setChangeLayout(FrameLayout layout) {
        try {
            int size = layout.getChildCount();
            View v;
            for (int i = 0; i < size; i++) {
                v = layout.getChildAt(i);
                if (v instanceof LinearLayout) {
                    setChangeLayout((LinearLayout) v);
                }
            }
        } catch (Exception e) {
            ArbDbGlobal.addError("DB040", e);
        }
    }

    /**
     * The strip inside a tab host goes to setElement instead of the TabWidget walker; only its
     * FrameLayout children are walked here.
     */
    private void setChangeLayout(TabHost layout) {
        try {
            int size = layout.getChildCount();
            View v;
            for (int i = 0; i < size; i++) {
                v = layout.getChildAt(i);
                if (v instanceof TabWidget) {
                    setElement((TabWidget) v);
                } else if (v instanceof FrameLayout) {
                    setChangeLayout((FrameLayout) v);
                }
            }
        } catch (Exception e) {
            ArbDbGlobal.addError("DB041", e);
        }
    }

    /**
     * The order of the instanceof tests matters because TabHost is a FrameLayout and TabWidget is
     * a LinearLayout, so each subclass is tested before its parent. A view that matches a
     * container test is recursed into and never hooked as an input.
     */
    private void setChangeLayout(LinearLayout layout) {
        try {
            int size = layout.getChildCount();
            View v;
            for (int i = 0; i < size; i++) {
                v = layout.getChildAt(i);
                if (v instanceof TabHost) {
                    setChangeLayout((TabHost) v);
                } else if (v instanceof FrameLayout) {
                    setChangeLayout((FrameLayout) v);
                } else if (v instanceof TabWidget) {
                    setChangeLayout((TabWidget) v);
                } else if (v instanceof ScrollView) {
                    setChangeLayout((ScrollView) v);
                } else if (v instanceof LinearLayout) {
                    setChangeLayout((LinearLayout) v);
                } else if (v instanceof ArbDbEditBut) {
                    try {
                        ArbDbEditBut editItem = (ArbDbEditBut) v;
                        // Watchers accumulate, so wiring the same layout twice adds a second
                        // watcher that sets the same flag. Any text change, typed or set in code,
                        // marks the screen changed.
                        editItem.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void afterTextChanged(Editable s) {
                                setChangeCard(true);
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                setChangeCard(true);
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                setChangeCard(true);
                            }
                        });
                    } catch (Exception e) {
                        ArbDbGlobal.addError("DB021", e);
                    }
                } else if (v instanceof CheckBox) {
                    try {
                        CheckBox check = (CheckBox) v;
                        // setOnClickListener keeps a single listener, so a click handler set on
                        // the box before wiring is replaced, and one set afterwards replaces this
                        // one.
                        check.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setChangeCard(true);
                            }
                        });
                    } catch (Exception e) {
                        // ignored
                    }
                } else if (v instanceof RadioButton) {
                    try {
                        RadioButton check = (RadioButton) v;
                        check.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                setChangeCard(true);
                            }
                        });
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }
        } catch (Exception e) {
            ArbDbGlobal.addError("DB020", e);
        }
    }

    /**
     * The root must be a LinearLayout. Any other type fails the cast, is logged as DB043, and
     * startChangeCard is skipped. An unknown id gives null, which the walker logs as DB020, and
     * startChangeCard still runs. Listeners always update this instance's flag, even when activity
     * is another one.
     */
    public void setChangeLayout(ArbDbChangeActivity activity, int layoutId) {
        try {
            LinearLayout layout = (LinearLayout) activity.findViewById(layoutId);
            setChangeLayout(layout);
            startChangeCard();
        } catch (Exception e) {
            ArbDbGlobal.addError("DB043", e);
        }
    }

    public void setChangeLayout(Dialog dialog, int layoutId) {
        try {
            LinearLayout layout = (LinearLayout) dialog.findViewById(layoutId);
            setChangeLayout(layout);
            startChangeCard();
        } catch (Exception e) {
            ArbDbGlobal.addError("DB044", e);
        }
    }

    @Override
    public boolean quit() {
        quitFinish();
        return true;
    }

    @Override
    public void quitFinish() {
        try {
            // If ArbDbGlobal.activity fails here, the error is logged as DB202 and super.finish is
            // skipped, so the screen stays open.
            if (isReloadBalance) ArbDbGlobal.activity.reloadBalance("quit");
            // Calls the parent finish directly; calling finish here would re-enter
            // checkChangesSave.
            super.finish();
        } catch (Exception e) {
            ArbDbGlobal.addError("DB202", e);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            if (!isChangeCard) {
                super.onBackPressed();
            } else finish();
        } catch (Exception e) {
            ArbDbGlobal.addError("DB202", e);
        }
    }

    public void showDialogWait(int messageId) {
        showDialogWait(null, messageId);
    }

    public void showDialogWait(final View activeButton, final int messageId) {
        showDialogWait(activeButton, messageId, false);
    }

    public void showDialogWait(final View activeButton, final int messageId, final boolean force) {
        try {
            // Worked out once on the calling thread. force shows the dialog even when process
            // display is off.
            final boolean isShowProgress = isShowProcesses || force;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (activeButton != null) activeButton.setEnabled(false);
                    } catch (Exception e) {
                        ArbDbGlobal.addError("DB202", e);
                    }

                    try {
                        // Dismissing first keeps only one dialog reachable through dialogWait;
                        // without it the old one would stay on screen with no reference.
                        if (isShowProgress && dialogWait != null && dialogWait.isShowing()) {
                            dialogWait.dismiss();
                        }
                        if (isShowProgress)
                            dialogWait = ProgressDialog.show(ArbDbChangeActivity.this, "", ArbDbGlobal.getLang(messageId), true);
                    } catch (Exception e) {
                        ArbDbGlobal.addError("DB202", e);
                    }
                }
            });
        } catch (Exception e) {
            ArbDbGlobal.addError("DB202", e);
        }
    }

    public void closeDialogWait() {
        closeDialogWait(null);
    }

    public void closeDialogWait(final View activeButton) {
        closeDialogWait(activeButton, false);
    }

    public void closeDialogWait(final View activeButton, boolean force) {
        // The dialog is dismissed only when isShowProcesses or force is set. For example, with
        // isShowProcesses false, a dialog opened with force needs force here too.
        final boolean isShowProgress = isShowProcesses || force;
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The button is re-enabled whether or not a dialog is dismissed.
                        if (activeButton != null) activeButton.setEnabled(true);
                    } catch (Exception e) {
                        ArbDbGlobal.addError("DB031", e);
                    }

                    try {
                        if (isShowProgress && dialogWait != null && dialogWait.isShowing()) {
                            dialogWait.dismiss();
                        }
                    } catch (Exception e) {
                        ArbDbGlobal.addError("DB150", e);
                    }
                }
            });
        } catch (Exception e) {
            ArbDbGlobal.addError("DB218", e);
        }
    }

    @Override
    public void finish() {
        // Every finish call on this class leads to the save check; quitFinish is the only path in
        // this class to the real finish.
        checkChangesSave();
    }

    public void checkChangesSave() {
        try {
            if (!isChangeCard) {
                quit();
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ArbDbChangeActivity.this);
                alertDialogBuilder.setMessage(ArbDbGlobal.getLang(R.string.meg_want_save_changes));
                // Not cancelable, so back or an outside touch cannot dismiss the prompt; one of
                // the three buttons must be chosen.
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton(ArbDbGlobal.getLang(R.string.acc_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Choosing OK does not finish the activity; it only calls saveChange.
                        saveChange();
                    }
                });
                alertDialogBuilder.setNeutralButton(ArbDbGlobal.getLang(R.string.acc_cancel), new DialogInterface.OnClickListener() {
                    // Cancel closes only the prompt and leaves the activity and its flag
                    // unchanged.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Do nothing
                    }
                });
                alertDialogBuilder.setNegativeButton(ArbDbGlobal.getLang(R.string.acc_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // No quits without saving, dropping the edits.
                        quit();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        } catch (Exception e) {
            ArbDbGlobal.addError("DB432", e);
        }
    }

    /**
     * The body is empty in this class, so OK in the prompt saves nothing and the activity stays
     * open.
     */
    public void saveChange(){

    }
}
