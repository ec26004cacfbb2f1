/*
 * Base activity that builds main-menu sections, each a titled layout holding buttons or check
 * boxes made from parallel guid and name arrays. Each button gets the next index into a shared
 * buttons array as its tag. A click hands the stored entry to clickPart, and a long click toggles
 * a Fav row for the current user after a confirmation dialog. restartButtonMain must run before
 * any section is built, because it allocates both arrays and resets the counters. Check boxes can
 * be found again by label through getCheckBoxPart.
 */
package com.dalvevex.arbdatabase;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ArbDbPartActivity extends ArbDbStyleActivity {

	/**
	 * Both counters hold the last slot used, with -1 meaning none yet, and are raised before use
	 * so the first item gets slot 0.
	 */
	private int indexButton =-1;
	private int indexCheck=-1;
	/**
	 * The favourites long click is attached only when this is true and the app mode is Account,
	 * Business1 or POS.
	 */
	public boolean isEnableFAV = false;
	
	private ArbDbClass.TButton[] buttons;
	private CheckBox[] checkBox;
	
	public void restartButtonMain(){
		try {
			indexCheck=-1;
			indexButton=-1;
			// Capacity is fixed at 255 entries, and every button slot gets a blank TButton so
			// index lookups never hit null.
			buttons = new ArbDbClass.TButton[255];
			checkBox = new CheckBox[255];
			for(int i =0;i<buttons.length;i++){
				buttons[i]=	new ArbDbClass.TButton();
				buttons[i].num=0;
				buttons[i].guid="";
				buttons[i].name="";
			}

			for(int i =0;i<25;i++){
				checkBox[i]=	null;
			}
			
			
		} catch (Exception e) {
			ArbDbGlobal.addError("DB093", e);
	 	}
	}
	
	
	
	public View getButtonMain(String _name, int _num,int _image,boolean _isVertical){
		try {
			// A name of "-" yields a border view with no button or listener attached.
			if(_name.equals("-"))return getLayoutInflater().inflate(R.layout.arb_db_main_border, null);
			 
			LayoutInflater layoutInflater = getLayoutInflater();
			View myView = null;
			// SmartPos mode overrides the vertical flag when choosing the layout.
			if(ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos){
				myView = layoutInflater.inflate(R.layout.arb_db_main_button_smart, null);
			}
			else if(_isVertical)
				myView = layoutInflater.inflate(R.layout.arb_db_main_button_vertical, null);
			else myView = layoutInflater.inflate(R.layout.arb_db_main_button, null);
			
			ArbDbButton button = (ArbDbButton) myView.findViewById(R.id.arb_db_button_main);
			button.setText(_name);
			// The tag is the index into buttons, and both click listeners read it back to find the
			// guid and name.
			button.setTag(_num);
			button.setOnClickListener(new button_part_clicker());

			if((ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Account
					||ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1
					||ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.POS)
					&&isEnableFAV)
			button.setOnLongClickListener(new button_part_latin_clicker());


			// An image id of 0 means no icon, which is what the overloads without images pass.
			if(ArbDbSetting.isShowIcon&&_image!=0){
				boolean isShowImage=true;

				if(_isVertical == true || ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.SmartPos)
					button.isTop=true;
				
				// In Account or Business1 mode, a horizontal button on a non-tablet with
				// auto-rotate on gets no icon.
				if(
						(ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Account
					||ArbDbTypeApp.modeApp == ArbDbTypeApp.ModeApp.Business1)
					&&_isVertical == false&& ArbDbGlobal.isTab(this) == false&&
					ArbDbSetting.isAutoRotate==true)isShowImage= false;
				
				if(isShowImage)
					button.setImage(ArbDbPartActivity.this, _image);
			}
			return myView;
		} catch (Exception e) {
			ArbDbGlobal.addError("DB094", e);
		}
		return null;
	}
	
	private View getCheckMain(String _guid, String _name){
		try {
			 
			LayoutInflater layoutInflater = getLayoutInflater();
			View myView = layoutInflater.inflate(R.layout.arb_db_main_check, null);
			
			// This relies on the caller having raised indexCheck first, as getPartMain does.
			checkBox[ indexCheck ] = (CheckBox) myView.findViewById(R.id.arb_db_check_main);
			checkBox[ indexCheck ].setText(_name);
			checkBox[ indexCheck ].setTag(_guid);
			checkBox[ indexCheck ].setChecked(true);

			return myView;
		} catch (Exception e) {
			ArbDbGlobal.addError("DB095", e);
		}
		return null;
	}
	
	public boolean checkPartMain(String[] _guids){
		try {
			// Returns true once any guid is neither empty nor "-". For example, {"", "-", "a1"}
			// gives true, and an empty array gives false.
			for(int i =0;i<_guids.length;i++)if(_guids[i].equals("")==false&&_guids[i].equals("-")==false){
				return true;
			}
		} catch (Exception e) {
			ArbDbGlobal.addError("DB096", e);
		}
		return false;
	}
	
	public View getPartMainButton(String _titleGroup, String[] _guids,	String[] _names,boolean _isVertical){
		try {
			// All zeros, so none of these buttons gets an icon.
			int[] array = new int[_guids.length];
			for(int i =0;i<_guids.length;i++){
				array[i]=0;
			}
			return getPartMain(_titleGroup, _guids, _names, true, array, _isVertical);
			
		} catch (Exception e) {
			ArbDbGlobal.addError("DB097", e);
		}
		return null;
	}
	
	public View getPartMain(String _titleGroup, String[] _guids,String[] _names,int[] _image,boolean _isVertical){
		try {
			return getPartMain(_titleGroup, _guids, _names, true,_image, _isVertical);
			
		} catch (Exception e) {
			ArbDbGlobal.addError("DB098", e);
		}
		return null;
	}
	
	public View getPartMain(String _titleGroup, String[] _guids,String[] _names,boolean _isButton,boolean _isVertical){
		try {
			int[] array = new int[_guids.length];
			for(int i =0;i<_guids.length;i++){
				array[i]=0;
			}
			return getPartMain(_titleGroup, _guids, _names, _isButton,array, _isVertical);
			
		} catch (Exception e) {
			ArbDbGlobal.addError("DB099", e);
		}
		return null;
	}
	
	public View getPartMain(String _titleGroup, String[] _guids,String[] _names,boolean _isButton,int[] _image ,boolean _isVertical){
		try {
			
			LayoutInflater layoutInflater = getLayoutInflater();
			View myView ;
			if(_isVertical)myView =layoutInflater.inflate(R.layout.arb_db_main_part_vertical, null);
			else myView =layoutInflater.inflate(R.layout.arb_db_main_part, null);


			((TextView)myView.findViewById(R.id.arb_db_text_part)).setText(_titleGroup.toUpperCase());
			LinearLayout parent= (LinearLayout)myView.findViewById(R.id.arb_db_layout_part);
			LinearLayout.LayoutParams param ;
			// Vertical sections take full width and wrap their height. Horizontal sections get
			// zero width and weight 1, so sibling sections share the row equally.
			if(_isVertical )param= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			else {
				param= new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
				param.weight=1;
			};
			
			parent.setLayoutParams(param);
			
			for(int i =0;i<_guids.length;i++){
				if(_isButton){
					// Empty guids are skipped without using an index. Indexes keep counting across
					// sections until restartButtonMain, so two sections of three buttons get tags
					// 0 to 5.
					if(_guids[i].equals("")==false)
					{
						((LinearLayout) myView.findViewById(R.id.layout_button)).
							addView( getButtonMain(_names[i], ++indexButton, _image[i],_isVertical));
						// The guid and name are stored after the view is built, which is fine
						// because the listeners read them only when clicked.
						buttons[indexButton].guid=_guids[i];
						buttons[indexButton].name=_names[i];
					}
				}
				else{
					if(_guids[i].equals("")==false)
					{
						// The counter is raised before getCheckMain, which writes into the slot it
						// points at.
						indexCheck++;
						View checkView = getCheckMain(_guids[i], _names[i]);
						// Null means inflation failed and has already been logged.
						if(checkView != null)
							((LinearLayout) myView.findViewById(R.id.layout_button)).addView(checkView);
					}
				}
			}

			return myView;
		} catch (Exception e) {
			ArbDbGlobal.addError("DB170", e);
		}
		return null;
	}

	/**
	 * Left empty here. Subclasses may override it.
	 */
	public void startPart(){

	}

	/**
	 * Receives the button entry whose index was stored as the clicked view's tag. Empty here.
	 */
	public void clickPart(ArbDbClass.TButton _button) {
	}

	public CheckBox getCheckBoxPart(String _name){
		try {
			// Matching is on the label and ignores case. The first match wins, and null is
			// returned when none matches.
			for(int i =0;i<checkBox.length;i++)
				if(checkBox[i]!=null&&checkBox[i].getText().toString().toLowerCase().equals(_name.toLowerCase()))
					return checkBox[i];
		} catch (Exception e) {
			ArbDbGlobal.addError("DB101", e);
		}
		return null;
	}
	////-------------------------------------------------------------------- LONG CLICK
	private void showQuestionFav(final boolean isVav,final int num)
	{
		try {
			// isVav true means the button is already a favourite, so the dialog asks to delete it.
			String mess = isVav?getLang(R.string.mes_want_delete_favorites):getLang(R.string.mes_want_add_favorites);
			AlertDialog.Builder build = new AlertDialog.Builder(ArbDbPartActivity.this);
			build.setMessage(mess);
			// The dialog can't be dismissed by back or an outside touch. Cancel just closes it
			// without saving.
			build.setCancelable(false);
			build.setPositiveButton(ArbDbGlobal.getLang(R.string.acc_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id){
						saveQuestionFav(isVav, num);
					}
			});
			build.setNeutralButton(ArbDbGlobal.getLang(R.string.acc_cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id){
				}
			});
			AlertDialog alert = build.create();
			alert.show();
		} catch (Exception e) {
			ArbDbGlobal.addError("DB102", e);
		}
	}
	private class button_part_latin_clicker implements View.OnLongClickListener{
		public boolean onLongClick(View _v) 
		{
			try {
				final int num = (Integer) _v.getTag();
				// The database count runs off the UI thread, and its result is passed back to the
				// UI thread to show the dialog.
				new Thread() {
					public void run() {
						try {
							// The button is a favourite when any Fav row matches both its guid and
							// the current user.
							boolean isVav= ArbDbGlobal.con().getCount("Fav",
									"ButGUID = '"+buttons[num].guid+
									"' and UserGUID = '"+ArbDbGlobal.userGUID+"'") > 0;

							runOnUiThread(new Runnable() {
								public void run() {
								showQuestionFav(isVav, num);
								}
							});
						} catch (Exception e) {
							ArbDbGlobal.addError("DB385", e);
						}
					}
				}.start();
				
			} catch (Exception e) {
				ArbDbGlobal.addError("DB102", e);
			}
			// Returning true consumes the long press, so the normal click listener does not also
			// fire.
			return true;
		}
	}
	
	private void saveQuestionFav(final boolean isVav,final int num) {
		new Thread() {
			public void run() {
				try {
				if(isVav){
					ArbDbGlobal.con().execute("delete from Fav where ButGUID = '"+buttons[num].guid+"' and UserGUID = '"
				+ArbDbGlobal.userGUID+"'");
				}
				else{
					// The new number is one above the highest across all Fav rows, so a maximum of
					// 7 gives 8.
					int newNum = ArbDbGlobal.con().getValueMax("Fav", "Number", "") + 1;
					String sql = " insert into Fav  (Number, GUID, ButGUID, Name, UserGUID) "+
							" values " ;
					// quotes in the button name are doubled so the SQL literal stays intact
					sql+=" ("+ Integer.toString(newNum)
							+ ", '"+ArbDbGlobal.newGuid()+"'"
							+ ", '"+buttons[num].guid+"'"
							+ ", '"+String.valueOf(buttons[num].name).replace("'", "''")+"'"
							+ ", '"+ArbDbGlobal.userGUID+"'"
							+")";
					ArbDbGlobal.con().execute(sql);
				}
				}  catch (Exception e) {
					ArbDbGlobal.addError("DB386", e);
				}
			}
		}.start();
	}

	//--------------------------------------------------------------------
	private class button_part_clicker implements View.OnClickListener{
		public void onClick(View _v) 
		{
			try {
				// The tag was set to the button's index in getButtonMain.
				int num = (Integer) _v.getTag();
				clickPart(buttons[num]);
			} catch (Exception e) {
				ArbDbGlobal.addError("DB102", e);
			}
		}
	}
	
}
