/*
 * Declares billing and subscription hooks, a subscription flag and a subscription order ID for
 * subclasses.
 */
package com.dalvevex.arbdatabase;

public class ArbDbBillingAccounting extends ArbDbPartActivity {
    public void startBilling(){
    }

    public void updateBill(boolean isShowMes){
    }

    public boolean isBuyingSubscription = false;
    public String orderSubscriptionID = "ID:Subscription";

    public void buySubscriptionMonthly(){
    }
}
