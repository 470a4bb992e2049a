/*
 * An Activity that only runs the base onCreate and sets no layout or state.
 */
package com.caltato.drivingtrls;

import android.app.Activity;
import android.os.Bundle;

public class HelloSetta extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
