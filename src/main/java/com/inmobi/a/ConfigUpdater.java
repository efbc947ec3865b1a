/*
 * Checks whether a stored last-update timestamp is old enough and, if so, flags an update as in
 * progress and starts a background thread. The static helpers read the config saved by
 * checkForUpdate, so that call must come first. fetchConfig sends a request built from that
 * config, and filterUninstalled drops entries whose package is installed. sendReport sends the
 * response and list back. finishUpdate clears the flag so that the next check can start another
 * run.
 */
package com.inmobi.a;

import android.content.Context;
import android.content.pm.PackageManager;

import com.inmobi.commons.a.a;

import java.util.ArrayList;
import java.util.List;

public class ConfigUpdater {
    private static final String TAG = ConfigUpdater.class.getSimpleName();
    a_2 settings;
    volatile boolean updating;
    private e sender;
    p.a config;

    ConfigUpdater() {
        settings = new a_2();
        updating = false;
        sender = new e();
    }

    /**
     * Clears the in-progress flag so that later checkForUpdate calls can start a new run; the
     * result is always false.
     */
    static boolean finishUpdate(ConfigUpdater updater) {
        updater.updating = false;
        return false;
    }

    public final synchronized void checkForUpdate(p.a newConfig) {
        config = newConfig;
        boolean due = false;
        // The method is synchronized, and the flag is set before the thread starts, so overlapping
        // calls only replace config and return.
        if (!updating) {
            long lastUpdate = settings.a.b("carb_last_update_ts", 0L);
            // Update when never updated or when the configured interval (in seconds) has passed
            if (lastUpdate == 0 || System.currentTimeMillis() - lastUpdate >= config.d * 1000) {
                // For example, with config.d of 60 and a timestamp 70000 ms old, 70000 >= 60000,
                // so an update is due.
                due = true;
            }
            if (due) {
                updating = true;
                new Thread(new g$1(this)).start();
            }
        }
    }

    private static boolean isPackageInstalled(String packageName) {
        Context context = a.b();
        boolean installed = false;
        if (context == null) {
            return false;
        }
        try {
            // Any exception here, such as one for a package that is not present, leaves installed
            // false.
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_GIDS);
            installed = true;
        } catch (Exception unused) {
        }
        return installed;
    }

    static c fetchConfig(ConfigUpdater updater) {
        b_2 request = new b_2(updater.config.b, updater.config.e, updater.config.f, o.a().d());
        request.u = updater.config.h;
        // config.g is multiplied by 1000, so a g of 5 gives 5000 for both q and r.
        request.q = updater.config.g * 1000;
        request.r = updater.config.g * 1000;
        return e.a(request);
    }

    // Keeps only the entries whose package is not installed on the device
    static List filterUninstalled(List list) {
        // Builds a new list in the original order; the input list is not changed, and an empty
        // input gives an empty result.
        List result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (!isPackageInstalled(((d) list.get(i)).a)) {
                result.add(list.get(i));
            }
        }
        return result;
    }

    static void sendReport(ConfigUpdater updater, c response, List list) {
        f report = new f(updater.config.c, updater.config.e, updater.config.f, o.a().d(), list, response);
        report.q = updater.config.g * 1000;
        report.r = updater.config.g * 1000;
        e.a(report);
    }
}
