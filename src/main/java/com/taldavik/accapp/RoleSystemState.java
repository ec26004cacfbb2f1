/*
 * Drives a display board of up to ten queued bill numbers, refreshed about once a second. onCreate
 * binds the ten TextViews, sizes them in setSettingFont and starts timerMat. Each tick posts
 * reloadNumber to the main thread and then schedules the next tick, until onDestroy clears
 * isEnableTimer. reloadNumber reads the newest RoleSystem rows with State 0 joined to their Pos
 * bills and shows their NumberDay values, newest in slot 0.
 */
package com.taldavik.accapp;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbSQLClass;

import java.util.Timer;
import java.util.TimerTask;

public class RoleSystemState extends PosBase {
	
	/**
	 * Ten slots indexed 0 to 9; slot 0 holds the newest number.
	 */
	private TextView[] textRoleSystem;
	private TextView textRoleSystemTitle;
	/**
	 * Cleared in onDestroy; the next posted tick sees it and stops rescheduling.
	 */
	private boolean isEnableTimer = true;
	
	private AppPosScreen posScreen;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		try {
			
			setContentView(R.layout.pos_display);
			Global.setLayoutLang(this, R.id.layout_main);
			Global.setColorLayout(this, R.id.layout_main);
			findViewById(R.id.layoutRoleSystem).setVisibility(View.VISIBLE);
			
			if (Setting.isShowPosScreen) {
				posScreen = new AppPosScreen(this, null, "Consumer");
			} else {
				findViewById(R.id.layoutPosScreen).setVisibility(View.GONE);
			}
			
			textRoleSystem = new TextView[10];
			textRoleSystem[9] = (TextView) findViewById(R.id.textRoleSystem09);
			textRoleSystem[8] = (TextView) findViewById(R.id.textRoleSystem08);
			textRoleSystem[7] = (TextView) findViewById(R.id.textRoleSystem07);
			textRoleSystem[6] = (TextView) findViewById(R.id.textRoleSystem06);
			textRoleSystem[5] = (TextView) findViewById(R.id.textRoleSystem05);
			textRoleSystem[4] = (TextView) findViewById(R.id.textRoleSystem04);
			textRoleSystem[3] = (TextView) findViewById(R.id.textRoleSystem03);
			textRoleSystem[2] = (TextView) findViewById(R.id.textRoleSystem02);
			textRoleSystem[1] = (TextView) findViewById(R.id.textRoleSystem01);
			textRoleSystem[0] = (TextView) findViewById(R.id.textRoleSystem00);
			
			textRoleSystemTitle = (TextView) findViewById(R.id.textRoleSystemTitle);
			
			Setting.setIndexRunActivity(1);
			
		} catch (Exception e) {
			Global.addError("Acc690",e);
		}
		
		// These calls sit outside the try, so they still run if a view lookup failed;
		// setSettingFont then logs its own error.
		setSettingFont();
		
