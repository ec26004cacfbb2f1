/*
 * Starts up to two SQL socket servers over the app's database connection and answers their
 * callbacks. Image requests get a Base64 JPEG, and operation requests either allocate POS numbers
 * or queue printing on the UI thread. The client-side helpers setPrintOrderSocket and
 * setPrintPosSocket send the same operation codes through Global.con() and count only the reply
 * "o@k" as success. Server handlers reply "err@r" on failure and log the cause through
 * Global.addError. The class also forwards item counts and restarts to the customer screen when a
 * secondary-screen setting is selected.
 */
package com.taldavik.accapp;

import android.graphics.Bitmap;
import android.util.Base64;
import android.view.View;

import com.dalvevex.arbdatabase.ArbDbMainActivity;
import com.dalvevex.arbdatabase.ArbDbSdcard;
import com.dalvevex.arbdatabase.ArbDbSecurity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;
import com.dalvevex.arbsqlserver.ArbDbSQL;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbsqlserver.ArbSQLServer;
import com.dalvevex.arbstandard.ArbConvert;
import com.dalvevex.arbstandard.ArbDateTime;

import java.io.ByteArrayOutputStream;

public class MainServer extends ArbDbMainActivity
{
	/**
	 * serverSQL listens on Setting.portSQL and hostsSQL on Setting.portHosts. Both share one
	 * database connection and the same callbacks, and each refresh replaces them.
	 */
	public ArbSQLServer serverSQL;
    public ArbSQLServer hostsSQL;

	public void refreshServer()
	{
		try
		{
            // Account and POS modes always qualify; Business1 and Simplified qualify only outside
            // demo mode.
            boolean isServer = false;

            if (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS) {
                isServer = true;
            }

            if (!ArbDbSecurity.isDemo() && (TypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1 || TypeApp.modeApp == ArbDbTypeApp.ModeApp.Simplified))
                isServer = true;

            boolean isActiveImage = false;

			if (isServer)
			{
				if (Setting.isRunServerSQL && Global.getTypeMain() == ArbSQLClass.TypeSQL.SQLite2)
				{
					isActiveImage = true;
					
					Global.con().IsTransaction = false;
					// The previous instance is closed before a new one is built on the same port,
					// so repeated refreshes do not stack servers.
					if (serverSQL != null)
					    serverSQL.close();
					serverSQL = new ArbSQLServer(this, Global.con().connection,
                            Setting.portSQL);
					serverSQL.open();

                    serverSQL.setOnGetImage(new ArbSQLServer.OnGetImage() {
                        @Override
                        public String onGetImage(String GUID) {
                            return syncImageGuidServer(GUID);
                        }
                    });

                    serverSQL.setOnGetOperation(new ArbSQLServer.OnGetOperation() {
                        @Override
                        public String onGetOperation(ArbSQLClass.ClientSQL sql, String codeOper, String addition) {
                            return getOperation(sql, codeOper, addition);
                        }
                    });
				}

                // The hosts server also requires Account or POS mode, and it checks the current
                // connection's typeSQL rather than getTypeMain().
                if ((TypeApp.modeApp == ArbDbTypeApp.ModeApp.Account || TypeApp.modeApp == ArbDbTypeApp.ModeApp.POS)
						&& Setting.isRunServerHosts && Global.con().typeSQL == ArbSQLClass.TypeSQL.SQLite2)
				{
					isActiveImage = true;
					
					Global.con().IsTransaction = false;
                    if (hostsSQL != null)
                        hostsSQL.close();
                    hostsSQL = new ArbSQLServer(this, Global.con().connection,
                            Setting.portHosts);
					hostsSQL.open();

                    hostsSQL.setOnGetImage(new ArbSQLServer.OnGetImage() {
                        @Override
                        public String onGetImage(String GUID) {
                            return syncImageGuidServer(GUID);
                        }
                    });

                    hostsSQL.setOnGetOperation(new ArbSQLServer.OnGetOperation() {
                        @Override
                        public String onGetOperation(ArbSQLClass.ClientSQL sql, String codeOper, String addition) {
                            return getOperation(sql, codeOper, addition);
                        }
                    });
				}
				
				if (isActiveImage)
				{
					// View changes must run on the UI thread. The indicator is only ever shown
					// here, never hidden.
					this.runOnUiThread(new Runnable() {   
			             public void run() {
			            	 try
				             {
                                 findViewById(R.id.imageServer).setVisibility(View.VISIBLE);
				             }
				             catch (Exception ex)
				             {
                                 Global.addError("Acc993", ex);
				             }
			             }
			        });
				}
			}
		}
		catch (Exception ex)
		{
            Global.addError("Acc994", ex);
		}
	}

