/*
 * Drives a customer-facing display in one of two modes, picked by Setting.indexCustScreen. Mode 2
 * binds the woyou AIDL service and draws each pair of text lines as a bitmap on its LCD. Mode 3
 * hands the two lines to a separate VFD app through a service intent. In mode 2, startSetting must
 * run first; once the service connects, the default screen is shown and a one-second tick loop
 * begins. Each mode 2 send zeroes the shared indexOrder counter, so the default screen comes back
 * only after about 21 ticks with no send. onDestroy stops the loop and unbinds.
 */
package com.taldavik.accapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

import woyou.aidlservice.jiuiv5.IWoyouService;

public class CustomerScreen
{
    /**
     * Null until onServiceConnected runs, and set back to null by onServiceDisconnected.
     */
    private static IWoyouService woyouService;

    /**
     * Last pair of lines drawn in mode 2; a send with the same pair is not redrawn.
     */
    private static String hold1 = "";
    private static String hold2 = "";

    /**
     * Guards startSetting so the service is bound at most once; nothing in this class clears it.
     */
    private static boolean isStartSetting;

    private static ServiceConnection connService = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the flag ends the tick loop at its next tick, since a tick reschedules only
            // while the flag is true.
            isEnableTimer = false;
            woyouService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            try
            {
                CustomerScreen.woyouService = IWoyouService.Stub.asInterface(service);
                startDisplay();

                // Starting from zero gives the default screen its full idle span before the first
                // automatic redraw.
                indexOrder = 0;
                isEnableTimer = true;
                timerOrder();
            }
            catch (Exception e)
            {
                Global.addError("Acc102", e);
            }
        }
    };

    public static void startSetting()
    {
        // Only mode 2 uses the bound service; mode 3 needs no binding.
        if(Setting.indexCustScreen != 2)
            return;
        else if(isStartSetting)
            return;
        else
        {
            isStartSetting = true;
            try
            {
                Intent intent = new Intent();
                intent.setPackage("woyou.aidlservice.jiuiv5");
                intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
                // BIND_AUTO_CREATE starts the service if needed; the binder arrives later through
                // connService.
                Global.act.bindService(intent, connService, Context.BIND_AUTO_CREATE);
            }
            catch(Exception e)
            {
                Global.addError("Acc101", e);
            }
        }
    }

    public static void onDestroy()
    {
        // Cleared in every mode, before the mode check returns, so any running tick loop stops.
        isEnableTimer = false;
        if(Setting.indexCustScreen != 2)
            return;
        else
        {
            try
            {
                Global.act.unbindService(connService);
            }
            catch (Exception e)
            {
                Global.addError("Acc123", e);
            }
        }
    }

    public static void startDisplay()
    {
        // Mode 2 shows the screen information with an empty second line. Other modes add the
        // localized welcome text, though sendText acts only in modes 2 and 3.
        if(Setting.indexCustScreen == 2)
            sendText(Setting.screenInformation(), "", Setting.screenLogoGUID);
        else
            sendText(Setting.screenInformation(), Global.getLang(R.string.welcome), Setting.screenLogoGUID);
    }

    public static void sendText(String hold1)
    {
        sendText(hold1, "");
    }

    public static void sendText(String hold1, String hold2)
    {
        sendText(hold1, hold2, "00000000-0000-0000-0000-000000000000");
    }

    public static void sendText(String hold1, String hold2, String logoGUID)
    {
        if(Setting.indexCustScreen != 2 && Setting.indexCustScreen != 3)
            return;
        else
        {
            try
            {
                if(Setting.indexCustScreen == 2)
                {
                    // A repeat of the pair already shown only resets the idle counter, so the LCD
                    // is not redrawn but the default screen is still held off.
                    if(CustomerScreen.hold1.equals(hold1) && CustomerScreen.hold2.equals(hold2))
                    {
                        indexOrder = 0;
                        return;
                    }
                    else
                    {
                        Bitmap bitmap = new CustomerPrint().Excute(hold1, hold2, logoGUID);
                        woyouService.sendLCDBitmap(bitmap, null);
                        // The bitmap is freed as soon as the service call returns.
                        Global.freeBitmap(bitmap);

                        // Kept only once sent, so text that failed is drawn again on the next send.
                        CustomerScreen.hold1 = hold1;
                        CustomerScreen.hold2 = hold2;

                        indexOrder = 0;
                    }
                }
                else if(Setting.indexCustScreen == 3)
                {
                    // Mode 3 keeps no cache and leaves indexOrder alone, so every call reaches the
                    // VFD app.
                    Intent intent = new Intent("com.taldavik.broadcast.vfd");
                    intent.setPackage("com.taldavik.vfd");
                    intent.putExtra("LCD1", hold1);
                    intent.putExtra("LCD2", hold2);
                    Global.act.startService(intent);
                }
            }
            catch (Exception e)
            {
                // Errors are reported here rather than thrown, so callers never see a failed send.
                Global.addError("Acc940", e, false);
            }
        }
    }

    /**
     * Set true on connect and false on disconnect or onDestroy; checked on every tick.
     */
    public static boolean isEnableTimer = true;
    /**
     * Ticks since the last mode 2 send or default redraw.
     */
    private static int indexOrder = 0;
    private static void timerOrder()
    {
        // The Handler binds to the calling thread's looper, so the tick body runs there and not on
        // the Timer thread. The first call comes from onServiceConnected, which Android runs on
        // the main thread.
        final Handler handler = new Handler();
        // Each tick uses a fresh one-shot Timer, which cancels itself so its thread ends.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                timer.cancel();
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Counted even on the tick where the loop stops.
                            indexOrder++;
                            if(isEnableTimer)
                            {
                                // With 1000 ms ticks, the default screen returns on the 21st tick,
                                // about 21 seconds after the last send.
                                if(indexOrder > 20)
                                {
                                    indexOrder = 0;
                                    startDisplay();
                                }
                                // Rescheduling happens only here, so the loop ends once
                                // isEnableTimer is false.
                                timerOrder();
                            }
                        }
                        catch (Exception e)
                        {
                            Global.addError("Acc692", e);
                        }
                    }
                });
            }
        }, 1000);
    }
}
