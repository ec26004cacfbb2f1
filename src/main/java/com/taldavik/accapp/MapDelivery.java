/*
 * Shows the delivery orders assigned to this host, or not yet assigned, and lets the user open,
 * print, claim or close each one. onCreate reads the host's rights into the isPrintMain,
 * isCloseMain and isDeliveryMain flags and starts a one-second timer chain; onResume and every
 * action reload the list on a worker thread through a PosMapAdapter. A tapped row or a scanned
 * code opens the info dialog built by showDialog, whose buttons lead to print, receiveOrder or
 * deliveryOrder. Those methods update the Pos table on worker threads and, for orders with a
 * WebGUID, push a state to a second web database through conShop, then reload the list. The timer
 * regularly counts matching orders and reloads with a sound when the count differs from what the
 * adapter holds.
 */
package com.taldavik.accapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldavik.acclib.PosMapAdapter;
import com.dalvevex.arbdatabase.ArbDbAdapter;
import com.dalvevex.arbdatabase.ArbDbClass;
import com.dalvevex.arbdatabase.ArbDbFormat;
import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbSQL;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbConvert;
import com.dalvevex.arbstandard.ArbInternet;
import com.dalvevex.arbstandard.ArbSystem;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity whose fields are read and written both by the UI thread and by the worker threads
 * started in reloadBillsThread, receiveOrder, deliveryOrder and setStateBill.
 */
public class MapDelivery extends ArbDbStyleActivity {

    // объявл€ем переменные

    private ListView listBills;
    /**
     * Replaced by a new adapter on every reload; reloadDetails2 compares its rowCountFull with a
     * fresh count to decide whether to reload.
     */
    private PosMapAdapter adapter;
    private TextView textTitle;

    /**
     * Created lazily by openConnectionShop and reused while isContact reports it is still
     * connected.
     */
    private ArbDbSQL conShop;

    /**
     * Passed as both print-model arguments of printPOS1.
     */
    public int modelPrint = 0;

    /**
     * These defaults stay in force when no Hosts row matches hostGUID: no printing, closing or
     * delivery rights, and automatic order printing on.
     */
    private boolean isPrintMain = false, isCloseMain = false, isDeliveryMain = false, isPrintOrdersAuto = true;

    /**
     * The timer chain in checkOrderTime reschedules itself only while this is true; finish clears
     * it.
     */
    public boolean isEnableOrder = true;
    /**
     * While true, timer ticks still run and reschedule but do not advance indexRefresh, so no
     * count check happens.
     */
    public boolean isHoldRefresh = false;

    /**
     * Counts one-second ticks since the last count check in reloadDetails2.
     */
    private int indexRefresh = 0;

    /**
     * Starts as "-" so the first openConnectionShop call passes its empty check and reads the
     * setting; once the setting is read as empty, this stays empty and later calls return at once.
     */
    private String serverWeb = "-";

