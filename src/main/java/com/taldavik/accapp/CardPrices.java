/*
 * Edits one row of the Prices table, holding fifteen price columns, Price0 to Price14, each shown
 * in its own numbered edit box. startSetting binds the boxes, names the table and then runs the
 * base card setup. setStartFields declares the columns as price fields. getRecordFiled copies each
 * stored double into its box, and addAndModifiedRowFiled binds the boxes back in the same index
 * order. clearRow empties all fifteen boxes when the base card resets the form.
 */
package com.taldavik.accapp;

import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDBEditText;
import com.dalvevex.arbdatabase.ArbDbCardGeneral;
import com.dalvevex.arbsqlserver.ArbDbCursor;
import com.dalvevex.arbsqlserver.ArbDbStatement;

public class CardPrices extends ArbDbCardGeneral {
    /**
     * Box N pairs with column PriceN; the number is the only link between widget, column and bind
     * position.
     */
    private ArbDBEditText editPrice0;
    private ArbDBEditText editPrice1;
    private ArbDBEditText editPrice2;
    private ArbDBEditText editPrice3;
    private ArbDBEditText editPrice4;
    private ArbDBEditText editPrice5;
    private ArbDBEditText editPrice6;
    private ArbDBEditText editPrice7;
    private ArbDBEditText editPrice8;
    private ArbDBEditText editPrice9;
    private ArbDBEditText editPrice10;
    private ArbDBEditText editPrice11;
    private ArbDBEditText editPrice12;
    private ArbDBEditText editPrice13;
    private ArbDBEditText editPrice14;

    @Override
    public void loadCreate() {
        setContentView(R.layout.card_prices);
        startSetting();
    }

    @Override
    public void startSetting() {
        try {
            TextView textTitle = findViewById(R.id.textTitle);
            textTitle.setText(getLang(R.string.card_prices));
            // Only the table name is set; no row filter or dependent delete table is configured
            // for this card.
            tableName = "Prices";
            openPower("card_prices", false, false);
            editPrice0 = findViewById(R.id.editPrice0);
            editPrice1 = findViewById(R.id.editPrice1);
            editPrice2 = findViewById(R.id.editPrice2);
            editPrice3 = findViewById(R.id.editPrice3);
            editPrice4 = findViewById(R.id.editPrice4);
            editPrice5 = findViewById(R.id.editPrice5);
            editPrice6 = findViewById(R.id.editPrice6);
            editPrice7 = findViewById(R.id.editPrice7);
            editPrice8 = findViewById(R.id.editPrice8);
            editPrice9 = findViewById(R.id.editPrice9);
            editPrice10 = findViewById(R.id.editPrice10);
            editPrice11 = findViewById(R.id.editPrice11);
            editPrice12 = findViewById(R.id.editPrice12);
            editPrice13 = findViewById(R.id.editPrice13);
            editPrice14 = findViewById(R.id.editPrice14);
            isEnableRefreshData = true;
        } catch (Exception e) {
            Global.addError("Acc189", e);
        }
        // Base setup runs even if binding the boxes failed, with the error already logged as
        // Acc189.
        super.startSetting();
    }

    @Override
    public void setStartFields() {
        // Declared order Price0 to Price14 is the order addAndModifiedRowFiled binds in, so both
        // lists must change together.
        addField("Price0", TTypeField.Price);
        addField("Price1", TTypeField.Price);
        addField("Price2", TTypeField.Price);
        addField("Price3", TTypeField.Price);
        addField("Price4", TTypeField.Price);
        addField("Price5", TTypeField.Price);
        addField("Price6", TTypeField.Price);
        addField("Price7", TTypeField.Price);
        addField("Price8", TTypeField.Price);
        addField("Price9", TTypeField.Price);
        addField("Price10", TTypeField.Price);
        addField("Price11", TTypeField.Price);
        addField("Price12", TTypeField.Price);
        addField("Price13", TTypeField.Price);
        addField("Price14", TTypeField.Price);
    }

    @Override
    public void clearRow(boolean isNew) {
        super.clearRow(isNew);
        try {
            // Boxes are set to empty text, not to a zero price; the first failing box stops the
            // rest and logs Acc183.
            editPrice0.setText("");
            editPrice1.setText("");
            editPrice2.setText("");
            editPrice3.setText("");
            editPrice4.setText("");
            editPrice5.setText("");
            editPrice6.setText("");
            editPrice7.setText("");
            editPrice8.setText("");
            editPrice9.setText("");
            editPrice10.setText("");
            editPrice11.setText("");
            editPrice12.setText("");
            editPrice13.setText("");
            editPrice14.setText("");
        } catch (Exception e) {
            Global.addError("Acc183", e);
        }
    }

    @Override
    public void getRecordFiled(ArbDbCursor recSet) {
        try {
            // Each column is read as a double and shown through setPrice; an exception leaves the
            // later boxes unchanged and logs Acc1056.
            editPrice0.setPrice(recSet.getDouble("Price0"));
            editPrice1.setPrice(recSet.getDouble("Price1"));
            editPrice2.setPrice(recSet.getDouble("Price2"));
            editPrice3.setPrice(recSet.getDouble("Price3"));
            editPrice4.setPrice(recSet.getDouble("Price4"));
            editPrice5.setPrice(recSet.getDouble("Price5"));
            editPrice6.setPrice(recSet.getDouble("Price6"));
            editPrice7.setPrice(recSet.getDouble("Price7"));
            editPrice8.setPrice(recSet.getDouble("Price8"));
            editPrice9.setPrice(recSet.getDouble("Price9"));
            editPrice10.setPrice(recSet.getDouble("Price10"));
            editPrice11.setPrice(recSet.getDouble("Price11"));
            editPrice12.setPrice(recSet.getDouble("Price12"));
            editPrice13.setPrice(recSet.getDouble("Price13"));
            editPrice14.setPrice(recSet.getDouble("Price14"));
        } catch (Exception e) {
            Global.addError("Acc1056", e);
        }
    }

    @Override
    public int addAndModifiedRowFiled(ArbDbStatement stat, int num) {
        // num is advanced before the first bind. With num 5 on entry, Price0 binds at 6 and
        // Price14 at 20.
        num++;
        try {
            stat.bindDouble(num, editPrice0.getDouble());
            num++;
            stat.bindDouble(num, editPrice1.getDouble());
            num++;
            stat.bindDouble(num, editPrice2.getDouble());
            num++;
            stat.bindDouble(num, editPrice3.getDouble());
            num++;
            stat.bindDouble(num, editPrice4.getDouble());
            num++;
            stat.bindDouble(num, editPrice5.getDouble());
            num++;
            stat.bindDouble(num, editPrice6.getDouble());
            num++;
            stat.bindDouble(num, editPrice7.getDouble());
            num++;
            stat.bindDouble(num, editPrice8.getDouble());
            num++;
            stat.bindDouble(num, editPrice9.getDouble());
            num++;
            stat.bindDouble(num, editPrice10.getDouble());
            num++;
            stat.bindDouble(num, editPrice11.getDouble());
            num++;
            stat.bindDouble(num, editPrice12.getDouble());
            num++;
            stat.bindDouble(num, editPrice13.getDouble());
            num++;
            stat.bindDouble(num, editPrice14.getDouble());
        } catch (Exception e) {
            Global.addError("Acc582", e);
        }
        // Returns the last index bound (20 in the example above), or the index reached when an
        // exception stopped the binding.
        return num;
    }
}
