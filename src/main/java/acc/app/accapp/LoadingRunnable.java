/*
 * Shows the owner's wait dialog and then starts a LoadingThread with this runnable, so the dialog
 * is up before the background work begins.
 */
package acc.app.accapp;

import com.taldavik.distribution.R;

public final class LoadingRunnable implements Runnable
{
    public final PosTouchBase owner ;
    public final String message;

    public LoadingRunnable( PosTouchBase owner, String message)
    {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public final void run()
    {
        owner.showDialogWait(null , R.string.loading_please_wait, true);
        new LoadingThread(this).start();
    }
}
