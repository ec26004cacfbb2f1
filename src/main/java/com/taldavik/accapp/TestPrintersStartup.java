/*
 * Sends a test page to each Printers row with IsView = 1 and a nonzero Company. The constructor
 * posts execute to the UI thread, which starts a background thread to read those rows. That thread
 * renders each test page with TestPrint off the UI thread and posts the actual printing back to
 * the UI thread. Rows are handled one at a time with a one-second pause between them. Once the
 * loop ends, whether it succeeded or failed, Global.act.clickPrinter is posted to the UI thread.
 */
package com.taldavik.accapp;

import android.graphics.Bitmap;

import com.dalvevex.arbprintgeneral.ArbPrinterBase;
import com.dalvevex.arbprintgeneral.ArbPrinterClass;
import com.dalvevex.arbprintgeneral.ArbPrinterEpsonNew;
import com.dalvevex.arbprintgeneral.ArbPrinterEpsonOld;
import com.dalvevex.arbprintgeneral.ArbPrinterGolden;
import com.dalvevex.arbsqlserver.ArbDbCursor;

public class TestPrintersStartup
{
    /**
     * Hands execute to Global.act.runOnUiThread; under Android's rules it runs at once when the
     * caller is already on the UI thread and is queued otherwise.
     */
    public TestPrintersStartup()
    {
    	Global.act.runOnUiThread(new Runnable()
        {
            public void run()
            {
				execute();
        	}
        });
    }

    /**
     * The query and the rendering run on a new thread, off the UI thread. Exceptions thrown while
     * creating or starting that thread are logged as Acc276.
     */
    public void execute()
    {
        try
        {
        	Thread thread = new Thread()
        	{
                public void run()
                {
                    try
                    {
                    	String sql = "select " + Global.getFieldName() + " as Name, " +
                				" GUID, Company, Model, Server, Contact, IsBuzzer, IsOpenDrawer, IsPrintImage, " + 
        		                " Size, Footer " +
        						" from Printers where (IsView = 1) and (Company <> 0) ";
                        ArbDbCursor dt = null;
                        try
                        {
                            dt = Global.con().rawQuery(sql);

                            dt.moveToFirst();
                            while (!dt.isAfterLast())
                            {
                                String name = dt.getStr("Name");
                                // The same Company number maps to the printer enum and, used as an
                                // array index into Const.itemsCompanyPrinter, to the localized
                                // company label passed into the test page.
                                ArbPrinterClass.PrinterCompany company = ArbDbPrinterGlobal.getPrinterName(dt.getInt("Company"));
                                String strCompany = Global.getLang(Const.itemsCompanyPrinter[dt.getInt("Company")]);
                                int model = dt.getInt("Model");
                                String server = dt.getStr("Server");
                                ArbPrinterClass.TypeConnection typeConnection = ArbPrinterClass.getTypeConnection(dt.getInt("Contact"));
                                dt.getBool("IsPrintImage");
                                boolean isBuzzer = dt.getBool("IsBuzzer");
                                boolean isOpenDrawer = dt.getBool("IsOpenDrawer");
                                int size = dt.getInt("Size");
                                int footer = dt.getInt("Footer");

                    	        // The page is rendered here on the background thread. It uses the
                    	        // global bill font settings, the printer's own size and footer,
                    	        // and its company label, name and server as page text.
                    	        TestPrint p = new TestPrint();
                                final Bitmap bm = p.Excute(
                                    Setting.sizeFontPrintBill, Setting.isPrintBoldFontBill, false,
                                    size, footer,
                                    strCompany, name, server);

                    	        // Only Golden and Epson build a printer object; for any other
                    	        // company printer stays null and nothing is sent.
                    	        // Setting.isUsePrinterEpsonOld picks between the two Epson
                    	        // classes. The buzzer and drawer flags are copied onto the printer
                    	        // before printTested, and failures here are logged as Acc573
                    	        // without stopping the loop.
                    	        Global.act.runOnUiThread(new Runnable()
                                {
                                    public void run()
                                    {
                                        try
                                        {
                                            ArbPrinterBase printer = null;
                                            if (company == ArbPrinterClass.PrinterCompany.Golden)
                                                printer = new ArbPrinterGolden(Global.act, server, model, typeConnection, ArbPrinterClass.PrinterCompany.Golden);
                                            else if (company == ArbPrinterClass.PrinterCompany.Epson)
                                            {
                                                if (Setting.isUsePrinterEpsonOld)
                                                    printer = new ArbPrinterEpsonOld(Global.act, server, model, typeConnection, ArbPrinterClass.PrinterCompany.Epson);
                                                else
                                                    printer = new ArbPrinterEpsonNew(Global.act, server, model, typeConnection, ArbPrinterClass.PrinterCompany.Epson);
                                            }
                                            
                                            if (printer != null)
                                            {
                                                printer.isBuzzer = isBuzzer;
                                                printer.isAutoOpenDrawer = isOpenDrawer;
                                            	printer.printTested(bm, null);
                                            }
                                        }
                                    	catch(Exception e)
                                    	{
                                    		Global.addError("Acc573", e);
                                    	}
                                    }
                                });

                                // The loop does not wait for the posted print to finish. The
                                // one-second sleep only spaces out the posts, so N printers take
                                // at least N seconds of loop time.
                                sleep(1000);

                                dt.moveToNext();
                            }
                        }
                        catch (Exception e)
                        {
                            // A failure on any row ends the loop for the remaining printers. The
                            // cursor is still closed in the finally block, and clickPrinter is
                            // still posted afterwards.
                            Global.addError("Acc571", e);
                        }
                        finally
                        {
                            if (dt != null)
                                dt.close();
                        }

                        // Runs after every row has been handled or the loop has failed, calling
                        // Global.act.clickPrinter on the UI thread. Errors there are logged as
                        // Acc276.
                        Global.act.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                	                Global.act.clickPrinter();
                				}
                                catch (Exception e)
                                {
                                    Global.addError("Acc276", e);
                                }
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        Global.addError("Acc747", e);
                    }
                }
            };
        	thread.start();
        }
        catch (Exception e)
        {
            Global.addError("Acc276", e);
        }
    }
}
