/*
 * Walks a view tree from a root LinearLayout and either swaps layout background colors through a
 * source-to-target table or resizes text to a platform text appearance. Each walk is a set of
 * overloads keyed on container type: the LinearLayout overload routes each child by class to the
 * TabHost, FrameLayout, TabWidget, ScrollView or LinearLayout overload, and those pass their
 * LinearLayout children back to it. TabWidget children of a TabHost go to setElement instead of
 * being walked. Each walking overload catches and logs its own exceptions under a distinct code,
 * so one failing branch does not stop its siblings.
 */
package com.dalvevex.arbdatabase;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

public class ArbStyleActivity extends ArbLangActivity {
	/**
	 * Posts the walk to the UI thread, so a call from another thread returns before any child is
	 * recolored, while a call on the UI thread runs at once. Failures inside the posted task are
	 * logged as DB300, not thrown to the caller.
	 */
	private void setColorLayout(final ScrollView _scroll, final ArbDbClass.ColorLayout[] _color) {
		runOnUiThread(new Runnable() {
		      public void run() {
		  		try {
	            	int qnty = _scroll.getChildCount();
	            	for (int i = 0; i < qnty; i++) {
	            		View vw = _scroll.getChildAt(i);
	            		if (vw instanceof LinearLayout) {
	            			LinearLayout layout = (LinearLayout)vw;
	            			setColorLayout(layout, _color);
	            		}
	            	}		  		
		  		} catch (Exception e) {
		  			ArbDbGlobal.addError("DB300", e);
		  		}
		      }
		});
	}

	/**
	 * The tab strip is handed to setElement rather than recolored, and only FrameLayout children
	 * are walked further.
	 */
	private void setColorLayout(TabHost _tab, ArbDbClass.ColorLayout[] _color) {
  		try {
        	int qnty = _tab.getChildCount();
        	for (int i = 0; i < qnty; i++) {
        		View vw = _tab.getChildAt(i);
        		if (vw instanceof TabWidget) {
        			TabWidget tabwidget = (TabWidget)vw;
        			setElement(tabwidget);
        		} else if (vw instanceof FrameLayout) {
        			FrameLayout frame = (FrameLayout)vw;
        			setColorLayout(frame, _color);
        		}
        	}
  		} catch (Exception e) {
			ArbDbGlobal.addError("DB301", e);
		}
	}

	private void setColorLayout(TabWidget _tw, ArbDbClass.ColorLayout[] _color) {
  		try {
	        int qnty = _tw.getChildCount();
	        for (int i = 0; i < qnty; i++) {
	        	View vw = _tw.getChildAt(i);
	            if (vw instanceof FrameLayout) {
	            	FrameLayout frame = (FrameLayout)vw;
	            	setColorLayout(frame, _color);
	            }
	        }
  		} catch (Exception e) {
			ArbDbGlobal.addError("DB302", e);
		}
	}
	
	private void setColorLayout(FrameLayout _fl, ArbDbClass.ColorLayout[] _color) {
  		try {
	        int qnty = _fl.getChildCount();
	        for (int i = 0; i < qnty; i++) {
	            View vw = _fl.getChildAt(i);
	            if (vw instanceof LinearLayout) {
	            	LinearLayout layout = (LinearLayout)vw;
	            	setColorLayout(layout, _color);
	            }
	        }
  		} catch (Exception e) {
			ArbDbGlobal.addError("DB292", e);
		}
	}
	
