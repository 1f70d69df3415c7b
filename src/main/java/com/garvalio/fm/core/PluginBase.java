/*
 * Sends a page call by reflection to the concrete plugin's private void method named after the
 * action, filling each parameter with the request or the response. It also runs work on or off the
 * UI thread, turning any throwable into an error answer. It keeps per-plugin lists of receivers
 * waiting for permission and activity results, and FmActivity's callbacks empty these by request
 * code. context must be set before any of this is used.
 */
package com.garvalio.fm.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The base of every plugin. The page calls an action by name, and it reaches the plugin's private
 * void method of that name, whose PluginRequest and PluginResponse parameters are filled in.
 */
public abstract class PluginBase {

    /**
     * The host Activity, set by FmActivity before any call.
     */
    protected Activity context;

    private final List<Permission.PermissionReceiver> permissionReceivers = new ArrayList<>();
    private final List<ActivityEvent.ActivityReceiver> activityReceivers = new ArrayList<>();

    /**
     * The name by which the page addresses this plugin.
     */
    public abstract String name();

    public void onPageStarted(String url, Bitmap icon) {
    }

    void call(String action, PluginRequest request, PluginResponse response) {
        // getDeclaredMethods lists only the concrete class's own methods, so an action inherited
        // from a superclass is not found.
        for (Method method : getClass().getDeclaredMethods()) {
            if (isAction(method) && method.getName().equals(action)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // isAction admits only the two types, so any parameter that is not the request
                    // gets the response.
                    args[i] = types[i] == PluginRequest.class ? request : response;
                }
                // Needed because actions are private; without it invoke throws
                // IllegalAccessException.
                method.setAccessible(true);
                try {
                    method.invoke(this, args);
                } catch (InvocationTargetException e) {
                    // The plugin's own exception arrives wrapped, so its cause is reported and the
                    // page sees the plugin's message, not the wrapper's.
                    fail(e.getCause(), response);
                } catch (IllegalAccessException e) {
                    fail(e, response);
                }
                return;
            }
        }
        // No method matched; for example getParentView on the file reader answers "unknown action:
        // getParentView".
        response.onError("unknown action: " + action);
    }

    private static boolean isAction(Method method) {
        // Public, protected and package methods, and any method that returns a value, are never
        // actions, so helpers such as name() can't be called from the page.
        if (!Modifier.isPrivate(method.getModifiers()) || method.getReturnType() != void.class) {
            return false;
        }
        for (Class<?> type : method.getParameterTypes()) {
            if (type != PluginRequest.class && type != PluginResponse.class) {
                return false;
            }
        }
        return true;
    }

    /**
     * Logs the message, and also answers with it when there is a response; a null message is
     * logged as the text null.
     */
    private static void fail(Throwable t, PluginResponse response) {
        FmLog.e(t.getMessage());
        if (response != null) {
            response.onError(t.getMessage());
        }
    }

    /**
     * Work that may throw anything; runBlock turns what is thrown into an error answer.
     */
    public interface AsyncBlock {
        void run() throws Throwable;
    }

    /**
     * Runs the block on the UI thread.
     */
    protected void async(final PluginResponse response, final AsyncBlock block) {
        // The argument order picks the thread: response first posts to the UI thread, and block
        // first starts a new thread.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                runBlock(block, response);
            }
        });
    }

    /**
     * Runs the block off the UI thread.
     */
    protected void async(final AsyncBlock block, final PluginResponse response) {
        // Each call starts its own thread. Answering through response from here works, because
        // callPage posts its script to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runBlock(block, response);
            }
        }).start();
    }

    private static void runBlock(AsyncBlock block, PluginResponse response) {
        try {
            block.run();
        } catch (Throwable t) {
            // Catching Throwable also covers Errors, so they too become an error answer instead of
            // escaping the block.
            fail(t, response);
        }
    }

    protected void requestPermissions(Permission.PermissionReceiver receiver) {
        requestPermissions(receiver.permissions, receiver.requestCode, receiver);
    }

    /**
     * The receiver hears true at once when all are granted; otherwise the Activity asks first.
     */
    protected void requestPermissions(final String[] permissions, final int requestCode, final Permission.PermissionReceiver receiver) {
        // all starts true, so an empty permission array counts as granted and the receiver hears
        // true at once.
        boolean all = true;
        for (String permission : permissions) {
            all &= context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (all) {
            // Called on the caller's thread, which may be a worker thread from async.
            receiver.onRequestPermissionsResult(true);
        } else {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The code is stored on the receiver because onRequestPermissionsResult
                    // matches answers to receivers by it.
                    receiver.requestCode = requestCode;
                    permissionReceivers.add(receiver);
                    // The answer comes back through FmActivity.onRequestPermissionsResult, which
                    // passes it to every plugin.
                    context.requestPermissions(permissions, requestCode);
                }
            });
        }
    }

    void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // An empty result, which Android gives for an interrupted request, counts as denied.
        // Otherwise every result must be granted, so {GRANTED, DENIED} gives false.
        boolean all = grantResults.length > 0;
        for (int result : grantResults) {
            all &= result == PackageManager.PERMISSION_GRANTED;
        }
        // A copy is walked so receivers can be removed during the loop. Each matching receiver is
        // removed before it is called, so it hears one answer.
        for (Permission.PermissionReceiver receiver : new ArrayList<>(permissionReceivers)) {
            if (receiver.requestCode == requestCode) {
                permissionReceivers.remove(receiver);
                receiver.onRequestPermissionsResult(all);
            }
        }
    }

    protected void startActivityForResult(ActivityEvent.ActivityReceiver receiver) {
        // Registered before starting, so the result coming back through
        // FmActivity.onActivityResult finds it.
        activityReceivers.add(receiver);
        context.startActivityForResult(receiver.intent, receiver.requestCode);
    }

    /**
     * This form registers no receiver, so its result reaches no receiver in this class.
     */
    protected void startActivityForResult(Intent intent, int requestCode) {
        context.startActivityForResult(intent, requestCode);
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // As with permission answers, matching receivers are removed and then called once, and
        // results with other codes are ignored.
        for (ActivityEvent.ActivityReceiver receiver : new ArrayList<>(activityReceivers)) {
            if (receiver.requestCode == requestCode) {
                activityReceivers.remove(receiver);
                receiver.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Sends an event of this plugin to the page's fmEvent.
     */
    protected void onResult(String event, String value) {
        ((FmActivity) context).callPage("fmEvent", name(), event, value);
    }

    protected int getScreenWidth() {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    protected int getScreenHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name, and gives 0 when the platform
     * has none.
     */
    protected int getStatusBarHeight() {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
