/*
 * Callbacks that report a selected bitmap and a finished scan as Uris.
 */
package com.ralvirix.review.crop;

import android.net.Uri;

public interface IScanner {
    void onBitmapSelect(Uri uri);
    void onScanFinish(Uri uri);
}
