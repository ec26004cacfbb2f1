/*
 * A settings screen for inventory settlement that holds a manual-inventory flag and the GUIDs of
 * the store-in and store-out bill patterns. onCreate binds the widgets and fills them from the
 * inherited fields, and saveSettings copies the widget values back into those fields.
 */
package acc.app.accapp;

import core.AppConfig;

import acc.app.acclib.BillsPatternsEdit;
import acc.db.arbdatabase.ArbBaseActivity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import arb.mhm.arbstandard.ArbGlobal;

import com.taldavik.distribution.R;

public class SettingInventory extends BaseActivity {
	
	public CheckBox manualInventoryCheck;
	public BillsPatternsEdit storeInPatternsEdit;
	public BillsPatternsEdit storeOutPatternsEdit;
	
	@Override
	public final void saveSettings() {
		try {
			
			// In app mode 7 the pattern rows are hidden but are still read here, so they save the
			// values loaded in onCreate.
			manualInventory = manualInventoryCheck.isChecked();
			storeInPatterns = storeInPatternsEdit.getGUID();
			storeOutPatterns = storeOutPatternsEdit.getGUID();
			
		} catch (Exception ex) {
			ArbGlobal.addError("Acc330", ex);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_inventory);
		try {
			
			ImageView imageMenu = findViewById(R.id.imageMenu);
			imageMenu.setOnClickListener(new MenuClickListener());
			TextView textTitle = findViewById(R.id.textTitle);
			textTitle.setText(R.string.inventory_settlement);
			textTitle.setOnClickListener(new ArbBaseActivity.TitleClickListener());
			textTitle.setOnLongClickListener(new ArbBaseActivity.TitleLongClickListener());
			
			setLayoutColorAndLang();
			
			manualInventoryCheck = findViewById(R.id.checkShowManualInventory);
			
			storeInPatternsEdit = findViewById(R.id.editPatternsStoreIn);
			storeInPatternsEdit.setActivity(this);

			storeOutPatternsEdit = findViewById(R.id.editPatternsStoreOut);	
			storeOutPatternsEdit.setActivity(this);
			
			// App mode 7 hides both pattern rows; the widgets remain bound and still receive their
			// values.
			if(AppConfig.appMode == 7) {
				findViewById(R.id.layoutPatternsStoreIn).setVisibility(View.GONE);
				findViewById(R.id.layoutPatternsStoreOut).setVisibility(View.GONE);	
			}
			
			manualInventoryCheck.setChecked(manualInventory);
			storeInPatternsEdit.setGUID(storeInPatterns);
			storeOutPatternsEdit.setGUID(storeOutPatterns);
			
		} catch (Exception ex) {
			ArbGlobal.addError("Acc330", ex);
			errorSettingClose();
		}
	}
	
}
