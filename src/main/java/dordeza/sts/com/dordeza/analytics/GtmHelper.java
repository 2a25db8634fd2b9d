package dordeza.sts.com.dordeza.analytics;

import com.google.android.gms.tagmanager.ContainerHolder;

/**
 * Keeps the loaded Tag Manager container holder for later refreshes.
 */
public final class GtmHelper {

    private static ContainerHolder containerHolder;

    public static synchronized void setHolder(ContainerHolder holder) {
        containerHolder = holder;
    }

    public static synchronized ContainerHolder getHolder() {
        return containerHolder;
    }
}
