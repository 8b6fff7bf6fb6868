package com.syvitix.android;

import android.telephony.PhoneStateListener;

/**
 * A phone call state listener. MainActivity keeps a field of this type but never creates one; the
 * audio and video players listen for calls themselves.
 */
public class CallStateListener extends PhoneStateListener {
}
