/*
 * Lets the user pick storage folders through the system document-tree picker and, from API 30 up,
 * open the all-files-access settings page. The two picker buttons start the same intent with
 * request codes 11 and 12, and onActivityResult uses the code to decide whether the chosen URI
 * goes to sdCardPath or externalPath. Either way the choice is persisted, the database paths are
 * refreshed and the screen closes. updateStorageViews disables the buttons that cannot be used and
 * shows the current paths.
 */
package acc.app.accapp;

import acc.db.arbdatabase.ArbBaseActivity;
import acc.db.arbdatabase.AppSettings;
import acc.db.arbdatabase.DatabaseConfig;
import acc.db.arbdatabase.DbStringHelper;
import acc.db.arbdatabase.StorageHelper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import arb.mhm.arbstandard.ArbGlobal;
import arb.mhm.arbstandard.ArbInternet;

import com.taldavik.distribution.R;

public class SettingFolder extends BaseActivity {

	/**
	 * Used as the menu icon's listener on this screen, so tapping it goes back.
	 */
	public final class BackClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			goBack();
		}
	}

	@Override
    public final void onActivityResult(final int requestCode, int resultCode, final Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		try {
			
			// Request code 11 comes from clickDocumentSDCard and code 12 from
			// clickDocumentExternal; any other code or a cancelled picker leaves the settings
			// unchanged.
			if (requestCode == 11 && resultCode == Activity.RESULT_OK) {	
				Uri uri = resultData.getData();		
				// Only the read and write grant bits are kept from the result flags, which is what
				// the persistable permission call needs.
				getContentResolver().takePersistableUriPermission(uri, resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
				AppSettings.sdCardPath = uri.toString();
				AppSettings.persist();
				// Paths are refreshed after persisting so that DbStringHelper works from the
				// stored value.
				DbStringHelper.updatePaths();
				((TextView)findViewById(R.id.textPathFile)).setText(uri.toString());
				goBack();		
			}				
			
			if (requestCode == 12 && resultCode == Activity.RESULT_OK) {	
				Uri uri = resultData.getData();		
				getContentResolver().takePersistableUriPermission(uri, resultData.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
				AppSettings.externalPath = uri.toString();
				AppSettings.persist();
				DbStringHelper.updatePaths();
				((TextView)findViewById(R.id.textPathFile)).setText(uri.toString());
				goBack();		
			}
				
		} catch (Exception ex) {
			ArbGlobal.addError("Acc657", ex);
		}
	}

	public void clickDocumentExternal(View view) {
		try {	
			startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 12);	
		} catch (Exception ex) {
			ArbGlobal.addError("Acc458", ex);
		}
	}
	
	public void clickDocumentSDCard(View view) {
		try {	
			// The request code chosen here must match the one checked in onActivityResult.
			startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 11);	
		} catch (Exception ex) {
			ArbGlobal.addError("Acc458", ex);
		}
	}

	public void clickHelp(View view) {
		try {
			// A helpLanguage of 1 selects the first video ID; any other value selects the second.
			ArbInternet.openYoutube(this, AppSettings.helpLanguage == 1 ? "uK7Hm2d60qA" : "LhaCByBCITI");		
		} catch (Exception ex) {
			ArbGlobal.addError("Acc458", ex);
		}
	}

	public void clickPermissionsFilesAll(View view) {
		try {	
			// Does nothing below API 30, or when all-files access has already been granted.
			if (Build.VERSION.SDK_INT >= 30){	
				if (!Environment.isExternalStorageManager()){
					Intent getpermission = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
					getpermission.setData(Uri.fromParts("package", getPackageName(), null));			
					startActivity(getpermission);
				}
			}			
		} catch (Exception ex) {
			ArbGlobal.addError("Acc458", ex);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_folder);
		try {
			
			ImageView imageMenu = findViewById(R.id.imageMenu);
			imageMenu.setOnClickListener(new BackClickListener());
			
			TextView textTitle = findViewById(R.id.textTitle);
			textTitle.setText(R.string.device_memory_access_permissions);
			textTitle.setOnClickListener(new ArbBaseActivity.TitleClickListener());
			textTitle.setOnLongClickListener(new ArbBaseActivity.TitleLongClickListener());
			
			setLayoutColorAndLang();
			
			updateStorageViews();
			
		} catch (Exception ex) {
			ArbGlobal.addError("Acc330", ex);
			errorSettingClose();
		}
	}
	
	/**
	 * The path text joins the storage directory path and the database file name with no separator
	 * added here, then shows the external path on a new line.
	 */
	public final void updateStorageViews() {
		try {
			
			if(DbStringHelper.getSdCardPath() == null)
				findViewById(R.id.butDocumentSDCard).setEnabled(false);
			
			if(StorageHelper.isExternalDisabled())
				findViewById(R.id.butDocumentExternal).setEnabled(false);
			
			((TextView)findViewById(R.id.textPathFile)).
				setText(StorageHelper.getStorageDir().getPath() + DatabaseConfig.getDatabaseFileName() + "\n" + AppSettings.externalPath);	
		
		} catch (Exception ex) {
			ArbGlobal.addError("Acc330", ex);
		}
	}
	
}
