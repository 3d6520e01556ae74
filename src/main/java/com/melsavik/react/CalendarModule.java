/*
 * Exposes a native module to the React Native JavaScript side under the name returned by getName;
 * its one callable method only writes the received event name and location to the debug log.
 */
package com.melsavik.react;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class CalendarModule  extends ReactContextBaseJavaModule {

  CalendarModule(ReactApplicationContext context) {
    super(context);
  }

  @Override
  public String getName() {
    return "CalendarModule";
  }

  @ReactMethod
  public void createCalendarEvent(String name, String location) {
    Log.d("CalendarModule", "Create event called with name: " + name
      + " and location: " + location);
  }
}
