/*
 * Stores and queries per-app lock records through LitePal's DataSupport, with one shared instance
 * handed out by getInstance. setDefaultListLockedApp seeds the table from a list of resolved
 * activities. It skips this app's own package, flags a fixed set of packages as recommended and
 * keeps one record per package. Later calls find rows by packageName: lockApp and unlockApp write
 * the isLocked column, setIsUnLockThisApp writes isLocking, and isLockedPackageName and isLocking
 * read them back. Several methods catch database errors, print them and fall back to an empty list
 * or false instead of rethrowing.
 */
package com.security.applock.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.util.Log;

import com.security.applock.database.model.App;
import com.security.applock.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.litepal.crud.DataSupport;

public class LockManager {
    /**
     * Both come from the Context given to the first constructor call and are kept for the life of
     * the instance.
     */
    private Context mContext;
    private PackageManager mPackageManager;
    private static LockManager instance;

    /**
     * Puts recommended apps before the rest and treats two apps with the same flag as equal.
     * Traced through the branches, (recommended, not) returns -1, (not, recommended) returns 1 and
     * any equal pair returns 0, so later checks are never reached.
     */
    private Comparator commLockInfoComparator = new Comparator() {
        public int compare(Object o1, Object o2) {
            App app1 = (App) o1;
            App app2 = (App) o2;


            if (app1.isRecommendApp() == false && app2.isRecommendApp() == false){
                return 0;
            }else if (app1.isRecommendApp()==true && app2.isRecommendApp()==false){
                return -1;
            }else if (app1.isRecommendApp()==true && app2.isRecommendApp()==false){
                return -1;
            }

            if (app1.isRecommendApp()==false && app2.isRecommendApp()== false){
                return 1;
            }
            if (app1.isRecommendApp()==false && app2.isRecommendApp()==false){
                if(!app1.getPackageName().isEmpty() && !app2.getPackageName().isEmpty()){
                    return 1;
                }
                else {
                    return 0;
                }
            }else if (app1.isRecommendApp()==true && app2.isRecommendApp()==false){
                if(!app1.getPackageName().isEmpty() && !app2.getPackageName().isEmpty()){
                    return 1;
                }
                else {
                    return 0;
                }
            }else if (app1.isRecommendApp()==false && app2.isRecommendApp()==true){
                return 1;
            }else if (app1.isRecommendApp()==true && app2.isRecommendApp()==true){
                return 0;
            }
            if (app1.isRecommendApp()==false && app2.isRecommendApp()==false){
                if(!app1.getPackageName().isEmpty() && !app2.getPackageName().isEmpty()){
                    return 1;
                }
                else {
                    return 0;
                }
            }else if (app1.isRecommendApp()==true && app2.isRecommendApp()==true){
                if(!app1.getPackageName().isEmpty() && !app2.getPackageName().isEmpty()){
                    return 1;
                }
                else {
                    return 0;
                }
            } else if (app1.isRecommendApp()==false && app2.isRecommendApp()==true) {
                return 1;
            }
            return 0;
        }
    };

    /**
     * Public, so callers can also build separate instances that do not share the singleton or its
     * monitor.
     */
    public LockManager(Context mContext) {
        this.mContext = mContext;
        mPackageManager = mContext.getPackageManager();
    }

    /**
     * Only the first caller's Context is used; later calls get the same instance whatever Context
     * they pass.
     */
    public static synchronized LockManager getInstance(Context mContext) {
        if (instance == null) instance = new LockManager(mContext);
        return instance;
    }

