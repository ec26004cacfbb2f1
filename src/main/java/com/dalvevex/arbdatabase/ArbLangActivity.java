/*
 * Translates the visible text of an activity by walking its view tree and replacing each Button or
 * TextView text with the result of ArbDbGlobal.getLang for that text. The setElement overloads
 * call one another by container type, and each one descends only into the child types it checks
 * for. setLayoutLang starts the walk on the UI thread. Lookup failures fall back to the key or the
 * resource string, and errors are logged rather than thrown.
 */
package com.dalvevex.arbdatabase;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class ArbLangActivity extends ArbDbBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Posted to the UI thread because changing view text from another thread is not allowed.
     */
    public void setLayoutLang(LinearLayout layoutLang) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setElement(layoutLang);
            }
        });
    }

    /**
     * If the lookup throws, the key itself is returned, so the view's text stays unchanged.
     */
    public String getLang(String key) {
        try {
            return ArbDbGlobal.getLang(key);
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB289", ex);
            return key;
        }
    }

    public String getLang(int resId) {
        try {
            return ArbDbGlobal.getLang(resId);
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB259", ex);
            // Falls back to the plain Android resource string.
            return getString(resId);
        }
    }

    /**
     * Only LinearLayout children are walked; any other direct child of the ScrollView is left
     * untranslated.
     */
    public void setElement(ScrollView scrollView) {
        try {
            int count = scrollView.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = scrollView.getChildAt(i);
                if (view instanceof LinearLayout) {
                    setElement((LinearLayout) view);
                }
            }
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB257", ex);
        }
    }

    /**
     * Tab labels are reached through TabWidget and tab pages through FrameLayout; other children
     * are skipped.
     */
    public void setElement(TabHost tabHost) {
        try {
            int count = tabHost.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = tabHost.getChildAt(i);
                if (view instanceof TabWidget) {
                    setElement((TabWidget) view);
                } else if (view instanceof FrameLayout) {
                    setElement((FrameLayout) view);
                }
            }
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB256", ex);
        }
    }

    public void setElement(TabWidget tabWidget) {
        try {
            int count = tabWidget.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = tabWidget.getChildAt(i);
                if (view instanceof FrameLayout) {
                    setElement((FrameLayout) view);
                }
            }
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB255", ex);
        }
    }

    /**
     * Only LinearLayout children are walked, so a TextView placed directly inside a FrameLayout
     * keeps its text.
     */
    public void setElement(FrameLayout frameLayout) {
        try {
            int count = frameLayout.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = frameLayout.getChildAt(i);
                if (view instanceof LinearLayout) {
                    setElement((LinearLayout) view);
                }
            }
        } catch (Exception ex) {
            ArbDbGlobal.addError("DB253", ex);
        }
    }

    /**
     * The order of the type checks matters: TabHost and ScrollView are FrameLayouts, TabWidget is
     * a LinearLayout and Button is a TextView, so each subclass is checked before its parent type.
     */
    public void setElement(LinearLayout layout) {
        try {
            int count = layout.getChildCount();
            for (int i = 0; i < count; i++) {
                View view = layout.getChildAt(i);
                if (view instanceof TabHost) {
                    setElement((TabHost) view);
                } else if (view instanceof ScrollView) {
                    setElement((ScrollView) view);
                } else if (view instanceof FrameLayout) {
                    setElement((FrameLayout) view);
                } else if (view instanceof TabWidget) {
                    setElement((TabWidget) view);
                } else if (view instanceof LinearLayout) {
                    setElement((LinearLayout) view);
                } else if (view instanceof Button) {
                    Button btn = (Button) view;
                    // The current text is the lookup key, so running the walk a second time would
                    // look up text that is already translated.
                    btn.setText(getLang(btn.getText().toString()));
                } else if (view instanceof TextView) {
                    TextView tv = (TextView) view;
                    tv.setText(getLang(tv.getText().toString()));
                }
            }
        } catch (Exception ex) {
            // An exception stops the rest of this layout only; enclosing levels catch their own
            // errors and carry on with their other children.
            ArbDbGlobal.addError("DB254", ex);
        }
    }
}
