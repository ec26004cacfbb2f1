/*
 * Holds rows plus three optional callbacks: row selection, long press and starting settings. Each
 * setCurrentRow, setCurrentLongRow or setStartSetting call forwards to its listener when one is
 * set and does nothing otherwise.
 */
package com.dalvevex.arbdatabase;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.dalvevex.arbstandard.ArbBaseAdapter;

public class ArbDbAdapter extends ArbBaseAdapter {
    public ArbDbClass.DBRow[] rows;
    public int rowCount = 0;

    public ArbDbAdapter(){

    }

    public OnSetRow mOnSetRow;
    public void setOnSetRow(OnSetRow onSetRow){ mOnSetRow = onSetRow; }

    public void setCurrentRow(ArbDbClass.DBRow row){
        if (mOnSetRow != null) mOnSetRow.onSetRow(row);
    }

    public interface OnSetRow { void onSetRow(ArbDbClass.DBRow row); }

    public OnSetLongRow mOnSetLongRow;
    public void setOnSetLongRow(OnSetLongRow onSetLongRow){ mOnSetLongRow = onSetLongRow; }

    public void setCurrentLongRow(ArbDbClass.DBRow row){
        if (mOnSetLongRow != null) mOnSetLongRow.onSetLongRow(row);
    }

    public interface OnSetLongRow { void onSetLongRow(ArbDbClass.DBRow row); }

    public OnStartSetting mOnStartSetting;
    public void setOnStartSetting(OnStartSetting onStartSetting){ mOnStartSetting = onStartSetting; }

    public void setStartSetting(){
        if (mOnStartSetting != null) mOnStartSetting.onStartSetting();
    }

    public interface OnStartSetting{
        void onStartSetting();
    }

    /**
     * These overrides return zero items, null items, ID 0 and null views no matter what rows
     * holds.
     */
    @Override
    public int getCount() {
        return 0;
    }
    @Override
    public Object getItem(int position) {
        return null;
    }
    @Override
    public long getItemId(int position) {
        return 0L;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    public Dialog dlg;
}
