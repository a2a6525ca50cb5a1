/*
 * Application subclass with no members, so it behaves as Application.
 */
package com.quanetix.android;

import android.app.Application;

public class UBAndroid extends Application {
}
