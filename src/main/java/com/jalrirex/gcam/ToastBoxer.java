/*
 * Holder class with one public, mutable Toast field.
 */
package com.jalrirex.gcam;

import android.widget.Toast;

public class ToastBoxer {
    public Toast toast;
}