	private void setColorLayoutValue(LinearLayout _layout, ArbDbClass.ColorLayout[] _color) {
  		try {
  			// Stays 0 when the background is missing or is not a plain color, so an entry with
  			// colorSource 0 also matches such layouts; for example, a layout with no background
  			// and an entry mapping 0 to red turns red.
  			int color = 0;
			Drawable background = _layout.getBackground();
			if (background instanceof ColorDrawable) {
			    color = ((ColorDrawable) background).getColor();
			}
	        // Entries are checked in order against the color read before the loop. With duplicate
	        // sources the last matching target wins. The layout is recolored only when its
	        // starting color matches an entry, so chained mappings such as A to B and B to C
	        // turn A into B, not C.
	        for (int i = 0; i < _color.length; i++) {
	        	if (_color[i].colorSource == color)
	        		_layout.setBackgroundColor( _color[i].colorTarget);
	        }
  		} catch (Exception e) {
			ArbDbGlobal.addError("DB293", e);
		}
	}
	
	private void setColorLayout(LinearLayout _layout, ArbDbClass.ColorLayout[] _color) {
  		try {
  			// The layout's own background is set before its children are visited.
  			setColorLayoutValue(_layout, _color);
        	int qnty = _layout.getChildCount();
        	for (int i = 0; i < qnty; i++) {
        		View vw = _layout.getChildAt(i);
        		// TabHost is tested before FrameLayout and TabWidget before LinearLayout because
        		// each is a subclass of the later type and would otherwise fall into the broader
        		// branch.
        		if (vw instanceof TabHost) {
        			TabHost tab = (TabHost)vw;
        			setColorLayout(tab, _color);
        		} else if (vw instanceof FrameLayout) {
        			FrameLayout frame = (FrameLayout)vw;
        			setColorLayout(frame, _color);
        		} else if (vw instanceof TabWidget) {
        			TabWidget tabwidget = (TabWidget)vw;
        			setColorLayout(tabwidget, _color);
        		} else if (vw instanceof ScrollView) {
        			ScrollView scroll = (ScrollView)vw;
        			setColorLayout(scroll, _color);
        		} else if (vw instanceof LinearLayout) {
        			LinearLayout layout = (LinearLayout)vw;
        			setColorLayout(layout, _color);
        		} else if (setStyleView(vw)) {
        		} else if (vw instanceof RadioButton) {
        		} else if (vw instanceof CheckBox) {
        		} else if (vw instanceof android.widget.RadioGroup) {
        		} else if (vw instanceof Button) {
        			Button btn = (Button)vw;
        			try {
            			// Uses the first table entry's target as the background; an empty table
            			// throws here, which is logged as DB294, and the loop continues with the
            			// next child.
            			btn.setBackgroundResource(_color[0].colorTarget);
        			} catch (Exception e) {
        				ArbDbGlobal.addError("DB294", e);
        			}
        		}
        	}
  		} catch (Exception e) {
  			ArbDbGlobal.addError("DB295", e);
  		}
	}

	/**
	 * This base version handles nothing and returns false, so every widget falls through to the
	 * built-in branches.
	 */
	public boolean setStyleView(View _view) {
		return false;
	}
	
	public void setColorLayout(ArbLangActivity _act, int id, ArbDbClass.ColorLayout[] _color) {
		// If the id names a view that is not a LinearLayout, the cast throws to the caller; a
		// missing id gives null, which the walk catches and logs as DB293 and DB295 instead of
		// throwing.
		LinearLayout lay = (LinearLayout)_act.findViewById(id);
		setColorLayout(lay, _color);	
	}
	
	public void setColorLayout(Dialog _dialog, int _resource, ArbDbClass.ColorLayout[] _colorLayout) {
		// The root is searched in the dialog's view tree, not the activity's, so the resource id
		// must belong to the dialog's content.
		LinearLayout custom = (LinearLayout)_dialog.findViewById(_resource);
		setColorLayout(custom, _colorLayout);
	}

	/**
	 * Unlike its color counterpart, this overload runs on the calling thread.
	 */
	private void setSizeLayout(ScrollView _scroll, ArbDbClass.TypeSize _size) {
  		try {
	        int qnty = _scroll.getChildCount();
	        for (int i = 0; i < qnty; i++) {
	            View vw = _scroll.getChildAt(i);
	            if (vw instanceof LinearLayout) {
	            	LinearLayout layout = (LinearLayout)vw;
	            	setSizeLayout(layout, _size);
	            }
	        }
  		} catch (Exception e) {
			ArbDbGlobal.addError("DB296", e);
		}
	}
	
