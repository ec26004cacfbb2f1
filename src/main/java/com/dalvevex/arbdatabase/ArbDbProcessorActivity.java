/*
 * A two-tab diagnostic screen for the database connections. The first tab shows counters and
 * message text kept on the app connection and the sync connection. The second tab lets the user
 * type SQL and run it as a single statement, as a script, or as a query whose rows are printed
 * into textMesSQL. onCreate inflates the layout, builds the tabs, then calls startProcessor, which
 * fills the views and wires every button to one listener that picks its action from the button's
 * Integer tag. Counters and message buffers live on shared global objects, and clearMes resets
 * them for both connections.
 */
package com.dalvevex.arbdatabase;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalvevex.arbactivity.ArbCompatActivity;
import com.dalvevex.arbprintgeneral.ArbPrinterBase;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbstandard.ArbInternet;

public class ArbDbProcessorActivity extends ArbDbStyleActivity {
	/**
	 * SQL editor; its text is restored from the "select_sql_last" setting, which selectSQL writes
	 * only after a query has run through.
	 */
	private ArbDBEditText textSelectSql;
	/**
	 * Output area of the SQL tab, holding query rows, success text or error text.
	 */
	private TextView textMesSQL;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.arb_db_processor);
		// Needs the layout set by setContentView, since it looks up the TabHost and tab contents
		// by id.
		setTab();
		startProcessor();
	}
	
	private void setTab(){
		try {
			TabHost tabs=(TabHost) findViewById(R.id.tab_host);
	        // setup() has to be called before addTab when the TabHost is found with findViewById.
	        tabs.setup();
	        TabHost.TabSpec spec=tabs.newTabSpec("tabProcessor");
	        spec.setIndicator(getLang(R.string.main));
	        spec.setContent(R.id.tabProcessor);
	        tabs.addTab(spec);
	        TabHost.TabSpec spec2=tabs.newTabSpec("tabSQL");
	        spec2.setIndicator(getLang(R.string.sql));
	        spec2.setContent(R.id.tabSQL);
	        tabs.addTab(spec2);
		} catch (Exception e) {
			ArbDbGlobal.addError("DB153", e);
		}
	}

	//*** نمایش مشخصات بانک هنگام شروع ***
	public void startProcessor(){
		try {
			TextView textMessage;
			float dimens = ArbDbGlobal.activity.getResources().getDimension(R.dimen.arb_dimens);
			ArbDbGlobal.addMes("----------------------------------------------");
			ArbDbGlobal.addMes("Dimens: " + Float.toString(dimens));
			ArbDbGlobal.addMes("indexOpenCloseCursor: " + Integer.toString(ArbDbGlobal.indexOpenCloseCursor));
			// The counters are logged only when an app connection exists; otherwise only "con:
			// NULL" is added and the SQL text views are not filled.
			if (ArbDbGlobal.conAppMaster() != null) {
				ArbDbGlobal.addMes("IndexBmpPrint: " + Integer.toString(ArbPrinterBase.indexBmpPrint));
				ArbDbGlobal.addMes("IndexBmpRecycle: " + Integer.toString(ArbPrinterBase.indexBmpRecycle));
				// Bitmaps created for printing minus those recycled gives the count still held,
				// e.g. 12 printed and 9 recycled logs 3.
				ArbDbGlobal.addMes("IndexBmpMemory: " + Integer.toString(ArbPrinterBase.indexBmpPrint - ArbPrinterBase.indexBmpRecycle));
				ArbDbGlobal.addMes("ProcessorTotal: " + Integer.toString(ArbDbGlobal.conAppMaster().getTotalProcessor()));
				ArbDbGlobal.addMes("ProcessorEdit: " + Integer.toString(ArbDbSearchEdit.indexProcessorSelect));
				ArbDbGlobal.addMes("ProcessorExecute: " + Integer.toString(ArbDbGlobal.conAppMaster().indexProcessorExecute));
				ArbDbGlobal.addMes("ProcessorQuery: " + Integer.toString(ArbDbGlobal.conAppMaster().indexProcessorQuery));
				ArbDbGlobal.addMes("ProcessorSelect: " + Integer.toString(ArbDbGlobal.conAppMaster().indexProcessorSelect));
				ArbDbGlobal.addMes("ProcessorStatement: " + Integer.toString(ArbDbGlobal.conAppMaster().indexProcessorStatement));
				ArbDbGlobal.addMes("TransactionBegin: " + Integer.toString(ArbDbGlobal.conAppMaster().indexTransactionBegin));
				ArbDbGlobal.addMes("TransactionSuccessful: " + Integer.toString(ArbDbGlobal.conAppMaster().indexTransactionSuccessful));
				ArbDbGlobal.addMes("TransactionRollback: " + Integer.toString(ArbDbGlobal.conAppMaster().indexTransactionRollback));
				if (ArbDbGlobal.conSyncMaster() != null) {
					// The offline area is made visible only here, when a sync connection exists.
					View scrollOffline = findViewById(R.id.scrollOffline);
					scrollOffline.setVisibility(View.VISIBLE);
					ArbDbGlobal.addMes("ProcessorSyncTotal: " + Integer.toString(ArbDbGlobal.conSyncMaster().getTotalProcessor()));
					ArbDbGlobal.addMes("ProcessorSyncExecute: " + Integer.toString(ArbDbGlobal.conSyncMaster().indexProcessorExecute));
					ArbDbGlobal.addMes("ProcessorSyncQuery: " + Integer.toString(ArbDbGlobal.conSyncMaster().indexProcessorQuery));
					ArbDbGlobal.addMes("ProcessorSyncSelect: " + Integer.toString(ArbDbGlobal.conSyncMaster().indexProcessorSelect));
					ArbDbGlobal.addMes("ProcessorSyncStatement: " + Integer.toString(ArbDbGlobal.conSyncMaster().indexProcessorStatement));
					textMessage=(TextView) findViewById(R.id.textOffline);
					textMessage.setText(ArbDbGlobal.conSyncMaster().mesSQL);
				}
				textMessage=(TextView) findViewById(R.id.textSql);
				textMessage.setText(ArbDbGlobal.conAppMaster().mesSQL);
			}
			else ArbDbGlobal.addMes("con: NULL");
			textMessage=(TextView) findViewById(R.id.textMes);
			textMessage.setText(ArbDbGlobal.messageMain);

			Button butShareSQL = (Button) findViewById(R.id.butShareSQL);
			// Each tag is read back as an Integer in processor_clicker.onClick to choose the
			// action, so tags must stay Integer values and keep matching the branches there.
			butShareSQL.setTag(7);
			butShareSQL.setOnClickListener(new processor_clicker());

			Button butFileSQL = (Button) findViewById(R.id.buttonFileSQL);
			butFileSQL.setTag(6);
			butFileSQL.setOnClickListener(new processor_clicker());

			Button butExecuteSql = (Button) findViewById(R.id.buttonExecuteSQL);
			butExecuteSql.setTag(5);
			butExecuteSql.setOnClickListener(new processor_clicker());

			Button buttonSelectSQL = (Button) findViewById(R.id.buttonSelectSQL);
			buttonSelectSQL.setTag(4);
			buttonSelectSQL.setOnClickListener(new processor_clicker());

			ImageView buttonBarcode = (ImageView) findViewById(R.id.imageBarcode);
			buttonBarcode.setTag(3);
			buttonBarcode.setOnClickListener(new processor_clicker());
			
			Button butShare = (Button) findViewById(R.id.butShare);
			butShare.setTag(2);
			butShare.setOnClickListener(new processor_clicker());
			
			Button butClear = (Button) findViewById(R.id.butClear);
			butClear.setTag(1);
			butClear.setOnClickListener(new processor_clicker());

			Button butCancel = (Button) findViewById(R.id.buttonCancel);
			butCancel.setTag(0);
			butCancel.setOnClickListener(new processor_clicker());
			// A long press on Cancel opens the message dialog from ArbCompatActivity instead of
			// closing the screen.
			butCancel.setOnLongClickListener(new ArbCompatActivity.show_mes_dialog());
			
			ImageView imageMenu = (ImageView) findViewById(R.id.imageMenu);
			imageMenu.setOnClickListener(new close_click());

			textMesSQL = (TextView) findViewById(R.id.textMesSQL);
			textSelectSql = (ArbDBEditText) findViewById(R.id.textSelectSql);
			// The last saved query is restored only when con() returns a connection; otherwise the
			// editor keeps its layout text.
			if (ArbDbGlobal.con() != null) textSelectSql.setText(ArbDbSetting.getStr("select_sql_last", "select * from Groups"));
		} catch (Exception e) {
			ArbDbGlobal.addError("DB153", e);
		}
	}
	
	// *** خالي کردن متغيرها ***
	public static void clearMes(){
		// Static, so it can run without this screen open; it resets the global message and every
		// counter of both connections, but not the ArbPrinterBase bitmap counters.
		try {
			ArbDbGlobal.messageMain = "";
			ArbDbSearchEdit.indexProcessorSelect = 0;
			if (ArbDbGlobal.conAppMaster() != null) {
				ArbDbGlobal.conAppMaster().mesSQL = "";
				ArbDbGlobal.conAppMaster().indexProcessorTotal = 0;
				ArbDbGlobal.conAppMaster().indexProcessorExecute = 0;
				ArbDbGlobal.conAppMaster().indexProcessorQuery = 0;
				ArbDbGlobal.conAppMaster().indexProcessorSelect = 0;
				ArbDbGlobal.conAppMaster().indexProcessorStatement = 0;
				ArbDbGlobal.conAppMaster().indexTransactionBegin = 0;
				ArbDbGlobal.conAppMaster().indexTransactionSuccessful = 0;
				ArbDbGlobal.conAppMaster().indexTransactionRollback = 0;
			}
			if (ArbDbGlobal.conSyncMaster() != null) {
				ArbDbGlobal.conSyncMaster().mesSQL = "";
				ArbDbGlobal.conSyncMaster().indexProcessorTotal = 0;
				ArbDbGlobal.conSyncMaster().indexProcessorExecute = 0;
				ArbDbGlobal.conSyncMaster().indexProcessorQuery = 0;
				ArbDbGlobal.conSyncMaster().indexProcessorSelect = 0;
				ArbDbGlobal.conSyncMaster().indexProcessorStatement = 0;
				ArbDbGlobal.conSyncMaster().indexTransactionBegin = 0;
				ArbDbGlobal.conSyncMaster().indexTransactionSuccessful = 0;
				ArbDbGlobal.conSyncMaster().indexTransactionRollback = 0;
			}
		} catch (Exception e) {
			ArbDbGlobal.addError("DB146", e);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 6 is handled; on success the scanned text from the SCAN_RESULT extra
		// is run as a script, and a null Intent ends in the catch below.
		if (requestCode == 6) {
			try {
				if (resultCode == RESULT_OK) {
					String result=data.getStringExtra("SCAN_RESULT");
					execteFile(result);

				} else if (resultCode == RESULT_CANCELED) {
					showMes(ArbDbGlobal.getLang(R.string.cancel_barcode));
				}
			} catch (Exception e) {
				ArbDbGlobal.addError("DB018", e);
			}
		}
	}
	
	private void execteSQL(String s) {
		try {
			ArbDbGlobal.con().execSQL(s);
			textMesSQL.setText(getLang(R.string.successfully));
		} catch (Exception e) {
			ArbDbGlobal.addError("DB018", e);
			// On failure the exception message is shown followed by the statement, so the user
			// sees which SQL failed.
			textMesSQL.setText(e.getMessage()+"\n"+s);
		}
	}
	
	private void execteFile(final String fileStr) {
		try {
			// messageError is cleared first because executeFileStr is judged by it afterwards: any
			// text left in it counts as failure, and empty counts as success.
			ArbDbGlobal.messageError = "";
			ArbDbGlobal.con().executeFileStr(fileStr);
			if (ArbDbGlobal.messageError.equals("")) textMesSQL.setText(getLang(R.string.successfully));
			else {
				textMesSQL.setText(ArbDbGlobal.messageError);
			}
		} catch (Exception e) {
			ArbDbGlobal.addError("DB018", e);
			// Shows whatever messageError holds at that point, which may be empty.
			textMesSQL.setText(ArbDbGlobal.messageError);
		}
	}

	private void selectSQL(String s) {
		try {
			ArbDbCursor cur;
			int i;
			String message="", lastMes="";
			
			textMesSQL.setText("");
			cur = ArbDbGlobal.con().rawQuery(s);
			try {
				cur.moveToFirst();
				while (!cur.isAfterLast()){

					message="";
					// Columns are joined with "\t|\t"; no separator is added while the row text is
					// still empty, so leading empty values drop their separators, e.g. ("", "x")
					// gives "x".
					for (i=0;i<cur.getColumnCount();i++){
						if (!message.equals("")) message+="\t|\t";
						message+=cur.getStr(i);
					}
					// Rows with no text are skipped; each other row is added by rereading the
					// view, so rows (1,"A") and (2,"B") end as "1\t|\tA\n\n2\t|\tB".
					if (!message.equals("")) {
						lastMes = textMesSQL.getText().toString();
						if (!lastMes.equals("")) {
							message = lastMes + "\n\n" + message;
						}
						textMesSQL.setText(message);
					}

					cur.moveToNext();
				}
			} finally {
				// The cursor is closed even if reading a row throws.
				if (cur != null) cur.close();
			}
			// Saved only when the query and loop finish without an exception, so a failing query
			// is not restored next time.
			ArbDbSetting.setStr("select_sql_last", s);
			
		} catch (Exception e) {
			ArbDbGlobal.addError("DB018", e);
			textMesSQL.setText(e.getMessage());
		}
	}

	private class processor_clicker implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			try {
				TextView textMessage;
				// A view whose tag is not an Integer throws ClassCastException here, which the
				// catch below logs.
				int tag = (Integer) view.getTag();
				if (tag == 7){
					ArbInternet.shareText(ArbDbGlobal.activity, "", textMesSQL.getText().toString());
				}
				else if (tag == 6){
					execteFile(textSelectSql.getText().toString());
				}
				else if (tag == 5){
					execteSQL(textSelectSql.getText().toString());
				}
				else if (tag == 4) {
					selectSQL(textSelectSql.getText().toString());
				}
				else if (tag == 3) {
					ArbDbGlobal.openBarcode(ArbDbProcessorActivity.this);
				}
				else if (tag == 2){
					// Tag 2 shares the main, SQL and, only when a sync connection exists, offline
					// texts in separate share calls, then resets all counters and closes the
					// screen.
					textMessage=(TextView) findViewById(R.id.textMes);
					TextView textSql=(TextView) findViewById(R.id.textSql);
					TextView textOffline=(TextView) findViewById(R.id.textOffline);
					ArbInternet.shareText(ArbDbGlobal.activity, "", textMessage.getText().toString());
					ArbInternet.shareText(ArbDbGlobal.activity, "", textSql.getText().toString());
					if (ArbDbGlobal.conSyncMaster() != null) ArbInternet.shareText(ArbDbGlobal.activity, "", textOffline.getText().toString());
					clearMes();
					finish();
				}
				else if (tag == 1){
					clearMes();
					finish();
				}
				else finish();
			} catch (Exception e) {
				ArbDbGlobal.addError("DB084", e);
			}
		}
	}
	
}
