/*
 * Runs the startup login flow on a worker thread behind a progress dialog. Licence checks can stop
 * it first and switch the activity to demo mode. Otherwise it tries a silent sign-in, either as
 * the single user of the database or with saved auto-login credentials, and shows the login dialog
 * only when neither works. The dialog takes a user name and password and can offer fingerprint
 * sign-in and password recovery. It passes the credentials to loginUser, which checks them through
 * the activity's setUserSql on another worker thread and posts UI changes back with runOnUiThread.
 * The shared isShowDialog flag decides whether the dismiss listener reopens the dialog, so each
 * path that closes it on purpose clears the flag first.
 */
package com.dalvevex.arbdatabase;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbSQLClass;
import com.dalvevex.arbstandard.ArbAES;

public class ArbDbLogin {

	
	/**
	 * Created by showDialog and null until then. setFingerprint, loginUser2 and setInfo look up
	 * views in it without a null check, so showDialog must have run before they are called.
	 */
	private Dialog dialogLogin;
    /**
     * Static and starts true. The fingerprint path sets it to false just before it logs in.
     */
    public static boolean isSaveLogin=true;
    /**
     * While true, the dismiss listener set in showDialog shows the dialog again. It is cleared
     * before an intended close and set back to true after a failed login.
     */
    private boolean isShowDialog=true;
    