    // создаЄм страницу
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_delivery);
        try {
            Global.setLayoutLang(this, R.id.layout_main);
            Global.setColorLayout(this, R.id.layout_main, true);

            // кнопка назад
            ((ImageView) findViewById(R.id.imageMenu)).setOnClickListener(new close_click());

            // кнопка обновить
            ((ImageView) findViewById(R.id.imageRefresh)).setOnClickListener(new refresh_click());

            // кнопка сканировать
            ((ImageView) findViewById(R.id.imageQr)).setOnClickListener(new qr_click());

            // «аголовок
            textTitle = (TextView) findViewById(R.id.textTitle);
            textTitle.setText(Global.getLang(R.string.order_delivery));
            textTitle.setOnClickListener(new clear_mes_click());
            textTitle.setOnLongClickListener(new processor_click());

            // лист
            listBills = (ListView) findViewById(R.id.listBills);

            // права фирмы
            ArbDbCursor cur = null;
            try {
                // Joins the host with its pattern so one row gives all four rights flags for the
                // current host.
                String select = " select Hosts.IsPrint, Hosts.IsClose, Hosts.IsDelivery, PosPatterns.IsPrintOrdersAuto from Hosts ";
                select += " inner join PosPatterns on PosPatterns.GUID = Hosts.PosPatternsGUID ";
                select += " where Hosts.GUID = '" + Global.hostGUID + "'";
                Global.addMes("Hosts hostGUID:" + Global.hostGUID);

                cur = Global.conSync().rawQuery(select);
                cur.moveToFirst();
                // When no row comes back, the flag defaults from the field declarations are kept.
                if ( !cur.isAfterLast() ) {
                    isPrintMain = cur.getBool("IsPrint");
                    isCloseMain = cur.getBool("IsClose");

                    // Delivery app mode grants delivery rights even when the column is false, so
                    // showDialog and print are not blocked in that mode.
                    isDeliveryMain = cur.getBool("IsDelivery") || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery;

                    isPrintOrdersAuto = cur.getBool("IsPrintOrdersAuto");
                }
            }
            finally {
                // The cursor is closed even when the query throws; the exception then reaches the
                // outer catch, so checkOrderTime is skipped and the timer chain never starts.
                if ( cur != null )
                    cur.close();
            }

            // Starts the timer chain only; the list itself is first filled by onResume, which runs
            // after onCreate.
            checkOrderTime();

        } catch ( Exception ex ) {
            Global.addError("Acc948", ex);
        }
    }


    // запускаем потоком
    private void reloadBillsThread(int num) {
        try {
            // num is used only in this log line; callers pass 1 (refresh button), 2 (print), 3
            // (reloadBillsApp), 4 (onResume) and 5 (timer), so the log shows what triggered each
            // reload.
            Global.addMes("reloadBillsThread:" + num);

            // The progress dialog is created on the calling thread, so this method must be called
            // on the UI thread; reloadBillsApp posts to it for that reason.
            final ProgressDialog dialog = ProgressDialog.show(MapDelivery.this, "", getLang(R.string.loading_please_wait), true);

            new Thread() {
                @Override
                public void run() {
                    try {
                        // The query and adapter fill run off the UI thread; only setAdapter is
                        // posted back inside reloadBills.
                        reloadBills();
                    } catch ( Exception ex ) {
                        Global.addError("Acc526", ex);
                    } finally {
                        // Cancelled in finally, so the spinner closes even when reloadBills throws
                        // or returns early on a lost connection.
                        dialog.cancel();
                    }
                }
            }.start();
        } catch ( Exception ex ) {
            Global.addError("Acc621", ex);
        }
    }


    // запрашиваем заказы
    private void reloadBills() {

        try {
            Global.addMes("***reloadBills");

            // Without a connection, the current list and adapter are left as they are.
            if ( !Global.isCheckConnect(this) ) {
                Global.showMes(R.string.meg_error_saving);
                return;
            }

            // Caps the row count in a dialect-specific way: TOP right after select for MSSQL,
            // LIMIT appended at the very end otherwise; with showMaxSearch 50 that gives "select
            // top 50" or "... LIMIT 50".
            int maxSearch = Setting.showMaxSearch;

            String select = "";
            if ( Global.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL )
                select += " select  top " + Integer.toString(maxSearch);
            else
                select += " select ";

            // Code is always an empty string, so the adapter gets that column without any data.
            select += " Pos.StateBill, Pos.Number, Pos.GUID, '' as Code, ";
            select += " coalesce(Pos.DateTime, '') as Time, ";
            select += " coalesce(Pos.TotalNet, 0) as Price, ";

            // The MSSQL label starts with the order number, then the saved order name when
            // CustPhone is non-empty or the customer's name when it is empty. The other dialects
            // show only the customer name and host. Parts are joined by the literal text '/n', and
            // a missing host shows the localized "none" text.
            if ( Global.getTypeCon() == ArbSQLClass.TypeSQL.MSSQL ) {
                select += " CONVERT(varchar, Pos.Number) ";
                select += " + '/n' + ";
                select += " case Pos.CustPhone " +
                            "  when '' then Customers." + Global.getFieldName() + " " +
                            "  else Pos.CustName " +
                            " end ";
                select += " + '/n' + coalesce(Hosts." + Global.getFieldName() + ", '" + getLang(R.string.none) + "') ";
            } else if ( Global.getTypeCon() == ArbSQLClass.TypeSQL.MySQL || Global.getTypeCon() == ArbSQLClass.TypeSQL.Web ) {
                select += " concat(coalesce(Customers." + Global.getFieldName() + ", '') ";
                select += " , '/n' , coalesce(Hosts." + Global.getFieldName() + ", '" + getLang(R.string.none) + "')) ";
            } else {
                select += " (coalesce(Customers." + Global.getFieldName() + ", '') ";
                select += " || '/n' || coalesce(Hosts." + Global.getFieldName() + ", '" + getLang(R.string.none) + "') )";
            }

            select += " as Name, ";

            // The Extra and Hold aliases come back as the row fields that the click handler reads
            // and passes to showDialog.
            select += " Customers.GUID as Extra0GUID, ";
            select += " Pos.HostGUID as Extra1GUID, ";
            select += " Pos.PosPatternsGUID as Extra2GUID, ";


            select += " Pos.AddressID as Hold1, Pos.PayType as Hold2, Pos.WebGUID as Hold3, Pos.CustName as Hold4, Pos.CustPhone as Hold5, Pos.Notes as Notes, NumberDay as Notes2 ";

            select += " from Pos ";

            // The inner join drops orders whose customer row is missing; the left join keeps
            // orders with no matching host.
            select += " inner join Customers on Pos.CustomerGUID = Customers.GUID ";

            select += " left join Hosts on Pos.HostGUID = Hosts.GUID ";

            // Lists this host's orders plus those whose HostGUID is the all-zero GUID; showDialog
            // gives the latter a receive button instead of a delivery button.
            select += " where (Pos.HostGUID = '" + Global.hostGUID + "' or Pos.HostGUID = '00000000-0000-0000-0000-000000000000') ";

            // These filters are repeated in reloadDetails2; if the two differ, the timer count
            // never matches the adapter and every check reloads and plays the sound.
            select += " and Pos.TypeBill = " + Integer.toString(3);

            // заказы этого устройства
            select += " and Pos.PosPatternsGUID = '" + ArbDbGlobal.posPatternsUserGUID + "' ";

            // если мобильна€ верси€
            if ( TypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery )
                select += " and StateBill < " + Integer.toString(2);

            select += " and (IsExport = 0) ";

            // Lower states come first, and within a state the newest date and highest number come
            // first.
            select += " order by Pos.StateBill, Pos.Date DESC, Pos.Number DESC";

            if ( Global.getTypeCon() != ArbSQLClass.TypeSQL.MSSQL )
                select += " LIMIT " + Integer.toString(maxSearch);

            // A fresh adapter is filled here on the worker thread by execute, then handed to the
            // list on the UI thread.
            adapter = new PosMapAdapter();

            adapter.execute(this, null, Global.con(), select, true, Const.defPath(), "Name", -1, Setting.isShowImageCard);

            // setAdapter touches the view, so it is posted to the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    try {

                        listBills.setAdapter(adapter);

                    } catch ( Exception ex ) {
                        Global.addError("Acc464", ex);
                    }
                }
            });


            // The click listener is attached after setAdapter is posted; each click converts Hold1
            // and Hold2 to ints and formats NumberDay before opening the dialog.
            adapter.setOnSetRow(new ArbDbAdapter.OnSetRow() {
                // воспроизводим клик
                public void onSetRow(final ArbDbClass.DBRow row) {
                    try {
                        String numberDay = Global.converNumberDay(ArbConvert.StrToInt(row.notes2));

                        showDialog(row.guid, row.extra0GUID, row.extra1GUID, row.extra2GUID, Integer.toString(row.number), ArbConvert.StrToInt(row.hold1), ArbConvert.StrToInt(row.hold2), row.hold3, row.notes1, numberDay, row.price, row.hold4, row.hold5);
                    } catch ( Exception ex ) {
                        Global.addError("Acc481", ex);
                    }
                }
            });


        } catch ( Exception ex ) {
            Global.addError("Acc464", ex);
        }
    }



    // показываем информацию о заказе
    private void showDialog(final String posGUID, final String custGUID, final String hostGUID, final String patternsGUID, String number, int addressId, int payType, final String webGUID, String notes, String numberDay, String total, String custName, String custPhone) {
        try {
            // Without delivery rights, neither tapping a row nor scanning a code opens anything.
            if ( !isDeliveryMain )
                return;

            Global.addMes("open: " + posGUID);

            final Dialog dialog = new Dialog(this);

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.customer_info);

            Global.setLayoutLang(dialog, R.id.layout_main);
            Global.setColorLayout(null, dialog, R.id.layout_main, true);

            TextView textTitle = (TextView) dialog.findViewById(R.id.textTitle);
            textTitle.setText(getLang(R.string.information));

            // <told_customer>
            ArbDbClass.TDeliveryRow[] itemsDelivery = new ArbDbClass.TDeliveryRow[9];
            for ( int i = 0; i < itemsDelivery.length; ++i ) {
                itemsDelivery[i] = new ArbDbClass.TDeliveryRow();
            }

            itemsDelivery[0].name = getLang(R.string.bill_number);
            itemsDelivery[0].message = number;

            itemsDelivery[1].name = getLang(R.string.no_daily);
            itemsDelivery[1].message = numberDay;

            String address = "", latitude = "", longitude = "";
            ArbDbCursor cur = null;
            try {
                String select = " select Customers.";
                select += Global.getFieldName() + " as Name, ";
                select += " Phone, Mobile, Address, Address2, Latitude, Longitude from Customers ";
                // Single quotes in the GUID are doubled before it goes into the SQL text.
                select += " where (GUID = '" + custGUID.replace("'", "''") + "') ";

                cur = Global.conSync().rawQuery(select);
                cur.moveToFirst();
                if ( !cur.isAfterLast() ) {
                    // addressId 1 selects Address2; any other value, including 0, selects Address.
                    if ( addressId == 1 )
                        address = cur.getStr("Address2");
                    else
                        address = cur.getStr("Address");

                    latitude = cur.getStr("Latitude");
                    longitude = cur.getStr("Longitude");

                    itemsDelivery[2].name = getLang(R.string.customer);
                    // The name and phone saved on the order take precedence; an empty value falls
                    // back to the customer record.
                    if ( !custName.equals("") )
                        itemsDelivery[2].message = custName;
                    else
                        itemsDelivery[2].message = cur.getStr("Name");

                    itemsDelivery[3].name = getLang(R.string.payment_method);
                    // payType is used directly as an array index; a value outside
                    // Const.itemsPayment throws, the catch at the end logs it, and no dialog is
                    // shown.
                    itemsDelivery[3].message = getLang(Const.itemsPayment[payType]);

                    itemsDelivery[4].name = getLang(R.string.total);
                    itemsDelivery[4].message = total;

                    itemsDelivery[5].name = getLang(R.string.phone);
                    if ( !custPhone.equals("") )
                        itemsDelivery[5].message = custPhone;
                    else
                        itemsDelivery[5].message = cur.getStr("Phone");
                    itemsDelivery[5].type = ArbDbClass.DeliveryType.Phone;

                    itemsDelivery[6].name = getLang(R.string.mobile);
                    // The mobile number is shown only when it differs from the stored phone;
                    // otherwise the slot keeps its default message.
                    if ( !cur.getStr("Phone").equals(cur.getStr("Mobile")) )
                        itemsDelivery[6].message = cur.getStr("Mobile");
                    itemsDelivery[6].type = ArbDbClass.DeliveryType.Mobile;

                    itemsDelivery[7].name = getLang(R.string.address);
                    itemsDelivery[7].message = address;
                    itemsDelivery[7].type = ArbDbClass.DeliveryType.Address;

                    itemsDelivery[8].name = getLang(R.string.notes);
                    itemsDelivery[8].message = notes;
                    itemsDelivery[8].type = ArbDbClass.DeliveryType.Notes;
                }
            } finally {
                if ( cur != null )
                    cur.close();
            }

            ListView listDelivery = (ListView) dialog.findViewById(R.id.listDelivery);
            listDelivery.setAdapter(new DeliveryAdapter(this, listDelivery, itemsDelivery));
            // </told_customer>

            // кнопка вызовы карты
            final String latitudeFinal = latitude;
            final String longitudeFinal = longitude;
            final String addressFinal = address;
            Button btnMap = (Button) dialog.findViewById(R.id.buttonLocation);
            btnMap.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        String url = "";
                        // Coordinates are used only when both are present; otherwise the address
                        // text becomes the map query. For example, latitude "31.9" with an empty
                        // longitude and address "Main St" queries "Main St".
                        if ( !latitudeFinal.equals("") && !longitudeFinal.equals("") ) {
                            url = "http://maps.google.com/maps?q=loc:" + latitudeFinal + "," + longitudeFinal;
                        } else {
                            url = "http://maps.google.com/maps?q=loc:" + addressFinal;
                        }
                        ArbInternet.openURL(MapDelivery.this, url);
                    } catch ( Exception ex ) {
                        Global.addError("Acc754", ex);
                    }
                }
            });
            // Disabled only when there are neither complete coordinates nor an address.
            if ( (latitude.equals("") || longitude.equals("")) && address.equals("") )
                btnMap.setEnabled(false);


            // кнопка детали
            Button btnDetails = (Button) dialog.findViewById(R.id.buttonDetails);
            btnDetails.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        openDetails(posGUID, patternsGUID);
                    } catch ( Exception ex ) {
                        Global.addError("Acc754", ex);
                    }
                }
            });


            // кнопка кј
            Button btnCard = (Button) dialog.findViewById(R.id.buttonCard);
            btnCard.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(MapDelivery.this, CardCustomers.class);
                        intent.putExtra("GUID", custGUID);
                        startActivity(intent);
                    } catch ( Exception ex ) {
                        Global.addError("Acc754", ex);
                    }
                }
            });
            // The customer card stays available in Delivery mode even without print rights.
            if ( !isPrintMain  && TypeApp.modeApp != ArbDbTypeApp.ModeApp.Delivery )
                btnCard.setEnabled(false);


            // кнопка печать
            Button btnPrint = (Button) dialog.findViewById(R.id.buttonPrint);
            btnPrint.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // print checks the rights again itself, and the dialog is dismissed
                        // whether or not printing happened.
                        print(posGUID);

                        dialog.dismiss();
                    } catch ( Exception ex ) {
                        Global.addError("Acc754", ex);
                    }
                }
            });

            // кнопка закрыть
            Button btnCloseBill = (Button) dialog.findViewById(R.id.buttonCloseBill);
            // The label and the listener below use the same test, so a zero host always gets
            // receive and any other host always gets delivery.
            if ( hostGUID.equals("00000000-0000-0000-0000-000000000000") )
                btnCloseBill.setText(getLang(R.string.order_receive));
            else
                btnCloseBill.setText(getLang(R.string.order_delivery));

            btnCloseBill.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        if ( hostGUID.equals("00000000-0000-0000-0000-000000000000") )
                            receiveOrder(posGUID, webGUID);
                        else
                            deliveryOrder(posGUID, webGUID);

                        dialog.dismiss();
                    } catch ( Exception ex ) {
                        Global.addError("Acc754", ex);
                    }
                }
            });
            // Printing needs both print and delivery rights, the same pair print() checks.
            if ( !isPrintMain || !isDeliveryMain )
                btnPrint.setEnabled(false);
            // Receiving stays enabled without close rights; delivering needs them, and
            // deliveryOrder rechecks and shows a message if they are missing.
            if ( !isCloseMain && !hostGUID.equals("00000000-0000-0000-0000-000000000000") )
                btnCloseBill.setEnabled(false);


            // кнопка отменить
            Button btnCancel = (Button) dialog.findViewById(R.id.buttonCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        dialog.dismiss();
                    } catch ( Exception ex ) {
                        Global.addError("Acc754", ex);
                    }
                }
            });


            // Tapping outside closes the dialog like the cancel button.
            dialog.setCanceledOnTouchOutside(true);

            // открываем
            dialog.show();

        } catch ( Exception ex ) {
            Global.addError("Acc757", ex);
        }
    }




    private void openDetails(String posGUID, String patternsGUID) {
        try {
            Global.addMes("patternsGUID: " + patternsGUID);

            // Opens the order screen with the order and pattern GUIDs; coming back triggers
            // onResume and so a list reload.
            Intent intent = new Intent(MapDelivery.this, PosWaiter.class);
            intent.putExtra("GUID", posGUID);
            intent.putExtra("PatternsGUID", patternsGUID);
            startActivity(intent);
        } catch ( Exception ex ) {
            Global.addError("Acc465", ex);
        }
    }


    // открываем номер в приложении сообщений
    public void callNumber(final String number) {
        try {
            // Leading and trailing spaces are removed, and a blank number is ignored instead of
            // opening an empty sms: URI.
            String numberFinal = number.trim();
            if ( numberFinal.equals("") ) return;

            // ACTION_VIEW on an sms: URI hands the number to whatever app handles that scheme.
            Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + numberFinal));
            startActivity(callIntent);

        } catch ( Exception ex ) {
            Global.addError("Acc466", ex);
        }
    }


    // открыть карту
    public void openNumber(final String number) {
        try {
            // The text is appended to a maps location query as given, with no trim or empty check.
            final String url = "http://maps.google.com/maps?q=loc:" + number;
            ArbInternet.openURL(this, url);

        } catch ( Exception ex ) {
            Global.addError("Acc466", ex);
        }
    }

    // копируем
    public void copyNotes(String message) {
        try {
            ArbSystem.copyToClipboard(this, message);
        } catch ( Exception ex ) {
            Global.addError("Acc754", ex);
        }
    }


    // печать
    private void print(final String posGUID) {
        // Both rights are required; without either, nothing is printed and the list is not
        // reloaded.
        if ( !isPrintMain ) return;
        if ( !isDeliveryMain ) return;

        try {

            // setPrintPos1 gets the close right and can cancel the print by returning false.
            if ( !Global.setPrintPos1(posGUID, isCloseMain) )
                return;

            // The second GUID argument is the all-zero GUID; the remaining options come from
            // Setting, the current user and the rights read in onCreate.
            Global.printerGlobal.printPOS1(this, posGUID, "00000000-0000-0000-0000-000000000000", Setting.isPriceOrder, false, Global.userGUID, Setting.isPrintRemoteSystem, Setting.isPrintPreview, modelPrint, modelPrint, false, isPrintOrdersAuto);

            // Reloads after printing; this runs on the UI thread because it is called from the
            // dialog's button listener.
            reloadBillsThread(2);

        } catch ( Exception ex ) {
            Global.addError("Acc466", ex);
        }
    }

    // заказ прин€ли
    private void receiveOrder(final String guid, final String webGUID) {
        // Checked before the spinner appears, so without rights the click does nothing visible.
        if ( !isDeliveryMain ) return;

        final ProgressDialog dialog = ProgressDialog.show(MapDelivery.this, "", getLang(R.string.loading_please_wait), true);

        new Thread() {
            @Override
            public void run() {
                try {

                    // The connection check runs on the worker thread; returning here still runs
                    // the finally block, so the spinner closes and the list reloads.
                    if ( !Global.isCheckConnect(MapDelivery.this) ) {
                        Global.showMes(R.string.meg_error_saving);
                        return;
                    }

                    // The extra HostGUID condition makes the claim conditional: if the row's
                    // HostGUID is no longer the zero GUID, no row is updated.
                    String update = " update Pos set  HostGUID = '" + Global.hostGUID + "'  where GUID = '" + guid.replace("'", "''") + "' and HostGUID = '00000000-0000-0000-0000-000000000000' ";
                    Global.con().execSQL(update);

                    // The web state is pushed whenever the order has a non-zero WebGUID, even if
                    // the update above matched no row.
                    if ( !webGUID.equals("00000000-0000-0000-0000-000000000000")) {
                        setStateBillSend(webGUID);
                    }

                } catch ( Exception ex ) {
                    Global.addError("Acc058", ex);
                } finally {
                    dialog.cancel();
                    // Called from this worker thread, so reloadBillsApp posts the reload to the UI
                    // thread.
                    reloadBillsApp();
                }
            }
        }.start();
    }




    // отправить
    private void deliveryOrder(final String guid, final String webGUID) {
        // Unlike receiveOrder, delivering needs close rights and tells the user when they are
        // missing.
        if ( !isCloseMain ) {
            showMes(R.string.mes_you_have_power_modify);
            return;
        }
        if ( !isDeliveryMain ) return;

        final ProgressDialog dialog = ProgressDialog.show(MapDelivery.this, "", getLang(R.string.loading_please_wait), true);

        new Thread() {
            @Override
            public void run() {
                try {

                    if ( !Global.isCheckConnect(MapDelivery.this) ) {
                        Global.showMes(R.string.meg_error_saving);
                        return;
                    }

                    // Sets state 2, takes the order for this host and records the current user as
                    // editor and user, for the given GUID whatever its current host.
                    String update = " update Pos set  StateBill = " + Integer.toString(2) + " ,HostGUID = '" + Global.hostGUID + "' ";
                    update += ", EditorGUID = '" + Global.userGUID + "' ";
                    update += ", UserGUID = '" + Global.userGUID + "' ";
                    update += " where GUID = '" + guid.replace("'", "''") + "' ";
                    Global.con().execSQL(update);

                    // Orders with a WebGUID also get state 4 pushed to the web database on a
                    // separate thread.
                    if ( !webGUID.equals("00000000-0000-0000-0000-000000000000")) {
                        setStateBillDelivery(webGUID);
                    }

                } catch ( Exception ex ) {
                    Global.addError("Acc058", ex);
                } finally {
                    dialog.cancel();
                    reloadBillsApp();
                }
            }
        }.start();
    }



    // reload bills
    public void reloadBillsApp() {
        // Called from the worker threads' finally blocks; posting is needed because
        // reloadBillsThread shows a ProgressDialog.
        runOnUiThread(new Runnable() {
            public void run() {
                try {

                    reloadBillsThread(3);

                } catch ( Exception ex ) {
                    Global.addError("Acc464", ex);
                }
            }
        });
    }


    /**
     * Manual refresh; passes 1 only so the log shows the trigger.
     */
    public class refresh_click implements View.OnClickListener {
        public void onClick(View v) {
            reloadBillsThread(1);
        }
    }


    public class qr_click implements View.OnClickListener {
        public void onClick(View v) {
            // Request code 6 is the value onActivityResult checks to recognize the scan result.
            Global.openBarcode(MapDelivery.this, 6);
        }
    }


    // open the order from the scanner result
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Results with any other request code are passed to super only.
        if ( requestCode == 6 ) {
            try {
                if ( resultCode == RESULT_OK ) {
                    String contents = intent.getStringExtra("SCAN_RESULT");

                    // Trimming lets a scanned value with surrounding whitespace still match
                    // exactly.
                    contents = contents.trim();

                    int num = 0;
                    // A nine-character value that parses to a non-zero integer is treated as an
                    // order number, and contents is set to the zero GUID to mark that case. For
                    // example, "000012345" gives num 12345 and the query "where (Number = 12345)";
                    // anything else is looked up as a GUID.
                    if ( contents.length() == 9 ) {
                        num = ArbConvert.StrToInt(contents);
                        if ( num != 0 )
                            contents = "00000000-0000-0000-0000-000000000000";
                    }

                    ArbDbCursor cur = null;
                    try {

                        String select = "";
                        if ( contents.equals("00000000-0000-0000-0000-000000000000") && num != 0 ) {
                            select = " select Number, NumberDay, CustomerGUID, GUID, HostGUID, WebGUID, PosPatternsGUID, AddressID, Notes, PayType, TotalNet, CustName, CustPhone from Pos ";
                            select += " where (Number = " + Integer.toString(num) + ") ";
                        } else {
                            select = " select Number, NumberDay, CustomerGUID, GUID, HostGUID, WebGUID, PosPatternsGUID, AddressID, Notes, PayType, TotalNet, CustName, CustPhone from Pos ";
                            select += " where (GUID = '" + contents.replace("'", "''") + "') ";
                        }

                        // Uses Global.con() where onCreate and showDialog use conSync(), and
                        // applies no host or pattern filter, so any matching order can be opened.
                        cur = Global.con().rawQuery(select);
                        cur.moveToFirst();
                        // Only the first returned row is used; an empty result does nothing.
                        if ( !cur.isAfterLast() ) {
                            String guid = cur.getGuid("GUID");
                            String customerGUID = cur.getGuid("CustomerGUID");
                            String hostGUID = cur.getGuid("HostGUID");
                            String number = cur.getStr("Number");
                            String patternsGUID = cur.getGuid("PosPatternsGUID");

                            String numberDay = Global.converNumberDay(cur.getInt("NumberDay"));

                            int addressId = cur.getInt("AddressID");
                            int payType = cur.getInt("PayType");
                            String webGUID = cur.getGuid("WebGUID");
                            String notes = cur.getStr("Notes");
                            // Formats the total the same way the list passes its price text, so
                            // the dialog shows a formatted amount.
                            String total = ArbDbFormat.price(cur.getDouble("TotalNet"));
                            String custName = cur.getStr("CustName");
                            String custPhone = cur.getStr("CustPhone");


                            // A row whose GUID reads back as the zero GUID does not open a dialog.
                            if ( !guid.equals("00000000-0000-0000-0000-000000000000") )
                                showDialog(guid, customerGUID, hostGUID, patternsGUID, number, addressId, payType, webGUID, notes, numberDay, total, custName, custPhone);
                        }
                    } finally {
                        if ( cur != null )
                            cur.close();
                    }
                    return;
                }
                // A cancelled scan shows a message; any other result code is ignored.
                if ( resultCode == RESULT_CANCELED ) {
                    // Handle cancel
                    ArbDbGlobal.showMes(R.string.cancel_barcode);
                    return;
                }
            } catch ( Exception ex ) {
                Global.addError("Acc058", ex);
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads every time the screen comes to the front, including the first start and returns
        // from the order screen, customer card or scanner.
        reloadBillsThread(4);
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    // обновл€ем по таймеру
    private void reloadDetails2() {
        try {
            // Counts with the same filters as reloadBills but without its host join or row limit.
            String select = " select count(*) as Num from Pos ";
            select += " inner join Customers on Pos.CustomerGUID = Customers.GUID ";
            select += " where (Pos.HostGUID = '" + Global.hostGUID + "' or Pos.HostGUID = '00000000-0000-0000-0000-000000000000') ";
            select += " and TypeBill = " + Integer.toString(3);
            select += " and Pos.PosPatternsGUID = '" + ArbDbGlobal.posPatternsUserGUID + "' ";
            // если мобильна€ верси€
            if ( TypeApp.modeApp == ArbDbTypeApp.ModeApp.Delivery )
                select += " and StateBill < " + Integer.toString(2);

            select += " and (IsExport = 0) ";

            int num = Global.con().getIntSQL(select, "Num", 0);
            // The count is capped by showMaxSearch before comparing, because the list never holds
            // more. With a cap of 50, 73 matching orders compare as 50, so a full list of 50 does
            // not reload. If adapter is still null, the exception is logged and this check is
            // skipped.
            if ( adapter.rowCountFull != Math.min(num, Setting.showMaxSearch) ) {
                // A count that drops to zero does not reload, so the list keeps its rows until
                // another reload.
                if ( num != 0 ) {
                    reloadBillsThread(5);

                    // Plays a notification sound with each count-triggered reload; the completion
                    // listener releases each player after it finishes.
                    MediaPlayer mp = MediaPlayer.create(this, R.raw.sms);
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            player.release();
                        }
                    });
                    mp.start();
                }
            }

        } catch ( Exception ex ) {
            Global.addError("Acc058", ex);
        }
    }

    // запускаем цикл запроса нового заказа
    private void checkOrderTime() {
        // Once finish has run, no new tick is scheduled.
        if ( !isEnableOrder ) return;

        // The handler belongs to the thread that first calls this method, the UI thread in
        // onCreate, so every tick's work runs there rather than on the Timer thread.
        final Handler handler = new Handler();

        // A new one-shot Timer is created per tick and cancelled as soon as it fires, so each
        // second leaves only one live timer thread.
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            if ( isEnableOrder ) {
                                if ( !isHoldRefresh ) {
                                    ++indexRefresh;
                                    // обновл€ем
                                    if ( indexRefresh > Setting.updateTime ) {
                                        indexRefresh = 0;
                                        reloadDetails2();
                                    }
                                }

                                // Each tick schedules the next, whether or not it checked; the
                                // chain ends only when isEnableOrder is false.
                                checkOrderTime();
                            }
                        } catch ( Exception ex ) {
                            Global.addError("Acc270", ex);
                        }
                    }
                });
            }
        };
        // The first tick fires one second after scheduling.
        timer.schedule(timerTask, 1000);
    }

    @Override
    public void finish() {
        // Cleared before super.finish so a tick already in flight sees it and does not reschedule.
        isEnableOrder = false;
        super.finish();
    }

    // заказ приготовлен
    private void setStateBillSend(String billGUID) {
        // Writes web state 3 and shows the send_order message on success.
        setStateBill(billGUID, 3, R.string.send_order);
    }

    // заказ доставлен
    private void setStateBillDelivery(String billGUID) {
        // Writes web state 4 and shows the order_delivery message on success.
        setStateBill(billGUID, 4, R.string.order_delivery);
    }

    // изменить статус счета
    private void setStateBill(final String billGUID, final int stateBill, final int mesTxt) {
        // Orders without a web GUID are never sent.
        if ( billGUID.equals("00000000-0000-0000-0000-000000000000") ) return;

        // Runs off the caller's thread because opening the web connection and running the update
        // are network calls.
        new Thread() {
            @Override
            public void run() {
                try {

                    // The message is shown only when the update did not throw.
                    if ( setStateBill(billGUID, stateBill) )
                        Global.showMes(mesTxt);

                } catch ( Exception ex ) {
                    Global.addError("Acc259", ex);
                }
            }
        }.start();
    }


    private boolean setStateBill(String guid, int stateBill) {
        try {
            // May leave conShop null when serverWeb is empty; execSQL then throws and the method
            // returns false.
            openConnectionShop();

            // Backslashes are doubled, then single quotes: a\b becomes a\\b and a'b becomes a''b.
            String update = " update statebill set State = " + Integer.toString(stateBill) + " where BillGUID = '" + guid.replace("\\", "\\\\").replace("'", "''") + "' ";
            Global.addMes(update);
            conShop.execSQL(update);

            // True means only that execSQL did not throw, not that a statebill row matched.
            return true;
        } catch ( Exception ex ) {
            Global.addError("Acc143", ex);
        }

        return false;
    }


    // открываем соединение с инетом
    private void openConnectionShop() {
        // An empty serverWeb, set by an earlier call, skips all connection work.
        if ( serverWeb.equals("") ) return;

        // получаем соединение, если есть то выходим
        try {

            // An existing connection that still reports contact is reused; an error during this
            // check falls through to creating a new one.
            if ( conShop != null )
                if ( conShop.isContact() ) return;

        } catch ( Exception ex ) {
            Global.addError("Acc229", ex);
        }

        // создаЄм соединение
        try {
            // Reread on each reconnect under the current user, so a changed setting is picked up
            // the next time the connection is lost.
            serverWeb = Setting.getStr("serverWeb", "", Global.userGUID);
            if ( serverWeb.equals("") ) return;

            // A Web-type connection pointed at serverWeb; it is kept in conShop even if open
            // fails, and isContact decides on the next call whether to rebuild it.
            ArbSQLClass.TConnection connection = new ArbSQLClass.TConnection(0);
            connection.type = ArbSQLClass.TypeSQL.Web;
            connection.server = serverWeb;
            conShop = new ArbDbSQL(this, connection, false);
            // The open result is only logged, so setStateBill still tries the update and reports
            // failure through its catch.
            if ( conShop.open() )
                Global.addMes("ExportWeb: true");
            else
                Global.addMes("ExportWeb: false");
        } catch ( Exception ex ) {
            Global.addError("Acc229", ex);
        }
    }

}
