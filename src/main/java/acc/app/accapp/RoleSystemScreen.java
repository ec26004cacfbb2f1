/*
 * Shows a full-screen board of up to 21 queue numbers, newest first, read from RoleSystem rows
 * with State 0 joined to their Pos bills. onCreate reads the color settings and picks one of two
 * layouts. It maps each of the 21 RoleItem slots to its number view and row layout, hides every
 * slot but the first, starts a ConsumerHelper, applies text sizes and schedules a RefreshTask.
 * refreshNumbers is a static method that is handed the activity: it reruns the query, rewrites all
 * slots, plays a tone when the newest number changes and switches slot 0 between two color schemes
 * on every call. lastNumber and blinkState carry that state from one call to the next.
 */
package acc.app.accapp;

import core.BaseScreenActivity;
import core.ConsumerHelper;
import core.RefreshTask;

import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.DbSetting;
import acc.db.arbdatabase.FontSize;

import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import arb.mhm.arbsqlserver.ArbDbCursor;
import arb.mhm.arbsqlserver.ArbSQLClass;
import arb.mhm.arbstandard.ArbConvert;
import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

import java.util.Timer;
import java.util.TimerTask;

public class RoleSystemScreen extends BaseScreenActivity {

    /**
     * Starts true and is cleared at the start of onDestroy.
     */
    public boolean running = true;
    /**
     * Holds exactly 21 slots once onCreate has run. Slot 0 holds the newest number and is styled
     * separately from the rest.
     */
    public RoleItem[] itemViews;
    public ConsumerHelper consumerHelper;

    /**
     * activeColor and alternateColor are slot 0's backgrounds in the two blink phases, and
     * borderColor fills the border layout. All three are parsed from BaseActivity hex settings in
     * onCreate.
     */
    public int activeColor;
    public int alternateColor;
    public int borderColor;

    /**
     * titleView2 exists only in the style-two layout and stays null in style one.
     */
    public TextView titleView1, titleView2;

    /**
     * The newest number shown by the last refreshNumbers call. It is 0 before the first call and
     * whenever the queue is empty.
     */
    public int lastNumber = 0;
    /**
     * Flipped on every refreshNumbers call. It starts true, so the first call gives the
     * white-on-alternateColor phase.
     */
    public boolean blinkState = true;

    /**
     * One display slot. In style one, two slots share a row layout, which is why refreshNumbers
     * compares a slot's layout with the previous slot's.
     */
    public final class RoleItem {
        public LinearLayout layout;
        public TextView numberText;
    }