		timerMat();
	}
	
	private void setSettingFont() {
		try {
			
			Typeface tf;
			if (Setting.indexLangUser == 1) {
				tf = Typeface.create(Typeface.createFromAsset(Global.act.getAssets(),
							"fonts/print_ar2.ttf"), Typeface.BOLD);
			} else {
				tf = Typeface.create(Typeface.createFromAsset(Global.act.getAssets(),
							"fonts/print_en2.ttf"), Typeface.BOLD);
			}
			
			// The base size follows the size setting: 35 for Small, 45 for Medium, 55 otherwise.
			int fontSize;
			if (Setting.typeSize == ArbDbClass.TypeSize.Small) {
				fontSize = 35;
			} else if (Setting.typeSize == ArbDbClass.TypeSize.Medium) {
				fontSize = 45;
			} else {
				fontSize = 55; 
			}
			
			// Fewer allowed slots give larger text. With maximumRoleSystem 6, increaseSize is 4,
			// so a Medium base of 45 becomes 65; at 10 or more, nothing is added.
			int increaseSize = 10 - Setting.maximumRoleSystem;

			if (increaseSize > 0) {
				fontSize += increaseSize * 5;
			}
						
			for (int i = 0; i < textRoleSystem.length; i++) {
				textRoleSystem[i].setTextSize(fontSize);
			}

			textRoleSystemTitle.setTextSize(fontSize);
			textRoleSystemTitle.setTypeface(tf);
			
			// Slot 0 gets white on blue and 10 extra size units, so the newest number stands out.
			textRoleSystem[0].setTextColor(Color.WHITE);
			textRoleSystem[0].setBackgroundColor(Color.BLUE);
			textRoleSystem[0].setTextSize(fontSize + 10);
			
			for (int i = 0; i < textRoleSystem.length; i++) {
				textRoleSystem[i].setTypeface(tf);
			}
			
		} catch (Exception e) {
			Global.addError("Acc690",e);
		}
	}

	@Override
	public void onDestroy() {
		try {
			isEnableTimer = false;
			if( posScreen != null) {
				posScreen.finish();
			}
			super.onDestroy();
			
		} catch (Exception e) {
			Global.addError("Acc691",e);
		}
    }

	// *** timerMat *****************************************************************************
	private void timerMat() {
		// The Handler belongs to the thread running onCreate, so posted work runs where the views
		// may be changed.
		final Handler handler = new Handler();
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// Each Timer is used once and cancels itself. timerMat creates the next one only
				// after reloadNumber finishes, so ticks never overlap.
				timer.cancel();
				handler.post(new Runnable() {
					public void run() {
						try {

							if (!isEnableTimer) return;

							reloadNumber();
							
							timerMat();
							
						} catch (Exception e) {
							Global.addError("Acc262",e);
						}
					}
				});
			}
		};
		timer.schedule(task, 1000);
	}	
	
	// *** reloadNumber *****************************************************************************
	private void reloadNumber() {
		try {

			String sql;
			// MSSQL takes TOP 10 after select and the other dialect takes LIMIT 10 at the end;
			// both cap the rows at the ten slots in the array.
			if(Global.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL) {
				sql = " select  top 10 ";
			} else {
				sql = " select ";
			}

            sql += " Pos.NumberDay, RoleSystem.DateTime from RoleSystem ";
			sql += " inner join Pos on Pos.GUID = RoleSystem.GUID ";
			sql += " where (RoleSystem.State = 0) and (Pos.IsExport = 0) and (Pos.StateBill = 2) ";
			
			// A positive typeRoleSystem selects one bill type, shifted down by one: a setting of 2
			// filters to TypeBill 1, and 0 shows all types.
			if (Setting.typeRoleSystem > 0) {
				sql += " and (Pos.TypeBill = " + Integer.toString(Setting.typeRoleSystem-1) + ") ";
			}
			
			sql += " order by RoleSystem.DateTime DESC ";
			
			if (Global.getTypeCon() != ArbSQLClass.TypeSQL.MSSQL) {
				sql += " LIMIT 10 ";
			}
			

			// Blank strings mark empty slots, so when fewer than ten rows are returned, the
			// remaining slots are hidden below.
			String[] number = new String[10];
			for (int i = 0; i < 10; i++) {
				number[i] = "";
			}
	
			ArbDbCursor cur = null;
			try {
				
				cur = Global.con().rawQuery(sql);

				cur.moveToFirst();
				int index = -1;
				while (!cur.isAfterLast()) {
					index += 1;
					number[index] = cur.getStr("NumberDay");
					cur.moveToNext();
				}

			} finally {
				if (cur != null) cur.close();
			}
			
			for (int i = 0; i < 10; i++) {
				textRoleSystem[i].setText(number[i]);
				if (number[i].equals("")) {
					textRoleSystem[i].setVisibility(View.GONE);
				} else {
					
					// A filled slot is shown only when its index is below maximumRoleSystem; with
					// a maximum of 4, only slots 0 to 3 can appear.
					if(Setting.maximumRoleSystem > i) {
						textRoleSystem[i].setVisibility(View.VISIBLE);
					} else {
						textRoleSystem[i].setVisibility(View.GONE);
					}
				}
			}

		} catch (Exception e) {
			// After any failure in the query or the display, the connection is checked and the
			// user is told if it is down.
			Global.addError("Acc262",e);
			isCheckConnect();
		}
	}
	
	private void isCheckConnect() {
		try {
			if (!Global.isCheckConnect(RoleSystemState.this)) {
				Global.showMes(R.string.meg_error_connecting_database);
			}
		} catch (Exception e) {
			Global.addError("Acc262",e);
		}
	}
	
}