    /**
     * Returns the stored image for GUID as Base64 text of a quality-100 JPEG, or "err@r" when
     * there is no image or encoding fails.
     */
    private String syncImageGuidServer(String GUID) {
        try {
            Bitmap bSave = ArbDbSdcard.loadImageSystem(GUID);
            if (bSave != null)
            {
                // Scales the image to 400 by 400 before encoding.
                bSave = Bitmap.createScaledBitmap(bSave, 400, 400, true);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bSave.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();

                return Base64.encodeToString(byteArray, Base64.DEFAULT);
            } else
                return "err@r";
        } catch (Exception ex) {
            Global.addError("Acc312", ex);
            return "err@r";
        }
    }

    /**
     * This crops a newWidth by newHeight region from the top-left corner without scaling, and it
     * returns null when that region exceeds the source bitmap.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        try {
            return Bitmap.createBitmap(bm, 0, 0, newWidth, newHeight, null, false);
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    /**
     * Dispatches on the operation code, and unknown codes get "err@r". Number results come back as
     * decimal strings, so a failed allocation reaches the client as "0" rather than "err@r".
     */
    private String getOperation(ArbSQLClass.ClientSQL sql, String codeOper, String addition) {
        try {
            if (codeOper.equals("pos_number"))
                return Integer.toString(getNewNumber_Delete(sql.con, addition));
            else if (codeOper.equals("pos_num_day"))
                return Integer.toString(getNewNumDay_Delete(sql.con, addition));
            else if (codeOper.equals("print_order"))
                return printOrderPosServer(addition);
            else if (codeOper.equals("print_pos"))
                return printPosServer(addition);
            else
                return "err@r";
        } catch (Exception ex) {
            Global.addError("Acc415", ex);
            return "err@r";
        }
    }

    /**
     * The next number is the current maximum plus one: a maximum of 41 yields 42. It is counted
     * across all POS rows when numbering is consolidated, otherwise only within the given pattern,
     * with quotes doubled in the filter.
     */
    private int getNewNumber_Delete(ArbDbSQL con, String posPatternsGUID)
    {
        try
        {
            int number = 0;
            if (Setting.isConsolidateNumberPOS)
                number = con.getValueMax("Pos", "Number", "") + 1;
            else
                number = con.getValueMax("Pos", "Number", "PosPatternsGUID = '" + posPatternsGUID.replace("'", "''") + "'") + 1;

            return number;
        }
        catch (Exception ex)
        {
            Global.addError("Acc482", ex);
            return 0;
        }
    }

    /**
     * Expects "patternGUID,posGUID". Without a comma, indexOf gives -1, substring throws, and the
     * result is 0.
     */
    private int getNewNumDay_Delete(ArbDbSQL con, String addition) {
        try {
            int pos1 = addition.indexOf(",");
            String posPatternsGUID = addition.substring(0, pos1).trim();
            String posGUID = addition.substring(pos1 + 1, addition.length());

            // The start date is compared as a string. When it is later than now, it is moved back
            // one day before rows from that date on are counted.
            String dateFrom = Global.getStartDateMigrate(posPatternsGUID);
            if (dateFrom.compareTo(Global.getDateTimeNow()) > 0)
                dateFrom = ArbDateTime.incDay(dateFrom, -1);

            int numberDay = 0;
            if (Setting.isConsolidateNumDayPOS)
                numberDay = con.getValueMax("Pos", "NumberDay", "DateTime >= '" + dateFrom + "'") + 1;
            else
                numberDay = con.getValueMax("Pos", "NumberDay", "DateTime >= '" + dateFrom + "' and PosPatternsGUID = '" + posPatternsGUID.replace("'", "''") + "'") + 1;

            return numberDay;
        } catch (Exception ex) {
            Global.addError("Acc530", ex);
            return 0;
        }
    }

