/*
 * Supplies a spinner with a fixed list of seventeen currency cards that the constructor builds
 * into a 25-slot array, with `rowCount` telling the spinner how many slots to show. `getView`
 * recycles one inflated row view per slot through a `LayoutView` holder kept in the view's tag,
 * writes the card's name and colours the text. The text is blue for `selectRow` and `colorText`
 * for every other row. `setColorText` changes that colour and redraws through `refresh`. Failures
 * are logged through `ArbDbGlobal.addError` with a code rather than thrown.
 */
package com.dalvevex.arbdatabase;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbClass.CurrencyCard;

public class ArbDbCurrencySetupSpinnerAdapter extends BaseAdapter  {
	/**
	 * Activity used for its layout inflater and passed to `ArbDbGlobal` when sizing text.
	 */
	private ArbDbStyleActivity act;
	private int colorText = Color.BLACK;
  /**
   * Only the first `rowCount` slots of `rows` are offered to the spinner, so the eight unused
   * slots stay hidden.
   */
  public int rowCount = 0;
    /**
     * Index drawn in blue by `getView`; -1 matches no position, so no row is highlighted until a
     * caller sets it.
     */
    public int selectRow =  -1;
    /**
     * Fixed capacity of 25; adding currencies beyond that would need a larger array as well as a
     * higher `rowCount`.
     */
    public CurrencyCard[] rows = new CurrencyCard[25];


  // constructor
  public ArbDbCurrencySetupSpinnerAdapter(ArbDbStyleActivity activity_) {
    try {
      act = activity_;


      // Each card sets all six fields, and the slot index is the spinner position, so reordering
      // these blocks reorders the list.
      rows[0] =  new CurrencyCard();
      rows[0].Code = "$";
      rows[0].Name = "US Dollar";
      rows[0].LatinName = "دولار أمريكي";
      rows[0].PartName = "Cent";
      rows[0].PartLatinName = "سنت";
      rows[0].PartPrecision = 100;

      rows[1] =  new CurrencyCard();
      rows[1].Code = "€";
      rows[1].Name = "Euro";
      rows[1].LatinName = "يورو";
      rows[1].PartName = "Cent";
      rows[1].PartLatinName = "سنت";
      rows[1].PartPrecision = 100;

      rows[2] =  new CurrencyCard();
      rows[2].Code = "ر.س.";
      rows[2].Name = "Saudi Riyal";
      rows[2].LatinName = "ريال سعودي";
      rows[2].PartName = "Halalat";
      rows[2].PartLatinName = "هللة";
      rows[2].PartPrecision = 100;


      rows[3] =  new CurrencyCard();
      rows[3].Code = "ل.ت";
      rows[3].Name = "Turkish Lira";
      rows[3].LatinName = "ليرة تركية";
      rows[3].PartName = "Piasters";
      rows[3].PartLatinName = "قرش";
      rows[3].PartPrecision = 100;

      rows[4] =  new CurrencyCard();
      rows[4].Code = "د.ع";
      rows[4].Name = "Iraq Dinar";
      rows[4].LatinName = "دينار عراقي";
      rows[4].PartName = "Fils";
      rows[4].PartLatinName = "فلس";
      // `PartPrecision` is 1000 here and for the other dinar and rial rows set that way, and 100
      // everywhere else.
      rows[4].PartPrecision = 1000;

      rows[5] =  new CurrencyCard();
      rows[5].Code = "د.أ";
      rows[5].Name = "Jordanian Dinar";
      rows[5].LatinName = "دينار أردني";
      rows[5].PartName = "Fils";
      rows[5].PartLatinName = "فلس";
      rows[5].PartPrecision = 1000;

      rows[6] =  new CurrencyCard();
      rows[6].Code = "د.هـ.";
      rows[6].Name = "UAE Dirham";
      rows[6].LatinName = "درهم إماراتي";
      rows[6].PartName = "Fils";
      rows[6].PartLatinName = "فلس";
      rows[6].PartPrecision = 100;

      rows[7] =  new CurrencyCard();
      rows[7].Code = "ل.س.";
      rows[7].Name = "Syrian Pound";
      rows[7].LatinName = "ليرة سورية";
      rows[7].PartName = "Piasters";
      rows[7].PartLatinName = "قرش";
      rows[7].PartPrecision = 100;

      rows[8] =  new CurrencyCard();
      rows[8].Code = "ل.ل";
      rows[8].Name = "Lebanon Pound";
      rows[8].LatinName = "ليرة لبنانية";
      rows[8].PartName = "Piastres";
      rows[8].PartLatinName = "قرش";
      rows[8].PartPrecision = 100;

      rows[9] =  new CurrencyCard();
      rows[9].Code = "ر.ي.";
      rows[9].Name = "Yemen Riyal";
      rows[9].LatinName = "ريال يمني";
      rows[9].PartName = "Fils";
      rows[9].PartLatinName = "هللة";
      rows[9].PartPrecision = 100;

      rows[10] =  new CurrencyCard();
      rows[10].Code = "حـ.م.";
      rows[10].Name = "Egypt Pound";
      rows[10].LatinName = "جنيه مصري";
      rows[10].PartName = "Piasters";
      rows[10].PartLatinName = "قرش";
      rows[10].PartPrecision = 100;

      rows[11] =  new CurrencyCard();
      rows[11].Code = "ر.ع.";
      rows[11].Name = "Omani Rial";
      rows[11].LatinName = "ريال عماني";
      rows[11].PartName = "baizas";
      rows[11].PartLatinName = "بيسة";
      rows[11].PartPrecision = 1000;

      rows[12] =  new CurrencyCard();
      rows[12].Code = "د.ك.";
      rows[12].Name = "Kuwait Dinar";
      rows[12].LatinName = "دينار كويتي";
      rows[12].PartName = "Fils";
      rows[12].PartLatinName = "فلس";
      rows[12].PartPrecision = 1000;

      rows[13] =  new CurrencyCard();
      rows[13].Code = "د.ب";
      rows[13].Name = "Bahrain Dinar";
      rows[13].LatinName = "دينار بحريني";
      rows[13].PartName = "Fils";
      rows[13].PartLatinName = "فلس";
      rows[13].PartPrecision = 1000;

      rows[14] =  new CurrencyCard();
      rows[14].Code = "ر.ق.";
      rows[14].Name = "Qatar Riyal";
      rows[14].LatinName = "ريال قطري";
      rows[14].PartName = "Dirhams";
      rows[14].PartLatinName = "هللة";
      rows[14].PartPrecision = 100;

      rows[15] =  new CurrencyCard();
      rows[15].Code = "MYR";
      rows[15].Name = "Malaysian ringgit";
      rows[15].LatinName = "رينجت ماليزي";
      rows[15].PartName = "Sen";
      rows[15].PartLatinName = "سن";
      rows[15].PartPrecision = 100;

      rows[16] =  new CurrencyCard();
      rows[16].Code = "₹";
      rows[16].Name = "Indian rupee";
      rows[16].LatinName = "روبية هندية";
      rows[16].PartName = "Paise";
      rows[16].PartLatinName = "بايز";
      rows[16].PartPrecision = 100;
      // Set only after all seventeen cards exist; if any step throws, `rowCount` stays 0 and the
      // spinner shows nothing.
      rowCount = 17;
    }
    catch(Exception ex) {ArbDbGlobal.addError("DB061", ex); }
  }