	public ArbDbLogin( ){
		
		
		  // Shown from the calling thread and cancelled in the worker's finally block, so it
		  // closes whether the worker returns early, succeeds or throws.
		  final ProgressDialog	dialog=ProgressDialog.show(	ArbDbGlobal.activity, "", ArbDbGlobal.getLang(R.string.meg_open_please_wait), true);  
		  new Thread()
		       {
		         public void run()
		         {
		        	 try
		        	 {

		        		isShowDialog=true;
		        		ArbDbGlobal.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ArbDbGlobal.activity.reloadTitle();
							}
						});
		        	 	// The block check runs before the demo check. If either returns true, the
		        	 	// worker stops here and no login dialog is ever shown.
		        	 	if(checkBlockFull())return;
		        	 	if(checkDemo())return;
		        	 	boolean isShowLogin=true;
		        	 	// Counts the Users rows. With zero rows it shows the database error ten
		        	 	// times and still goes on to the normal login. With exactly one row it
		        	 	// tries the name "Admin" with an empty password and skips the dialog if
		        	 	// setUserSql accepts it.
		        	 	if(ArbDbGlobal.isApplication1())
		        	 	{
		        	      	 	int count=ArbDbGlobal.con().getCount("Users");
		        	      	 	ArbDbGlobal.addMes("count: "+Integer.toString(count));
		        	      	 	if(count==0)
		        	      	 	{
		        	      	 		for(int i=0; i<10; i++)ArbDbGlobal.showMes(R.string.meg_unexpected_error_databas_2);
		        	      	 	}
		        	      	 	else if(count==1)
		        	      	 	{
		        	      	 		ArbDbGlobal.addMes("ArbDbLogin: "+"Admin");
		        	      	 		if(ArbDbGlobal.activity.setUserSql("Admin",  "مدير",""))isShowLogin=false;
		        	      	 	}
		        	 	}

	        	        // Auto-login uses the stored name for both of the first two setUserSql
	        	        // arguments and the stored password after decrypting it. An empty stored
	        	        // name skips this step.
	        	        if(!ArbDbSetting.loginUserName.equals("") && ArbDbSetting.isLoginUserAuto)
	        	        {
	        	        	if(ArbDbGlobal.activity.setUserSql(	ArbDbSetting.loginUserName,
	        	        			ArbDbSetting.loginUserName, 
	        	        			ArbDbGlobal.decrypt(ArbDbSetting.loginUserPass)))
	        	        	{
	        	        		isShowLogin=false;
	        	        	}

	        	        }
	        	        // The dialog is built and shown through runOnUiThread because this code
	        	        // runs on the worker thread.
	        	        if(isShowLogin){
	        	        	ArbDbGlobal.activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									showDialog();
								}
							});
	        	        }
		        	 
		        	 }
		        	 catch(Exception e)
		        	 {
		        	 	ArbDbGlobal.addError("DB042",e);
		        	 	
		        	 }finally{dialog.cancel();}
		         }
		       
		       }.start();      
       
	}
	/**
	 * Returns true after posting setDemo when ArbDbSecurity.isBlockApp reports a block. Exceptions
	 * are logged and count as not blocked.
	 */
	private boolean checkBlockFull(){
		  try
		  {
				if(ArbDbSecurity.isBlockApp()){
					setDemo();
	        		  return true;
				 }
				 
		  }
		  catch( Exception e)
		  {
			  ArbDbGlobal.addError("DB405",e);
		  }
		  return false;
	}
	/**
	 * Full, subscription or positive day-count licences skip every bill limit. Otherwise, with
	 * maxBillsDemo 100: more than 100 bills switches to demo, a history count above 500 switches
	 * to demo, and more than 80 bills (100 - 100/5) only shows a warning. Returns true only when
	 * demo mode was set.
	 */
	private boolean checkDemo()
	{
		  try
		  {
	 			if( ArbDbSecurity.buyApp.isFull)
	 				return false;
	 			if( ArbDbSecurity.buyApp.isSubscription)
	 				return false;
	 			
	 			if( ArbDbSecurity.buyApp.day>0)
	 				return false;
	 			
	 			int maxBillsDemo=ArbDbConst.maxBillsDemo();
	        	int countMaxBill=ArbDbGlobal.getCountBill();
	        	if(countMaxBill>maxBillsDemo)
	        	{
	        		setDemo();
	        		return true;
	        	}
	        	// The history count is stored globally before it is compared, so other code sees
	        	// it even when this check switches to demo.
	        	ArbDbGlobal.countHistoryBill=ArbDbSecurity.saveHistoryBill(countMaxBill);
	        	if(ArbDbGlobal.countHistoryBill>maxBillsDemo*5){setDemo();return true;}
	        	
	        	ArbDbGlobal.addMes("countMax: "+Integer.toString(countMaxBill)+"____"+Integer.toString(ArbDbGlobal.countHistoryBill));
	        	
	        	// Integer division sets the warning threshold. For maxBillsDemo 7 it is 7 - 1 = 6,
	        	// so the warning appears from 7 bills, which is already over the limit of 7 and
	        	// handled by the return above.
	        	if(countMaxBill>maxBillsDemo-(maxBillsDemo/5))
	        	{
	        		
	        		ArbDbGlobal.activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									try
									{
										// The warning does not block: checkDemo still returns
										// false, so the login flow carries on while the message is
										// shown.
										new ArbDbMessage(ArbDbGlobal.activity,false,ArbDbGlobal.getLang(R.string.limited_version),
													ArbDbGlobal.getLang(R.string.mes_please_contact_activate_billing)+" "+Integer.toString(countMaxBill));	
									} 
									 catch( Exception e)
									  {
										  ArbDbGlobal.addError("DB407",e);
									  }
								}
							});
	        	}

	       			 
			}
	       	 catch( Exception e)
			  {
				  ArbDbGlobal.addError("DB406",e);
			  }
	    	return false;
	}
	
	/**
	 * Posts to the UI thread because both callers run on the startup worker thread.
	 */
	private void setDemo()
	{
		ArbDbGlobal.activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						ArbDbGlobal.activity.setDemo();
					}
				});
	}
	/**
	 * Opened by a long press on the Cancel button.
	 */
	public void showProcessorMes(){
		ArbDbGlobal.activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				ArbDbGlobal.activity.showProcessorMes();
			}
		});
	}

	  /**
	   * Must run on the UI thread. It builds a fresh Dialog each time, prefills the user name,
	   * wires up the buttons, optionally shows recovery and fingerprint sections, and shows the
	   * dialog so that it cannot be closed by touching outside it.
	   */
	  private void showDialog() {
		  try{
					dialogLogin = new Dialog(ArbDbGlobal.activity);
					dialogLogin.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialogLogin.setContentView(R.layout.arb_db_login);
					
					ArbDbGlobal.setLayoutLang(dialogLogin,R.id.layout_main );
					ArbDbGlobal.setColorLayout(null,dialogLogin,R.id.layout_main,true);
					
					String title="";
					title=ArbDbGlobal.getLang(R.string.login);
					if(ArbDbGlobal.isConOffline1)
					{
						title+=" / "+ArbDbGlobal.getLang(R.string.offline);
					}
					
					TextView b = (TextView) dialogLogin.findViewById(R.id.textTitle) ;
					b.setText(title);
			    
				    
				    ArbDBEditText editUsername=(ArbDBEditText)dialogLogin.findViewById(R.id.editUsername);
		            ArbDBEditText editPassword=(ArbDBEditText)dialogLogin.findViewById(R.id.editPassword);
					// The default name is "Admin", or its alternate-language form when indexLangDB
					// is 1. Sync apps not in Admin1 mode use "General" or its alternate-language
					// form instead. The result is passed to ArbDbSetting.getUser to fill the user
					// name field.
					String nameDef="Admin";
					if(ArbDbSetting.indexLangDB==1)nameDef="مدير";
					if(ArbDbGlobal.isAppSync())
					{
					  if(ArbDbTypeApp.modeApp!=ArbDbTypeApp.ModeApp.Admin1)
					  {
						  nameDef="General";
						  if(ArbDbSetting.indexLangDB==1)nameDef="عام";
					  }
					}
					editUsername.setText(ArbDbSetting.getUser(nameDef));
				    
				    Button buttonOK = (Button) dialogLogin.findViewById(R.id.buttonOK) ;
				    // The tags 1 and 0 are how login_clicker tells OK from Cancel.
				    buttonOK.setTag(1);
				    buttonOK.setOnClickListener( new login_clicker());
				    
				    Button buttonCancel = (Button) dialogLogin.findViewById(R.id.buttonCancel) ;
				    buttonCancel.setTag(0);
				    buttonCancel.setOnClickListener( new login_clicker());
				    buttonCancel.setOnLongClickListener( new mes_clicker());
				    
				    TextView textUsername= (TextView) dialogLogin.findViewById(R.id.textUsername);
				    
				    if(isShowPasswordRecovery())
				    {
				    	dialogLogin.findViewById(R.id.layoutPasswordRecovery).setVisibility(View.VISIBLE);
				    	TextView b2 = (TextView) dialogLogin.findViewById(R.id.textPasswordRecovery) ;
				    	b2.setOnClickListener( new recovery_clicker());
				    } 
					 
		            // Reopen the login dialog unless it was closed on purpose
		            dialogLogin.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface arg0) {
							  if (isShowDialog)
				           		 dialogLogin.show();
						}
					});
		            // Runs after the dismiss listener is set and before show. It queries the
		            // database on the UI thread.
		            setFingerprint();
		            dialogLogin.setCanceledOnTouchOutside(false);
		            dialogLogin.show();
		            
		         }
		         catch (Exception e)
		         {
		            	ArbDbGlobal.addError("DB331",e);
		         }
		    
	  }
	  /**
	   * From API 23 on, looks up the first Users row whose Mac column equals this device's
	   * fingerprint ID. When a row is found, it reveals the fingerprint section and starts
	   * ArbFingerprint with callbacks that update the status text and, on success, log in as that
	   * user.
	   */
	  public void setFingerprint(){ 
		  
		  	try
			{
				if(Build.VERSION.SDK_INT<23)return;
			  	String uid="00000000-0000-0000-0000-000000000000",
			  	name="",
			  	pass="";
			  	ArbDbCursor cursor = null;
				try
				{
			 		String fingerprintID=ArbDbSecurity.getFingerprintID(ArbDbGlobal.activity);
			 		String wh="Mac = '"+fingerprintID+"' ";
			 		String quer="select GUID, Name, Password from Users where "+ wh;
			 		cursor=ArbDbGlobal.con().rawQuery(quer);
			 		cursor.moveToFirst();
			 		if(!cursor.isAfterLast())
			 		{
			 		  name=cursor.getStr("Name");
				      uid=cursor.getGuid("GUID");
				      pass=cursor.getStr("Password");
			 		}
				}
				finally {if (cursor != null)cursor.close();}
	    	 	
		  		// uid keeps its initial value when no row matched, and in that case the
		  		// fingerprint section stays hidden.
		  		if(!uid.equals("00000000-0000-0000-0000-000000000000"))
		  		{
		  			final TextView textFingerprint = (TextView) dialogLogin.findViewById(R.id.textFingerprint);
		  			final ImageView imageFingerprint = (ImageView) dialogLogin.findViewById(R.id.imageFingerprint);
		  			final ArbDBEditText editUsername=(ArbDBEditText)dialogLogin.findViewById(R.id.editUsername);
		  			final ArbDBEditText editPassword=(ArbDBEditText)dialogLogin.findViewById(R.id.editPassword);
		  			final Button	butOK=(Button)dialogLogin.findViewById(R.id.buttonOK);
		  			
		  			dialogLogin.findViewById(R.id.layoutFingerprint).setVisibility(View.VISIBLE);
		  			
		  			ArbFingerprint fp=new ArbFingerprint();
        	 	
		  			fp.setOnSettMes(new ArbFingerprint.OnSetMes() {
						@Override
						public void onSetMes(String v) {
							try
							{
								textFingerprint.setText(v);
					  			ArbDbGlobal.addMes(v);
							}
							catch(Exception e)
							{
								ArbDbGlobal.addError("DB332",e);
							}
							
						}
					});
		  			
		  			// These are copied into final locals so the anonymous callback can capture
		  			// them.
		  			final String userName=name;
		  			final String password=pass;
		  			fp.setOnSettFingerprint( new ArbFingerprint.OnSetFingerprint() {
    				    
    				    @Override
						public void onSetFingerprint(boolean t, String v) {
    				    	try
    				    	{
    				    		// Results that arrive after the dialog has closed are ignored.
    				    		if(!dialogLogin.isShowing())return;
    				    		
	    				    	// On success it fills both fields with the matched user and its
	    				    	// decrypted password. It clears isShowDialog so the dismiss after
	    				    	// a good login does not reopen the dialog, then logs in through
	    				    	// the OK button, which stays disabled while the check runs.
	    				    	if(t)
	    				    	{
	    				    		imageFingerprint.setImageResource(R.drawable.arb_db_fingerprint_true);
	    				    		textFingerprint.setText(v);
	    				    		editUsername.setText(userName);
	    				    		editPassword.setText(ArbDbGlobal.decrypt(password));
	    				    		isSaveLogin=false;
	    				    		isShowDialog=false;
	    				    		loginUser(butOK);
	                				ArbDbGlobal.addMes(v);
	    				    	}
	    				    	else
	    				    	{
	    				    		imageFingerprint.setImageResource(R.drawable.arb_db_fingerprint_false);
	    				    		textFingerprint.setText(v);
	    			    			ArbDbGlobal.addMes(v);
	    				    	}
    				    	}
							catch(Exception e)
							{
								ArbDbGlobal.addError("DB331",e);
							}
    				    }
    				    });
		  			fp.excute(ArbDbGlobal.activity );
		  		}
			}
			catch(Exception e)
			{
				ArbDbGlobal.addError("DB332",e);
			}
	    }
	
	/**
	 * Clears isShowDialog first. For Cancel, that lets the dismiss after opening database
	 * management close the dialog for good. For OK, loginUser2 sets the flag back to true if the
	 * login fails.
	 */
	private class login_clicker implements View.OnClickListener {
	    public void onClick(View v) {
	    	try
	    	{
	    		isShowDialog=false;
	    		int index=(Integer)v.getTag();
	    		if(index==1) {
	    			loginUser(v);
	    		}else{
	    			ArbDbGlobal.activity.showDatabaseManagement(false,"");
	    			dialogLogin.dismiss();
	    		}

	    	}
			catch(Exception e)
			{
				ArbDbGlobal.addError("DB084", e);
			}
			}	
		}
	/**
	 * Called on the UI thread. It disables the view and shows a progress dialog, then runs
	 * loginUser2 on a new thread. The finally block re-enables the view and cancels the progress
	 * dialog on the UI thread even if the check throws.
	 */
	private void loginUser(final View v)
	{
		final ProgressDialog	dialog=ProgressDialog.show(	ArbDbGlobal.activity, "", ArbDbGlobal.getLang(R.string.meg_open_please_wait), true);  
		v.setEnabled(false);

		new Thread()
		{
			public void run()
			{
				try
				{
					loginUser2();
				} 
				finally
				{
					ArbDbGlobal.activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try
							{
								v.setEnabled(true);
								dialog.cancel();
							}
							catch(Exception e){}
						}
					});

				}
			}

		}.start();
	}
	/**
	 * Runs on the worker thread. It reads the trimmed name and password and calls setUserSql with
	 * an empty second argument. On failure it clears the password and shows a message. On success
	 * it saves auto-login if the box is checked, then closes the dialog and hides the keyboard on
	 * the UI thread.
	 */
	private void loginUser2(){
		try
		{
			final ArbDBEditText editUsername=(ArbDBEditText)dialogLogin.findViewById(R.id.editUsername);
			final ArbDBEditText editPassword=(ArbDBEditText)dialogLogin.findViewById(R.id.editPassword);
			String username=editUsername.getText().toString().trim();
			String pass=editPassword.getText().toString().trim();
		
			CheckBox box=(CheckBox) dialogLogin.findViewById(R.id.checkLogAutomatically);
			
			
			if(!ArbDbGlobal.activity.setUserSql(username,"", pass))
			 {
				
				ArbDbGlobal.activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// The dialog is still showing after a failed login. Setting this back to
						// true means a later dismiss reopens it again.
						isShowDialog=true;
						editPassword.setText("");
						ArbDbGlobal.showMes(R.string.meg_sure_password);
					}
				});
			 }
			else
			{
				if(box.isChecked())
				 {
					ArbDbSetting.isLoginUserAuto=true;
					ArbDbSetting.loginUserName=username;
					// The encrypted password is trimmed before it is stored. The constructor
					// decrypts this stored value for auto-login.
					ArbDbSetting.loginUserPass=ArbDbGlobal.encrypt(pass).trim();
					
					ArbDbSetting.writeRegister();
				 }
				
				ArbDbGlobal.activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						closeDialogLogin();
						ArbDbGlobal.activity.hideKeyboard();
					}
				});
			}
	 	
		}
		catch(Exception e)
		{
			ArbDbGlobal.addError("DB137",e);
		}
	}
	
	/**
	 * Does nothing when showDialog never ran. Callers must clear isShowDialog first, or the
	 * dismiss listener shows the dialog again at once.
	 */
	public void closeDialogLogin(){
		try
		{
			if(dialogLogin!=null)dialogLogin.dismiss();
		}
		catch(Exception e)
		{
			ArbDbGlobal.addError("DB083", e);
		}
	}
	private class mes_clicker implements View.OnLongClickListener {
	   
	     @Override
	     public boolean onLongClick(View view) {
	   	 
	    	 showProcessorMes();
	        return true;
	    }
	 }
	private class recovery_clicker implements View.OnClickListener {
	    public void onClick(View v) {
	    	try
	    	{
	    		showRecovery();
           }
			catch(Exception e)
			{
               ArbDbGlobal.addError("DB084", e);
			}
			}	
		}
	private class passwordrecovery_clicker implements View.OnLongClickListener {
	   
	     @Override
	     public boolean onLongClick(View view) {
	    	 if(isShowPasswordRecovery())
	 	    {
	 	    	dialogLogin.findViewById(R.id.layoutPasswordRecovery).setVisibility(View.VISIBLE);
	 	    	TextView b2 = (TextView) dialogLogin.findViewById(R.id.textPasswordRecovery) ;
	 	    	b2.setOnClickListener( new recovery_clicker());
	 	    }
	        return true;
	     }
	 }
	
	/**
	 * Returns false when activation options are on, when the app mode is not Account, Business1,
	 * Simplified or POS, when the app is in demo, or when it is offline. Otherwise it returns true
	 * only for a SQLite2 or MySQL connection. Exceptions are logged and give false.
	 */
	private boolean isShowPasswordRecovery(){
		try
		{
			if(ArbDbTypeApp.isActivationOptions)return false;

			if(!(ArbDbTypeApp.modeApp==ArbDbTypeApp.ModeApp.Account
				|| ArbDbTypeApp.modeApp==ArbDbTypeApp.ModeApp.Business1
				|| ArbDbTypeApp.modeApp==ArbDbTypeApp.ModeApp.Simplified
				|| ArbDbTypeApp.modeApp==ArbDbTypeApp.ModeApp.POS))
				return false;
			
			if(ArbDbSecurity.isDemo() || ArbDbGlobal.isConOffline1)
				return false;
			
			return ArbDbGlobal.con().typeSQL==ArbSQLClass.TypeSQL.SQLite2 || ArbDbGlobal.con().typeSQL==ArbSQLClass.TypeSQL.MySQL;
		}
		catch(Exception e)
		{
		ArbDbGlobal.addError("DB084", e);
		}
		return false;
	}
	/**
	 * Takes the first user ordered by Number and builds "password;name;guid;". It encrypts that
	 * with ArbAES and the fixed key, then passes the result to ArbDbRecovery. When the Users table
	 * has no rows, nothing is started.
	 */
	private void showRecovery(){
		try
		{
			  ArbDbCursor cursor = null;
			  String strCode="";
			  try
			  {
		    	  String quer=" select Name, Password from Users order by Number ";
		    	  cursor=ArbDbGlobal.con().rawQuery(quer);
		    	  cursor.moveToFirst();
		    	  if(!cursor.isAfterLast())
		    	  {
		    		  String strInfo=cursor.getStr("Password")+";";
		    		  strInfo+=cursor.getStr("Name")+";";
		    		  strInfo+=ArbDbGlobal.newGuid()+";";
		    		  strCode= new ArbAES().encrypt(strInfo, "RECOVERY_AES_KEY_PLACEHOLDER");
		    	  }
			  }
			  finally
			  {
				  if (cursor != null)cursor.close();
			  }
	    	 if(strCode.equals(""))return;
	    	 new ArbDbRecovery().execute(ArbDbGlobal.activity,strCode);
		}
		catch(Exception e)
		{
			ArbDbGlobal.addError("DB331", e);
		}
	}
	
	// Splits the text into lines: first non-empty line is the user name, second is the password
	public void setInfo(String text)
	{
		 try
	    	 {
			 
			  // These view lookups happen before the empty-text check, so dialogLogin must exist
			  // even when the text is empty.
			  ArbDBEditText editUsername=(ArbDBEditText)dialogLogin.findViewById(R.id.editUsername);
	          ArbDBEditText editPassword=(ArbDBEditText)dialogLogin.findViewById(R.id.editPassword);
	          Button buttonOK = (Button) dialogLogin.findViewById(R.id.buttonOK) ;
	          
			   if(text.equals(""))return;
			   int index=-1;
			   while(true)
			   {
				   if(text.indexOf("\n")>0)
				   {
					   int pos=text.indexOf("\n");
					   String s=text.substring(0, pos);
					   text=text.substring(pos+1,text.length());
					   if(!s.equals(""))
					   {
						   index++;
						   if(index==0)
						   {
							   editUsername.setText(s);
							   
						   }else  if(index==1){editPassword.setText(s);isShowDialog=false;loginUser(buttonOK);}
						  
					   }
				   }
				   else 
				   {
					   if(!text.equals(""))
					   {
						   if(index+1==1)
						   {  
							   editPassword.setText(text);
							   isShowDialog=false;
							   loginUser(buttonOK);
							   break;
						   }
					   }
				     break;
					 
				   }
			   }
	      }
			catch(Exception e)
			{
				ArbDbGlobal.addError("DB200", e);
			} 			
	}
	
}
