/*
 * Shows the currency rate bulletin for one date and lets the user save one currency's rate for
 * that date. Changing the date or tapping refresh calls reload, which builds an
 * ExchangeCurrenciesAdapter on a worker thread and installs it on the UI thread. Tapping a row
 * copies its currency and rate into the spinner and rate field. Saving replaces any
 * CurrencyBulletin row for that date and currency with a new one, then reloads.
 */
package com.taldavik.accapp;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.acclib.CalendarEdit;
import com.taldavik.acclib.CurrencySpinner;
import com.dalvevex.arbdatabase.ArbDBEditTotal;
import com.dalvevex.arbdatabase.ArbDbButton;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class ExchangeCurrencies extends ArbDbStyleActivity {

	private ListView listView;
	public CalendarEdit editDate;
	private CurrencySpinner spinnerCurrency;
	private ArbDBEditTotal editTie;

	private ExchangeCurrenciesAdapter adapter;
	/**
	 * Numbers each reload so only the newest finished load installs its adapter. Example: loads 1
	 * and 2 start and load 1 finishes last; its 1 no longer equals reloadCount 2, so it is
	 * dropped.
	 */
	private int reloadCount;

	//---------------------------------------- onCreate ------------
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exchange_currencies);

		try {

			Global.setLayoutLang(this, R.id.layout_main);

			Global.setColorLayout(this, R.id.layout_main, true);

			ImageView imageMenu = (ImageView)findViewById(R.id.imageMenu);
			imageMenu.setOnClickListener(new close_click ());

			ImageView imageRefresh = (ImageView)findViewById(R.id.imageRefresh);
			imageRefresh.setOnClickListener(new refresh_click ());

//----------------------------------------------------------------- editDate
			editDate = (CalendarEdit) findViewById(R.id.editDate);
			editDate.execute(this);

//-------------------------------------------------------- spinnerCurrency
			spinnerCurrency = (CurrencySpinner) findViewById(R.id.spinnerCurrency);
			spinnerCurrency.execute(this, true, false);
//----------------------------------------------------------------- editTie
			editTie = (ArbDBEditTotal) findViewById(R.id.editTie);
//------------------------------------------------------------- listView
			listView = (ListView) findViewById(R.id.listTree);

//-------------------------------------------------------- textTitle
			TextView title = (TextView) findViewById(R.id.textTitle);
			title.setText(Global.getLang(R.string.exchange_rates_bulletin));

			// Each edit of the date text triggers reload, rebuilding the list for the new date.
			editDate.addTextChangedListener(new TextWatcher () {
				@Override
				public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				}

				@Override public void afterTextChanged(Editable ed) {

					reload();
				}
			});

			// Initial load for the date the calendar field starts with.
			reload();

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
					int selectRow, long id) {
					try {
						// selectRow marks the chosen row and refresh redraws the list; the rate is
						// formatted with ArbDbFormat.price before being shown for editing.
						adapter.selectRow = selectRow;
						spinnerCurrency.setGUID(adapter.rows[selectRow].GUID);
						editTie.setText(ArbDbFormat.price(adapter.rows[selectRow].Tie));
						adapter.refresh();

					} catch (Exception e) {
						Global.addError("Acc346", e);
					}
				}
			});

			ArbDbButton b = (ArbDbButton)findViewById(R.id.butSave);
			b.setImage(this, R.drawable.but_save);
			b.setOnClickListener(new save_clicker());

		} catch (Exception e) {
			Global.addError("Acc798", e);
		}
	}
	//---------------------------------------- reload --------------
	public void reload () {

		final String date = editDate.getDate();
		final int load = ++reloadCount;

		// Each call shows its own progress dialog, cancelled by that call's thread.
		final ProgressDialog progressDialog = ProgressDialog.show(ExchangeCurrencies.this, "",
			Global.getLang(R.string.loading_please_wait), true);

		Thread thread = new Thread() {
			public void run() {

				try {

					final ExchangeCurrenciesAdapter newAdapter = new ExchangeCurrenciesAdapter(ExchangeCurrencies.this, date);

					runOnUiThread(new Runnable() {
						public void run() {

							// A stale result is discarded here, but its dialog is still cancelled
							// in the finally below.
							if (load != reloadCount)
								return;
							adapter = newAdapter;
							listView.setAdapter(adapter);
						}
					});

				} catch (Exception e) {
					Global.addError("Acc346", e);
				} finally {
					progressDialog.cancel();
				}
			}
		};
		thread.start();
	}
	//-------------------------------------- refresh_click -------
	public class refresh_click implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			reload();
		}
	}
	//---------------------------------------- save_clicker --------
	private class save_clicker implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			try {

				double tie = editTie.getDouble();
				// A zero rate saves nothing and leaves the bulletin unchanged.
				if (tie == 0)
					return;

				String date = editDate.getDate();

				// Clears the earlier rate for this currency and date, so saving twice replaces the
				// rate instead of adding a second row.
				String sql = "delete from CurrencyBulletin"
					+ " where Date = ? and CurrencyGUID = ? ";

				ArbDbStatement deleteStatement = Global.con()
					.compileStatement(sql);

				int d = 1;
				deleteStatement.bindDate(d, date); d++;
				deleteStatement.bindGuid(d, spinnerCurrency.getGUID()); d++;

				// The delete and insert run in one transaction, so a failed insert rolls back the
				// delete and the old rate stays.
				Global.con().transactionBegin();
				deleteStatement.executeUpdate();

				sql = " insert into CurrencyBulletin "

					+ " (GUID, CurrencyGUID, CurrencyVal, "
					+ "Date, ModifiedDate, UserGUID) "

					+ " values "
					+ " (?, ?, ?, "
					+ "?, ?, ?) ";

				ArbDbStatement statement = Global.con()
					.compileStatement(sql);

				// Positions follow the column list: new GUID, currency, rate, date, then
				// modification time and user.
				int i = 1;

				//Set the values
				statement.bindGuid(i, Global.newGuid()); i++;
				statement.bindGuid(i, spinnerCurrency.getGUID()); i++;
				statement.bindDouble(i,tie); i++;

				statement.bindDate(i, date); i++;

				statement.bindDateTime(i, Global.getDateTimeNow()); i++;
				statement.bindGuid(i, Global.userGUID); i++;

				statement.executeInsert();
				Global.con().transactionSuccess();

				// Reloading shows the saved rate in the list.
				reload();

			} catch (Exception e) {
				Global.addError("Acc346", e);
				// The error is logged first, then the transaction is rolled back.
				Global.con().transactionRollback();
			}
		}
	}
}