  /**
   * Stores the colour for unselected rows and redraws at once so visible rows pick it up.
   */
  public void setColorText(int color){
    colorText = color;
    refresh();
  }
  public int getCountRow(){return rowCount;}
  public double getTotalRows(){return rowCount;}
  public int getCount() {
    return rowCount;
  }

  private class LayoutView
  {
    TextView textName;

    public void setTextColor(int color)
    {
      textName.setTextColor(color);
    }
  }
  /**
   * Returns the position itself, boxed, not the `CurrencyCard`; callers read the card from `rows`
   * by index.
   */
  public Object getItem(int arg0) {
    return arg0;
  }
  public long getItemId(int position) {
    return position;
  }
  /**
   * A recycled view already carries its holder, so only a new view is inflated and has its text
   * view looked up and sized.
   */
  public View getView(int position, View convertView, ViewGroup parent)
  {
    try
    {
      int position_ = position;

      ArbDbCurrencySetupSpinnerAdapter.LayoutView layout;

        LayoutInflater inflater = act.getLayoutInflater();
        if (convertView == null) {
          layout = new ArbDbCurrencySetupSpinnerAdapter.LayoutView();
          convertView = inflater.inflate(R.layout.arb_db_box_adapter, null);

          layout.textName = (TextView) convertView.findViewById(R.id.textName);
          ArbDbGlobal.setSizeTextView(act, layout.textName);

        // The holder must be stored in the tag here, because the recycle branch casts `getTag()`
        // back to `LayoutView`.
        convertView.setTag(layout);
      } else {
        layout = (ArbDbCurrencySetupSpinnerAdapter.LayoutView) convertView.getTag();
      }

      // An empty slot shows blank text so a recycled view does not keep an earlier currency's
      // name.
      if (rows[position_] != null) {
        layout.textName.setText(rows[position_].getName());
      } else {
        layout.textName.setText("");
      }

      // Both branches set a colour, since a recycled view may still carry the blue of a previously
      // selected row.
      if(selectRow == position_) {
        layout.setTextColor(Color.BLUE);
      } else {
        layout.setTextColor(colorText);
      }
    }
    catch(Exception ex) {ArbDbGlobal.addError("DB366", ex); }

    return convertView;
  }

  public void refresh()
  {
    try
    {
      notifyDataSetChanged();
    }
    catch(Exception ex) {ArbDbGlobal.addError("DB060", ex); }
  }

}
