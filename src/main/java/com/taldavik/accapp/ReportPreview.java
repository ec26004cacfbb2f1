/*
 * An Android screen that shows a report built from SQL queries as a scrollable list, lets the user
 * filter the rows, and prints it or exports it to Excel or CSV. Column definitions are passed in
 * through the static setColumn before the screen opens, and onCreate copies them back into the
 * instance with setColumn2. The title, date, currency and queries come from the intent extras. A
 * PreviewAdapter is built on a worker thread and attached to the list on the UI thread. Totals
 * given to setFooter are kept in the shared footer array, which print, Excel and CSV export each
 * gather into their own output object.
 */
package com.taldavik.accapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbSdcard;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbSQL;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbFile;

/**
 * reloadExtras, endReloadAdapter and showFieldCustomize have empty bodies here, and conReport
 * returns the global connection; a subclass can override any of them to change how the report is
 * loaded.
 */
public class ReportPreview extends ArbDbStyleActivity {

	public PreviewAdapter.ColReport[] colReport;
	/**
	 * Static, so it carries the column layout from the caller's setColumn call into the next
	 * instance's onCreate.
	 */
	public static PreviewAdapter.ColReport[] colReportHold;
	private ListView listReport;
	private PreviewAdapter detailsAdapter;
	private String title;
	private String date;
	private String currency = "";
	private String sql;
	public String sql2 = "";
	/**
	 * Ten slots, one per footer total; an empty string marks a slot with no total.
	 */
	private String[] footer;
	private ArbDBEditText editSearch;

	public final int maxRow = 100000;
	private boolean isViewSearch = false;
	public boolean isUseReportWin = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// True only when the connection is MSSQL and the date-report-server setting is on.
			isUseReportWin = ArbSQLClass.TypeSQL.MSSQL == Global.con().typeSQL && Setting.isUseDateReportServer;
			// Slots start as "" rather than null, so the equals checks in print and export never
			// dereference null; setFooter indexes must stay within 0 to 9.
			footer = new String[10];
			for (int i = 0; i < footer.length; i++)
				footer[i] = "";
			// Reads colReportHold, so setColumn must have run first; otherwise the
			// NullPointerException skips the rest of onCreate and is only logged.
			setColumn2();

			title = getIntent().getExtras().getString("title");
			date = getIntent().getExtras().getString("date");
			try {
				// Currency is optional and keeps its "" default when the extra is absent.
				currency = getIntent().getExtras().getString("currency", currency);
			} catch (Exception ignore) {
			}
			sql = getIntent().getExtras().getString("sql");
			try {
				// Bundle.getString returns null for a missing key, so sql2 can end up null and is
				// passed on as such.
				sql2 = getIntent().getExtras().getString("sql2");
			} catch (Exception ignore) {
			}
			// Runs after all extras are read but before the layout is inflated, so an override can
			// adjust title, date or the queries.
			reloadExtras();

			setContentView(R.layout.report_preview);

			TextView textViewLang = (TextView) findViewById(R.id.textTitle);
			textViewLang.setText(title);
			textViewLang.setOnClickListener(new clear_mes_click());
			textViewLang.setOnLongClickListener(new processor_click());

			Global.setLayoutLang(this, R.id.layout_main);

			Global.setColorLayout(this, R.id.layout_main, true);

