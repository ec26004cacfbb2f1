/*
 * Popup menu for an entry-bond screen. It shows a post entry only while isPostedBond is false, and
 * always shows close. Both entries act on the stored EntryBonds activity.
 */
package com.taldavik.accapp;

import android.view.View;
import android.widget.TextView;

import com.dalvevex.arbdatabase.ArbDbGlobal;
import com.dalvevex.arbstandard.ArbMenu;

public class AppMenuEntryBonds extends ArbMenu {

    public EntryBonds act;
    public  boolean isPostedBond=false;
    private final int postID=1;
    private final int exitID=2;
    /**
     * Stores the EntryBonds screen used by clickMenu and setSizeTextView, then defers to
     * ArbMenu.execute; set isPostedBond first.
     */
    public  void  execute(EntryBonds entryBonds, View showLocationView){
        act=entryBonds;
        super.execute(entryBonds,showLocationView);

    }
    @Override
    public void startMenu() {
        menu=ArbDbGlobal.getLang("menu");
        if (!isPostedBond){
            addRow(postID,ArbDbGlobal.getLang(R.string.post));
        }
        addRow(exitID,ArbDbGlobal.getLang(R.string.close));
    }

    @Override
    public void clickMenu(int id) {
        try {

            if (id==exitID){
                act.finish();
            }else if (id==postID){
                act.postBond(null);
            }
        } catch (Exception e) {
            Global.addError("Acc743",e);
        }
    }

    @Override
    public void setSizeTextView(TextView vName) {
        ArbDbGlobal.setSizeTextView(act,vName);
    }
}
