/*
 * Edits the display and language preferences held in static AppSettings fields through one
 * settings form. onCreate inflates the setting_screen layout, binds each checkbox, radio button
 * and the language spinner, copies the stored values into them with loadSettings, and then gives
 * the five screen-font radio buttons their own typefaces so each option shows its font.
 * saveSettings reads the widgets back into AppSettings, and both it and loadSettings need the view
 * fields that onCreate binds.
 */
package acc.app.accapp;

import acc.app.acclib.LanguageSpinner;
import acc.db.arbdatabase.AppContext;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.ArbBaseActivity;
import acc.db.arbdatabase.FontSize;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class SettingScreen extends BaseActivity {

    public CheckBox useRightLang;
    public CheckBox alignRightAuto;
    public CheckBox keepScreen;
    public CheckBox verticalMain;
    public RadioButton smallFont;
    public RadioButton mediumFont;
    public RadioButton largeFont;
    public LanguageSpinner languageSpinner;
    public RadioButton screenFont0;
    public RadioButton screenFont1;
    public RadioButton screenFont2;
    public RadioButton screenFont3;
    public RadioButton screenFont4;

    /**
     * Pushes AppSettings into the widgets; each radio button is checked only when its value
     * matches, so a screenFont outside 0 to 4, for example 7, leaves all five unchecked, and a
     * later save then writes 0.
     */
    public final void loadSettings()
    {
        languageSpinner.setSelection(AppSettings.languageIndex);
        smallFont.setChecked(AppSettings.fontSize==FontSize.Small);
        mediumFont.setChecked(AppSettings.fontSize==FontSize.Medium);
        largeFont.setChecked(AppSettings.fontSize==FontSize.Large);
        useRightLang.setChecked(AppSettings.useRightLang);
        alignRightAuto.setChecked(AppSettings.alignRightAuto);
        keepScreen.setChecked(AppSettings.keepScreen);
        verticalMain.setChecked(AppSettings.verticalMain);
        screenFont0.setChecked(AppSettings.screenFont==0);
        screenFont1.setChecked(AppSettings.screenFont==1);
        screenFont2.setChecked(AppSettings.screenFont==2);
        screenFont3.setChecked(AppSettings.screenFont==3);
        screenFont4.setChecked(AppSettings.screenFont==4);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_screen);
        try {
            ImageView menuImage = (ImageView) findViewById(R.id.imageMenu);
            menuImage.setOnClickListener(new MenuClickListener());
            TextView textTitle = (TextView) findViewById(R.id.textTitle);
            textTitle.setText(R.string.screen);
            textTitle.setOnClickListener(new ArbBaseActivity.TitleClickListener());
            textTitle.setOnLongClickListener(new ArbBaseActivity.TitleLongClickListener());
            setLayoutColorAndLang();
            languageSpinner = (LanguageSpinner) findViewById(R.id.spinnerLanguage);
            languageSpinner.init(this,false);
            smallFont = (RadioButton)findViewById(R.id.radioSmallFont);
            mediumFont = (RadioButton)findViewById(R.id.radioMediumFont);
            largeFont = (RadioButton)findViewById(R.id.radioLargeFont);
            useRightLang = (CheckBox) findViewById(R.id.checkUseRightLang);
            alignRightAuto = (CheckBox) findViewById(R.id.checkAlignRightAuto);
            screenFont0 = (RadioButton)findViewById(R.id.radioScreenFont00);
            screenFont1 = (RadioButton)findViewById(R.id.radioScreenFont01);
            screenFont2 = (RadioButton)findViewById(R.id.radioScreenFont02);
            screenFont3 = (RadioButton)findViewById(R.id.radioScreenFont03);
            screenFont4 = (RadioButton)findViewById(R.id.radioScreenFont04);
            keepScreen = (CheckBox) findViewById(R.id.checkKeepScreen);
            verticalMain = (CheckBox) findViewById(R.id.checkVerticalMain);
            loadSettings();
            // Listeners are attached only after loadSettings, because setChecked on a checkbox
            // fires its OnCheckedChangeListener; attaching them first would run the shared
            // checkedChangeListener for the stored values during setup.
            keepScreen.setOnCheckedChangeListener(checkedChangeListener);
            verticalMain.setOnCheckedChangeListener(checkedChangeListener);
            // Option 0 always shows the platform default typeface; options 1 to 4 load bundled
            // font resources, using the Arabic set when the app language is Arabic and the English
            // set otherwise.
            if(AppContext.isArabic()) {
                screenFont0.setTypeface(Typeface.DEFAULT);
                screenFont1.setTypeface(ResourcesCompat.getFont(SettingScreen.this, R.font.print_ar1));
                screenFont2.setTypeface(ResourcesCompat.getFont(SettingScreen.this, R.font.print_ar2));
                screenFont3.setTypeface(ResourcesCompat.getFont(SettingScreen.this, R.font.print_ar3));
                screenFont4.setTypeface(ResourcesCompat.getFont(SettingScreen.this, R.font.print_ar4));
            }
            else
            {
                screenFont0.setTypeface(Typeface.DEFAULT);
                screenFont1.setTypeface(ResourcesCompat.getFont(SettingScreen.this, R.font.print_en1));
                screenFont2.setTypeface(ResourcesCompat.getFont(SettingScreen.this, R.font.print_en2));
                screenFont3.setTypeface(ResourcesCompat.getFont(SettingScreen.this, R.font.print_en3));
                screenFont4.setTypeface(ResourcesCompat.getFont(SettingScreen.this, R.font.print_en4));
            }
        }
        catch (Exception e)
        {
            // Any failure while binding views or loading fonts is logged under the same tag used
            // by saveSettings, and the screen is closed through errorSettingClose instead of being
            // left half built.
            ArbGlobal.addError("Acc330",e);
            errorSettingClose();
        }
    }

    /**
     * Overrides the base activity's save hook and writes each widget back into AppSettings;
     * because everything sits in one try block, an exception part way through keeps the values
     * already assigned and skips the rest.
     */
    @Override
    public final void saveSettings()
    {
        try {
            AppSettings.useRightLang = useRightLang.isChecked();
            AppSettings.alignRightAuto = alignRightAuto.isChecked();
            AppSettings.keepScreen = keepScreen.isChecked();
            AppSettings.verticalMain = verticalMain.isChecked();
            AppSettings.languageIndex=languageSpinner.getIndex();
            // Small wins if checked, then Medium; any other state, including no radio button
            // checked, falls to Large.
            AppSettings.fontSize = smallFont.isChecked() ? FontSize.Small :
                    mediumFont.isChecked() ? FontSize.Medium : FontSize.Large;
            // The checks run from 1 to 4 and stop at the first checked button; when none of them
            // is checked, including when only screenFont0 is, the stored value becomes 0.
            if(screenFont1.isChecked())
                AppSettings.screenFont=1;
            else if(screenFont2.isChecked())
                AppSettings.screenFont=2;
            else if(screenFont3.isChecked())
                AppSettings.screenFont=3;
            else if(screenFont4.isChecked())
                AppSettings.screenFont=4;
            else
                AppSettings.screenFont=0;
        }
        catch (Exception e)
        {
            ArbGlobal.addError("Acc330",e);
        }
    }
}
