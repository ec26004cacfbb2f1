/*
 * Picks the application variant from the package of the activity that started the app, then hands
 * over to startTypeAppMain. The switch runs on every start. It first resets isActivationOptions,
 * so only the activation package leaves it true. It then sets modeApp from the last segment of the
 * package name, and any segment not listed falls back to Account.
 */
package com.taldavik.accapp;

import com.dalvevex.arbactivity.ArbCompatActivity;
import com.dalvevex.arbdatabase.ArbDbTypeApp;

/**
 * The application variant. modeApp and isActivationOptions are ArbDbTypeApp's own fields, so the
 * framework reads what is set here.
 */
public class TypeApp extends ArbDbTypeApp {

    //------------------------------------------------------------------------------------------------
    /**
     * Sets the mode from the entry activity that started the app: its package is named after the
     * variant as ArbDbSecurity.getStartApp names it (com.taldavik.smartpos.Main gives SmartPos,
     * com.taldavik.activation.Main gives Business1 with the activation options). MainApp itself,
     * in com.taldavik.accapp, gives Account.
     */
    public static void startTypeApp(ArbCompatActivity act) {
        //--------------------------------------------------------------------------------------------
        String name = act.getClass().getName();
        // Example: com.taldavik.waiter.Main loses its class name here and becomes
        // com.taldavik.waiter. The next line keeps what follows the last dot, waiter, which maps
        // to Waiter1.
        name = name.substring(0, name.lastIndexOf('.'));
        name = name.substring(name.lastIndexOf('.') + 1);

        isActivationOptions = false;
        switch (name) {
            case "distribution": modeApp = ModeApp.Distribution; break;
            case "waiter": modeApp = ModeApp.Waiter1; break;
            case "delivery": modeApp = ModeApp.Delivery; break;
            case "pocket": modeApp = ModeApp.Pocket; break;
            case "catalogue": modeApp = ModeApp.Catalogue; break;
            case "part": modeApp = ModeApp.Part; break;
            case "pos": modeApp = ModeApp.POS; break;
            case "smartpos": modeApp = ModeApp.SmartPos; break;
            case "business": modeApp = ModeApp.Business1; break;
            case "activation": modeApp = ModeApp.Business1; isActivationOptions = true; break;
            case "simplified": modeApp = ModeApp.Simplified; break;
            case "admin": modeApp = ModeApp.Admin1; break;
            case "customer": modeApp = ModeApp.Customer; break;
            case "display": modeApp = ModeApp.Display; break;
            default: modeApp = ModeApp.Account;
        }

        // Runs only after both static fields are set, so the framework step it starts sees this
        // variant.
        startTypeAppMain(act);
    }
}
