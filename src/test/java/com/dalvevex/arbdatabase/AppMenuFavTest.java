/*
 * Checks that picking a row in AppMenuFav's list dialog reaches the main activity. MainActivity
 * overrides syncInActivity only to record its argument. The test can therefore see that choosing
 * the sync button calls it with the main activity itself.
 */
package com.dalvevex.arbdatabase;

import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppMenuFavTest {

    public static class MainActivity extends ArbDbMainActivity {
        ArbDbStyleActivity synced;

        @Override
        public void syncInActivity(ArbDbStyleActivity activity) {
            synced = activity;
        }
    }

    @Test
    public void chosenRowReachesClickMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        ArbDbGlobal.activity = main;
        ArbDbClass.TButton part = new ArbDbClass.TButton();
        part.name = "Bills";
        ArbDbClass.TButton sync = new ArbDbClass.TButton();
        sync.name = "Sync";
        sync.guid = "sync";
        AppMenuFav menu = new AppMenuFav();
        menu.button = new ArbDbClass.TButton[]{part, null, sync};

        menu.execute(main, new View(main));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // the null button has no row, so the second row is the array's third entry
        shadowOf(dialog).clickOnItem(1);

        // assertSame checks identity, not equality: the handler must receive this exact activity
        // instance.
        assertSame(main, main.synced);
    }
}