	private void setSizeLayout(TabWidget _tw, ArbDbClass.TypeSize _size) {
  		try {
	        int qnty = _tw.getChildCount();
	        for (int i = 0; i < qnty; i++) {
	            View vw = _tw.getChildAt(i);
	            if (vw instanceof FrameLayout) {
	            	FrameLayout frame = (FrameLayout)vw;
	            	setSizeLayout(frame, _size);
	            }
	        }
  		} catch (Exception e) {
			ArbDbGlobal.addError("DB297", e);
		}
	}
	
	private void setSizeLayout(FrameLayout _fl, ArbDbClass.TypeSize _size) {
  		try {
	        int qnty = _fl.getChildCount();
	        for (int i = 0; i < qnty; i++) {
	            View vw = _fl.getChildAt(i);
	            if (vw instanceof LinearLayout) {
	            	LinearLayout layout = (LinearLayout)vw;
	            	setSizeLayout(layout, _size);
	            }
	        }
  		} catch (Exception e) {
			ArbDbGlobal.addError("DB298", e);
		}
	}
	
	private void setSizeLayout(TabHost _tab, ArbDbClass.TypeSize _size) {
  		try {
        	int qnty = _tab.getChildCount();
        	for (int i = 0; i < qnty; i++) {
        		View vw = _tab.getChildAt(i);
        		if (vw instanceof TabWidget) {
        			TabWidget tabwidget = (TabWidget)vw;
        			setElement(tabwidget);
        		} else if (vw instanceof FrameLayout) {
        			FrameLayout frame = (FrameLayout)vw;
        			setSizeLayout(frame, _size);
        		}
        	}
  		} catch (Exception e) {
			ArbDbGlobal.addError("DB299", e);
		}
	}
	
	/**
	 * Unlike the color walk, the layout itself is left unchanged; only text-bearing children are
	 * resized.
	 */
	private void setSizeLayout(LinearLayout _layout, ArbDbClass.TypeSize _size) {
		try {
        	int qnty = _layout.getChildCount();
        	for (int i = 0; i < qnty; i++) {
        		View vw = _layout.getChildAt(i);
        		if (vw instanceof TabHost) {
        			TabHost tab = (TabHost)vw;
        			setSizeLayout(tab, _size);
        		} else if (vw instanceof FrameLayout) {
        			FrameLayout frame = (FrameLayout)vw;
        			setSizeLayout(frame, _size);
        		} else if (vw instanceof TabWidget) {
        			TabWidget tabwidget = (TabWidget)vw;
        			setSizeLayout(tabwidget, _size);
        		} else if (vw instanceof ScrollView) {
        			ScrollView scroll = (ScrollView)vw;
        			setSizeLayout(scroll, _size);
        		} else if (vw instanceof LinearLayout) {
        			LinearLayout layout = (LinearLayout)vw;
        			setSizeLayout(layout, _size);
				} else if (vw instanceof RadioButton) {
					RadioButton radiobutton = (RadioButton)vw;
					setSizeRadioButton(radiobutton, _size);
				} else if (vw instanceof CheckBox) {
					CheckBox checkbox = (CheckBox)vw;
					setSizeCheckBox(checkbox, _size);
				} else if (vw instanceof RadioGroup) {
				} else if (vw instanceof Button) {
					Button btn = (Button)vw;
					setSizeButton(btn, _size);
				} else if (vw instanceof TextView) {
					TextView textview = (TextView)vw;
					setSizeTextView(textview, _size);
        		}
        	}
  		} catch (Exception e) {
  			ArbDbGlobal.addError("DB303", e);
  		}
	}
	
