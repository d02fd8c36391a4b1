/*
 * Lifecycle callbacks that BDActivity forwards to one controller object, letting a plain class
 * drive an activity's screen without subclassing Activity. The nested adapter gives empty
 * defaults, so a controller overrides only the callbacks it needs.
 */
package com.baidu.appx.uikit;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public interface ActivityController {

    public void onCreate(Bundle savedInstanceState, Activity activity);
    public void onStart();
    public void onResume();
    public void onAttachedToWindow();
    public void onPause();
    public void onSaveInstanceState(Bundle outState);
    public void onStop();
    public void onRestoreInstanceState(Bundle savedInstanceState);
    public void onDestroy();
    public void onFinish();

    /**
     * Returning true consumes the back key; false lets the activity handle it as usual.
     */
    public boolean onBackPressed();

    public class ActivityControllerAdapter implements ActivityController {

        /**
         * Drops the title bar. This must come before any setContentView, so subclasses call it
         * first.
         */
        public void onCreate(Bundle savedInstanceState, Activity activity) {
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

        }

        public void onStart() {
        }

        public void onResume() {
        }

        public void onAttachedToWindow() {

        }

        public void onPause() {
        }

        public void onSaveInstanceState(Bundle outState) {
        }

        public void onStop() {
        }

        public void onRestoreInstanceState(Bundle savedInstanceState) {
        }

        public void onDestroy() {
        }

        @Override
        public boolean onBackPressed() {
            return false;
        }

        @Override
        public void onFinish() {

        }
    }

}
