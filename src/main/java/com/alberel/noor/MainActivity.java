package com.alberel.noor;

import android.app.Activity;
import android.os.Bundle;

/** نقطة البدء: تجدول أذان الأسبوع عند فتح التطبيق. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Scheduler.scheduleAll(this);
    }
}
