/*
 * Base activity that gives subclasses text-to-speech through up to two TextToSpeech engines, one
 * for each configured SpeechLanguage. A subclass sets typeLang1, typeLang2 and rateSpeak, then
 * calls reloadSpeechLanguage. Each engine initialises asynchronously, and its callback runs
 * loadSpeechLang, which tries a primary and then a fallback locale and records success in
 * isFindSpeech1 or isFindSpeech2. speakOut reads those flags to choose which engine speaks, so it
 * stays silent while they are still false. onDestroy stops and shuts down whichever engines exist,
 * and errors are logged through ArbLangGlobal rather than thrown.
 */
package com.dalvevex.arbactivity;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.dalvevex.arbstandard.ArbGlobal;
import com.dalvevex.arbstandard.R;

import java.util.Locale;

public class ArbSpeechActivity extends ArbBaseActivity {

    /**
     * Both engines stay null until reloadSpeechLanguage creates them, and an engine is created
     * only for a language other than None; onDestroy relies on that null check.
     */
    private TextToSpeech tts1;
    private TextToSpeech tts2;

    /**
     * Speech rate in tenths: 10 gives 1.0, 15 gives 1.5, and 0 is treated as 1, giving 0.1. See
     * speakOut.
     */
    public int rateSpeak = 10;
    /**
     * Set only from the init callbacks and read by speakOut to decide whether an engine may speak.
     */
    public boolean isFindSpeech1 = false;
    public boolean isFindSpeech2 = false;
    public SpeechLanguage typeLang1 = SpeechLanguage.EnglishUS;
    /**
     * None means the second engine is never created and speakOut always uses the first one.
     */
    public SpeechLanguage typeLang2 = SpeechLanguage.None ;