			ImageView image = (ImageView) findViewById(R.id.imageMenu);
			image.setOnClickListener(new menu_click());
			image = (ImageView) findViewById(R.id.imagePrint);
			image.setOnClickListener(new print_click());
			image = (ImageView) findViewById(R.id.imageExcel);
			image.setOnClickListener(new excel_click());
			image = (ImageView) findViewById(R.id.imageCSV);
			image.setOnClickListener(new csv_click());
			editSearch = (ArbDBEditText) findViewById(R.id.editSearch);
			image = (ImageView) findViewById(R.id.imageSearch);
			image.setOnClickListener(new search_click());
			// Each edit re-runs the filter; clearing the box does not reset the adapter, because
			// searchWord skips empty text.
			editSearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					searchWord();
				}
			});

			// Started last so that every view the worker thread looks up already exists.
			reloadReportThred();

		} catch (Exception e) {
			Global.addError("Acc303", e);
		}
	}

	/**
	 * Pushes non-empty search text to the adapter; if the adapter is still being built, the
	 * NullPointerException is caught and logged.
	 */
	private void searchWord() {
		try {
			String search = editSearch.getText().toString();
			if (!search.equals(""))
				detailsAdapter.setSearch(search);
		} catch (Exception e) {
			Global.addError("Acc351", e);
		}
	}

	public ArbDbSQL conReport() {
		return Global.con();
	}

	/**
	 * The adapter receives the connection and both queries, so it is built off the UI thread; only
	 * setAdapter is posted back. The wait dialog is cancelled in finally, even when building
	 * fails.
	 */
	private void reloadReportThred() {
		final ProgressDialog dialogWait = ProgressDialog.show(this, "", getLang(R.string.report_please_wait), true);
		new Thread() {
			public void run() {
				try {
					listReport = (ListView) findViewById(R.id.listReport);
					detailsAdapter = new PreviewAdapter(ReportPreview.this, listReport, conReport(), colReport, sql,
							sql2);

					Runnable task = new Runnable() {
						public void run() {
							try {
								listReport.setAdapter(detailsAdapter);
							} catch (Exception e) {
								Global.addError("Acc351", e);
							}
						}
					};
					runOnUiThread(task);
				} catch (Exception e) {
					Global.addError("Acc351", e);
				} finally {
					dialogWait.cancel();
				}
			}
		}.start();
	}

	public String getFieldCustomizeText() {
		return getLang(R.string.customize);
	}

	public void reloadExtras() {
	}

	/**
	 * Can be called from any thread because the work is posted to the UI thread. The view id comes
	 * from the name "textTotal0" plus the index, so index 3 gives textTotal03. The total is stored
	 * before the view lookup, so a missing view still leaves it available to print and export.
	 */
	public void setFooter(final int index, final String total) {
		Runnable task = new Runnable() {
			public void run() {
				try {
					int textID = ArbFile.getLayoutID(ReportPreview.this, "textTotal0" + Integer.toString(index));
					footer[index] = total;
					TextView textTitle = (TextView) findViewById(textID);
					textTitle.setText(total);
					textTitle.setVisibility(View.VISIBLE);
					findViewById(R.id.linearTotalMain).setVisibility(View.VISIBLE);
				} catch (Exception e) {
					Global.addError("Acc310", e);
				}
			}
		};
		runOnUiThread(task);
	}

	/**
	 * Copies non-empty footer slots in index order into consecutive total entries: footer {"",
	 * "A", "", "B"} gives total[0]="A", total[1]="B" and totalCount 2. Returns null on any error,
	 * which print_click checks.
	 */
	public Bitmap[] getBitmapFromView() {
		ReportPrint report = new ReportPrint();
		try {
			report.title = getLang(title);
			report.date = date;
			report.currency = currency;
			report.details = detailsAdapter;
			for (int i = 0; i < footer.length; i++) {
				if (!footer[i].equals("")) {
					report.total[report.totalCount] = footer[i];
					report.totalCount++;
				}
			}
			return report.Excute(this, Setting.sizeFontPrintReport, Setting.isPrintBoldFontReport);
		} catch (Exception e) {
			Global.addError("Acc453", e);
		}
		return null;
	}

	public void endReloadAdapter(PreviewAdapter pa) {
	}

	private class print_click implements View.OnClickListener {
		public void onClick(View v) {
			try {
				final ProgressDialog dialogWait = ProgressDialog.show(ReportPreview.this, "",
						getLang(R.string.report_please_wait), true);
				new Thread() {
					public void run() {
						try {
							// Bitmaps are rendered on the worker thread, and the preview opens on
							// the UI thread only when rendering succeeded.
							final Bitmap[] bmp = getBitmapFromView();
							if (bmp != null) {
								Runnable task = new Runnable() {
									public void run() {
										try {
											GeneralPreview.execute(ReportPreview.this, Setting.printerReportsDef, null,
													bmp, true, 1, title, false);
										} catch (Exception e) {
											Global.addError("Acc454", e);
										}
									}
								};
								runOnUiThread(task);
							}
						} catch (Exception e) {
							Global.addError("Acc454", e);
						} finally {
							dialogWait.cancel();
						}
					}
				}.start();
			} catch (Exception e) {
				Global.addError("Acc454", e);
			}
		}
	}

	private class excel_click implements View.OnClickListener {
		public void onClick(View v) {
			try {
				final ProgressDialog dialogWait = ProgressDialog.show(ReportPreview.this, "",
						getLang(R.string.report_please_wait), true);
				new Thread() {
					public void run() {
						try {
							exportExcel();
						} catch (Exception e) {
							Global.addError("Acc454", e);
						} finally {
							dialogWait.cancel();
						}
					}
				}.start();
			} catch (Exception e) {
				Global.addError("Acc454", e);
			}
		}
	}

	private class csv_click implements View.OnClickListener {
		public void onClick(View v) {
			try {
				final ProgressDialog dialogWait = ProgressDialog.show(ReportPreview.this, "",
						getLang(R.string.report_please_wait), true);
				new Thread() {
					public void run() {
						try {
							Thread.sleep(1);
							exportCSV();
						} catch (Exception e) {
							Global.addError("Acc454", e);
						} finally {
							dialogWait.cancel();
						}
					}
				}.start();
			} catch (Exception e) {
				Global.addError("Acc454", e);
			}
		}
	}

	/**
	 * Stops at once if external storage is not writable; otherwise it fills the Excel object the
	 * same way getBitmapFromView fills the print object.
	 */
	private void exportExcel() {
		if (!ArbDbSdcard.isCheckWriteExternal(this, getLang(R.string.export_failed)))
			return;

		try {
			ReportExcel excel = new ReportExcel(getLang(title));
			excel.date = date;
			excel.currency = currency;
			excel.details = detailsAdapter;
			for (int i = 0; i < footer.length; i++) {
				if (!footer[i].equals("")) {
					excel.total[excel.totalCount] = footer[i];
					excel.totalCount++;
				}
			}
			excel.Excute();
		} catch (Exception e) {
			Global.addError("Acc453", e);
		}
	}

	/**
	 * Uses the same storage check and footer compaction as exportExcel, writing CSV instead.
	 */
	private void exportCSV() {
		if (!ArbDbSdcard.isCheckWriteExternal(this, getLang(R.string.export_failed)))
			return;

		try {
			ReportCSV csv = new ReportCSV(getLang(title));
			csv.date = date;
			csv.currency = currency;
			csv.details = detailsAdapter;
			for (int i = 0; i < footer.length; i++) {
				if (!footer[i].equals("")) {
					csv.total[csv.totalCount] = footer[i];
					csv.totalCount++;
				}
			}
			csv.Excute();
		} catch (Exception e) {
			Global.addError("Acc453", e);
		}
	}

	private class menu_click implements View.OnClickListener {
		public void onClick(View v) {
			finish();
		}
	}

	private class search_click implements View.OnClickListener {
		public void onClick(View v) {
			try {
				// Closing the search bar restores the title bar and reapplies the current text;
				// opening it clears the box, and the resulting empty text is ignored by
				// searchWord.
				if (isViewSearch) {
					isViewSearch = false;
					findViewById(R.id.include_title_main).setVisibility(View.VISIBLE);
					editSearch.setVisibility(View.GONE);
					searchWord();
				} else {
					isViewSearch = true;
					findViewById(R.id.include_title_main).setVisibility(View.GONE);
					editSearch.setVisibility(View.VISIBLE);
					editSearch.setText("");
					editSearch.requestFocus();
					InputMethodManager imm = (InputMethodManager) ReportPreview.this
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						// Toggles the keyboard, then forces it to show for the search box.
						imm.toggleSoftInput(0, 0);
						imm.showSoftInput(editSearch, InputMethodManager.SHOW_FORCED);
					}
				}
			} catch (Exception e) {
				Global.addError("Acc351", e);
			}
		}
	}

	public void showFieldCustomize(String screenCode) {
	}

	/**
	 * Builds new ColReport objects and copies size1, name, field, type and isView into them.
	 * Assigning those fields on the caller's elements afterwards does not change the held layout.
	 */
	public static void setColumn(PreviewAdapter.ColReport[] colReport) {
		colReportHold = new PreviewAdapter.ColReport[colReport.length];
		for (int i = 0; i < colReportHold.length; i++) {
			colReportHold[i] = new PreviewAdapter.ColReport();
			colReportHold[i].size1 = colReport[i].size1;
			colReportHold[i].name = colReport[i].name;
			colReportHold[i].field = colReport[i].field;
			colReportHold[i].type = colReport[i].type;
			colReportHold[i].isView = colReport[i].isView;
		}
	}

	/**
	 * The reverse copy into fresh objects, so this instance can reassign column fields without
	 * altering colReportHold for later screens.
	 */
	public void setColumn2() {
		colReport = new PreviewAdapter.ColReport[colReportHold.length];
		for (int i = 0; i < colReport.length; i++) {
			colReport[i] = new PreviewAdapter.ColReport();
			colReport[i].size1 = colReportHold[i].size1;
			colReport[i].name = colReportHold[i].name;
			colReport[i].field = colReportHold[i].field;
			colReport[i].type = colReportHold[i].type;
			colReport[i].isView = colReportHold[i].isView;
		}
	}

}
