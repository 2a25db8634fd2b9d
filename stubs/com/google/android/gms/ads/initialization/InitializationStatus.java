// Stand-in for Google Mobile Ads' initialization status: no ad server here, so no adapter reports.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