    //*************************************************************************
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //*************************************************************************
    public void reloadSpeechLanguage() {
        // Engine creation returns at once. The isFindSpeech flags change only later, when onInit
        // runs on success.
        try {
            if (typeLang1 != SpeechLanguage.None)
            tts1 = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // On a failed init only a message is logged, and the matching flag keeps its
                    // previous value.
                    if (status == TextToSpeech.SUCCESS) {
                        // typeLang1 is read again when the callback runs, so a value changed after
                        // reloadSpeechLanguage is the one applied.
                        if (typeLang1 != SpeechLanguage.None)
                            isFindSpeech1 = loadSpeechLang(tts1, typeLang1);
                    }
                    else ArbGlobal.addMes("Can't initialize TextToSpeech1");
                }
            });


            // Same flow as the first engine, using typeLang2 and isFindSpeech2.
            if (typeLang2 != SpeechLanguage.None)
            tts2 = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {
                        if (typeLang2 != SpeechLanguage.None)
                        isFindSpeech2 = loadSpeechLang(tts2, typeLang2);
                    }
                    else ArbGlobal.addMes("Can't initialize TextToSpeech2");
                }
            });

        } catch (Exception e) {
            ArbLangGlobal.addError("ArbActivity 017", e);
        }
    }

    //*************************************************************************
    @Override
    protected void onDestroy() {
        try {
            // Either engine may be null when its language was None or reloadSpeechLanguage was
            // never called.
            if (tts1 != null) {
                tts1.stop();
                tts1.shutdown();
            }

            if (tts2 != null) {
                tts2.stop();
                tts2.shutdown();
            }
        } catch (Exception e) {
            ArbLangGlobal.addError("ArbActivity 017", e);
        }

        // super.onDestroy runs after both engines are released, even if releasing them threw,
        // because the catch swallows the error.
        super.onDestroy();
    }

    //*************************************************************************
    public boolean loadSpeechLang(TextToSpeech tts, SpeechLanguage typeLang) {
        // Returns true when either the primary or the fallback locale gives a setLanguage result
        // other than LANG_MISSING_DATA or LANG_NOT_SUPPORTED. A success also shows a message
        // naming the language. None matches no branch and yields false, and a null engine returns
        // false at once.
        boolean res = false;

        if (tts == null) return false;

        try {
            // English and EnglishUS share this branch and differ only in the message shown.
            if (typeLang == SpeechLanguage.EnglishUS || typeLang == SpeechLanguage.English) {
                int resSpeak = tts.setLanguage(Locale.US);
                // Example: if the US locale returns LANG_MISSING_DATA, the UK locale is tried. If
                // UK is accepted, res becomes true and the engine now speaks UK English.
                if (resSpeak == TextToSpeech.LANG_MISSING_DATA ||
                        resSpeak == TextToSpeech.LANG_NOT_SUPPORTED) {
                    resSpeak = tts.setLanguage(Locale.UK);
                    if (resSpeak == TextToSpeech.LANG_MISSING_DATA ||
                            resSpeak == TextToSpeech.LANG_NOT_SUPPORTED)
                        res = false; else res = true;
                } else res = true;

                if (res) {
                    if (typeLang == SpeechLanguage.EnglishUS) showSpeechMes( R.string.arb_english_us);
                    else showSpeechMes( R.string.arb_english);
                    ArbGlobal.addMes("SpeechLang: English");
                }
                else ArbGlobal.addMes("SpeechLang Not: English");
            }
            else
            if (typeLang == SpeechLanguage.EnglishUK) {
                // Reverse order of the US branch: the UK locale first, then the US locale as the
                // fallback.
                int resSpeak = tts.setLanguage(Locale.UK);
                if (resSpeak == TextToSpeech.LANG_MISSING_DATA ||
                        resSpeak == TextToSpeech.LANG_NOT_SUPPORTED) {
                    resSpeak = tts.setLanguage(Locale.US);
                    if (resSpeak == TextToSpeech.LANG_MISSING_DATA ||
                            resSpeak == TextToSpeech.LANG_NOT_SUPPORTED)
                        res = false; else res = true;
                } else res = true;

                if (res) {
                    showSpeechMes( R.string.arb_english_uk);
                    ArbGlobal.addMes("SpeechLang: English");
                }
                else ArbGlobal.addMes("SpeechLang Not: English");
            }
            else
            if (typeLang == SpeechLanguage.Arabic) {
                int resSpeak = tts.setLanguage(new Locale("ar", "Ar"));
                if (resSpeak == TextToSpeech.LANG_MISSING_DATA ||
                        resSpeak == TextToSpeech.LANG_NOT_SUPPORTED) {
                    resSpeak = tts.setLanguage(new Locale("ar", "Ar"));
                    if (resSpeak == TextToSpeech.LANG_MISSING_DATA ||
                            resSpeak == TextToSpeech.LANG_NOT_SUPPORTED)
                        res = false; else res = true;
                } else res = true;

                if (res) {
                    showSpeechMes( R.string.arb_arabic);
                    ArbGlobal.addMes("SpeechLang: Arabic");
                }
                else ArbGlobal.addMes("SpeechLang Not: Arabic");
            }
            else
            if (typeLang == SpeechLanguage.French) {
                // The language-only locale is tried first, then the country-specific FRANCE. The
                // German and Italian branches follow the same pattern.
                int resSpeak = tts.setLanguage(Locale.FRENCH);
                if (resSpeak == TextToSpeech.LANG_MISSING_DATA ||
                        resSpeak == TextToSpeech.LANG_NOT_SUPPORTED) {
                    resSpeak = tts.setLanguage(Locale.FRANCE);
                    if (resSpeak == TextToSpeech.LANG_MISSING_DATA ||
                            resSpeak == TextToSpeech.LANG_NOT_SUPPORTED)
                        res = false; else res = true;
                } else res = true;

                if (res) {
                    showSpeechMes( R.string.arb_french);
                    ArbGlobal.addMes("SpeechLang: French");
                }
                else ArbGlobal.addMes("SpeechLang Not: French");
            }
            else
            if (typeLang == SpeechLanguage.German) {
                int resSpeak = tts.setLanguage(Locale.GERMAN);
                if (resSpeak == TextToSpeech.LANG_MISSING_DATA ||
                        resSpeak == TextToSpeech.LANG_NOT_SUPPORTED) {
                    resSpeak = tts.setLanguage(Locale.GERMANY);
                    if (resSpeak == TextToSpeech.LANG_MISSING_DATA ||
                            resSpeak == TextToSpeech.LANG_NOT_SUPPORTED)
                        res = false; else res = true;
                } else res = true;

                if (res) {
                    showSpeechMes( R.string.arb_german);
                    ArbGlobal.addMes("SpeechLang: German");
                }
                else ArbGlobal.addMes("SpeechLang Not: German");
            }
            else
            if (typeLang == SpeechLanguage.Italian) {
                int resSpeak = tts.setLanguage(Locale.ITALIAN);
                if (resSpeak == TextToSpeech.LANG_MISSING_DATA ||
                        resSpeak == TextToSpeech.LANG_NOT_SUPPORTED) {
                    resSpeak = tts.setLanguage(Locale.ITALY);
                    if (resSpeak == TextToSpeech.LANG_MISSING_DATA ||
                            resSpeak == TextToSpeech.LANG_NOT_SUPPORTED)
                        res = false; else res = true;
                } else res = true;

                if (res) {
                    showSpeechMes( R.string.arb_italian);
                    ArbGlobal.addMes("SpeechLang: Italian");
                }
                else ArbGlobal.addMes("SpeechLang Not: Italian");
            }
            else
            if (typeLang == SpeechLanguage.Spanish) {
                // Two-letter language and country codes first, then the three-letter codes as the
                // fallback.
                int resSpeak = tts.setLanguage(new Locale("es", "ES"));
                if (resSpeak == TextToSpeech.LANG_MISSING_DATA ||
                        resSpeak == TextToSpeech.LANG_NOT_SUPPORTED) {
                    resSpeak = tts.setLanguage(new Locale("spa", "ESP"));
                    if (resSpeak == TextToSpeech.LANG_MISSING_DATA ||
                            resSpeak == TextToSpeech.LANG_NOT_SUPPORTED)
                        res = false; else res = true;
                } else res = true;

                if (res) {
                    showSpeechMes( R.string.arb_spanish);
                    ArbGlobal.addMes("SpeechLang: Spanish");
                }
                else ArbGlobal.addMes("SpeechLang Not: Spanish");
            }
            else
            if (typeLang == SpeechLanguage.Turkish) {
                int resSpeak = tts.setLanguage(new Locale("tr", "TR"));
                if (resSpeak == TextToSpeech.LANG_MISSING_DATA ||
                        resSpeak == TextToSpeech.LANG_NOT_SUPPORTED) {
                    resSpeak = tts.setLanguage(new Locale("tr", "TR"));
                    if (resSpeak == TextToSpeech.LANG_MISSING_DATA ||
                            resSpeak == TextToSpeech.LANG_NOT_SUPPORTED)
                        res = false; else res = true;
                } else res = true;

                if (res) {
                    showSpeechMes( R.string.arb_turkish);
                    ArbGlobal.addMes("SpeechLang: Turkish");
                }
                else ArbGlobal.addMes("SpeechLang Not: Turkish");
            }
            else
            if (typeLang == SpeechLanguage.Swedish) {
                int resSpeak = tts.setLanguage(new Locale("sv", "SE"));
                if (resSpeak == TextToSpeech.LANG_MISSING_DATA ||
                        resSpeak == TextToSpeech.LANG_NOT_SUPPORTED) {
                    resSpeak = tts.setLanguage(new Locale("sw", "SW"));
                    if (resSpeak == TextToSpeech.LANG_MISSING_DATA ||
                            resSpeak == TextToSpeech.LANG_NOT_SUPPORTED)
                        res = false; else res = true;
                } else res = true;

                if (res) {
                    showSpeechMes( R.string.arb_swedish);
                    ArbGlobal.addMes("SpeechLang: Swedish");
                }
                else ArbGlobal.addMes("SpeechLang Not: Swedish");
            }
        } catch (Exception e) {
            // An exception forces false, even if setLanguage had already succeeded earlier in this
            // call.
            ArbLangGlobal.addError("ArbActivity 017", e);
            res = false;
        }

        return res;
    }

    //******************************************************************************
    private void showSpeechMes(int textResId) {
        // Joins the loading-audio text and the language name with a space, then shows the result
        // through ArbGlobal.showMes.
        String mes = getString( R.string.arb_load_audio_files) + " " + getString(textResId);
        ArbGlobal.showMes(this, mes);
    }

    //*************************************************************************
    public void speakOut(String text, boolean isContinue) {
        // Routes the text to one engine at most. It speaks nothing when the chosen engine's
        // language was not found.
        try {
            float rate = rateSpeak;
            if (rate == 0) rate = 1;
            // Example: rateSpeak 0 becomes 1 and then 0.1, and rateSpeak 15 becomes 1.5. The float
            // division keeps the fraction.
            rate = rate / 10;

            // When isContinue is set and a second language is configured, only engine 2 is
            // considered. If it is not found, nothing is spoken and there is no fallback to engine
            // 1.
            if (isContinue && typeLang2 != SpeechLanguage.None) {
                if (isFindSpeech2) {
                    // At 10 the rate is left untouched, so the engine keeps whatever rate it
                    // already has.
                    if (rateSpeak != 10) tts2.setSpeechRate(rate);

                    ArbLangGlobal.addMes("speakOut2:" + text);
                    // QUEUE_FLUSH drops any speech already queued on this engine, so each call
                    // interrupts the one before.
                    tts2.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                }
            }
            else
            if (isFindSpeech1 && typeLang1 != SpeechLanguage.None) {
                // Engine 1 gets the same rate handling as engine 2.
                if (rateSpeak != 10) tts1.setSpeechRate(rate);

                ArbLangGlobal.addMes("speakOut1:" + text);
                tts1.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        } catch (Exception e) {
            ArbLangGlobal.addError("ArbActivity 017", e);
        }
    }

    //*************************************************************************
    public void speakOut(String text) {
        // Passing false always takes the engine 1 path.
        speakOut(text, false);
    }

    //*************************************************************************
    public void changeSpeakLanguage() {
    }

    //*************************************************************************
    public void downloadSpeech() {
        try {
            // Asks the platform's TTS install screen to let the user add voice data. If no
            // activity handles the intent, startActivity throws and the error is logged.
            Intent installIntent = new Intent();
            installIntent.setAction(
                    TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
            startActivity(installIntent);
        } catch (Exception e) {
            ArbLangGlobal.addError("ArbActivity 005", e);
        }
    }

    //*************************************************************************
    public enum SpeechLanguage {
        /**
         * None disables an engine slot. Every other value maps to locale attempts in
         * loadSpeechLang.
         */
        None,
        English,
        EnglishUS,
        EnglishUK,
        Arabic,
        French,
        German,
        Italian,
        Spanish,
        Turkish,
        Swedish
    }
}
