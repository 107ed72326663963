package com.solnolia.app.googleread;

import android.app.Application;

import com.norvania.dianjinweb.download.DownloadManager;
import com.solnolia.app.googleread.model.Sentence;

/**
 * Opens the sentence database and sets the download module going, once per process.
 */
public class ReaderApplication extends Application {

    @Override
    public void onCreate() {
        // This runs in Application.onCreate, so the database and the download setup are ready
        // before any activity is created. The steps run in this order: database, download folder,
        // init, then observer registration.
        super.onCreate();
        Sentence.openDatabase(this);
        DownloadManager manager = DownloadManager.getInstance();
        manager.setDownloadDir(this);
        manager.init(this);
        manager.registerObserver();
    }
}
