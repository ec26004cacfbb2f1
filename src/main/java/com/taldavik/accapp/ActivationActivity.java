/*
 * Looks up one device activation record by numeric ID in the remote activates table through
 * ActivationOptions.conExport, shows its licence state as checkboxes, and writes back changes:
 * full or day-limited keys, block, unblock, delete, customer info and transfers. getInfoWeb is the
 * central read. It loads a row into an InfoWeb snapshot and, when asked, refills the form; nearly
 * every action calls it first, then checkPermissionUser, then runs one UPDATE. The checkboxes are
 * shared state: setTypeActive turns a stored bill code into ticked boxes, and getTypeActive turns
 * the boxes back into a hex bill code, so the boxes are the working copy of the licence bits
 * between those calls. Other paths are password recovery from a scanned code, bulk re-keying in
 * clickUpdate, and reconnectInvoices, which links activation rows to local invoice lines on a
 * background thread.
 */
package com.taldavik.accapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavik.acclib.CustomersEdit;
import com.taldavik.acclib.GeneralSpinner;
import com.taldavik.acclib.UsersEdit;
import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbButton;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbSQLGlobal;
import com.dalvevex.arbstandard.ArbAES;
import com.dalvevex.arbstandard.ArbConvert;
import com.dalvevex.arbstandard.ArbDateTime;
import com.dalvevex.arbstandard.ArbGlobal;
import com.dalvevex.arbstandard.ArbInternet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ActivationActivity extends ArbDbStyleActivity {
	private TextView textMessage, textSystem;
	/**
	 * One box per licence bit; the order in which getTypeActive reads them fixes each bit's
	 * position in the encoded bill.
	 */
	private CheckBox checkReadOnly, 
	checkAccounting, checkAndroid, checkPOS, checkHR, checkManufacture, checkDistributions, checkSubscriptions, checkEMR, checkShopping, checkDeleteFinal, checkModifiedBill;
	private ArbDBEditText editID, editCustomerText, editNotes, editReference;
	private UsersEdit editUsers;
	private CustomersEdit editCustomers;
	private GeneralSpinner spinnerAgent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activation_main);

		try {
			// Kept hidden until openConnectionWeb confirms there is an export connection, so the
			// action buttons cannot be used without one.
			findViewById(R.id.layoutActive).setVisibility(View.GONE);
			// Without a connection only an all-admin may stay; finish() only schedules the close,
			// so the rest of onCreate still runs.
			if (ActivationOptions.conExport==null) if (!ActivationOptions.isAdminAll) {
				errorSettingClose();
			}
			Global.setLayoutLang(this, R.id.layout_main);

			((ImageView) findViewById(R.id.imageMenu)).setOnClickListener(new ArbDbStyleActivity.close_click());
			textMessage = (TextView) findViewById(R.id.textMessage);
			editID = (ArbDBEditText) findViewById(R.id.editID);
			editCustomerText = (ArbDBEditText) findViewById(R.id.editCustomerText);
			editNotes = (ArbDBEditText) findViewById(R.id.editNotes);
			editReference = (ArbDBEditText) findViewById(R.id.editReference);

			// Starts empty so the only ID getInfoWeb can see at startup is the one passed in the
			// intent extras below.
			editID.setText("");
			
			editCustomers = (CustomersEdit) findViewById(R.id.editCustomers);
			// Links the picker to its ID label before execute, which needs the activity.
			editCustomers.textViewID = (TextView) findViewById(R.id.textCustomers);
			editCustomers.execute(this);

			spinnerAgent = (GeneralSpinner) findViewById(R.id.spinnerAgent);
			spinnerAgent.execute(this, ActivationOptions.itemsAgent);
			
			textSystem = (TextView) findViewById(R.id.textSystem);
			editUsers = (UsersEdit) findViewById(R.id.editUsers);
			editUsers.execute(this);

			checkReadOnly = (CheckBox) findViewById(R.id.checkReadOnly);
			checkAccounting = (CheckBox) findViewById(R.id.checkAccounting);
			checkAndroid = (CheckBox) findViewById(R.id.checkAndroid);
			checkPOS = (CheckBox) findViewById(R.id.checkPOS);
			checkHR = (CheckBox) findViewById(R.id.checkHR);
			checkManufacture = (CheckBox) findViewById(R.id.checkManufacture);
			checkDistributions = (CheckBox) findViewById(R.id.checkDistributions);
			checkSubscriptions = (CheckBox) findViewById(R.id.checkSubscriptions);
			checkEMR = (CheckBox) findViewById(R.id.checkEMR);
			checkShopping = (CheckBox) findViewById(R.id.checkShopping);
			checkDeleteFinal = (CheckBox) findViewById(R.id.checkDeleteFinal);
			checkModifiedBill = (CheckBox) findViewById(R.id.checkModifiedBill);

			// The connection check only runs when ActivationOptions.isSecurity allows it;
			// otherwise layoutActive stays hidden.
			if (ActivationOptions.isSecurity(this)) {
				openConnectionWeb();
			}

			TextView textTitle = (TextView) findViewById(R.id.textTitle);
			textTitle.setText(ActivationOptions.countryMain + " Version: " + ArbGlobal.getVersionName(this));
			textTitle.setOnClickListener(new ArbDbStyleActivity.clear_mes_click());
			// Short tap clears the message log; long press goes to the base class's processor
			// handler.
			textTitle.setOnLongClickListener(new ArbDbStyleActivity.processor_click());

			Global.setColorLayout(this, R.id.layout_main, true);
			gravityTextView(R.id.layoutActive);

			// Short tap saves customer and notes through setInfo; long press reveals the delete
			// and reconnect-invoices sections.
			ArbDbButton button = (ArbDbButton) findViewById(R.id.buttonWritingInfo);
			button.setOnClickListener(new button_info());
			button.setOnLongClickListener(new button_delete_long());

			// Tap opens the scanner with request code 57, which onActivityResult routes to
			// clickMenual(String); long press calls clickMenual().
			button = (ArbDbButton) findViewById(R.id.buttonMenual);
			button.setOnClickListener(new menual_info());
			button.setOnLongClickListener(new button_menual_long());
			
			TextView textNumber = (TextView) findViewById(R.id.textNumber);
			textNumber.setTypeface(textNumber.getTypeface(), Typeface.BOLD);
			// Tapping the number opens the related invoice, chosen by bill_click.
			textNumber.setOnClickListener(new bill_click());

			if (ActivationOptions.isAdminAll) {
				findViewById(R.id.layoutAgent).setVisibility(View.VISIBLE);
				findViewById(R.id.layoutEMR).setVisibility(View.VISIBLE);
			}
			// The operator cannot type a reference; it is filled from the record, saved by setInfo
			// and rewritten by reconnectInvoices.
			editReference.setReadOnly();
			// Password recovery is offered to all-admins and to the two country values listed
			// here.
			if (ActivationOptions.isAdminAll || ActivationOptions.countryMain.equals("Turkey") || ActivationOptions.countryMain.equals("Saudi Arabia")) {
				findViewById(R.id.buttonPasswordRecovery).setVisibility(View.VISIBLE);
			}
			textSystem.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			textSystem.setGravity(Gravity.CENTER);
			
		} catch (Exception e) {
			// Any setup failure is logged and closes the screen, because later handlers assume
			// every view field is bound.
			Global.addError("Acc866", e);
			errorSettingClose();
		}

		//*****Get Info*******************
		try {
			// An "ID" extra greater than zero loads and shows that record at once; missing extras
			// or an ID of zero or less leave an empty form, and any failure here is ignored.
			if (getIntent().getExtras() != null) {
				int id = getIntent().getExtras().getInt("ID");
				if (id > 0) {
					editID.setInt(id);
					getInfoWeb(true);
				}
			}
		} catch (Exception e) {
		}
		//*****Get Info*******************
	}
	@Override
	public void errorSettingClose() {
		try {
			Global.showMes(R.string.mes_please_check_the_settings);
			this.finish();
		} catch (Exception e) {
			Global.addError("Acc866", e);
		}
	}
	private void openConnectionWeb() {
		if (ActivationOptions.conExport != null) {
			findViewById(R.id.layoutActive).setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Posts to the UI thread, so background threads such as checkCustomer and reconnectInvoices
	 * can call it. Each message is shown briefly, added as a translated line to the running log in
	 * textMessage, and sent to the global log.
	 */
	public void addMesActive(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					showMes(message);
					textMessage.setText(textMessage.getText().toString() + "\n" + getLang(message));
					Global.addMes(message);
				} catch (Exception e) {
					Global.addError("Acc866", e);
				}
			}
		});
	}
	/**
	 * Same as addMesActive, plus a modal dialog, so permission and block errors cannot be missed.
	 */
	public void addErrorActive(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					showMes(message);
					textMessage.setText(textMessage.getText().toString() + "\n" + getLang(message));
					Global.addMes(message);
					showMesDialog(message);
				} catch (Exception e) {
					Global.addError("Acc866", e);
				}
			}
		});
	}

	private class button_menual_long implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			clickMenual();
			return true;
		}
	}
	private class menual_info implements View.OnClickListener {
		public void onClick(View view) {
			ArbDbGlobal.openBarcode(ActivationActivity.this, 57);
		}
	}

	/**
	 * The delete section only appears for all-admins; the reconnect-invoices section appears for
	 * every user.
	 */
	private class button_delete_long implements View.OnLongClickListener {
		@Override
		public boolean onLongClick(View arg0) {
			if (ActivationOptions.isAdminAll) {
				findViewById(R.id.layoutDelete).setVisibility(View.VISIBLE);
			}
			findViewById(R.id.layoutReconnectInvoices).setVisibility(View.VISIBLE); 
			return true;
		}
	}

	private class button_info implements View.OnClickListener {
		public void onClick(View arg0) {
			setInfo();
		}
	}

	/**
	 * Snapshot of one activates row. isFull is only set when getInfoWeb runs with fillForm true,
	 * so snapshots read with false always have isFull false. text holds the app's display name for
	 * the status line.
	 */
	public class InfoWeb {
		private String ip = "", text = "";
		private boolean isFull = false, isBlock = false;
		private int id = 0;
		private String imei = "", imei2 = "", bill = "";
		private String countryWeb = "", countryRegister = "", agent = "", appID = "", reference = "";
		private boolean isWindows = false;
		public InfoWeb() {
			isFull = false;
			isBlock = false;
			ip = "";
			text = "";
		}
	}
	/**
	 * Returns null for a blank or zero ID, a missing row, or any exception; callers treat null as
	 * a server error. With fillForm true it first clears the customer fields, so the fill-blanks
	 * steps refill them from the row, then overwrites customer, user, reference, agent and notes,
	 * updates the country and rebuilds the checkboxes. With fillForm false it only fills empty
	 * fields and leaves the checkboxes alone, so edits the operator has made survive the re-read
	 * that every write action does.
	 */
	public InfoWeb getInfoWeb(boolean fillForm) {
		//Fill Form
		try {
			InfoWeb info = new InfoWeb();
			if (fillForm) {
				editCustomers.setGUID("00000000-0000-0000-0000-000000000000");
				editCustomerText.setText("");
				editNotes.setText("");
			}
			
			// Checked as text first, so a blank field is reported before getInt tries to read it.
			if (editID.getStr().trim().equals("")) {
				addMesActive("ID: Error");
				return null;
			}
			int id = editID.getInt();
			if (id == 0) {
				addMesActive("ID: Error");
				return null;
			}

			//Query*******************************************************************
			String query = " select ID, Date, DateKey, IMEI, IMEI2, Bills, Agent, Country, Customer, Name, AppID, Reference, CustomerGUID, UserGUID, Notes, Address, IsBlock, IsBlockFull, CountryRegister from activates ";
			// The ID is an int, so only digits reach the query.
			query += " where (ID = " + Integer.toString(id) + ") ";
			ArbDbCursor cursor = ActivationOptions.conExport.rawQuery(query);
			// The cursor is taken as already on its first row; being after last here means no row
			// has this ID.
			if (!cursor.isAfterLast()) {
				addMesActive("Get Info: " + cursor.getStr("ID"));
				addMesActive("Join Date: " + cursor.getDate("Date",false));
				addMesActive("Activation date: " + cursor.getDate("DateKey",false));
				info.id = cursor.getInt("ID");
				info.imei = cursor.getStr("IMEI");
				info.imei2 = cursor.getStr("IMEI2");
				info.bill = cursor.getStr("Bills");
				info.countryWeb = cursor.getStr("Country");
				info.countryRegister = cursor.getStr("CountryRegister");
				info.agent = cursor.getStr("Agent");
				info.appID = cursor.getStr("AppID");
				info.ip = cursor.getStr("Address");
				// Either flag counts as blocked; the write queries also require both flags to be
				// zero.
				info.isBlock = cursor.getBool("IsBlock") || cursor.getBool("IsBlockFull");
				info.reference = cursor.getStr("Reference");

				String customerGUID = cursor.getGuid("CustomerGUID");
				String userGUID = cursor.getGuid("UserGUID");

				// Only this exact app ID is treated as the Windows product; every other ID goes
				// through the Android path.
				info.isWindows = info.appID.equals("com.taldavik.windows");

				if (info.isBlock) {
					addErrorActive("Block: " + Integer.toString(info.id));
				}

				// Strips the prefixes activeApplication adds, so a stored "full_V2_ABC" becomes
				// "ABC"; a daily code keeps its date suffix after the hex part.
				info.bill = info.bill.replace("full_", "");
				info.bill = info.bill.replace("V2_", "");
				if (info.isWindows) {
					info.text = getLang(R.string.windows);
				} else {
					info.text = ActivationOptions.getAndroidText(info.appID);
				}
				
				// Fill-blanks pass: picker and text values the operator has already chosen are
				// kept.
				if (editCustomers.isClear()) {
					editCustomers.setGUID(customerGUID);
				}
				if (editUsers.isClear()) {
					editUsers.setGUID(userGUID);
				}
				// The Customer column is preferred; the Name column is the fallback when Customer
				// is empty.
				if (editCustomerText.getStr().equals("")) {
					if (!cursor.getStr("Customer").equals("")) {
						editCustomerText.setText(cursor.getStr("Customer"));
					} else {
						editCustomerText.setText(cursor.getStr("Name"));
					}
				}
				if (editNotes.getStr().equals("")) {
					editNotes.setText(cursor.getStr("Notes"));
				}
				if (editReference.getStr().equals("")) {
					if (!info.reference.equals("")) {
						editReference.setText(info.reference);
					}
				}

				// Full refresh: row values replace whatever the operator had in the form.
				if (fillForm) {
					
					editCustomers.setGUID(customerGUID);
					editUsers.setGUID(userGUID);
					if (!cursor.getStr("Customer").equals("")) {
						editCustomerText.setText(cursor.getStr("Customer"));
					} else {
						editCustomerText.setText(cursor.getStr("Name"));
					}

					// May make a network lookup and a database write when the stored country is
					// unknown.
					info.countryWeb = updateCountry(info);

					editReference.setText(info.reference);
					spinnerAgent.setGUID(cursor.getStr("Agent"));
					editNotes.setText(cursor.getStr("Notes"));

					//Type******************************************************************************************
					info.isFull = setTypeActive(info);
					//Type******************************************************************************************

					if (ActivationOptions.isAdminAll) {
						addMesActive(cursor.getStr("IMEI2"));
					}
				}

			} else {//cursor.isAfterLast()
				// Not-found is shown in the status line too, because the checkboxes still hold the
				// previous record's state.
				textSystem.setText("Not Found: " + id);
				addMesActive("Not Found");
				return null;
			}//cursor.isAfterLast()
			return info;
			//Query*******************************************************************
		} catch (Exception e) {
			Global.addError("Acc866", e);
		}
		return null;
	}

	public void clickGetInfo(View v) {
		// Reloads with fillForm true, so any unsaved edits in the form are discarded.
		textMessage.setText("Get Info");
		getInfoWeb(true);
	}
	public void clickFull(View v) {
		textMessage.setText("Full");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Language index 1 gets the same question in Arabic.
		if (Setting.indexLangUser==1) {
			builder.setMessage("هل أنت متأكد أنك تريد تنشيط النسخة الكاملة؟");
		} else {
			builder.setMessage("Are you sure you want to activate the full version?");
		}
		builder.setCancelable(false);

		builder.setPositiveButton(R.string.acc_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Full activation ignores the day count, so zero is passed.
						activeApplication(true, 0);
					}
				});
		builder.setNegativeButton(R.string.acc_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	public void clickDay(View v) {
		textMessage.setText("Day");
		activeAppDay();
	}
	/**
	 * Asks for a day count. The typed text goes through ArbConvert.StrToInt, and activeApplication
	 * rejects a result of zero or less.
	 */
	private void activeAppDay() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getLang(R.string.daily_activation));
		alert.setMessage(getLang(R.string.arb_days));
		alert.setCancelable(false);

		final EditText editText = new EditText(this);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setText("");
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(10, 10, 10, 10);
		editText.setLayoutParams(params);
		alert.setView(editText);

		alert.setPositiveButton(getLang(R.string.arb_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						activeApplication(false, ArbConvert.StrToInt(editText.getText().toString()));
					}
				});
		alert.setNegativeButton(getLang(R.string.arb_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		AlertDialog dialog = alert.create();
		dialog.show();
	}
	
	/**
	 * Main licence write. It re-reads the row without touching the boxes, encodes the boxes as a
	 * hex bill, checks customer and permissions, builds the key, then updates the row. Returns
	 * true only when the UPDATE reports success; transferActivation depends on that. For example,
	 * a non-admin asking for 45 days gets a 30-day key, and 0 days is refused.
	 */
	private boolean activeApplication(boolean isFull, int day) {
		try {
			// Non-admins are limited to 30 days
			if (day>30) if (!ActivationOptions.isAdminAll) {
				day=30;
			}
			
			// The day count only matters for daily keys; full activation passes 0.
			if (day <= 0) if (!isFull) {
				addMesActive("Day: Error");
				return false;
			}
			// fillForm false keeps the operator's ticked boxes, so the new bill reflects the
			// screen and not the stored row.
			InfoWeb infoWeb = getInfoWeb(false);
			
			if (infoWeb == null) {
				addMesActive("ID: Error Server");
				return false;
			}
			// daily is the inverse of isFull and sets the second bit of the encoded bill.
			String bill = getTypeActive(infoWeb, !isFull);
			if (bill.equals("")) {
				if (Setting.indexLangUser==1) {
					addMesActive("يرجى التحقق من مربعات التنشيط");
				} else {
					addMesActive("Please check the activation boxes");
				}
				return false;
			}
			String customerGUID = editCustomers.getGUID();
			String userGUID = editUsers.getGUID();
			String customerText = "";
			String notes = "";

			// A full key needs a registered customer; a daily key does not.
			if (isFull) if (customerGUID.equals("00000000-0000-0000-0000-000000000000")) {
				addMesActive("Customer: Not Register");
				return false;
			}
			// An unset user falls back to the signed-in user's GUID.
			if (userGUID.equals("00000000-0000-0000-0000-000000000000")) {
				userGUID = Global.userGUID;
			}

			//****************************
			customerText = editCustomerText.getStr().trim();
			notes = editNotes.getStr().trim();
			
			// Drops the note transferActivation writes, so a re-activated record does not keep the
			// transfer text.
			if (notes.contains("Activation transfer:")) {
				notes = "";
			}
			// With no typed name, the chosen customer's display text is used.
			if (customerText.equals("")) if (!customerGUID.equals("00000000-0000-0000-0000-000000000000")) {
				customerText = editCustomers.getStr();
			}
			if (customerText.equals("")) {
			}
			//****************************

			if (!checkPermissionUser(infoWeb)) {
				return false;
			}
			// A non-admin may issue a day key only when the stored type is google or demo, or
			// contains 2022 or 2023; any other type keeps its current licence.
			if (!isFull) if (!ActivationOptions.isAdminAll) if (!infoWeb.bill.equals("google") && !infoWeb.bill.equals("demo") && !infoWeb.bill.contains("2022") && !infoWeb.bill.contains("2023")) {
				addMesActive("You do not have permission to change the activation type");
				addMesActive("Type: " + infoWeb.bill);
				return false;
			}
			String key_bill = "";
			String text = "";
			if (isFull) {
				// Full key: for hex code "abc" the key is "V2_abc" plus ArbDbSecurity.getKey(imei
				// + "V2_abc"), and Bills becomes "full_V2_abc". The status text is rebuilt from
				// the same bits.
				ArbDbGlobal.addMes("*.*-----" +  (infoWeb.imei +"V2_"+ bill));
				key_bill = "V2_" + bill + ArbDbSecurity.getKey((infoWeb.imei +"V2_"+ bill));
				text = ActivationOptions.getWinActiveText(ActivationOptions.getActiveWin(ActivationOptions.HexToBinary(bill)), false);
				bill = "full_" + "V2_" + bill;
			} else {
				// Daily key: today plus the day count, formatted yyyy-MM-dd with Locale.US so the
				// digits stay ASCII. The date goes into both the key input and Bills, e.g.
				// "V2_abc" followed by the date.
				Date newDate = new Date();
				SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				String dateString = dateformat.format(newDate);
				dateString = ArbDateTime.incDay(dateString, day);
				key_bill = "V2_" + bill + ArbDbSecurity.getKeyBill((infoWeb.imei +"V2_"+ bill), dateString);
				bill = "V2_" + bill + dateString;
				text = dateString;
			}
			if (key_bill.equals("")) {
				addMesActive("Key: Error");
				return false;
			}
			// Non-admins always write their own agent; only all-admins can assign the spinner's
			// agent.
			String agent = ActivationOptions.agentMain;
			if (ActivationOptions.isAdminAll) {
				agent = spinnerAgent.getGUID();
			}
			//Update ****************************
			String query = " update activates set ";
			// Single quotes in free text are doubled for SQL. The update also clears IsBlock,
			// ChangeDevice and imei_old and stamps DateKey with the current time.
			query += " Key1 = '" + key_bill + "' , Bills = '" + bill + "' , Customer = '" + customerText.replace("'", "''") + "' , Notes = '" + notes.replace("'", "''") + "' , CustomerGUID = '" + customerGUID + "' , UserGUID = '" + userGUID + "' , Agent = '" + agent + "' , Country = '" + infoWeb.countryWeb.replace("'", "''") + "' , IsBlock = 0,  ChangeDevice = 0,  imei_old = '',  DateKey = '" + ArbSQLGlobal.getDateNow() + "'  ";
			// Blocked rows are left as they are, so a blocked record must be unblocked before it
			// can be re-activated.
			query += " where (ID = " + Integer.toString(infoWeb.id) + ") and (IsBlock = 0) and (IsBlockFull = 0) ";
			if (ActivationOptions.conExport.execute(query)) {
				addMesActive("Active: " + text);
				return true;
			}
			//Update ****************************
			return false;
		} catch (Exception e) {
			Global.addError("Acc866", e);
		}
		return false;
	}
	/**
	 * Sets only IsBlock. IsBlockFull is left as it is, so a row with that flag stays blocked after
	 * clickUnBlock.
	 */
	public void clickBlock(View v) {
		textMessage.setText("Block");
		try {
			InfoWeb infoWeb = getInfoWeb(false);
			if (infoWeb == null) {
				addMesActive("ID: Error Server");
				return;
			}
			if (!checkPermissionUser(infoWeb)) {
				return;
			}

			String query = " update activates set  IsBlock = 1  ";
			query += " where (ID = " + Integer.toString(infoWeb.id) + ") ";
			if (ActivationOptions.conExport.execute(query)) {
				addMesActive("Block: OK " + Integer.toString(infoWeb.id));
			}
		} catch (Exception e) {
			Global.addError("Acc646", e);
		}
	}
	/**
	 * Removes the whole row after the same permission check used for blocking.
	 */
	public void clickDelete(View v) {
		textMessage.setText("Delete");
		try {
			InfoWeb infoWeb = getInfoWeb(false);
			if (infoWeb == null) {
				addMesActive("ID: Error Server");
				return;
			}
			if (!checkPermissionUser(infoWeb)) {
				return;
			}

			String query = " delete from activates ";
			query += " where (ID = " + Integer.toString(infoWeb.id) + ") ";
			if (ActivationOptions.conExport.execute(query)) {
				addMesActive("Block: OK " + Integer.toString(infoWeb.id));
			}
		} catch (Exception e) {
			Global.addError("Acc646", e);
		}
	}
	/**
	 * Clears only IsBlock; getInfoWeb still reports the row as blocked while IsBlockFull is set.
	 */
	public void clickUnBlock(View v) {
		textMessage.setText("UnBlock");
		try {
			InfoWeb infoWeb = getInfoWeb(false);
			if (infoWeb == null) {
				addMesActive("ID: Error Server");
				return;
			}
			if (!checkPermissionUser(infoWeb)) {
				return;
			}

			String query = " update activates set  IsBlock = 0  ";
			query += " where (ID = " + Integer.toString(infoWeb.id) + ") ";
			if (ActivationOptions.conExport.execute(query)) {
				addMesActive("UnBlock: OK " + Integer.toString(infoWeb.id));
			}
		} catch (Exception e) {
			Global.addError("Acc646", e);
		}
	}
	public void clickTransferActivation(View v) {
		// Loaded with fillForm true, because only that path sets isFull, which the check below
		// needs.
		final InfoWeb infoWeb = getInfoWeb(true);
		if (infoWeb == null) {
			addErrorActive("Error: ID: Error Server");
			return;
		}
		if (!checkPermissionUser(infoWeb)) {
			return;
		}
		if (!infoWeb.isFull) {
			addErrorActive("Error: Not Full Active");
			return;
		}
		if (infoWeb.isBlock) {
			addErrorActive("Error: Block " + infoWeb.id);
			return;
		}
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getLang(R.string.transfer_activation));
		alert.setMessage("ID New");
		alert.setCancelable(false);

		final EditText editText = new EditText(this);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setText("");
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(10, 10, 10, 10);
		editText.setLayoutParams(params);
		alert.setView(editText);

		alert.setPositiveButton(getLang(R.string.arb_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						transferActivation(infoWeb, ArbConvert.StrToInt(editText.getText().toString()));
					}
				});
		alert.setNegativeButton(getLang(R.string.arb_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
		AlertDialog dialog = alert.create();
		dialog.show();
	}
	/**
	 * Moves a full licence from infoWeb to the record with the given ID. The order of steps
	 * matters: load and check the target; reload the source with fillForm true so the boxes and
	 * customer fields hold the source licence; switch editID to the target and re-read with
	 * fillForm false, which keeps those fields; then activeApplication writes the source bits to
	 * the target. Last, the source is blocked and its notes record the new ID.
	 */
	public void transferActivation(InfoWeb infoWeb, int id) {
		if (infoWeb.id==0) {
			return;
		}
		if (id==0) {
			return;
		}
		
		// getInfoWeb reads the ID from the field, so the target ID is written there first.
		editID.setText(Integer.toString(id));
		InfoWeb newWeb = getInfoWeb(true);
		if (newWeb == null) {
			addMesActive("ID: Error Server");
			return;
		}
		if (!checkPermissionUser(newWeb)) {
			return;
		}
		// A non-admin is refused only when both the country and the agent differ from the source
		// record.
		if (!ActivationOptions.isAdminAll) if (!newWeb.countryWeb.equals(infoWeb.countryWeb)) if (!newWeb.agent.equals(infoWeb.agent)) {
			addMesActive("You do not have permission");
			return;
		}
		if (newWeb.isWindows != infoWeb.isWindows) {
			addMesActive("Error: Not Type Windows");
			return;
		}
		if (!newWeb.appID.equals(infoWeb.appID)) {
			addMesActive("Error: Not Type: " + newWeb.appID);
			return;
		}
		
		if (newWeb.isBlock) {
			addMesActive("Error: Block " + newWeb.id);
			return;
		}
		// A target that already has a full licence is not overwritten.
		if (newWeb.isFull) {
			addMesActive("Error: Is Full: " + newWeb.id);
			return;
		}

		// Brings the source's boxes and customer back into the form after the target's load
		// replaced them.
		editID.setText(Integer.toString(infoWeb.id));
		getInfoWeb(true);
		
		editID.setText(Integer.toString(newWeb.id));
		// Points the following write at the target without clearing the form filled from the
		// source.
		getInfoWeb(false);
		
		if (activeApplication(true, 0)) {
			String query = " update activates set ";
			// This note text is what activeApplication later recognises and drops.
			query += " IsBlock = 1,  Notes = ' Activation transfer: " + Integer.toString(id) + "'";
			query += " where (ID = " + Integer.toString(infoWeb.id) + ") ";
			if (ActivationOptions.conExport.execute(query)) {
				addMesActive("Active: " + Integer.toString(newWeb.id));
				addMesActive("Block: " + Integer.toString(infoWeb.id));
			}

		}

	}
	/**
	 * Saves customer, user, notes, agent and reference without changing the key. The encoded bill
	 * is only checked for being non-empty, so an invalid box combination stops the save.
	 */
	private void setInfo() {
		try {
			addMesActive("set Info");
			InfoWeb infoWeb = getInfoWeb(false);
			if (infoWeb == null) {
				addMesActive("ID: Error Server");
				return;
			}
			String bill = getTypeActive(infoWeb, true);
			if (bill.equals("")) {
				if (Setting.indexLangUser==1) {
					addMesActive("يرجى التحقق من مربعات التنشيط");
				} else {
					addMesActive("Please check the activation boxes");
				}
				return;
			}

			String customerGUID = editCustomers.getGUID();
			String userGUID = editUsers.getGUID();
			String customerText = editCustomerText.getStr().trim();
			String notes = editNotes.getStr().trim();
			String reference = editReference.getStr().trim();

			//****************************
			if (customerText.equals("")) if (!customerGUID.equals("00000000-0000-0000-0000-000000000000")) {
				customerText = editCustomers.getStr();
			}
			if (userGUID.equals("00000000-0000-0000-0000-000000000000")) {
				userGUID = Global.userGUID;
			}
			//****************************
			if (!checkPermissionUser(infoWeb)) {
				return;
			}

			String agent = ActivationOptions.agentMain;
			if (ActivationOptions.isAdminAll) {
				agent = spinnerAgent.getGUID();
			}

			//Update ****************************
			if (customerText.equals("")) {
				return;
			}
			String query = " update activates set  UserGUID = '" + userGUID + "' , Notes = '" + notes.replace("'", "''") + "' , Agent = '" + agent + "' , Customer = '" + customerText.replace("'", "''") + "' , CustomerGUID = '" + customerGUID + "' ";
			if (!reference.equals("")) {
				// An empty field leaves Reference unchanged; typing "00000" clears it.
				if (reference.equals("00000")) {
					reference = "";
				}
				query += ", Reference = '" + reference.replace("'", "''") + "'";
			}
			query += " where (ID = " + Integer.toString(infoWeb.id) + ") and (IsBlock = 0) and (IsBlockFull = 0)";
			if (ActivationOptions.conExport.execute(query)) {
				addMesActive("Info: Success");
			}
			//Update ****************************
		} catch (Exception e) {
			Global.addError("Acc866", e);
		}
	}
	
	/**
	 * All-admins always pass. For others, a record owned by a different, non-empty agent fails,
	 * and so does one with no country. The record must then match the user's country through
	 * Country or CountryRegister, or the user's agent. Example: an agentless record with Country
	 * "X", CountryRegister "Y" and user country "Y" passes.
	 */
	private boolean checkPermissionUser(InfoWeb infoWeb) {
		if (!ActivationOptions.isAdminAll) {
			if (!ActivationOptions.agentMain.equals(infoWeb.agent)) if (!infoWeb.agent.equals("")) {
				addErrorActive("You do not have permission");
				addMesActive("Agent: " + infoWeb.agent);
				return false;
			}
			if (infoWeb.countryWeb.equals("")) {
				addErrorActive("You do not have permission");
				addMesActive("Country: Not Found");
				return false;
			}

			if (!ActivationOptions.countryMain.equals(infoWeb.countryWeb)) if (!ActivationOptions.countryMain.equals(infoWeb.countryRegister)) if (!ActivationOptions.agentMain.equals(infoWeb.agent)) {
				addErrorActive("You do not have permission");
				addMesActive("Country: " + infoWeb.countryWeb);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Looks up the country from the stored IP only when the current value is empty or "Not Found"
	 * and the record is not the user's own agent's. A non-empty answer is saved to the row and
	 * returned; otherwise the old value is kept. The lookup has a 30-second timeout.
	 */
	private String updateCountry(InfoWeb infoWeb) {
		if (infoWeb.ip.equals("")) return infoWeb.countryWeb;//Not Found GeoLocation
		String url;
		if (infoWeb.countryWeb.equals("") || infoWeb.countryWeb.equals("Not Found"))
		if (!ActivationOptions.agentMain.equals(infoWeb.agent)) {
			url = "http://activation.example/activates/get_country.php?ip=" + infoWeb.ip;//Geo
			String country = ArbInternet.getURL(url, "", 30000, false);
			if (!country.trim().equals("")) {
				infoWeb.countryWeb = country.trim();
				String query = " update activates set Country = '" + infoWeb.countryWeb.replace("'", "''") + "' where (ID = " + infoWeb.id + ") ";
				if (ActivationOptions.conExport.execute(query)) {
					addMesActive("Update Country: " + infoWeb.countryWeb);
				}
			}
		}
		return infoWeb.countryWeb;
	}
	/**
	 * Parses base 2 and returns lowercase hex with no leading zeros; returns "" if parsing fails.
	 * For example, 24 bits "1100" followed by twenty zeros give "c00000".
	 */
	private String BinaryToHex(String string) {
		try {
			int i = Integer.parseInt(string, 2);
			return Integer.toString(i, 16);
		} catch (Exception e) {
		}
		return "";
	}
	
	/**
	 * Returns "" for invalid box combinations: Windows needs Accounting or POS, Android needs the
	 * Android box, and on Windows HR, Manufacture and Distributions each require Accounting.
	 */
	private String getTypeActive(InfoWeb infoWeb, boolean daily) {

		if (infoWeb.isWindows) if (!checkAccounting.isChecked()) if (!checkPOS.isChecked()) {
			return "";
		}

		if (!infoWeb.isWindows) if (!checkAndroid.isChecked()) {
			return "";
		}
		if (infoWeb.isWindows) {
			if (checkHR.isChecked()) if (!checkAccounting.isChecked()) {
				return "";
			}
			if (checkManufacture.isChecked()) if (!checkAccounting.isChecked()) {
				return "";
			}
			if (checkDistributions.isChecked()) if (!checkAccounting.isChecked()) {
				return "";
			}
		}

		// Digit layout: a constant 1, then daily, read-only, accounting, POS, HR, manufacture,
		// distributions, subscriptions, EMR, shopping, delete-final, modified-bill and Android.
		// That is 14 digits, padded with zeros to 24. The leading 1 keeps the hex length fixed.
		// With a ticked box read as 1, an Android-only daily licence gives "c00400".
		String ss = "1" + ArbConvert.BoolToSql(daily);
		ss += ArbConvert.BoolToSql(checkReadOnly.isChecked());
		ss += ArbConvert.BoolToSql(checkAccounting.isChecked());
		ss += ArbConvert.BoolToSql(checkPOS.isChecked());
		ss += ArbConvert.BoolToSql(checkHR.isChecked());
		ss += ArbConvert.BoolToSql(checkManufacture.isChecked());
		ss += ArbConvert.BoolToSql(checkDistributions.isChecked());
		ss += ArbConvert.BoolToSql(checkSubscriptions.isChecked());
		ss += ArbConvert.BoolToSql(checkEMR.isChecked());
		ss += ArbConvert.BoolToSql(checkShopping.isChecked());
		ss += ArbConvert.BoolToSql(checkDeleteFinal.isChecked());
		ss += ArbConvert.BoolToSql(checkModifiedBill.isChecked());
		ss += ArbConvert.BoolToSql(checkAndroid.isChecked());
		while (ss.length() < 24) {
			ss += "0";
		}
		String bill = BinaryToHex(ss);
		return bill;
	}
	
	/**
	 * Inverse of getTypeActive. The stored bill is decoded to 24 binary digits,
	 * ActivationOptions.getActiveWin sets every box, the Windows or Android rows are shown or
	 * hidden, and the status line is written. Returns true only for a full licence; trial and
	 * daily licences return false.
	 */
	private boolean setTypeActive(InfoWeb infoWeb) {
		Global.addMes("setTypeActive: " + infoWeb.bill);
		if (!infoWeb.isWindows) {
			checkAndroid.setText(getLang(R.string.active) + " " + infoWeb.text);
		}
		boolean day = false;
		boolean trial = false;
		String ss = "";
		
		// google, demo and an empty bill are all treated as trials that have only the leading bit
		// set.
		if (infoWeb.bill.equals("google") || infoWeb.bill.equals("demo") || infoWeb.bill.equals("")) {
			ss = "10000000";
			trial = true;
		} else if (infoWeb.isWindows) {
			ss = ActivationOptions.billToBinaryWindows(infoWeb.bill);
		} else {
			ss = ActivationOptions.billToBinaryAndroid(infoWeb.bill);
		}

		while (ss.length() < 24) {
			ss += "0";
		}
		Global.addMes("binaryStr: " + ss);
		
		ActivationOptions.ActiveWin activeWin = ActivationOptions.getActiveWin(ss);
		checkReadOnly.setChecked(activeWin.isReadOnly);
		checkAccounting.setChecked(activeWin.isAccounting);
		checkPOS.setChecked(activeWin.isPOS);
		checkHR.setChecked(activeWin.isHR);
		checkManufacture.setChecked(activeWin.isManufacture);
		checkDistributions.setChecked(activeWin.isDistributions);
		checkSubscriptions.setChecked(activeWin.isSubscriptions);
		checkEMR.setChecked(activeWin.isEMR);
		checkShopping.setChecked(activeWin.isShopping);
		checkDeleteFinal.setChecked(activeWin.isDeleteFinal);
		checkModifiedBill.setChecked(activeWin.isModifiedBill);
		checkAndroid.setChecked(activeWin.isAndroid);
		day = activeWin.isDay;

		//That app is Windows
		int visible = View.GONE;
		// Windows records hide the Android box and show the module rows; Android records do the
		// opposite. Delete-final and modified-bill rows show in both cases.
		if (infoWeb.isWindows) {
			findViewById(R.id.layoutAndroid).setVisibility(View.GONE);
			findViewById(R.id.layoutDeleteFinal).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutModifiedBill).setVisibility(View.VISIBLE);
			visible = View.VISIBLE;
		} else {
			findViewById(R.id.layoutAndroid).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutDeleteFinal).setVisibility(View.VISIBLE);
			findViewById(R.id.layoutModifiedBill).setVisibility(View.VISIBLE);
		}

		findViewById(R.id.layoutReadOnly).setVisibility(visible);
		findViewById(R.id.layoutAccounting).setVisibility(visible);
		findViewById(R.id.layoutPOS).setVisibility(visible);
		findViewById(R.id.layoutHR).setVisibility(visible);
		findViewById(R.id.layoutManufacture).setVisibility(visible);
		findViewById(R.id.layoutDistributions).setVisibility(visible);
		findViewById(R.id.layoutSubscriptions).setVisibility(visible);
		findViewById(R.id.layoutShopping).setVisibility(visible);
		// The EMR row is only managed for all-admins, matching its visibility set in onCreate.
		if (ActivationOptions.isAdminAll) {
			findViewById(R.id.layoutEMR).setVisibility(visible);
		}

		if (trial) {
			// Trials get the modified-bill box ticked, except under the one agent named here.
			if (!ActivationOptions.agentMain.equals("Sample Agent One")) {
				checkModifiedBill.setChecked(true);
			}
			textSystem.setText(infoWeb.text + "\n" + getLang(R.string.trial_version));
		} else if (day) {
			textSystem.setText(infoWeb.text + "\n" + getLang(R.string.daily_activation));
		} else {
			textSystem.setText(infoWeb.text + "\n" + getLang(R.string.full_activation));
			return true;
		}
		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		try {
			// Request code 56 comes from clickPasswordRecovery and 57 from the manual button; in
			// both cases a blank scan is ignored.
			if (requestCode == 56) {
				if (resultCode == RESULT_OK) {
					String contents = intent.getStringExtra("SCAN_RESULT");
					if (!contents.trim().equals("")) {// Handle successful scan
						// Puts the scanned text in the notes field, then runs recovery again,
						// which now finds the notes filled.
						editNotes.setText(contents.trim());
						clickPasswordRecovery(null);
					}
				} else if (resultCode == RESULT_CANCELED) {
					Global.showMes(R.string.cancel_barcode);
				}
			} else if (requestCode == 57) {
				if (resultCode == RESULT_OK) {
					String contents = intent.getStringExtra("SCAN_RESULT");
					if (!contents.trim().equals("")) {// Handle successful scan
						clickMenual(contents);
					}
				} else if (resultCode == RESULT_CANCELED) {
					Global.showMes(R.string.cancel_barcode);
				}
			}
		} catch (Exception e) {
			Global.addError("Acc347", e);
		}
	}
	/**
	 * With empty notes it opens the scanner and returns; the result comes back through
	 * onActivityResult. Otherwise the notes are AES-decrypted and expected as
	 * "password;username;..." with at least two separators. The first part is decrypted again
	 * through Global.decrypt. Both values are logged and shared as text. A missing or empty first
	 * or second field returns early and leaves the notes as they are.
	 */
	public void clickPasswordRecovery(View v) {
		try {
			if (editNotes.getStr().equals("")) {
				ArbDbGlobal.openBarcode(this, 56);
				return;
			}
			String txt = editNotes.getStr();
			ArbAES aes = new ArbAES();
			String enStr = aes.decrypt(txt, "AES_KEY_PLACEHOLDER");

			String pass, userName;
			int n1 = enStr.indexOf(";");
			if (n1<=0) {
				return;
			}
			pass = enStr.substring(0, n1);
			pass = Global.decrypt(pass);

			userName = enStr.substring(n1 + 1);
			n1 = userName.indexOf(";");

			if (n1<=0) {
				return;
			}
			userName = userName.substring(0, n1);
			textMessage.setText("");
			addMesActive("Username: " + userName);
			addMesActive("Password: " + pass);
			ArbInternet.shareText(this, "", textMessage.getText().toString());
		} catch (Exception e) {
			Global.addError("Acc042", e);
		}
		// Notes are cleared after a successful share or an exception, so encrypted text does not
		// stay in the field.
		editNotes.setText("");
	}
	
	private void clickMenual(String code) {
	}
	
	private void clickMenual() {
		if (!ActivationOptions.isAdminAll) {
			return;
		}
	}
	
	/**
	 * Runs on a worker thread and reports through addMesActive, which moves its output onto the UI
	 * thread. It lists keyed, unblocked full activations for one fixed agent.
	 */
	public void checkCustomer() {
		new Thread() {
			public void run() {
			try {
				addMesActive("Check Customer");

				String query = ""
						+ " select ID, Customer, Name, CustomerGUID from activates "
						+ " where (Key1 <> '') and (IsBlock = 0) and (Bills like 'full_%' or Bills = 'full' or Bills = 'pos' or Bills = 'acc' or Bills = 'accpos') "
						+ " and (Agent = 'Sample Agent Two') "
						+ " ";
				Global.addMes(query);
				
				ArbDbCursor cursor = ActivationOptions.conExport.rawQuery(query);
				while (!cursor.isAfterLast()) {
					int id = cursor.getInt("ID");
					String name = cursor.getStr("Name").trim();
					String custName = cursor.getStr("Customer").trim();
					String custGUID = cursor.getStr("CustomerGUID");

					Global.addMes("custName: " + custName);
					if (Global.conSync().getCount("Customers", "GUID <> '" + custGUID + "'")==0) {
						addMesActive("id: " + id);
						addMesActive("name: " + name);
						addMesActive("custName: " + custName);
						addMesActive("custGUID: " + custGUID);
						Global.addMes("**************Not custGUID: " + custGUID);
					}
					cursor.moveToNext();
				}

				addMesActive("End");				

			} catch (Exception e) {
				Global.addError("Acc866", e);
			}
		}}.start();
	}
	
	/**
	 * Re-keys every unblocked, keyed full activation of the listed app IDs. Each row is loaded
	 * with fillForm true, the module boxes are cleared, Android is ticked, and a new full key is
	 * built with the daily bit off. This runs on the UI thread and leaves editID on the last row
	 * processed.
	 */
	public void clickUpdate(View v) {

		textMessage.setText("Update");

		String query = " select ID, Bills, IMEI, Key1, Agent from activates ";
		query += "  where (AppID = 'com.taldavik.delivery' or AppID = 'com.taldavik.menu' or AppID = 'com.taldavik.admin' or AppID = 'com.taldavik.orders' or AppID = 'com.taldavik.display') and IsBlock = 0 and IsBlockFull = 0 and Key1 <> ''  and (Bills like 'full%') ";
		ArbDbCursor cursor = null;
		try {
			cursor = ActivationOptions.conExport.rawQuery(query);
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				int id = cursor.getInt("ID");
				cursor.getStr("Bills");
				String agent = cursor.getStr("Agent");
				editID.setText(Integer.toString(id));
				InfoWeb infoWeb = getInfoWeb(true);
				if (infoWeb != null) {

					checkReadOnly.setChecked(false);
					checkAccounting.setChecked(false);
					checkPOS.setChecked(false);
					checkHR.setChecked(false);
					checkManufacture.setChecked(false);
					checkDistributions.setChecked(false);
					checkSubscriptions.setChecked(false);
					checkEMR.setChecked(false);
					checkShopping.setChecked(false);
					checkDeleteFinal.setChecked(false);

					checkAndroid.setChecked(true);
					// A modified-bill box already ticked by the loaded record stays ticked;
					// otherwise the agent decides.
					if (!checkModifiedBill.isChecked()) {
						if (agent.equals("Sample Agent One")) {
							checkModifiedBill.setChecked(false);
						} else {
							checkModifiedBill.setChecked(true);
						}
					}
					
					String active_bill = getTypeActive(infoWeb, false);
					if (!active_bill.equals("")) {
						String key_bill = "V2_" + active_bill + ArbDbSecurity.getKey(infoWeb.imei +"V2_"+ active_bill);//Key
						active_bill = "full_" + "V2_" + active_bill;//Bill
						if (!key_bill.equals("")) {
							query = " update activates set ";
							query += " Key1 = '" + key_bill + "' , Bills = '" + active_bill + "' ";
							query += " where (ID = " + Integer.toString(infoWeb.id) + ") and (IsBlock = 0) and (IsBlockFull = 0) ";
							if (ActivationOptions.conExport.execute(query)) {
								addMesActive("Active: " + infoWeb.id);
							}
						}
					}


				}//getInfoWeb
				cursor.moveToNext();
			}
		} catch (Exception e) {
			Global.addError("Acc646", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	/**
	 * Builds a SQL IN list from all local customer GUIDs, e.g. "'A', 'B'". Returns "" when there
	 * are no customers or the query fails.
	 */
	private String getCustomerAll() {
		String customer = "";
		ArbDbCursor cursor = null;
		try {
			cursor = Global.conSync().rawQuery("select GUID from Customers");
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String guid = cursor.getGuid("GUID");
				if (!customer.equals("")) customer += ", ";
				customer += "'" + guid + "'";
				cursor.moveToNext();
			}
		} catch (Exception e) {
			Global.addError("Acc027", e);
		} finally {
			if (cursor!=null) {
				cursor.close();
			}
		}
		return customer;
	}

	/**
	 * One entry per invoice line, for every invoice not in the recycle bin. GUIDs are upper-cased
	 * so they compare equal to the activation GUIDs. Ordering by date and number makes
	 * reconnectInvoices use up the oldest invoices first. The array is sized from the row count
	 * before it is filled.
	 */
	public ArbDbClass.BillList[] getListBill() throws Exception {
		ArbDbCursor dr = null;
		try {
			String query = " select Bills.Number, Bills.CustGUID, BillItems.MaterialGUID, BillItems.Qty from Bills ";
			query += " inner join BillItems on BillItems.ParentGUID = Bills.GUID ";
			query += " where (Bills.IsRecycleBin = 0) ";
			query += " order by Bills.Date, Bills.Number ";
			dr = Global.con().rawQuery(query); //Cursor******************************************************************
			int index = -1;
			ArbDbClass.BillList[] bills = new ArbDbClass.BillList[dr.getCountRow()];

			dr.moveToFirst();
			while(!dr.isAfterLast()) {
				index++;
				bills[index] = new ArbDbClass.BillList();
				bills[index].number = dr.getInt("Number");
				bills[index].custGUID = dr.getGuid("CustGUID").toUpperCase();
				bills[index].matGUID = dr.getGuid("MaterialGUID").toUpperCase();
				bills[index].qty = dr.getDouble("Qty");
				dr.moveToNext();
			}
			return bills;
		} finally {
			if (dr != null) {
				dr.close();
			}
		}		
	}

	public void clickReconnectInvoices(View v) {
		textMessage.setText("Reconnect Invoices");
		// The wait dialog blocks the screen while the matching runs on a worker thread.
		final ProgressDialog dialogWait = ProgressDialog.show(this, "", ArbDbGlobal.getLang(R.string.loading_please_wait), true);
		new Thread() {
			public void run() {
				try {
					reconnectInvoices();
					dialogWait.dismiss();
				} catch (Exception e) {
					Global.addError("Acc866", e);
				}
			}}.start();
	}

	/**
	 * For each full activation owned by a local customer, oldest DateKey first, finds the first
	 * invoice line with the same customer and product and quantity left. That quantity is reduced
	 * by one and the invoice number is written as the reference. For example, a line with quantity
	 * 2 serves two activations, and a third activation moves on to the next matching line.
	 * Activations with no match have a non-empty reference cleared.
	 */
	public void reconnectInvoices() {
		try {
			String customer = getCustomerAll();
			if (customer.equals("00000000-0000-0000-0000-000000000000") || customer.equals(""))
				return;

			ArbDbClass.BillList[] bills = getListBill();
			if (bills == null)
				return;

			String query = " select ID, AppID, CustomerGUID, Bills, Reference from activates ";
			query += "  where (Bills like 'full%' and IsBlock = 0 and IsBlockFull = 0 and Key1 <> '') ";
			query += " and CustomerGUID in (" + customer + ") ";
			query += " order by DateKey ";

			ArbDbCursor cursor = null;
			try {
				cursor = ActivationOptions.conExport.rawQuery(query);
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					int id = cursor.getInt("ID");
					String bill = cursor.getStr("Bills");
					String appID = cursor.getStr("AppID");
					String ref = cursor.getStr("Reference");
					String custGUID = cursor.getGuid("CustomerGUID").toUpperCase();
					// The product GUID comes from the licence bits for the Windows app, and from
					// the app ID for any other app.
					String matGUID = appID.equals("com.taldavik.windows") ? ActivationOptions.getWinGUID(ActivationOptions.getActiveWinBill(bill)) : ActivationOptions.getAndroidGUID(appID);
					matGUID = matGUID.toUpperCase();

					boolean exist = false;
					for (int i=0; i<bills.length; i++) {
						if (bills[i].qty > 0) {
							if (bills[i].custGUID.equals(custGUID)) {
								if (bills[i].matGUID.equals(matGUID)) {
									bills[i].qty = bills[i].qty - 1;
									
									String num = Integer.toString(bills [i].number);
									// Pads to at least three digits: 7 becomes "007", and 1234 is
									// unchanged.
									while (num.length() <= 2) {
										num = "0" + num;
									}
									
									query = "update activates set Reference = '" + num + "' where ID = " + id;
									ActivationOptions.conExport.execSQL(query);
									exist = true;
									break;
								}
							}
						}
					}
					// No matching invoice left: clear the stored reference
					if (!exist) {
						if (!ref.equals("")) {
							ref = "";
							query = "update activates set Reference = '" + ref + "' where ID = " + id;
							ActivationOptions.conExport.execSQL(query);
						}
					}
					cursor.moveToNext();
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (Exception e) {
			Global.addError("Acc646", e);
		}
	}
	/**
	 * A non-zero reference opens the invoice with that number in the fixed pattern. Otherwise, if
	 * a customer is chosen, all of that customer's invoices in the pattern are listed in the log
	 * and the last one, with the highest number, is opened. When nothing is found, no screen
	 * opens.
	 */
	private class bill_click implements View.OnClickListener {
		public void onClick(View view) {
			try {
				int number = editReference.getInt();
				String guid = editCustomers.getGUID();

				if (number!= 0) {
					guid = Global.con().getValueGuid("Bills", "GUID", "BillsPatternsGUID = '8DC7CE8C-5272-5CD9-B2DD-89FD4D713CF2' and Number = " + Integer.toString(number));
				} else if (!guid.equals("00000000-0000-0000-0000-000000000000")) {
					String query = " select GUID, Number, Date from Bills where BillsPatternsGUID = '8DC7CE8C-5272-5CD9-B2DD-89FD4D713CF2' and CustGUID = '" + guid + "' order by Number ";
					ArbDbCursor dr = null;
					try {
						dr = Global.con().rawQuery(query); //Cursor******************************************************************
						dr.moveToFirst();
						guid = "00000000-0000-0000-0000-000000000000";
						while (!dr.isAfterLast()) {
							guid = dr.getGuid("GUID");
							addMesActive("Num " + dr.getStr("Number") + ": " + ArbDbFormat.date(dr.getDate("Date")));
							dr.moveToNext();
						}
					} finally {
						if (dr != null) {
							dr.close();
						}
					}
				}

				if (!guid.equals("00000000-0000-0000-0000-000000000000")) {
					// The Bills screen needs both the invoice GUID and its pattern GUID.
					String patGUID = Global.con().getValueGuid("Bills", "BillsPatternsGUID", "GUID = '" + guid + "'");
					Intent intent = new Intent(ActivationActivity.this, Bills.class);
					Bundle extras = new Bundle();
					extras.putString("GUID", guid);
					extras.putString("PatternsGUID", patGUID);
					intent.putExtras(extras);
					startActivity(intent);
				}
			} catch (Exception e) {
				Global.addError("Acc866", e);
			}
		}
	}

}
