/*
 * Shows a list of appointment days and their appointments for a selected month, optionally
 * narrowed to one patient or customer. reloadDay is the single refresh path: onCreate, the refresh
 * icon and any change in the date, patient or customer field all call it. It rebuilds every day
 * block through addDay, which builds one row per appointment through addAppointments. Rows are
 * stored in layoutView at the running index indexRow, and that index is also each row's tag so
 * row_click can find the row again. The add icon on a day opens CardAppointments with that day's
 * date, and a second tap on a highlighted row opens it with the appointment GUID.
 */
package com.taldavik.accapp;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldavik.acclib.CalendarEdit;
import com.taldavik.acclib.CustomersEdit;
import com.taldavik.acclib.PatientsEdit;
import com.dalvevex.arbdatabase.ArbDbStyleActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbstandard.ArbConvert;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Appointments extends ArbDbStyleActivity {
    private TextView textTitle;

    private CalendarEdit editDate;
    private CustomersEdit editCustomers;
    private PatientsEdit editPatients;

    /**
     * Holds one entry per appointment row built during the latest reload, at the position given by
     * indexRow. row_click reads a tapped row's tag as an index into it. reloadDay replaces it with
     * a fresh 1000-slot array, so rows from an earlier reload are never reached.
     */
    private LayoutView[] layoutView;


    private String title = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appointments);
        try {
            title = getString(R.string.appointments);
            textTitle = (TextView) findViewById(R.id.textTitle);
            textTitle.setText(title);
            Global.setLayoutLang(this, R.id.layout_main);
            Global.setColorLayout(this, R.id.layout_main, true);
            ((ImageView) findViewById(R.id.imageMenu)).setOnClickListener(new menu_click());
            ((ImageView) findViewById(R.id.imageRefresh)).setOnClickListener(new refresh_click());

            // Any change to the patient field reloads the list, because reloadDay may read this
            // field's GUID as its filter.
            editPatients = (PatientsEdit) findViewById(R.id.editPatients);
            editPatients.execute(this);
            editPatients.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    reloadDay();
                }
            });

            editCustomers = (CustomersEdit) findViewById(R.id.editCustomers);
            editCustomers.execute(this);
            editCustomers.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    reloadDay();
                }
            });

            // Only one of the two pickers stays visible. Which picker's GUID reloadDay reads is
            // chosen by TypeApp.modeApp, not by this setting, so the two choices are made
            // separately.
            if (Setting.isPartEMR()) {
                findViewById(R.id.layoutCustomers).setVisibility(View.GONE);
            } else {
                findViewById(R.id.layoutPatients).setVisibility(View.GONE);
            }

            // The date field sets the month through getStartMonth, so changing it reloads the
            // whole list.
            editDate = (CalendarEdit) findViewById(R.id.editDate);
            editDate.execute(this);
            editDate.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    reloadDay();
                }
            });

            // The first fill runs only after all three pickers are assigned, because reloadDay
            // reads the date picker and one of the two person pickers.
            reloadDay();


        } catch (Exception ex) {
            // An exception at any step skips the rest of setup, including the first reload, and is
            // only logged.
            Global.addError("Acc462", ex);
        }
    }

    /**
     * The menu icon closes this screen rather than opening a menu.
     */
    private class menu_click implements View.OnClickListener {
        public void onClick(View v) {
            finish();
        }
    }

    private class refresh_click implements View.OnClickListener {
        public void onClick(View v) {
            reloadDay();
        }
    }

    /**
     * Opens the card screen for a new appointment. The tapped icon's tag is the day string that
     * addDay stored, and it is passed on as the Date extra.
     */
    public class add_click implements View.OnClickListener {
        public void onClick(View v) {
            try {
                // Stores this activity in a static field of CardAppointments before starting it,
                // giving the new screen a reference to this instance.
                CardAppointments.appointments = Appointments.this;

                String date = (String) v.getTag();

                Intent i = new Intent(Appointments.this, CardAppointments.class);
                i.putExtra("Date", date);
                startActivity(i);
            } catch (Exception ex) {
                Global.addError("Acc517", ex);
            }
        }
    }

    /**
     * Two-tap selection: the first tap on a row highlights it in yellow and records its index in
     * oldSelect, and a second tap on the same row opens that appointment by its GUID. Tapping a
     * different row moves the highlight back to white on the old row.
     */
    public class row_click implements View.OnClickListener {
        public void onClick(View v) {
            try {
                // The tag is the indexRow value that addAppointments set on the row's box.
                int i = (Integer) v.getTag();
                if (oldSelect == i) {
                    String GUID = layoutView[i].guid;

                    CardAppointments.appointments = Appointments.this;
                    Intent in = new Intent(Appointments.this, CardAppointments.class);
                    in.putExtra("GUID", GUID);
                    startActivity(in);
                } else {
                    // oldSelect is -1 after every reload, when nothing is highlighted and any
                    // older index would point at views that were removed.
                    if (oldSelect != -1) {
                        layoutView[oldSelect].textDate.setBackgroundColor(Color.WHITE);
                        layoutView[oldSelect].textTime.setBackgroundColor(Color.WHITE);
                        layoutView[oldSelect].textState.setBackgroundColor(Color.WHITE);
                        layoutView[oldSelect].textType.setBackgroundColor(Color.WHITE);
                        layoutView[oldSelect].textPatient.setBackgroundColor(Color.WHITE);
                        layoutView[oldSelect].textNotes.setBackgroundColor(Color.WHITE);
                        layoutView[oldSelect].layoutAdd.setBackgroundColor(Color.WHITE);
                    }
                    layoutView[i].textDate.setBackgroundColor(Color.YELLOW);
                    layoutView[i].textTime.setBackgroundColor(Color.YELLOW);
                    layoutView[i].textState.setBackgroundColor(Color.YELLOW);
                    layoutView[i].textType.setBackgroundColor(Color.YELLOW);
                    layoutView[i].textPatient.setBackgroundColor(Color.YELLOW);
                    layoutView[i].textNotes.setBackgroundColor(Color.YELLOW);
                    layoutView[i].layoutAdd.setBackgroundColor(Color.YELLOW);
                    oldSelect = i;
                }
            } catch (Exception ex) {
                Global.addError("Acc518", ex);
            }
        }
    }

    /**
     * Clears the day list and rebuilds it. It first adds one block per distinct appointment date
     * from the start of the selected month onward, in ascending order, then blank day blocks to
     * fill out a month. The counters are reset first because addDay continues indexRow across all
     * days of one reload.
     */
    public void reloadDay() {
        try {
            layoutView = new LayoutView[1000];
            indexRow = -1;
            oldSelect = -1;

            String GUID = "00000000-0000-0000-0000-000000000000";
            // The filter source depends on the app mode: Account, Distribution and Pocket read the
            // customer picker, and every other mode reads the patient picker.
            if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account ||
                    TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution ||
                    TypeApp.modeApp == ArbDbTypeApp.ModeApp.Pocket) {
                GUID = editCustomers.getGUID();
            } else {
                GUID = editPatients.getGUID();
            }

            LinearLayout layoutDay = (LinearLayout) findViewById(R.id.layoutDay);
            layoutDay.removeAllViews();

            // The query has no upper bound on Date, so appointment days in later months are listed
            // too.
            String strsql = " select Date from Appointments ";
            strsql += " where Date >= '" + editDate.getStartMonth() + "' ";
            // The PatientGUID filter is added only when the picked GUID differs from the default
            // set above. addDay repeats the same test, so day blocks and their rows use one
            // filter.
            if (!GUID.equals("00000000-0000-0000-0000-000000000000")) {
                strsql += " and PatientGUID = '" + GUID + "' ";
            }
            strsql += " group by Date ";
            strsql += " order by Date ";

            // After the loop, strDay holds the last and therefore latest date returned. It keeps
            // its initial value when no rows come back, and the branch below depends on both
            // cases.
            String strDay = "";
            ArbDbCursor dbCur = null;
            try {
                dbCur = Global.con().rawQuery(strsql);
                dbCur.moveToFirst();
                while (!dbCur.isAfterLast()) {
                    strDay = dbCur.getDate("Date");
                    layoutDay.addView(addDay(strDay, GUID));
                    dbCur.moveToNext();
                }
            } finally {
                if (dbCur != null) {
                    dbCur.close();
                }
            }

            if (strDay.equals("")) {
                // No appointment days found: list every day of the selected month
                final Calendar c = Calendar.getInstance();
                // startMonth must begin with the year in characters 0-4 and the month in 5-7. The
                // month is reduced by one because Calendar months start at zero, and the day is
                // set to 1 so the month cannot roll over.
                String startMonth = editDate.getStartMonth();
                c.set(ArbConvert.StrToInt(startMonth.substring(0, 4)), ArbConvert.StrToInt(startMonth.substring(5, 7)) - 1, 1);
                // Moving to the last day gives the month length: for a 30-day month maxDay is 30,
                // and the loop adds 30 blank day blocks.
                c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                int maxDay = c.get(Calendar.DAY_OF_MONTH);

                for (int i = 1; i <= maxDay; i++) {
                    String strD = Integer.toString(i);
                    // Zero-padding keeps the day two digits wide, so 7 becomes 07 and addDay's
                    // substrings 0-10 and 8-10 land on the date and on the day number.
                    if (i <= 9) {
                        strD = "0" + strD;
                    }
                    // c stays on the month's last day, and only its year and month reach the
                    // output.
                    Date currentDate = c.getTime();
                    // The day digits are literal text in the pattern. Only the year and month come
                    // from the selected month.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-" + strD + " 00:00:00", Locale.US);
                    String DateFormatted = formatter.format(currentDate);

                    layoutDay.addView(addDay(DateFormatted, GUID));
                }

            } else {
                // List the days after the last appointment day up to the end of its month
                int Year = ArbConvert.StrToInt(strDay.substring(0, 4));
                // strDay must start in the form yyyy-MM-dd, with the day in characters 8-10.
                int month = ArbConvert.StrToInt(strDay.substring(5, 7));
                int day = ArbConvert.StrToInt(strDay.substring(8, 10));

                final Calendar c = Calendar.getInstance();
                // Setting the day of the last appointment keeps the month valid before the
                // calendar moves to that month's last day.
                c.set(Year, month - 1, day);
                c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
                int maxDay = c.get(Calendar.DAY_OF_MONTH);

                // Starts the day after the last appointment. If the last appointment falls on day
                // 28 of a 31-day month, maxDay is 31 and days 29, 30 and 31 are added. If it falls
                // on the final day, the loop adds nothing.
                for (int i = day + 1; i <= maxDay; i++) {
                    String strD = Integer.toString(i);
                    if (i <= 9) {
                        strD = "0" + strD;
                    }
                    Date currentDate = c.getTime();
                    // Unlike the branch above, the year and month come from strDay, not from the
                    // selected month.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-" + strD + " 00:00:00", Locale.US);
                    String DateFormatted = formatter.format(currentDate);

                    layoutDay.addView(addDay(DateFormatted, GUID));
                }
            }

        } catch (Exception ex) {
            Global.addError("Acc517", ex);
        }

    }

    /**
     * Index of the highlighted row in layoutView, or -1 when none is highlighted.
     */
    private int oldSelect = -1;
    /**
     * Index of the last row stored in layoutView. reloadDay sets it to -1 so the first row goes
     * into slot 0.
     */
    private int indexRow = 0;

    /**
     * Builds one day block: a header with the date, weekday and day number plus an add icon tagged
     * with the date, and below it one row per appointment on that exact date. Rows continue the
     * shared indexRow count, so their indices stay unique across the whole list. Returns null if
     * any step throws.
     */
    public LinearLayout addDay(String date, String GUID) {
        try {
            LayoutInflater inflaterA = getLayoutInflater();
            View vv = inflaterA.inflate(R.layout.day_appointments, null);

            LinearLayout layoutDayAppointments = (LinearLayout) vv.findViewById(R.id.layoutDayAppointments);

            LinearLayout layoutList = (LinearLayout) vv.findViewById(R.id.layoutList);
            TextView textDate = (TextView) vv.findViewById(R.id.textDate);
            TextView textTime = (TextView) vv.findViewById(R.id.textTime);
            TextView textState = (TextView) vv.findViewById(R.id.textState);
            TextView textType = (TextView) vv.findViewById(R.id.textType);
            TextView textPatient = (TextView) vv.findViewById(R.id.textPatient);
            TextView textNotes = (TextView) vv.findViewById(R.id.textNotes);
            ImageView imageAdd = (ImageView) vv.findViewById(R.id.imageAdd);
            // The add icon carries the full day string, and add_click sends it as the Date extra.
            imageAdd.setTag(date);
            imageAdd.setOnClickListener(new add_click());


            Global.setSizeTextView(textDate);
            Global.setSizeTextView(textTime);
            Global.setSizeTextView(textState);
            Global.setSizeTextView(textType);
            Global.setSizeTextView(textPatient);
            Global.setSizeTextView(textNotes);

            Global.setLangTextView(textDate);
            Global.setLangTextView(textTime);
            Global.setLangTextView(textState);
            Global.setLangTextView(textType);
            Global.setLangTextView(textPatient);
            Global.setLangTextView(textNotes);

            // Only Account, Distribution and Pocket change the name column header and hide the
            // type column. All other modes keep the layout's defaults.
            if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account ||
                    TypeApp.modeApp == ArbDbTypeApp.ModeApp.Distribution) {
                textPatient.setText(Global.getLang(R.string.customer));
                vv.findViewById(R.id.layoutType).setVisibility(View.GONE);
            } else if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Pocket) {
                textPatient.setText(Global.getLang(R.string.account));
                vv.findViewById(R.id.layoutType).setVisibility(View.GONE);
            }

            TextView textDateDay = (TextView) vv.findViewById(R.id.textDateDay);
            TextView textDay = (TextView) vv.findViewById(R.id.textDay);
            TextView textNum = (TextView) vv.findViewById(R.id.textNum);

            // The first 10 characters are taken as the date and characters 8-10 as the day number,
            // so date must begin in the form yyyy-MM-dd.
            textDateDay.setText(date.subSequence(0, 10));
            textNum.setText(date.subSequence(8, 10));
            textDay.setText(Global.getDayName(date));

            String strSQL = " select Appointments.GUID, Appointments.Date, Appointments.StartTime, Appointments.EndTime, Appointments.State, ";
            // Type and name are wrapped in Coalesce because both joins are left joins. An
            // appointment whose type or person has no match still appears, with empty text. The
            // type column is chosen at runtime by Global.getFieldName().
            strSQL += " Coalesce(TypeApp." + Global.getFieldName() + ", '') as Type ";
            // The name source follows Setting.isPartEMR, the same test that decided which picker
            // is visible. Both tables are matched on Appointments.PatientGUID.
            if (Setting.isPartEMR()) {
                strSQL += " , Coalesce(Patients.Name, '') as Name ";
            } else {
                strSQL += " , Coalesce(Customers." + Global.getFieldName() + ", '') as Name ";
            }
            strSQL += " , Appointments.Notes from Appointments ";
            if (Setting.isPartEMR()) {
                strSQL += " Left join Patients on Patients.GUID = Appointments.PatientGUID ";
            } else {
                strSQL += " Left join Customers on Customers.GUID = Appointments.PatientGUID ";
            }
            strSQL += "  left join TypeApp on TypeApp.GUID = Appointments.TypeGUID ";

            // Date is matched as an exact string, so the day passed in must have the stored form.
            // The blank days built in reloadDay use the time part 00:00:00.
            strSQL += "  where Appointments.Date = '" + date + "' ";
            if (!GUID.equals("00000000-0000-0000-0000-000000000000")) {
                strSQL += " and PatientGUID = '" + GUID + "' ";
            }
            ArbDbCursor dbCur = null;
            try {
                dbCur = Global.con().rawQuery(strSQL);
                dbCur.moveToFirst();
                while (!dbCur.isAfterLast()) {
                    String GUIDApp = dbCur.getGuid("GUID");
                    String Date_ = dbCur.getDate("Date");
                    String strTime = "";
                    // The start time is shown in blue and the end time in green as HTML, which
                    // addAppointments renders through Html.fromHtml.
                    strTime = "<font color='#0505c7'>" + Global.getTimeShow(dbCur.getDateTime("StartTime")) + "</font>";
                    strTime += " .. ";
                    strTime += "<font color='#009640'>" + Global.getTimeShow(dbCur.getDateTime("EndTime")) + "</font>";
                    String State = Global.getStateAppointments(dbCur.getInt("State"));
                    String Type = dbCur.getStr("Type");
                    String Name = dbCur.getStr("Name");
                    String Notes = dbCur.getStr("Notes");

                    // Pre-increment gives the first row of a reload index 0. The array ends at
                    // slot 999, and a later row throws. The catch below logs that and returns null
                    // for the day.
                    indexRow++;
                    layoutView[indexRow] = addAppointments(GUIDApp, Date_, indexRow, strTime, State, Type, Name, Notes);
                    // The row's box goes into this day's list, and its index is also its tag for
                    // row_click.
                    layoutList.addView(layoutView[indexRow].linearBox);
                    dbCur.moveToNext();
                }
            } finally {
                if (dbCur != null) {
                    dbCur.close();
                }
            }

            return layoutDayAppointments;
        } catch (Exception ex) {
            Global.addError("Acc516", ex);
            return null;
        }
    }

    /**
     * Inflates one appointment row, fills it with the given values and records its GUID. id
     * becomes the box's tag, so row_click can map a tap back to this entry. Returns null if any
     * step throws.
     */
    public LayoutView addAppointments(String GUID, String date, int id, String strTime, String State, String Type, String Name, String Notes) {
        try {
            LayoutView layoutView = new LayoutView();
            layoutView.guid = GUID;

            LayoutInflater inflaterA = getLayoutInflater();
            View vv = inflaterA.inflate(R.layout.box_appointments, null);

            layoutView.linearBox = (LinearLayout) vv.findViewById(R.id.linearBox);
            layoutView.linearBox.setTag(id);
            layoutView.linearBox.setOnClickListener(new row_click());

            layoutView.textDate = (TextView) vv.findViewById(R.id.textDate);
            layoutView.textTime = (TextView) vv.findViewById(R.id.textTime);
            layoutView.textState = (TextView) vv.findViewById(R.id.textState);
            layoutView.textType = (TextView) vv.findViewById(R.id.textType);
            layoutView.textPatient = (TextView) vv.findViewById(R.id.textPatient);
            layoutView.textNotes = (TextView) vv.findViewById(R.id.textNotes);
            layoutView.layoutAdd = (LinearLayout) vv.findViewById(R.id.layoutAdd);
            ImageView imageAdd = (ImageView) vv.findViewById(R.id.imageAdd);
            // Row boxes hide their add icon, since adding is done from the day header.
            imageAdd.setVisibility(View.GONE);

            Global.setSizeTextView(layoutView.textDate);
            Global.setSizeTextView(layoutView.textTime);
            Global.setSizeTextView(layoutView.textState);
            Global.setSizeTextView(layoutView.textType);
            Global.setSizeTextView(layoutView.textPatient);
            Global.setSizeTextView(layoutView.textNotes);

            // Rows hide the type column by Global.isApplication1, while the day header in addDay
            // hides it by app mode.
            if (Global.isApplication1()) {
                vv.findViewById(R.id.layoutType).setVisibility(View.GONE);
            }

            // Backgrounds start white, the same color row_click restores on deselect, so a row
            // looks the same before and after being highlighted once.
            layoutView.textDate.setBackgroundColor(Color.WHITE);
            layoutView.textTime.setBackgroundColor(Color.WHITE);
            layoutView.textState.setBackgroundColor(Color.WHITE);
            layoutView.textType.setBackgroundColor(Color.WHITE);
            layoutView.textPatient.setBackgroundColor(Color.WHITE);
            layoutView.textNotes.setBackgroundColor(Color.WHITE);
            layoutView.layoutAdd.setBackgroundColor(Color.WHITE);

            layoutView.textDate.setTextColor(Color.BLACK);
            layoutView.textTime.setTextColor(Color.BLACK);
            layoutView.textState.setTextColor(Color.BLACK);
            layoutView.textType.setTextColor(Color.BLACK);
            layoutView.textPatient.setTextColor(Color.BLACK);
            layoutView.textNotes.setTextColor(Color.BLACK);

            layoutView.textDate.setText(date);
            // strTime contains font tags, so it goes through Html.fromHtml, while the other fields
            // are set as plain text.
            layoutView.textTime.setText(Html.fromHtml(strTime, null, null));
            layoutView.textState.setText(State);
            layoutView.textType.setText(Type);
            layoutView.textPatient.setText(Name);
            layoutView.textNotes.setText(Notes);

            return layoutView;
        } catch (Exception ex) {
            Global.addError("Acc517", ex);
            return null;
        }
    }

    /**
     * Holds the views of one row that row_click recolors, plus the appointment GUID opened on a
     * second tap.
     */
    private class LayoutView {
        LinearLayout linearBox;
        TextView textDate, textTime, textState, textType, textPatient, textNotes;
        LinearLayout layoutAdd;
        String guid;
    }
}
