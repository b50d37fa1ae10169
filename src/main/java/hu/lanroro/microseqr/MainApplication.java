package hu.lanroro.microseqr;

import android.app.Application;

import java.io.File;

/**
 * Creates the app's folders and hands the application context to the key store manager.
 */
public class MainApplication extends Application {

    public static final boolean TEST = false;

    public static String APP_TMP_DIR;
    public static String APP_EXT_DIR;

    @Override
    public void onCreate() {
        super.onCreate();
        // The path is kept whether or not mkdirs created the folder; an existing folder is left as
        // it is.
        APP_TMP_DIR = createDir(new File(getCacheDir(), "tmp"));
        APP_EXT_DIR = createDir(getExternalFilesDir(null));
        // Application.onCreate runs before any activity, so the manager has its context before the
        // screens use it.
        KeyStoreManager.getInstance().setApplicationContext(this);
    }

    private static String createDir(File dir) {
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
