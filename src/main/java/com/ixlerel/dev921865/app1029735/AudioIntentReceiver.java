/*
 * Accepts any broadcast delivered to it and does nothing with it, since onReceive is empty.
 */
package com.ixlerel.dev921865.app1029735;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioIntentReceiver extends BroadcastReceiver {

    public AudioIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