    public synchronized List<App> getAllApps() {
        List<App> lockList = new ArrayList<>();
        try {
            lockList.addAll(DataSupport.findAll(App.class));
            // Collections.sort is stable, so within the recommended and non-recommended groups
            // rows keep the order the query returned them in.
            Collections.sort(lockList, commLockInfoComparator);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // On an exception the list is returned as it stood, which is empty if the query itself
        // failed.
        return lockList;
    }


    //get each app lock was lock
    public synchronized List<App> getLockedApp() {
        List<App> lockedList = new ArrayList<>();
        try {
            // Loads every row and filters in memory rather than querying on the isLocked column.
            List<App> list = DataSupport.findAll(App.class);
            for (App app : list) {
                if (app.isLocked())
                    lockedList.add(app);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lockedList;
    }


    public synchronized void deleteAllApp(List<App> appsList) {
        try {
            // Each entry deletes every row with its package name; an exception ends the loop, so
            // entries after the failing one are left in the table.
            for (App appLock : appsList) {
                DataSupport.deleteAll(App.class, "packageName = ?", appLock.getPackageName());
            }
        } catch (SQLiteFullException e) {
            e.printStackTrace();
        } catch (SQLiteDiskIOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public synchronized void setDefaultListLockedApp(List<ResolveInfo> pkgAppsList) throws PackageManager.NameNotFoundException {
        List<App> mAll_app_info = new ArrayList<>();
        // Packages listed here get the recommend flag and so sort ahead of the rest in getAllApps.
        List<String> recommendList = new ArrayList<>();
        recommendList.add("com.android.chrome");
        recommendList.add("com.android.settings");
        recommendList.add("com.android.vending");
        recommendList.add("com.facebook.katana");
        recommendList.add("com.facebook.orca");
        recommendList.add("com.google.android.apps.docs");
        recommendList.add("com.google.android.gm");
        recommendList.add("com.instagram.android");
        recommendList.add("com.ss.android.ugc.trill");
        recommendList.add("com.zing.zalo");

        ApplicationInfo applicationInfo;
        try {
            for (ResolveInfo ri:pkgAppsList) {
                // A package that cannot be found throws NameNotFoundException, which jumps past
                // saveAll, so nothing from the whole batch is saved.
                applicationInfo = mPackageManager.getApplicationInfo(ri.activityInfo.packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
                App app = Utils.INSTANCE.getInfoApp(applicationInfo, mContext);
                // Leaves out this app's own package so it never appears among the lockable apps.
                if ( !app.getPackageName().equals(mContext.getPackageName())) {
                    if (recommendList.contains(app.getPackageName()))
                        app.setRecommendApp(true);
                    mAll_app_info.add(app);
                }
            }


            // Several resolved activities can share one package, so only the first App per package
            // is kept before saving.
            List<App> appLockList = clearDuplicateApp(mAll_app_info);
            Log.d("2111111", appLockList.size()+" ");
            DataSupport.saveAll(appLockList);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    public void lockApp(String packageName) {
        updateLockStatus(packageName, true);
    }

    public void unlockApp(String packageName) {
        updateLockStatus(packageName, false);
    }

    public void updateLockStatus(String packageName, boolean isLock) {
        try {
            ContentValues values = new ContentValues();
            values.put("isLocked", isLock);
            // Changes every row with this package name; if none match, nothing is written and no
            // row is inserted.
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
     * check xem app co dang detect ko
     *
     * @param pkgName package
     * @return neu co thi true
     */
    public boolean isLocking(String pkgName) {

        try {
            // True as soon as any row for the package has the isLocking flag set; no rows or a
            // query error give false.
            List<App> appLockList = DataSupport.where("packageName = ?", pkgName).find(App.class);
            for (App app : appLockList) {
                if (app.isLocking()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Check lock for app
     * @param packageName packageName of app
     * @return true or false
     */
    public boolean isLockedPackageName(String packageName) {

        try {
            // Same lookup as isLocking, but it tests the isLocked column written by lockApp and
            // unlockApp.
            List<App> appLockList = DataSupport.where("packageName = ?", packageName).find(App.class);

            for (App app : appLockList) {
                if (app.isLocked()) {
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

    public List<App> queryBlurryList(String keyword) {
        // Substring match on the app name through SQL LIKE, so any % or _ in the keyword act as
        // wildcards; exceptions are not caught here.
        return DataSupport.where("appName like ?", "%"+keyword+"%").find(App.class);
    }

    public void setIsUnLockThisApp(String packageName, boolean isUlockThisApp) {
        ContentValues values = new ContentValues();
        // Writes the isLocking column read by isLocking, not the isLocked column, and lets
        // database exceptions reach the caller.
        values.put("isLocking", isUlockThisApp);
        DataSupport.updateAll(App.class, values, "packageName = ?", packageName);
    }

    /**
     * Keeps the first App seen for each package. For example, [a(1), b, a(2)] gives a(1) and b.
     * The result follows HashMap iteration order, not input order.
     */
    private List<App> clearDuplicateApp(List<App> apps) {
        HashMap<String, App> appsByPackage = new HashMap<>();
        for (App appLock : apps) {
            if (!appsByPackage.containsKey(appLock.getPackageName())) {
                appsByPackage.put(appLock.getPackageName(), appLock);
            }
        }
        List<App> newList = new ArrayList<>();
        for (Map.Entry<String, App> appLockEntry : appsByPackage.entrySet()) {
            newList.add(appLockEntry.getValue());
        }
        return newList;
    }

}
