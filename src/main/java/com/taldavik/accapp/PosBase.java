/*
 * Default hooks for point-of-sale screens: each method returns a fixed value (false, 0, 1, price
 * field index 6 or a constant store GUID) or does nothing, and subclasses override the ones they
 * use.
 */
package com.taldavik.accapp;

public class PosBase extends ArbDbPrinterActivity {
    public int rowBoxID = R.layout.arb_db_row;
    public boolean isTouchPos = false;

    public int priceFieldID() {
        return 6;
    }

    public boolean reloadTotal() {
        return false;
    }

    public void setOffersMaterials() {
    }

    public boolean showInfoMaterial1(String materialsGUID) {
        return false;
    }

    public double getNumberCal() {
        return 0;
    }

    public double getCurrencyVal() {
        return 1;
    }

    public String getStoreGuidMain() {
        return "00000000-0000-0000-0000-000000000000";
    }

    public void addMaterial(String materialsGUID, boolean isReturnSale) {
    }

    public void addMaterial(String materialsGUID) {
    }


    public boolean changeUnity(String materialsGUID, int unityID) {
        return false;
    }


    public void showNotesCancel(String notes) {
    }

    public boolean isReturnedSale1() {
        return false;
    }

    public void reloadMats(String storeGUID) {
    }

}
