/*
 * Hosts an ActivityController in a generic activity. launch parks the controller in a static map
 * under a fresh tag and starts the activity with that tag as an extra; the new activity takes the
 * controller out of the map and forwards its lifecycle calls to it. On save, the controller goes
 * back into the map so a recreated activity can pick it up by the saved tag. Only a finishing
 * destroy calls the controller's onDestroy and drops the entry.
 */
package com.baidu.appx.uikit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

public class BDActivity extends Activity {

    /**
     * Controllers waiting for an activity to claim them, keyed by tag; launch and save add
     * entries, and restore or a finishing destroy removes them.
     */
    protected static SparseArray<ActivityController> controllers = new SparseArray<ActivityController>(4);


    // 下一个控制器
    protected static int nextControllerTag = 0;

    private ActivityController controller = null;
    private int controllerTag = 0;

    public static boolean launch(Context context, ActivityController controller) {
        if (context == null || controller == null) {
            return false;
        }

        // Tags start at 1, and 0 means none. After Integer.MAX_VALUE the increment wraps to a
        // negative value, which is reset to 1.
        ++nextControllerTag;

        if (nextControllerTag <= 0) {
            nextControllerTag = 1;
        }
        controllers.put(nextControllerTag, controller);

        Intent intent = new Intent(context, BDActivity.class);
        intent.putExtra("CtrllerTagKey", nextControllerTag);
        context.startActivity(intent);

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An activity started without a known tag finds no controller, so it sets no content and
        // forwards nothing.
        restoreControllerTag(savedInstanceState);
        if (controller != null) {
            controller.onCreate(savedInstanceState, this);
        }
    }

    @Override
    protected void onStart() {
        if (controller != null) {
            controller.onStart();
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        if (controller != null) {
            controller.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (controller != null) {
            controller.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (controller != null) {
            controller.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        restoreControllerTag(savedInstanceState);
        if (controller != null) {
            controller.onRestoreInstanceState(savedInstanceState);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The tag goes into the bundle and the controller back into the map, so the activity
        // recreated from this state finds it in restoreControllerTag.
        if (controller != null && controllerTag > 0) {
            controller.onSaveInstanceState(outState);
            outState.putInt("CtrllerTagKey", controllerTag);
            controllers.put(controllerTag, controller);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // A destroy without a finish, as on a configuration change, leaves the controller alive in
        // controllers, where onSaveInstanceState stored it for the recreated activity.
        if (controller != null) {
            if (isFinishing()) {
                controller.onDestroy();
            }
            controller = null;
        }

        if (controllerTag > 0 && isFinishing()) {
            controllers.remove(controllerTag);
            controllerTag = 0;
        }

        super.onDestroy();
    }

    public void onAttachedToWindow() {
        if (controller != null) {
            controller.onAttachedToWindow();
        }

        super.onAttachedToWindow();
    }

    public void onBackPressed() {
        // Offers the back key to the controller first; a true result consumes it.
        if (controller == null || !controller.onBackPressed()) {
            super.onBackPressed();
        }
    }

    /**
     * A saved bundle takes precedence over the launch intent. Once a tag and a controller are set,
     * the guards make a second call, such as the one from onRestoreInstanceState after onCreate,
     * do nothing. Taking the controller removes it from the map until the next save.
     */
    protected void restoreControllerTag(Bundle savedInstanceState) {
        if (controllerTag <= 0) {
            if (savedInstanceState != null) {
                controllerTag = savedInstanceState.getInt("CtrllerTagKey", 0);
            } else if (getIntent() != null) {
                controllerTag = getIntent().getIntExtra("CtrllerTagKey", 0);
            }
        }

        if (controller == null && controllerTag > 0) {
            controller = controllers.get(controllerTag);
            controllers.remove(controllerTag);
        }
    }

    @Override
    public void finish() {
        if (controller != null){
            controller.onFinish();
        }
        super.finish();
    }

}
