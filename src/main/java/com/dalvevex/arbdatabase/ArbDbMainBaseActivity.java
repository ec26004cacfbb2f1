/*
 * A base activity that adds runtime permission helpers, a staged startup sequence, and restart and
 * exit to the billing accounting activity. startTimer and indexTime work as a pair: each tick
 * raises timeStart by one on the Handler's thread. indexTime then runs startSetting,
 * reloadLanguageReg, openConnection, reloadLanguageDB and finally showProgram at fixed counts.
 * Those step methods are empty here, and openConnection returns true.
 */
package com.dalvevex.arbdatabase;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dalvevex.arbactivity.ArbLangGlobal;

import java.util.Timer;
import java.util.TimerTask;

public  class ArbDbMainBaseActivity extends ArbDbBillingAccounting {

	public boolean isDoubleClose=false;
	public boolean isShowProgram=false;
	/**
	 * Tick counter for the startup sequence. Its steps fire at 10, 25, 50, 60 and 75, and at 100
	 * or more.
	 */
	public int timeStart=0;
	
	/**
	 * Returns true when the permission is already granted, and also when the check throws.
	 * Otherwise it asks for the permission with request code 23, unless a rationale should be
	 * shown, and returns false either way. The user's answer arrives later, so false only means
	 * "not granted yet".
	 */
	public boolean checkPermission(String permission_str) 
	{
		try
		{
			if (ContextCompat.checkSelfPermission(this,permission_str) !=PackageManager.PERMISSION_GRANTED)
	        {
	            if (ActivityCompat.shouldShowRequestPermissionRationale( this, permission_str)) 
	            {
	            }else {ActivityCompat.requestPermissions(this,new String[]{permission_str},23);}
	           return false;
	        }
			
		}
		catch(Exception e)
		{
			addError("DB003", e);
		}
		return true;
	}
	
	 public void permissionCAMERA(){
		checkPermission(Manifest.permission.CAMERA);
	 }
	 public boolean permissionREAD_PHONE_STATE(){
		return checkPermission(Manifest.permission.READ_PHONE_STATE);
	 } 
	 public boolean permissionACCESS_COARSE_LOCATION(){
		 ArbDbGlobal.addMes("******permissionACCESS_COARSE_LOCATION***********");
		 // Only the coarse-location result is returned. The fine-location call just starts its own
		 // request.
		 checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);
		 return checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
	 }
	 public boolean permissionBLUETOOTH(){
		 // Only the BLUETOOTH_ADMIN result is returned.
		 checkPermission(Manifest.permission.BLUETOOTH);
		return checkPermission(Manifest.permission.BLUETOOTH_ADMIN);
	 }
	 public boolean permissionWRITE_EXTERNAL_STORAGE(){
		 return checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	  } 
	 public void permissionFullWifi(){
		 checkPermission(Manifest.permission.INTERNET);
		 
		 checkPermission(Manifest.permission.ACCESS_NETWORK_STATE);
		 
		 checkPermission(Manifest.permission.CHANGE_WIFI_STATE);
		 
		 checkPermission(Manifest.permission.ACCESS_WIFI_STATE);
		 
		 checkPermission(Manifest.permission.CHANGE_WIFI_MULTICAST_STATE);
	  } 	 
		  
	/**
	 * Finishes the activity and then ends the whole process.
	 */
	public void closeAll()
	{
		 super.finish();
		 System.exit(0);
		 
	}
	@Override
	  public void showProcessorMes()
	  {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try
				{
				Intent mActivity = new Intent(ArbDbMainBaseActivity.this, ArbDbProcessorActivity.class);
		        startActivity(mActivity);
				}
				catch(Exception e)
				{
					
				}
			}
		});
		  
		  
	  } 
	
	 /**
	  * Schedules a single tick after time milliseconds, or after 1 ms when time is 0, using a new
	  * Timer each call. The Handler binds to the calling thread's Looper, so every tick body runs
	  * on that thread.
	  */
	 public void startTimer(final int time) 
	 {
			
			final Handler handler = new Handler();
			final Timer timer = new Timer();
			TimerTask doAsynchronousTask = new TimerTask() {       
			        @Override
			        public void run() {
			            handler.post(new Runnable() {
			                public void run() 
			                {       
			                	// With time 0 all loading steps run in one pass
			                	if(time==0)
			                	{
			                		// With time 0, one tick loops until timeStart reaches 100 or
			                		// indexTime returns false. indexTime returns false when
			                		// openConnection fails at 50 or after showProgram at 100.
			                		while(timeStart<100)
			                		{
			                			timeStart++;
			                    		if(!indexTime(time))
			                    		{
			                    			return ;
			                    		}
			                		}
			                	}
			                	else
			                	{
			                		timeStart++;
			                		indexTime(time);
			                	}
			                	}
			            });
			        }
			};
			
			if(time==0)timer.schedule(doAsynchronousTask, 1);
			else timer.schedule(doAsynchronousTask, time);
			 
			 
			
		}
		
		/**
		 * Runs the step tied to the current count. At 100 or more it calls showProgram and returns
		 * false. For a nonzero time it schedules the next tick itself, so time 50 gives about 100
		 * ticks 50 ms apart. A failed openConnection returns false before any next tick is
		 * scheduled, which stops the chain.
		 */
		public boolean indexTime(int time)
		{
	  		try
	  		{
	  			if(timeStart==10)startSetting();
	  			if(timeStart==25)reloadLanguageReg();
	  			if(timeStart==50 && !openConnection())return false;
	  			if(timeStart==60)	    reloadLanguageDB();
	  			// The 75% message is shown only for tick intervals above 1 ms.
	  			if(timeStart==75 && time>1)	ArbLangGlobal.showMes(this,getString(R.string.arb_loading)+" 75%");
	  			if(timeStart>=100)
	  			{
	  				
	  				showProgram() ;
	  				return false;
	  			}
	  			else if(time!=0)
	  			{
	  				// With time 0 no timer is scheduled here; the loop in
	  				// startTimer keeps advancing.
	  				startTimer(time);	
	  			}
	  		}
	  		catch(Exception e)
	  		{
	  			addError("DB003", e);
	  		}
			return true;
		}
	 
	 public void reloadLanguageReg() {
				
		}
		public void reloadLanguageDB() {
			
		}

	  public void showProgram() {
		
	  	  }
	  @Override
	  public void startSetting() {
	  	
	  	  }
	  public boolean openConnection() {
		  return true;
	  	  }
	  
	  
	  /**
	   * Starts this package's launch intent and then calls closeAll, which exits the current
	   * process.
	   */
	  public void restartApp()
	  {
		  try
		  {
			  Intent  i = getPackageManager().getLaunchIntentForPackage( getPackageName());
			  startActivity(i);
			  closeAll();

		  }
		  catch( Exception e)
		  {
			  ArbDbGlobal.addError("DB349",e);
		  }
	  }
	
	
	
}