    /**
     * "o@k" is returned as soon as printing is queued on the UI thread. Print failures are only
     * logged, so the client still sees success.
     */
    private String printOrderPosServer(String guid) {
        try {
            final String temp = guid;
            this.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        Global.printerGlobal.printOrder(MainServer.this, temp, null, false, Setting.isPrintPreview, 0, false);
                    } catch (Exception ex) {
                        Global.addError("Acc995", ex);
                    }
                }
            });
            return "o@k";
        } catch (Exception ex) {
            Global.addError("Acc549", ex);
            return "err@r";
        }
    }

    /**
     * Expects "posGUID,isAutoAmount,isPrintOrder,isAppSyc", the layout setPrintPosSocket builds.
     * With fewer than three commas, a substring call throws and "err@r" is returned.
     */
    private String printPosServer(String addition) {
        try {
            int pos1 = addition.indexOf(",");
            final String posGUID = addition.substring(0, pos1).trim();
            final String temp = addition.substring(pos1 + 1, addition.length());

            pos1 = temp.indexOf(",");
            final String isAutoAmount = temp.substring(0, pos1).trim();

            String temp2 = temp.substring(pos1 + 1, temp.length());
            pos1 = temp2.indexOf(",");
            final boolean isPrintOrder = ArbConvert.StrToBool(temp2.substring(0, pos1).trim());
            final boolean isAppSyc = ArbConvert.StrToBool(temp2.substring(pos1 + 1, temp2.length()));
            this.runOnUiThread(new Runnable() {
                public void run() {
                    try
                    {
                        Global.addMes("isPrintOrder: " + ArbConvert.BoolToSql(isPrintOrder));

                        String sql = " select IsPrintOrdersAuto from Pos " +
                                " inner join PosPatterns on Pos.PosPatternsGUID = PosPatterns.GUID " +
                                " where Pos.GUID = '" + posGUID.replace("'", "''") + "'";
                        // The pattern's automatic order-printing flag defaults to true when the
                        // query returns nothing.
                        boolean isPrintOrdersAuto = Global.con().getBoolSQL(sql, "IsPrintOrdersAuto", true);

                        // App-sync prints without the remote-system flag and then marks the POS
                        // row with CloseType 1. The other path uses Setting.isPrintRemoteSystem
                        // and leaves CloseType unchanged.
                        if (isAppSyc) {
                            Global.printerGlobal.printPOS1(MainServer.this, posGUID, "00000000-0000-0000-0000-000000000000", isPrintOrder, false, isAutoAmount,
                                    false, Setting.isPrintPreview, 0, 0, false, isPrintOrdersAuto);

                            sql = "update Pos set CloseType = 1 where GUID = '" + posGUID.replace("'", "''") + "'";
                            Global.con().execSQL(sql);
                        } else {
                            Global.printerGlobal.printPOS1(MainServer.this, posGUID, "00000000-0000-0000-0000-000000000000", isPrintOrder, false, isAutoAmount, Setting.isPrintRemoteSystem,
                                    Setting.isPrintPreview, 0, 0, false, isPrintOrdersAuto);
                        }
                    }
                    catch (Exception ex) {
                        Global.addError("Acc1000", ex);
                    }
                }
            });
            return "o@k";
        } catch (Exception ex) {
            Global.addError("Acc564", ex);
            return "err@r";
        }
    }

    /**
     * Send failures are thrown to the caller; any reply other than "o@k" gives false.
     */
    public boolean setPrintOrderSocket(String posGUID) throws Exception {
        String res = Global.con().sendOperation("print_order", posGUID);
        if (res.equals("o@k"))
            return true;
        else
            return false;
    }

    /**
     * Fields are comma-joined for printPosServer, so a comma inside isAutoAmount would shift the
     * parsed fields.
     */
    public boolean setPrintPosSocket(String posGUID, String isAutoAmount, boolean isPrintOrder, boolean isAppSyc) throws Exception {
        String res = Global.con().sendOperation("print_pos", posGUID + "," + isAutoAmount +
                "," + ArbConvert.BoolToSql(isPrintOrder) + "," + ArbConvert.BoolToSql(isAppSyc));
        if (res.equals("o@k"))
            return true;
        else
            return false;
    }

    /**
     * Sends "count;caption", so 3 and "Tea" become "3;Tea". It does nothing unless a
     * secondary-screen mode is set and a customer screen exists.
     */
    public void sendCustomer1(int count, String caption) {
        try {
            if (Setting.indexCustScreen != Const.secondaryScreen1 && Setting.indexCustScreen != Const.secondaryScreenFull)
                return;

            if (Global.posCustomer != null) {
                Global.posCustomer.showMaterials1(Integer.toString(count) + ";" + caption);
            }
        } catch (Exception ex) {
            Global.addError("Acc565", ex);
        }
    }

    /**
     * Uses the same gate as sendCustomer1 before restarting the customer screen.
     */
    public void restartScreen() {
        try {
            if (Setting.indexCustScreen != Const.secondaryScreen1 && Setting.indexCustScreen != Const.secondaryScreenFull)
                return;

            if (Global.posCustomer != null) {
                Global.posCustomer.restartScreen();
            }
        } catch (Exception ex) {
            Global.addError("Acc565", ex);
        }
    }

    @Override
    public void clickSocket() {
        super.clickSocket();
        // Either server may be null here, if refreshServer did not start it.
        new InfoServer(serverSQL, hostsSQL);
    }
}
