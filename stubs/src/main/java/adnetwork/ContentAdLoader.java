/*
 * Stand-in for the ad network's content-ad loader. The ad service is not part of this app and
 * cannot be reached here: every request ends in "no fill", so no ad is ever shown.
 */
package adnetwork;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class ContentAdLoader {

    public static final int ERROR_NO_FILL = 3;

    public interface Listener {
        void onAdLoaded(View ad);

        void onAdFailedToLoad(int errorCode);
    }

    public void load(final Listener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdFailedToLoad(ERROR_NO_FILL));
    }
}