	public void setSizeRadioButton(RadioButton rb, ArbDbClass.TypeSize size) {
		try {
			// Captured first because setTextAppearance replaces the text color and typeface along
			// with the size.
			ColorStateList color = rb.getTextColors();
			Typeface font = rb.getTypeface();
			if (size == ArbDbClass.TypeSize.Large) {
				rb.setTextAppearance(this, android.R.style.TextAppearance_Large);
			} else if (size == ArbDbClass.TypeSize.Medium) {
				rb.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			} else if (size == ArbDbClass.TypeSize.Small) {
				rb.setTextAppearance(this, android.R.style.TextAppearance_Small);
			}
			// Restoring leaves the size as the only visible change; for a size other than Large,
			// Medium or Small the appearance is skipped and this just reapplies the same values.
			rb.setTextColor(color);
			rb.setTypeface(font);
		} catch (Exception e) {
  			ArbDbGlobal.addError("DB304", e);
		}
	}
	
	/**
	 * Same save, apply and restore sequence as setSizeRadioButton, with failures logged as DB305.
	 */
	public void setSizeCheckBox(CheckBox cb, ArbDbClass.TypeSize size) {
		try {
			ColorStateList color = cb.getTextColors();
			Typeface font = cb.getTypeface();
			if (size == ArbDbClass.TypeSize.Large) {
				cb.setTextAppearance(this, android.R.style.TextAppearance_Large);
			} else if (size == ArbDbClass.TypeSize.Medium) {
				cb.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			} else if (size == ArbDbClass.TypeSize.Small) {
				cb.setTextAppearance(this, android.R.style.TextAppearance_Small);
			}
			cb.setTextColor(color);
			cb.setTypeface(font);
		} catch (Exception e) {
  			ArbDbGlobal.addError("DB305", e);
		}
	}
	
	/**
	 * Same sequence for buttons, with failures logged as DB306.
	 */
	public void setSizeButton(Button btn, ArbDbClass.TypeSize size) {
		try {
			ColorStateList color = btn.getTextColors();
			Typeface font = btn.getTypeface();
			if (size == ArbDbClass.TypeSize.Large) {
				btn.setTextAppearance(this, android.R.style.TextAppearance_Large);
			} else if (size == ArbDbClass.TypeSize.Medium) {
				btn.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			} else if (size == ArbDbClass.TypeSize.Small) {
				btn.setTextAppearance(this, android.R.style.TextAppearance_Small);
			}
			btn.setTextColor(color);
			btn.setTypeface(font);
		} catch (Exception e) {
  			ArbDbGlobal.addError("DB306", e);
		}
	}
	
	/**
	 * Same sequence for plain text views, with failures logged as DB307.
	 */
	public void setSizeTextView(TextView tv, ArbDbClass.TypeSize size) {
		try {
			ColorStateList color = tv.getTextColors();
			Typeface font = tv.getTypeface();
			if (size == ArbDbClass.TypeSize.Large) {
				tv.setTextAppearance(this, android.R.style.TextAppearance_Large);
			} else if (size == ArbDbClass.TypeSize.Medium) {
				tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			} else if (size == ArbDbClass.TypeSize.Small) {
				tv.setTextAppearance(this, android.R.style.TextAppearance_Small);
			}
			tv.setTextColor(color);
			tv.setTypeface(font);
		} catch (Exception e) {
  			ArbDbGlobal.addError("DB307", e);
		}
	}
	
	/**
	 * A non-LinearLayout id throws ClassCastException to the caller, while a null lookup is caught
	 * inside the walk and logged as DB303.
	 */
	public void setSizeLayout(ArbLangActivity _act, int id, ArbDbClass.TypeSize _size) {
		LinearLayout lay = (LinearLayout)_act.findViewById(id);
		setSizeLayout(lay, _size);	
	}
	
	public void setSizeLayout(Dialog _dialog, int _resource, ArbDbClass.TypeSize _size) {
		LinearLayout custom = (LinearLayout)_dialog.findViewById(_resource);
		setSizeLayout(custom, _size);
	}
}