    public final class CloseLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            showMessageCloseWindow();
            return true;
        }
    }

    /**
     * Changes views, so it must run on the UI thread, and it also runs its query there. On any
     * failure the error is logged and the slots keep whatever they showed before.
     */
    public static void refreshNumbers(RoleSystemScreen roleSystemScreen){
        try {
            int[] rowValues = new int[21];

            String SQLText = " select ";

            if (AppContext.getDatabase().typeSQL == ArbSQLClass.TypeSQL.MSSQL) {
                // Both dialects cap the result at 21 rows, which matches the size of rowValues, so
                // index never goes past 20.
                SQLText = SQLText + " top 21";
            }

            SQLText = SQLText + " Pos.NumberDay, RoleSystem.DateTime from RoleSystem ";
            SQLText = SQLText + " inner join Pos on Pos.GUID = RoleSystem.GUID ";
            SQLText = SQLText + " where (RoleSystem.State = 0) and (Pos.IsRecycleBin = 0) " +
                    "and (Pos.StateBill = 2) ";

            if (! BaseActivity.includeExported)
                SQLText = SQLText + " and (Pos.IsExport = 0) ";

            // A typeFilter of 0 means all bill types. A value n above 0 keeps TypeBill n - 1, so
            // typeFilter 1 selects TypeBill 0.
            if (BaseActivity.typeFilter > 0) {
                SQLText = SQLText + " and (Pos.TypeBill = " + Integer.toString(BaseActivity.typeFilter - 1) + ") ";
            }

            // The newest RoleSystem entry comes first, so rowValues[0] receives the latest number.
            SQLText = SQLText + " order by RoleSystem.DateTime DESC ";

            if (AppContext.getDatabase().typeSQL != ArbSQLClass.TypeSQL.MSSQL) {
                SQLText = SQLText + " LIMIT 21";
            }

            for (int i = 0; i < 21; i++) {
                rowValues[i] = 0;
            }

            ArbDbCursor cursor = null;
            int index = -1;

            try {

                //Get latest orders from database
                cursor = AppContext.getDatabase().rawQuery(SQLText);

                cursor.moveToFirst();

                // Rows fill rowValues from index 0 upward, and the finally block closes the cursor
                // even when getInt throws. Slots after the last row keep 0, which marks them as
                // empty.
                while (!cursor.isAfterLast()) {
                    index++;

                    rowValues[index] = cursor.getInt("NumberDay");
                    cursor.moveToNext();
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            // newNumber is the first non-zero value, normally rowValues[0]. With rows 57, 56, 55
            // it is 57; with no rows it stays 0.
            int newNumber = 0;

            for (int i = 0; i < 21; i++) {

                if (rowValues[i] != 0) {
                    newNumber = rowValues[i];
                    break;
                }
            }

            //Show Load Items
            for (int i = 0; i < 21; i++) {

                roleSystemScreen.itemViews[i].numberText.setText(Integer.toString(rowValues[i]));

                // Empty slots hide only their text, so the slot's space stays in place. Slots at
                // or past visibleCount are removed from the layout, unless they share a row with
                // a visible slot.
                if(rowValues[i] == 0){
                    // The layout is not touched here, so an empty slot keeps its row's visibility.
                    // That visibility is GONE from onCreate until the slot first holds a number.
                    roleSystemScreen.itemViews[i].numberText.setVisibility(View.INVISIBLE);
                }
                else if (BaseActivity.visibleCount <= i) {
                    roleSystemScreen.itemViews[i].numberText.setVisibility(View.INVISIBLE);
                    // Worked case, style one with visibleCount 4: slot 4 shares layoutRole02 with
                    // visible slot 3, and i equals visibleCount, so only its text is hidden. Slot
                    // 5 has visibleCount < i, so its row goes GONE. In style two every slot has
                    // its own row, so every slot from visibleCount on goes GONE.
                    if (i == 0 || BaseActivity.visibleCount < i
                            || roleSystemScreen.itemViews[i].layout != roleSystemScreen.itemViews[i - 1].layout)
                        roleSystemScreen.itemViews[i].layout.setVisibility(View.GONE);
                } else {
                    // A slot below visibleCount that holds a number shows both its text and its
                    // row, undoing any earlier hide.
                    roleSystemScreen.itemViews[i].numberText.setVisibility(View.VISIBLE);
                    roleSystemScreen.itemViews[i].layout.setVisibility(View.VISIBLE);
                }
            }

            // Any change in the newest number plays a tone. For example, if lastNumber is 54 and
            // newNumber is 57, the tone plays and lastNumber becomes 57. This includes the first
            // non-empty result after the initial 0 and a drop to an empty queue.
            if (newNumber != roleSystemScreen.lastNumber) {

                roleSystemScreen.lastNumber = newNumber;

                MediaPlayer mp;

                if (BaseActivity.soundType == 1) {
                    // soundType 1 selects tone2 and any other value selects tone. The MediaPlayer
                    // is released when playback completes.
                    mp = MediaPlayer.create(roleSystemScreen,
                            R.raw.tone2);
                } else {
                    mp = MediaPlayer.create(roleSystemScreen,
                            R.raw.tone);
                }

                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                mp.start();
            }

            // The flip happens on every call, whether or not the number changed, so slot 0
            // switches colors once per call.
            roleSystemScreen.blinkState = !roleSystemScreen.blinkState;

            if (roleSystemScreen.blinkState) {
                roleSystemScreen.itemViews[0].numberText.setTextColor(Color.BLACK);
                roleSystemScreen.itemViews[0].numberText.setBackgroundColor(roleSystemScreen.activeColor);
            } else {
                roleSystemScreen.itemViews[0].numberText.setTextColor(Color.WHITE);
                roleSystemScreen.itemViews[0].numberText.setBackgroundColor(roleSystemScreen.alternateColor);
            }
        }
        catch (Exception ex) {
            ArbGlobal.addError("Acc1202", ex);

            try {
                // Whether the user sees a message depends on checkConnection; if the connection
                // check passes, the error is only logged.
                if (!AppContext.checkConnection(roleSystemScreen))
                    roleSystemScreen.showMes(R.string.meg_error_connecting_database);
            } catch (Exception ex2) {
                ArbGlobal.addError("Acc1203", ex2);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            DbSetting dbSetting = AppContext.dbSetting;

            // The colors are parsed before the layout is set. They are later applied to slot 0 in
            // refreshNumbers and to the border frame below.
            activeColor = ArbConvert.getColorHexTrans(BaseActivity.activeColorHex);
            alternateColor = ArbConvert.getColorHexTrans(BaseActivity.alternateColorHex);
            borderColor = ArbConvert.getColorHexTrans(BaseActivity.borderColorHex);

            // useStyleOne selects the layout, and further down it also selects which row layouts
            // the slots map to.
            if (BaseActivity.useStyleOne) {
                setContentView(R.layout.role_system_screen_style1);
            } else {
                setContentView(R.layout.role_system_screen_style2);
            }

            setLayoutColorAndLang();

            findViewById(R.id.layoutRoleSystem).setVisibility(View.VISIBLE);

            if (BaseActivity.useStyleOne) {
                consumerHelper = new ConsumerHelper();
            } else {
                consumerHelper = new ConsumerHelper();
            }

            // Started once here and stopped in onDestroy.
            consumerHelper.start(this, null, "Consumer");

            // Every slot object is created before its views are assigned. Slot i maps to the
            // textRoleSystem view with the same two-digit number.
            itemViews = new RoleItem[21];

            for (int i = 0; i < itemViews.length; i++) {
                itemViews[i] = new RoleItem();
            }

            itemViews[20].numberText = (TextView) findViewById(R.id.textRoleSystem20);
            itemViews[19].numberText = (TextView) findViewById(R.id.textRoleSystem19);
            itemViews[18].numberText = (TextView) findViewById(R.id.textRoleSystem18);
            itemViews[17].numberText = (TextView) findViewById(R.id.textRoleSystem17);
            itemViews[16].numberText = (TextView) findViewById(R.id.textRoleSystem16);
            itemViews[15].numberText = (TextView) findViewById(R.id.textRoleSystem15);
            itemViews[14].numberText = (TextView) findViewById(R.id.textRoleSystem14);
            itemViews[13].numberText = (TextView) findViewById(R.id.textRoleSystem13);
            itemViews[12].numberText = (TextView) findViewById(R.id.textRoleSystem12);
            itemViews[11].numberText = (TextView) findViewById(R.id.textRoleSystem11);
            itemViews[10].numberText = (TextView) findViewById(R.id.textRoleSystem10);
            itemViews[9].numberText = (TextView) findViewById(R.id.textRoleSystem09);
            itemViews[8].numberText = (TextView) findViewById(R.id.textRoleSystem08);
            itemViews[7].numberText = (TextView) findViewById(R.id.textRoleSystem07);
            itemViews[6].numberText = (TextView) findViewById(R.id.textRoleSystem06);
            itemViews[5].numberText = (TextView) findViewById(R.id.textRoleSystem05);
            itemViews[4].numberText = (TextView) findViewById(R.id.textRoleSystem04);
            itemViews[3].numberText = (TextView) findViewById(R.id.textRoleSystem03);
            itemViews[2].numberText = (TextView) findViewById(R.id.textRoleSystem02);
            itemViews[1].numberText = (TextView) findViewById(R.id.textRoleSystem01);
            itemViews[0].numberText = (TextView) findViewById(R.id.textRoleSystem00);

            if (BaseActivity.useStyleOne) {
                // In style one, slot 0 has its own row and later slots pair up, with slot i going
                // to row (i + 1) / 2. So slots 1 and 2 share layoutRole01, and slots 19 and 20
                // share layoutRole10.
                itemViews[20].layout = (LinearLayout) findViewById(R.id.layoutRole10);
                itemViews[19].layout = (LinearLayout) findViewById(R.id.layoutRole10);
                itemViews[18].layout = (LinearLayout) findViewById(R.id.layoutRole09);
                itemViews[17].layout = (LinearLayout) findViewById(R.id.layoutRole09);
                itemViews[16].layout = (LinearLayout) findViewById(R.id.layoutRole08);
                itemViews[15].layout = (LinearLayout) findViewById(R.id.layoutRole08);
                itemViews[14].layout = (LinearLayout) findViewById(R.id.layoutRole07);
                itemViews[13].layout = (LinearLayout) findViewById(R.id.layoutRole07);
                itemViews[12].layout = (LinearLayout) findViewById(R.id.layoutRole06);
                itemViews[11].layout = (LinearLayout) findViewById(R.id.layoutRole06);
                itemViews[10].layout = (LinearLayout) findViewById(R.id.layoutRole05);
                itemViews[9].layout = (LinearLayout) findViewById(R.id.layoutRole05);
                itemViews[8].layout = (LinearLayout) findViewById(R.id.layoutRole04);
                itemViews[7].layout = (LinearLayout) findViewById(R.id.layoutRole04);
                itemViews[6].layout = (LinearLayout) findViewById(R.id.layoutRole03);
                itemViews[5].layout = (LinearLayout) findViewById(R.id.layoutRole03);
                itemViews[4].layout = (LinearLayout) findViewById(R.id.layoutRole02);
                itemViews[3].layout = (LinearLayout) findViewById(R.id.layoutRole02);
                itemViews[2].layout = (LinearLayout) findViewById(R.id.layoutRole01);
                itemViews[1].layout = (LinearLayout) findViewById(R.id.layoutRole01);
                itemViews[0].layout = (LinearLayout) findViewById(R.id.layoutRole00);

                titleView1 = (TextView) findViewById(R.id.textRoleSystemTitle1);
            } else {

                // In style two there is one row per slot, and slot i uses the layoutRole id with
                // the same number.
                itemViews[20].layout = (LinearLayout) findViewById(R.id.layoutRole20);
                itemViews[19].layout = (LinearLayout) findViewById(R.id.layoutRole19);
                itemViews[18].layout = (LinearLayout) findViewById(R.id.layoutRole18);
                itemViews[17].layout = (LinearLayout) findViewById(R.id.layoutRole17);
                itemViews[16].layout = (LinearLayout) findViewById(R.id.layoutRole16);
                itemViews[15].layout = (LinearLayout) findViewById(R.id.layoutRole15);
                itemViews[14].layout = (LinearLayout) findViewById(R.id.layoutRole14);
                itemViews[13].layout = (LinearLayout) findViewById(R.id.layoutRole13);
                itemViews[12].layout = (LinearLayout) findViewById(R.id.layoutRole12);
                itemViews[11].layout = (LinearLayout) findViewById(R.id.layoutRole11);
                itemViews[10].layout = (LinearLayout) findViewById(R.id.layoutRole10);
                itemViews[9].layout = (LinearLayout) findViewById(R.id.layoutRole09);
                itemViews[8].layout = (LinearLayout) findViewById(R.id.layoutRole08);
                itemViews[7].layout = (LinearLayout) findViewById(R.id.layoutRole07);
                itemViews[6].layout = (LinearLayout) findViewById(R.id.layoutRole06);
                itemViews[5].layout = (LinearLayout) findViewById(R.id.layoutRole05);
                itemViews[4].layout = (LinearLayout) findViewById(R.id.layoutRole04);
                itemViews[3].layout = (LinearLayout) findViewById(R.id.layoutRole03);
                itemViews[2].layout = (LinearLayout) findViewById(R.id.layoutRole02);
                itemViews[1].layout = (LinearLayout) findViewById(R.id.layoutRole01);
                itemViews[0].layout = (LinearLayout) findViewById(R.id.layoutRole00);

                titleView1 = (TextView) findViewById(R.id.textRoleSystemTitle1);
                titleView2 = (TextView) findViewById(R.id.textRoleSystemTitle2);
            }

            //Hide Extra Items
            for (int i = 1; i < itemViews.length; i++) {
                // Only slot 0 is visible at the start; refreshNumbers reveals rows as numbers
                // arrive.
                itemViews[i].layout.setVisibility(View.GONE);
            }

            //Set Long Click Event
            LinearLayout layoutCustomer = (LinearLayout) findViewById(R.id.layoutBorderRole);
            // Long-pressing the bordered frame calls showMessageCloseWindow.
            layoutCustomer.setBackgroundColor(borderColor);
            layoutCustomer.setOnLongClickListener(new CloseLongClickListener());

            //Registering the current screen mode
            if (AppSettings.screenMode != 1) {
                // Mode 1 is saved only when it differs from the stored mode, in the same way as
                // the list screen saves mode 2.
                AppSettings.screenMode = 1;
                AppSettings.save();
            }
        } catch (Exception ex) {
            ArbGlobal.addError("Acc690", ex);
        }

        // Runs outside the try block, so sizes are applied even if setup failed part-way; it
        // catches its own errors.
        applyTextStyle();

        // Created on the UI thread, so the Handler is bound to the main looper before it is passed
        // to RefreshTask.
        final Handler handler = new Handler();
        final Timer timer = new Timer();

        RefreshTask refreshTask = new RefreshTask(this, handler);

        final TimerTask refreshTimerTask = refreshTask;

        // Timer.schedule with a single delay runs the task once. timerDelay is multiplied by 100
        // ms, so a value of 30 gives 3000 ms.
        timer.schedule(refreshTimerTask, BaseActivity.timerDelay * 100);

        startRefresh();
    }

    @Override
    public void onDestroy() {
        try {
            // running is cleared before the consumer helper stops. The null check covers the case
            // where onCreate failed before creating the helper.
            running = false;

            if (consumerHelper != null)
                consumerHelper.stop();

            super.onDestroy();

        } catch (Exception ex) {
            ArbGlobal.addError("Acc691", ex);
        }
    }

    /**
     * Needs titleView1 and every slot view set up by onCreate. If one is missing, styling stops
     * early and the error is logged under the same code onCreate uses.
     */
    public void applyTextStyle() {
        try {
            Typeface defaultTypeFace = titleView1.getTypeface();

            int textSize;

            //Get Font Size
            if (AppSettings.fontSize == FontSize.Small) {
                textSize = 25;
            } else if (AppSettings.fontSize == FontSize.Medium) {
                textSize = 33;
            } else {
                textSize = 41;
            }

            //Fewer visible items get larger text
            int smallSize = 10 - BaseActivity.visibleCount;

            // Each visible slot below 10 adds 5 to the size. Medium with visibleCount 6 gives 33 +
            // 5 * 4 = 53; a visibleCount of 10 or more adds nothing.
            if (smallSize > 0) {
                textSize = textSize + (5 * smallSize);
            }

            //Apply Font Size
            for (int i = 0; i < itemViews.length; i++) {
                // setTextSize with a plain number is in scaled pixels.
                itemViews[i].numberText.setTextSize(textSize);
            }

            titleView1.setTextSize(textSize);
            titleView1.setTypeface(defaultTypeFace, Typeface.BOLD);

            if (titleView2 != null) {
                titleView2.setTextSize(textSize);
                titleView2.setTypeface(defaultTypeFace, Typeface.BOLD);
            }

            for (int i = 0; i < itemViews.length; i++) {
                itemViews[i].numberText.setTypeface(defaultTypeFace, Typeface.BOLD);
            }

            // Slot 0 starts white on blue; the first refreshNumbers call replaces these with the
            // blink colors.
            itemViews[0].numberText.setTextColor(Color.WHITE);
            itemViews[0].numberText.setBackgroundColor(Color.BLUE);

            //Special Case For Style One
            if (BaseActivity.useStyleOne) {
                // Slot 0 gets a larger size: with a base of 53 it becomes 63 in style one and 318
                // in style two.
                itemViews[0].numberText.setTextSize(textSize + (10));
            } else {
                itemViews[0].numberText.setTextSize(textSize * 6);
            }

        } catch (Exception ex) {
            ArbGlobal.addError("Acc690", ex);
        }

    }

}
