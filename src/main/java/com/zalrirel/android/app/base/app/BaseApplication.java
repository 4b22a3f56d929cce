/*
 * Sets up process-wide services when the application starts. onCreate first initialises AppLogger,
 * then registers the checker from createBleCallback on FirmwareUpdateHelper, then installs an
 * uncaught exception handler that logs and ends the process.
 */
package com.zalrirel.android.app.base.app;

import android.app.Application;
import android.content.pm.PackageManager;

import com.zalrirel.android.app.base.service.bluetooth.FirmwareUpdateHelper;
import com.zalrirel.android.lib.bluetooth.device.BluetoothDevice2;
import com.zalrirel.android.util.AppLogger;

public class BaseApplication extends Application {

    private void initLogger() {
        try {
            // The version name comes from the package's own PackageInfo, and the last argument is
            // true exactly when the DEBUG boolean resource is false.
            AppLogger.init(getApplicationContext(),
                           getPackageName(),
                           getPackageManager().getPackageInfo(getPackageName(), 0).versionName,
                           !getResources().getBoolean(R.bool.DEBUG));
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.errorThrowable("ApplicationMain", "", e);
        }
    }

    private void registerBleCallback() {
        FirmwareUpdateHelper.setChecker(createBleCallback());
    }

    /**
     * Subclasses override this to supply a real check; the default reports no update for any
     * device.
     */
    protected FirmwareUpdateHelper.UpdateChecker createBleCallback() {
        return new FirmwareUpdateHelper.UpdateChecker() {
            @Override
            public boolean isUpdateAvailable(BluetoothDevice2 device) {
                return false;
            }
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The logger is set up first so that the catch blocks and the exception handler below can
        // log.
        initLogger();

        registerBleCallback();

        try {
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    AppLogger.debugError("ApplicationMain", "uncaughtException()", ex);
                    // The previous default handler is not called; after logging, the process exits
                    // with status 1.
                    System.exit(1);
                }
            });
        } catch (Exception e) {
            AppLogger.warnError("ApplicationMain", "", e);
        }
    }
}
