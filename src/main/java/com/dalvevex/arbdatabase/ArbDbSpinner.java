/*
 * Shows ArbDbSpinnerAdapter rows and reports user selections to one OnSetSpinner listener, while
 * the isEnableEvent flag swallows selection events caused by code. Each execute overload builds
 * the adapter from parallel arrays and installs the same listener logic. The getters read the
 * guid, code, name or hold of adapter.row at the selected position and return "" when that fails.
 * setIndexNotEvent clears the flag, the next selection event or a 300 ms timer restores it, and
 * setIndex, setGUID and setName select with the listener still active.
 */
package com.dalvevex.arbdatabase;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.dalvevex.arbstandard.ArbCompatSpinner;

public class ArbDbSpinner extends ArbCompatSpinner {
    /**
     * Rows are indexed by spinner position; every getter and the setGUID and setName searches
     * depend on it.
     */
    public ArbDbSpinnerAdapter adapter;

    /**
     * When true, each change to isEnableEvent is written to the message log.
     */
    public boolean isMesEnableEvent = false;
    /**
     * False means the next selection event is swallowed and the flag is set back to true.
     */
    private boolean isEnableEvent = true;

    public ArbDbSpinner(Context context) {
        super(context);
    }

    public ArbDbSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds rows with language ids instead of names and installs an inline listener identical to
     * setItemSelectedEvent.
     */
    public void execute(ArbDbStyleActivity mActivity, String[] array, int[] lang) {
        try {
            adapter = new ArbDbSpinnerAdapter(mActivity, array, lang, null, null);
            setAdapter(adapter);

            setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (restartEnableEventFalse(0)) return;

                        if (mOnSetSpinner != null) {
                           mOnSetSpinner.onSetSpinner(position);
                        }

                    } catch (Exception e) {
                        ArbDbGlobal.addError("DB111", e);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } catch (Exception e) {
        }
    }

    public void execute(ArbDbStyleActivity mActivity, String[] array, String[] name) {
        try {
            adapter = new ArbDbSpinnerAdapter(mActivity, array, null, name, null);
            setAdapter(adapter);
            setItemSelectedEvent();
        } catch (Exception e) {
        }
    }

    /**
     * The same array supplies the code, name and hold values.
     */
    public void execute(ArbDbStyleActivity mActivity, String[] array) {
        execute(mActivity, array, array, array);
    }

    public void execute(ArbDbStyleActivity mActivity, String[] array, String[] name, String[] hold) {
        try {
            adapter = new ArbDbSpinnerAdapter(mActivity, array, null, name, hold);
            setAdapter(adapter);
            setItemSelectedEvent();
        } catch (Exception e) {
        }
    }

    public int getIndex() {
        try {
            return getSelectedItemPosition();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * With no selection the index is -1, and the resulting array exception returns "".
     */
    public String getGUID() {
        try {
            int index = getSelectedItemPosition();
            return adapter.row[index].guid;
        } catch (Exception e) {
            return "";
        }
    }

    public String getCode() {
        try {
            int index = getSelectedItemPosition();
            return adapter.row[index].code;
        } catch (Exception e) {
            return "";
        }
    }

    public String getName() {
        try {
            int index = getSelectedItemPosition();
            return adapter.row[index].name;
        } catch (Exception e) {
            return "";
        }
    }

    public String getHold() {
        try {
            int index = getSelectedItemPosition();
            return adapter.row[index].hold;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * restartEnableEventFalse only sets the flag back to true, so this selection does reach the
     * listener.
     */
    public void setIndex(int index) {
        try {
            restartEnableEventFalse(1);
            setSelection(index);
        } catch (Exception e) {
        }
    }

    /**
     * Suppresses the listener for this selection. The 300 ms timer re-enables events even when no
     * selection event arrives.
     */
    public void setIndexNotEvent(int index) {
        try {
            setEnableEventFalse();
            setSelection(index);
        } catch (Exception e) {
        }
    }

    /**
     * Selects the first row whose guid matches, notifies the listener and returns true; it returns
     * false when nothing matches or the adapter is missing.
     */
    public boolean setGUID(String guid) {
        try {
            for (int i = 0; i < adapter.row.length; i++) {
                if (adapter.row[i].guid.equals(guid)) {
                    setIndex(i);
                    return true;
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    public void setName(String name) {
        try {
            for (int i = 0; i < adapter.row.length; i++) {
                if (adapter.row[i].name.equals(name)) {
                    setIndex(i);
                    return;
                }
            }
        } catch (Exception e) {
        }
    }
    
    
        // interface setOnSetSpinner -----------------------------
    public interface OnSetSpinner {
        void onSetSpinner(int index);
    }

    public OnSetSpinner mOnSetSpinner;

    public void setOnSetSpinner(OnSetSpinner listener) {
        mOnSetSpinner = listener;
    }


    // end interface ----------------------------------------

    private void setItemSelectedEvent() {
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if (restartEnableEventFalse(0)) return;

                    if (mOnSetSpinner != null) {
                        mOnSetSpinner.onSetSpinner(position);
                    }

                } catch (Exception e) {
                    ArbDbGlobal.addError("DB111", e);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Returns true when an event must be swallowed and re-enables events at the same time. The
     * index is used only in the log text.
     */
    private boolean restartEnableEventFalse(int index) {
        if (isEnableEvent) return false;

        isEnableEvent = true;
        if (isMesEnableEvent) ArbDbGlobal.addMes("isEnableEventSpinner: True" + Integer.toString(index));

        return true;
    }

    private void setEnableEventFalse() {
        try {
            if (!isEnableEvent) return;

            isEnableEvent = false;
            if (isMesEnableEvent) ArbDbGlobal.addMes("isEnableEventSpinner: False1");

            // Handler() binds to the calling thread's Looper, so this must be called from a thread
            // that has one, such as the UI thread.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    restartEnableEventFalse(2);

                }
            }, 300);
        } catch (Exception e) {
        }
    }
}
