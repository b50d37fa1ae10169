/*
 * Loads the shared KeyStoreManager's certificate store and then its trust store in the background,
 * publishing a progress message before each step. The first failure ends the task with an error
 * result for that store.
 */
package hu.lanroro.microseqr;

public class InitializerTask extends ForegroundAsyncTask<MainActivity, Void, Boolean> {
	
	InitializerTask(MainActivity activity) {
        super(activity);
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
        KeyStoreManager ksManager = KeyStoreManager.getInstance();
        try {
            publishProgressMsg(R.string.progress_loading_keystore);
            ksManager.getCertStore();
        } catch (Exception e) {
            return new AsyncTaskResult<Boolean>("Failed to load cert store", e, R.string.error_failed_to_load_keystore);
        }
        try {
            publishProgressMsg(R.string.progress_loading_truststore);
            ksManager.getTrustStore();
        } catch (Exception e) {
            return new AsyncTaskResult<Boolean>("Failed to load trust store", e, R.string.error_failed_to_load_truststore);
        }
        return new AsyncTaskResult<Boolean>(Boolean.TRUE);
    }

    @Override
    protected void callback(AsyncTaskResult<Boolean> resultWrapper) {
        // Notifies the activity only on full success; on failure it is not called.
        if (resultWrapper!=null && Boolean.TRUE.equals(resultWrapper.getResult())) {
        	activity.callbackInitialized();
        }
    }

}
