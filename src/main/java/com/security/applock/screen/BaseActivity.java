/*
 * Base for screens that inflate the layout named by getLayoutID and show the welcome-back screen
 * on every resume. It also keeps two static lists shared across activities. The installed apps are
 * refilled by reloadList through the LoadAllApp task, and the local themes are filled by other
 * code.
 */
package com.security.applock.screen;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.security.applock.database.model.App;
import com.security.applock.database.model.Theme;
import com.security.applock.utils.Utils;

import java.util.ArrayList;

public abstract class BaseActivity extends AppCompatActivity {
    public static ArrayList<App> mInstalledApp;
    public static ArrayList<Theme> mLocalThemes;
    protected boolean isReady = false;

    public abstract int getLayoutID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutID());
    }

    //reload list app
    protected void reloadList() {
        // Every call starts a new task, and each task replaces mInstalledApp with its own list.
        new LoadAllApp().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.INSTANCE.showWelcomeBackScreen(this);
    }


    class LoadAllApp extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Runs on the calling thread before doInBackground, so readers see an empty list until
            // the background addAll completes; no callback reports when loading ends.
            mInstalledApp = new ArrayList<>();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            mInstalledApp.addAll(Utils.INSTANCE.getInstalledApp(BaseActivity.this));
            return null;
        }
    }
}
