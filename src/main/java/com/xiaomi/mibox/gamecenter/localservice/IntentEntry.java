/*
 * Base for tasks that run on a received intent, holding the intent and the context that each
 * subclass's run reads.
 */
package com.xiaomi.mibox.gamecenter.localservice;

import android.content.Context;
import android.content.Intent;

public abstract class IntentEntry implements Runnable {

    protected Context context;
    protected Intent intent;

    public IntentEntry(Intent intent, Context context) {
        this.intent = intent;
        this.context = context;
    }
}
