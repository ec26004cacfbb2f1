/*
 * Base activity that applies shared screen settings on creation: keep-screen-on, a requested
 * orientation, and a forced right-to-left layout direction when the chosen language and device
 * settings call for it. The isUseRightAutoLang flag that reloadOrientation sets later drives the
 * gravityTextView and gravityLayoutView helpers, which walk LinearLayout trees and reset text
 * gravity. It also supplies click listeners. These show a favorites menu built from the Fav table
 * on a worker thread, delete the user's favorites after confirmation, open the processor screen,
 * clear its messages or close the activity. Hooks such as removeAfterFav, quit and setEndHistory
 * do nothing here.
 */
package com.dalvevex.arbdatabase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbInfo;

import java.util.Locale;

public class ArbDbStyleActivity extends ArbStyleActivity {

	public enum OrientationScreen { LANDSCAPE, PORTRAIT }	
	/**
	 * Read in onCreate, so it must be set before super.onCreate runs here. When true, the date
	 * check is skipped and, with auto rotate on, no orientation is requested.
	 */
	public boolean isMainActivity = false;	
	/**
	 * Set by reloadOrientation: true on a device already in Arabic, or when the layout direction
	 * is forced to right-to-left.
	 */
	public boolean isUseRightAutoLang = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	 		
		// Called after super.onCreate so the activity's window and resources are ready.
		reloadOrientation();
		try {
			if (ArbDbSetting.isKeepScreen) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} 
		} catch (Exception e) {
			ArbDbGlobal.addError("DB104", e);
		}
		hideKeyboardStart();
		if (!isMainActivity) {
			checkCorrectDate();
		}
	}	
	/**
	 * With auto rotate off, every activity is held in landscape. With it on, a non-main activity
	 * is pinned to whichever orientation the screen has now, and the sensor variants still allow
	 * the 180-degree flip of that orientation. The main activity with auto rotate on is left free.
	 */
	public void reloadOrientation() {
		try {
			if (!ArbDbSetting.isAutoRotate) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);	        		
			} else if (!isMainActivity) {
				if (getOrientation() == OrientationScreen.LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);	        		
				}
			}
		} catch (Exception e) {
			ArbDbGlobal.addError("DB104", e);
		}		
		try {
			isUseRightAutoLang = ArbInfo.isAutoArabic(this);
			// force a right-to-left layout when Arabic is chosen but the device is not Arabic and auto rotation is on
			if (ArbDbSetting.isUseRightLang && ArbDbSetting.indexLangUser == 1 && 
				ArbDbSetting.isAlignRightAuto && !ArbInfo.isAutoArabic(this) &&
				Settings.System.getInt(getContentResolver(), "accelerometer_rotation", 0) == 1 &&  
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	            // setLayoutDirection exists only from API 17, hence the version check. Changing
	            // the shared Configuration and calling updateConfiguration makes views inflated
	            // after this follow right-to-left.
	            Configuration config = getResources().getConfiguration();
	            config.setLayoutDirection(new Locale("ar"));
	            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
				isUseRightAutoLang = true;
			}			
		} catch (Exception e) {
			ArbDbGlobal.addError("DB104", e);
		}
	}
	/**
	 * A square screen counts as portrait: 1280x800 gives LANDSCAPE and 800x800 gives PORTRAIT.
	 * Without auto rotate the answer is always LANDSCAPE, matching what reloadOrientation
	 * requests.
	 */
	public OrientationScreen getOrientation() {
        if (!ArbDbSetting.isAutoRotate) { 
            return OrientationScreen.LANDSCAPE;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
		return metrics.widthPixels > metrics.heightPixels ? OrientationScreen.LANDSCAPE : OrientationScreen.PORTRAIT;
	}
	private void checkCorrectDate() {
	}			
	/**
	 * quit in this class does nothing and returns false, so here only the message shows unless a
	 * subclass overrides quit.
	 */
	public void errorSettingClose() {
		try {
			ArbDbGlobal.showMes(R.string.mes_please_check_the_settings);
			quit();
		} catch (Exception e) {
			ArbDbGlobal.addError("DB162", e);
		}
	}	
	public boolean quit() {
		return false;
	}
	/**
	 * Posted to the UI thread so worker threads can call it. On phones in portrait the view is set
	 * GONE, which also frees its space; a missing id is ignored.
	 */
	public void setHidePortrait(final int index) {		
		runOnUiThread(new Runnable() {
		    public void run() {
				try {
					if (!ArbDbGlobal.isTab(ArbDbStyleActivity.this) && getOrientation() == OrientationScreen.PORTRAIT) {
						if (findViewById(index) != null) {
							findViewById(index).setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
					ArbDbGlobal.addError("DB343", e);
				}		        	
		    }
		});    	
	}	
	/**
	 * Uses the flag set by reloadOrientation. The inner result is not passed on, so this overload
	 * returns false in every case.
	 */
	public boolean gravityTextView(Dialog dialog, int controlID) {
		try {
			gravityTextView(dialog, controlID, isUseRightAutoLang);
		} catch (Exception e) {
			ArbDbGlobal.addError("DB326", e);
		}		
		return false;
	}
	public boolean gravityTextView(Dialog dialog, int controlID, boolean isAlignRight) {
		if (!isAlignRight) {
			return false;
		}
		try {
			// The control must be a LinearLayout; any other view type throws ClassCastException,
			// which is logged and gives false.
			LinearLayout layout = (LinearLayout) dialog.findViewById(controlID);
			gravityTextView(layout);
			return true;
		} catch (Exception e) {
			ArbDbGlobal.addError("DB321", e);
			return false;
		}
	}
	public boolean gravityTextView(int controlID) {
		try {
			if (isUseRightAutoLang) {
				LinearLayout layout = (LinearLayout) findViewById(controlID);
				gravityTextView(layout);
				return true;
			}
		} catch (Exception e) {
			ArbDbGlobal.addError("DB322", e);
		}
		return false;
	}
	/**
	 * Recurses into nested LinearLayouts. The order of the instanceof checks matters: RadioButton
	 * and CheckBox extend Button, and Button and EditText extend TextView, so each check must come
	 * before its superclass's check or the wrong branch would run. An exception ends the walk
	 * without logging.
	 */
	public void gravityTextView(LinearLayout layout) {
		try {
			int count = layout.getChildCount();
			View v = null;
			for (int i = 0; i < count; i++) {
				v = layout.getChildAt(i);
				if (v instanceof LinearLayout) {  
					gravityTextView((LinearLayout) v);
				} else {
					if (v instanceof RadioButton) {
						((RadioButton)v).setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
					} else if ((v instanceof CheckBox)) {
						((CheckBox)v).setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
					} else if ((v instanceof Button)) {
						// buttons keep their gravity
					} else if ((v instanceof EditText)) {
						// edit fields keep their gravity
					} else if (v instanceof TextView) {
						((TextView)v).setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					}
				}
			}			
		} catch (Exception e) {
		}
	}
	/**
	 * Logs two progress messages through addMes, then, only under a right-to-left layout, sets the
	 * root to left gravity before handling its children.
	 */
	public boolean gravityLayoutView(int controlID) {
        try {
        	ArbDbGlobal.addMes("gravityLayoutView:00");
        	if (isUseRightAutoLang) {
            	ArbDbGlobal.addMes("gravityLayoutView:01");
                LinearLayout layout = (LinearLayout) findViewById(controlID);
                layout.setGravity(Gravity.LEFT);
                gravityLayoutView(layout);
                return true;
            }
		} catch (Exception e) {
			ArbDbGlobal.addError("DB327", e);
		}		
		return false;
	}
	/**
	 * Only direct LinearLayout children get left gravity, and their text views are then handled by
	 * gravityTextView. That call aligns text at deeper levels but does not change the gravity of
	 * nested layouts; other direct children are not touched.
	 */
	public void gravityLayoutView(LinearLayout layout) {
		try {
			int count = layout.getChildCount();
			View v = null;
			for (int i = 0; i < count; i++) {
				v = layout.getChildAt(i);
				if (v instanceof LinearLayout) {  
					LinearLayout child = (LinearLayout) v;
					child.setGravity(Gravity.LEFT);
					gravityTextView(child);
				}
			}			
		} catch (Exception e) {
		}
	}	
	public void removeAfterFav() {
	}
	/**
	 * A long click asks for confirmation in a dialog that back and outside touches cannot dismiss,
	 * then deletes every Fav row of the current user and calls removeAfterFav. Returning true
	 * consumes the long click, so no plain click follows.
	 */
	public class fav_delete_clicker implements View.OnLongClickListener {
		@Override
       	public boolean onLongClick(View v) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(ArbDbStyleActivity.this);
				builder.setMessage(getLang(R.string.mes_want_delete_all_favorites));
				builder.setCancelable(false);		    	
				builder.setPositiveButton(getLang(R.string.acc_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							ArbDbGlobal.con().execute("delete from Fav where UserGUID = '" + ArbDbGlobal.userGUID + "'");	
							removeAfterFav();
						} catch (Exception e) {
							ArbDbGlobal.addError("DB102", e);
						}																
					}
				});
				builder.setNeutralButton(getLang(R.string.acc_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				builder.create().show();		        		
			} catch (Exception e) {
				ArbDbGlobal.addError("DB375", e);
			}
        	return true;
    	}
	}
	public class fav_clicker implements View.OnClickListener {
		@Override
		public void onClick(final View view) {
			// The database work runs on a new thread; only the menu display is posted back to the
			// UI thread.
			new Thread() {
				@Override
	   		    public void run() {
					try {
						int iCount = -1;
						final ArbDbClass.TButton[] button;
						String sql = " select Number, ButGUID, Name from Fav where UserGUID = '" + ArbDbGlobal.userGUID + "'" +
								 " order by Number";
						ArbDbCursor db = ArbDbGlobal.con().rawQuery(sql);
						try {
							int cnt = db.getCountRow();
							if (cnt > 0) {
								boolean isSync = ArbDbGlobal.isSyncStartup && ArbDbGlobal.getTypeMain() != ArbSQLClass.TypeSQL.SQLite2;
								boolean isSetting = ArbDbUser.isView("setting");
								ArbDbGlobal.addMes("isSync: " + isSync);
								// Array layout: an optional "setting" slot, then an optional
								// "sync" slot, then the Fav rows in Number order. Example: 3 rows
								// with setting allowed and sync on give length 5, with the
								// favorites at 2 to 4. Rows the user may not view leave null slots
								// at the end.
								button = new ArbDbClass.TButton[((isSetting ? cnt + 1 : cnt) + (isSync ? 1 : 0))]; 
								if (isSetting) {
									iCount++;
									button[0] = new ArbDbClass.TButton();
									button[0].num 	= 0;
									button[0].name 	= getLang(R.string.acc_setting);
									button[0].guid	= "setting";									
								}
								if (isSync) {
									iCount++;
									button[iCount] = new ArbDbClass.TButton();
									button[iCount].num 	= 0;
									button[iCount].name	= getLang(R.string.sync);
									button[iCount].guid	= "sync";			
								}
							} else {
								// With no Fav rows the array is empty and neither extra entry is
								// added.
								button = new ArbDbClass.TButton[cnt];
								iCount = -1;
							}
							db.moveToFirst();
							while (!db.isAfterLast()) {
								if (ArbDbUser.isView(db.getGuid("ButGUID"))) {
									iCount++;
									button[iCount] = new ArbDbClass.TButton();
									button[iCount].num 	= db.getInt("Number");
									button[iCount].name	= db.getStr("Name");
									button[iCount].guid	= db.getGuid("ButGUID");									
								}
								db.moveToNext();
							}
						} finally {
							if (db != null) {
								db.close();
							}						
						}						
						// iCount is the last filled index, so -1 means there is nothing the user
						// can open, and the message is shown instead of an empty menu.
						if (iCount == -1) {
							showMes(R.string.mes_add_favorites_buttons_main_screen);
						} else {
							runOnUiThread(new Runnable() {
							    public void run() {
							    	AppMenuFav menu = new AppMenuFav();
							    	menu.button	= button;
							    	menu.execute(ArbDbStyleActivity.this, view);			        	
							    }
							});	        	
						}
					} catch (Exception e) {
						ArbDbGlobal.addError("DB374", e);
					}
				}
			}.start();
		}
	}
	public class processor_click implements View.OnLongClickListener {
		/**
		 * The long click opens ArbDbProcessorActivity and consumes the event.
		 */
		public boolean onLongClick(View v) {
			showProcessorMes();
			return true;
       	}
	}
	public class clear_mes_click implements View.OnClickListener {
		public void onClick(View v) {
			ArbDbProcessorActivity.clearMes();
		}
	}
	public void showProcessorMes() {
		try {
			startActivity(new Intent(ArbDbStyleActivity.this, ArbDbProcessorActivity.class));		        			
		} catch (Exception e) {
			ArbDbGlobal.addError("DB074", e);
		}
	}	
	public class close_click implements View.OnClickListener {
		public void onClick(View v) {
			try {
				finish();								
			} catch (Exception e) {
				ArbDbGlobal.addError("DB239", e);
			}
		}
	}		
	/**
	 * Calls ArbStyleActivity's finish directly, skipping any finish override in subclasses of this
	 * class.
	 */
	public void quitFinish() {
		super.finish();
	}
	public void setEndHistory() {
	}	
}
