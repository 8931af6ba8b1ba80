/*
 * Holds the last selected app and the last removed app as LiveData, so every observer of the same
 * ViewModel instance sees the newest value set by any caller.
 */
package com.security.applock.database.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.security.applock.database.model.App;

public class SharedViewModel extends ViewModel {
    private final MutableLiveData<App> selected = new MutableLiveData<>();
    private final MutableLiveData<App> removed = new MutableLiveData<>();

    public void setSelectedApp(App item) {
        // setValue must run on the main thread; observers get only the latest item, not every one
        // set.
        selected.setValue(item);
    }

    public LiveData<App> getSelectedApp() {
        return selected;
    }

    public void setRemovedApp(App item) {
        removed.setValue(item);
    }

    public LiveData<App> getRemovedApp() {
        return removed;
    }
}
