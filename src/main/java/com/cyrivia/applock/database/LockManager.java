/*
 * Keeps the per-package App records that drive locking, reading and writing them through LitePal's
 * DataSupport, and builds App objects from PackageManager data. One shared instance comes from
 * getInstance, and the list, delete and build methods are synchronized on it, while lockApp,
 * unlockApp, updateLockStatus, isLocking and isLockedPackageName are not. Every database call
 * catches its own exceptions and prints them, so callers see an empty list, false or an unchanged
 * table instead of an error. This app's own package is left out whenever App entries are built
 * from installed applications.
 */
package com.cyrivia.applock.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.util.Log;

import com.cyrivia.applock.database.model.App;
import com.cyrivia.applock.utils.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.litepal.crud.DataSupport;

public class LockManager {
    private Context mContext;
    private PackageManager mPackageManager;
    /**
     * Lazily created shared instance; nothing in this class clears it once set.
     */
    private static LockManager instance = null;
    private Comparator commLockInfoComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            App app1 = (App) o1;
            App app2 = (App) o2;
            if (!app1.isRecommendApp() && !app2.isRecommendApp()) {
                return -1;
            }
            if (app1.isRecommendApp() && !app2.isRecommendApp()) {
                return -1;
            }
            if (app1.isRecommendApp() && !app2.isRecommendApp()) {
                return -1;
            }
            if (!app1.isRecommendApp() && !app2.isRecommendApp()) {
                return 1;
            }
            if (!app1.isRecommendApp() && !app2.isRecommendApp()) {
                if (!app1.getPackageName().isEmpty() && !app2.getPackageName().isEmpty()) {
                    return 1;
                }
                return 0;
            }
            if (app1.isRecommendApp() && !app2.isRecommendApp()) {
                if (!app1.getPackageName().isEmpty() && !app2.getPackageName().isEmpty()) {
                    return 1;
                }
                return 0;
            }
            if (!app1.isRecommendApp() && app2.isRecommendApp()) {
                return 1;
            }
            if (app1.isRecommendApp() && app2.isRecommendApp()) {
                return 1;
            }
            if (!app1.isRecommendApp() && !app2.isRecommendApp()) {
                if (!app1.getPackageName().isEmpty() && !app2.getPackageName().isEmpty()) {
                    return 1;
                }
                return 0;
            }
            if (app1.isRecommendApp() && app2.isRecommendApp()) {
                if (!app1.getPackageName().isEmpty() && !app2.getPackageName().isEmpty()) {
                    return 1;
                }
                return 0;
            }
            if (!app1.isRecommendApp() && app2.isRecommendApp()) {
                return 1;
            }
            return 0;
        }
    };

    /**
     * Caches the PackageManager of the given context for the lookups in setDefaultListLockedApp.
     */
    public LockManager(Context context) {
        mContext = context;
        mPackageManager = mContext.getPackageManager();
    }

    /**
     * Synchronized so two concurrent first calls build only one instance. Only the first caller's
     * context is stored; the argument on every later call is ignored.
     */
    public static synchronized LockManager getInstance(Context context) {
        if (instance == null) {
            instance = new LockManager(context);
        }
        return instance;
    }

    /**
     * Returns a new list holding every stored App row; if the query throws, the error is printed
     * and the list comes back empty rather than null.
     */
    public synchronized List<App> getAllApps() {
        List<App> lockInfos = new ArrayList<>();
        try {
            lockInfos.addAll(DataSupport.findAll(App.class));
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lockInfos;
    }

    /**
     * Loads all rows and filters by isLocked in memory, so the cost grows with the whole table,
     * not with the number of locked apps. An error from the query yields an empty list.
     */
    public synchronized List<App> getLockedApp() {
        List<App> lockInfos = new ArrayList<>();
        try {
            List<App> allApps = DataSupport.findAll(App.class);
            for (App lockInfo : allApps) {
                if (lockInfo.isLocked()) {
                    lockInfos.add(lockInfo);
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lockInfos;
    }

    /**
     * Removes every App row in one call; a disk-full, I/O or other failure is only printed, so the
     * caller cannot tell that the rows may still be there.
     */
    public synchronized void deleteAllApp() {
        try {
            DataSupport.deleteAll(App.class);
        } catch (SQLiteFullException e) {
            e.printStackTrace();
        } catch (SQLiteDiskIOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every row whose packageName equals the argument, so duplicate rows for one package
     * all go; no match simply deletes nothing.
     */
    public synchronized void deleteApp(String packageName) {
        try {
            DataSupport.deleteAll(App.class, "packageName = ?", packageName);
        } catch (SQLiteFullException e) {
            e.printStackTrace();
        } catch (SQLiteDiskIOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void setAppList(List<ApplicationInfo> applications) {
        List<App> lockInfos = new ArrayList<>();
        for (ApplicationInfo application : applications) {
            App lockInfo = Utils.INSTANCE.getInfoApp(application, mContext);
            // Skips this app's own package so it never appears in the built list.
            if (!lockInfo.getPackageName().equals(mContext.getPackageName())) {
                // The system flag is set both ways from FLAG_SYSTEM, so it overrides whatever
                // value the App already held.
                if ((application.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    lockInfo.setSystem(true);
                } else {
                    lockInfo.setSystem(false);
                }
                lockInfos.add(lockInfo);
            }
        }
    }

    /**
     * Builds App entries from the resolved activities, skipping this app's own package, marking
     * system apps from FLAG_SYSTEM and flagging a fixed set of package names as recommended, then
     * drops repeated packages with clearDuplicateApp.
     */
    public synchronized void setDefaultListLockedApp(List<ResolveInfo> appsInfo) throws PackageManager.NameNotFoundException {
        List<App> lockInfos = new ArrayList<>();
        List<String> recommendedPackages = new ArrayList();
        recommendedPackages.add("com.android.chrome");
        recommendedPackages.add("com.android.settings");
        recommendedPackages.add("com.android.vending");
        recommendedPackages.add("com.facebook.katana");
        recommendedPackages.add("com.facebook.orca");
        recommendedPackages.add("com.google.android.apps.docs");
        recommendedPackages.add("com.google.android.gm");
        recommendedPackages.add("com.instagram.android");
        recommendedPackages.add("com.ss.android.ugc.trill");
        recommendedPackages.add("com.zing.zalo");

        try {
            // A package that getApplicationInfo cannot find throws NameNotFoundException, which is
            // caught outside the loop, so entries after it in appsInfo are not processed.
            for (ResolveInfo resolveInfo : appsInfo) {
                // GET_UNINSTALLED_PACKAGES also finds packages flagged as uninstalled but with data
                // kept.
                ApplicationInfo appInfo = mPackageManager.getApplicationInfo(resolveInfo.activityInfo.packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                App lockInfo = Utils.INSTANCE.getInfoApp(appInfo, mContext);
                if (!lockInfo.getPackageName().equals(mContext.getPackageName())) {
                    if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                        lockInfo.setSystem(true);
                    } else {
                        lockInfo.setSystem(false);
                    }
                    // Exact string match on the package name; only matches are set to true, and
                    // other entries keep the recommend value the App already had.
                    if (recommendedPackages.contains(lockInfo.getPackageName())) {
                        lockInfo.setRecommendApp(true);
                    }
                    lockInfos.add(lockInfo);
                }
            }

            // Several ResolveInfo entries can name the same package, each producing its own App
            // above; this keeps one per package.
            List<App> results = clearDuplicateApp(lockInfos);

            Log.d("2111111", results.size() + " ");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as updateLockStatus with true; see there for the no-row case.
     */
    public void lockApp(String packageName) {
        updateLockStatus(packageName, true);
    }

    public void unlockApp(String packageName) {
        updateLockStatus(packageName, false);
    }

    /**
     * Writes isLocked on every row with this packageName; when no row matches, nothing is
     * inserted, so a package must already be stored for locking to take effect. Failures are
     * printed and the status stays as it was.
     */
    public void updateLockStatus(String packageName, boolean isLocked) {
        try {
            ContentValues values = new ContentValues();
            values.put("isLocked", isLocked);
            DataSupport.updateAll(App.class, values, "packageName = ?", packageName);
        } catch (SQLiteDiskIOException e) {
            e.printStackTrace();
        } catch (SQLiteFullException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True if any row for the package has isLocking set; no row, or any query error, gives false.
     */
    public boolean isLocking(String packageName) {
        try {
            Iterator it = DataSupport.where("packageName = ?", packageName).find(App.class).iterator();
            while (it.hasNext()) {
                if (((App) it.next()).isLocking()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same lookup as isLocking but tests the isLocked flag, so a package with no stored row reads
     * as unlocked.
     */
    public boolean isLockedPackageName(String packageName) {
        try {
            Iterator it = DataSupport.where("packageName = ?", packageName).find(App.class).iterator();
            while (it.hasNext()) {
                if (((App) it.next()).isLocked()) {
                    return true;
                }
            }
        } catch (SQLiteDiskIOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Keeps the first App seen for each package name and drops later ones. For input [a(x), b(y),
     * a(z)] the result holds a(x) and b(y), in HashMap iteration order rather than input order.
     */
    private List<App> clearDuplicateApp(List<App> listApp) {
        Map<String, App> tempMap = new HashMap<String, App>();
        for (App item : listApp) {
            if (!tempMap.containsKey(item.getPackageName()))
                tempMap.put(item.getPackageName(), item);
        }
        List<App> result = new ArrayList<App>();
        for (Map.Entry<String, App> entry : tempMap.entrySet()) {
            result.add(entry.getValue());
        }
        return result;
    }
}
