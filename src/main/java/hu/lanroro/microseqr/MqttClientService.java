package hu.lanroro.microseqr;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttClientService extends Service implements MqttCallback {

	/** Log. */
    private static final Logger LOGGER = LoggerFactory.getLogger(MqttClientService.class);

    /** Constants. */
	public static final String ACTION_CONNECTION_STATE_CHANGED = "hu.lanroro.microseqr.MqttClientService.action.CONNECTION_STATE_CHANGED";
    public static final String ACTION_MESSAGE_LIST_CHANGED = "hu.lanroro.microseqr.MqttClientService.action.MESSAGE_LIST_CHANGED";
    private static final String TOPIC_FILTER_PREFIX = "users/";
    private static final String TOPIC_FILTER_ALL_USERS = TOPIC_FILTER_PREFIX + "all_users";
    private static final int AUTORECONNECT_DELAY = 30000;

    /** Binder given to clients. */
    public class MqttClientBinder extends Binder {
        /**
         * Gets the {@code MqttClientService} instance.
         * @return The {@code MqttClientService} instance.
         */
        public MqttClientService getService() {
            return MqttClientService.this;
        }
    }

    /** The service is running. */
    private static boolean running = false;

	/**
	 * Connection flags and binder.
	 */
    private boolean connecting = false;
	private boolean disconnecting = false;
    private boolean reconnecting = false;
    private MqttClientBinder binder = new MqttClientBinder();

    /** Settings. */
    private String serverURI = null;
    private int connectionTimeout = 0;
    private String userName = null;
    private char[] password = null;

    /** MQTT client. */
    private MqttClient client = null;
    private String topicFilter = null;
    private boolean subscribedToAllUsers = false;
    private boolean subscribed = false;

    /** Message list. */
    private List<MqttMessage> unparsedMessages = new ArrayList<MqttMessage>();
    private List<Map<String, Object>> parsedMessages = new ArrayList<Map<String, Object>>();

    /** AutoReconnect. */
    private Runnable runnable = null;
    private Handler handler = null;
    private BroadcastReceiver receiver = null;
    private boolean autoreconnect = true;

    /** Gets the {@code running} state. */
    public static boolean isRunning() {
        return running;
    }

    /** Sets the {@code autoreconnect} mode. */
    public void setAutoReconnect(boolean autoreconnect) {
        this.autoreconnect = autoreconnect;
    }

    /** Loads the settings from the default shared preferences. */
    public void loadSettings() {
        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        serverURI = sharedPrefs.getString("server_uri", getString(R.string.mqtt_default_server_uri));
        try {
            // A stored value that is not a number falls back to 30 seconds.
            connectionTimeout = Integer.parseInt(sharedPrefs.getString("connection_timeout", getString(R.string.mqtt_default_connection_timeout)));
        }
        catch (Exception ex) {
            connectionTimeout = 30;
        }
        // Defaults to an empty string, not null, so the length checks in connectClient and
        // subscribeClient are safe.
        userName = sharedPrefs.getString("user_name", "");
        String tmp = sharedPrefs.getString("password", null);
        password = (tmp != null) ? tmp.toCharArray() : null;
    }

    /** Creates the MQTT client. */
	private void createClient() throws Exception {
        // close an unconnected client of an earlier attempt, then create the client
        if (client != null && !client.isConnected()) destroyClient();
        client = new MqttClient(serverURI, MqttClient.generateClientId(), new MqttDefaultFilePersistence(MainApplication.APP_TMP_DIR));
        if (client == null) throw new Exception("no client");
        // set the callback
        client.setCallback(this);
    }

    /** Destroys the MQTT client. */
    private void destroyClient() throws Exception {
        // Closes the client and its persistence; later connect calls fail with "no client" until
        // createClient runs again.
        if (client != null) client.close();
        client = null;
    }

    /** Connects the MQTT client. */
    private void connectClient() throws Exception {
        if (!networkConnectivityExists()) throw new Exception("no network connectivity");
        if (client == null) throw new Exception("no client");
        // connect the client (if necessary)
        if (!client.isConnected()) {
            // create the connection options
            MqttConnectOptions options = new MqttConnectOptions();
            options.setConnectionTimeout(connectionTimeout);
            // Credentials are sent only with a non-empty user name; a password without a user name
            // is ignored.
            if (userName.length() > 0) {
                options.setUserName(userName);
                if (password != null) options.setPassword(password);
            }
            // connect to the server (blocking call)
            client.connect(options);
        }
    }

    /** Disconnects the MQTT client. */
    private void disconnectClient() throws Exception {
        if (client == null) throw new Exception("no client");
        // disconnect the client (if necessary)
        if (client.isConnected()) {
            // disconnect from the server (blocking call)
            client.disconnect();
        }
    }

    /** Subscribes the MQTT client. */
    private void subscribeClient() throws Exception {
        if (client == null) throw new Exception("no client");
        // connected?
        if (!client.isConnected()) throw new Exception("client not connected");
        // subscribe to the all-users topic (if necessary)
        if (!subscribedToAllUsers) {
            // QoS 2 asks the broker for exactly-once delivery on this topic.
            client.subscribe(TOPIC_FILTER_ALL_USERS, 2);
            subscribedToAllUsers = true;
            LOGGER.info("subscribed to: {}", TOPIC_FILTER_ALL_USERS);
        }
        // subscribe to our private topic (if necessary)
        if (!subscribed && userName.length() > 0) {
            // topic is constructed from the client's user name
            topicFilter = TOPIC_FILTER_PREFIX + userName;
            client.subscribe(topicFilter, 2);
            subscribed = true;
            LOGGER.info("subscribed to: {}", topicFilter);
        }
    }

    /** Unsubscribes the MQTT client. */
    private void unsubscribeClient() throws Exception {
        if (client == null) throw new Exception("no client");
        // connected?
        if (!client.isConnected()) throw new Exception("client not connected");
        // unsubscribe from the all-users topic (if necessary)
        if (subscribedToAllUsers) {
            client.unsubscribe(TOPIC_FILTER_ALL_USERS);
            subscribedToAllUsers = false;
            LOGGER.info("unsubscribed from: {}", TOPIC_FILTER_ALL_USERS);
        }
        // unsubscribe from our private topic
        if (topicFilter != null) {
            if (subscribed) {
                client.unsubscribe(topicFilter);
                subscribed = false;
                LOGGER.info("unsubscribed from: {}", topicFilter);
            }
            topicFilter = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Checks whether connecting is in progress and displays a message if yes.
     * @param activity The activity to attach the message to.
     * @return The flag indicating that connecting is in progress.
     */
    private boolean isConnectingInProgress(Activity activity) {
        // The checks run in the order connecting, disconnecting, reconnecting; only one can be
        // set, because each public entry point sets its flag only after this returns false.
        if (connecting) {
            AlertDialogHelper.show(activity, R.string.connecting_in_progress);
            return true;
        }
        else if (disconnecting) {
            AlertDialogHelper.show(activity, R.string.disconnecting_in_progress);
            return true;
        }
        else if (reconnecting) {
            AlertDialogHelper.show(activity, R.string.reconnecting_in_progress);
            return true;
        }
        return false;
    }

    /** Connect and subscribe to the server. */
    private synchronized void connectToServer() {
        // At most one connect, disconnect or reconnect task runs at a time; the flag set here is
        // cleared only in that task's onPostExecute on the main thread.
        if (!connecting && !disconnecting && !reconnecting) {
            connecting = true;
            new MqttConnectAsyncTask().execute(this);
        }
    }

    /** Connect and subscribe to the server with progress dialog. */
    public synchronized void connectToServer(MqttFailedToConnectActivity activity) throws InterruptedException, ExecutionException {
        // Unlike the private variant, this one tells the user why nothing happens when another
        // operation is still running.
        if (!isConnectingInProgress(activity)) {
            connecting = true;
            new MqttConnectAsyncTask(activity).execute(this);
        }
    }

    /** Unsubscribe and disconnect from the server. */
    private synchronized void disconnectFromServer() {
        if (!connecting && !disconnecting && !reconnecting) {
            disconnecting = true;
            new MqttDisconnectAsyncTask().execute(this);
        }
    }

    /** Unsubscribe and disconnect from the server with progress dialog. */
    public synchronized void disconnectFromServer(MqttFailedToConnectActivity activity) throws InterruptedException, ExecutionException {
        if (!isConnectingInProgress(activity)) {
            disconnecting = true;
            new MqttDisconnectAsyncTask(activity).execute(this);
        }
    }

    /** Unsubscribe, disconnect, destroy, create, connect and subscribe with progress dialog. */
    public synchronized void reconnectToServer(MqttFailedToConnectActivity activity) throws InterruptedException, ExecutionException {
        if (!isConnectingInProgress(activity)) {
            reconnecting = true;
            new MqttReconnectAsyncTask(activity).execute(this);
        }
    }

    /**
     * Checks whether network connectivity exists.
     * @return Network connectivity exists.
     */
    private boolean networkConnectivityExists() {
        // get the ConnectivityManager
        ConnectivityManager connectivityManager =
                (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // get the active NetworkInfo
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                // log some debug info
                LOGGER.debug(networkInfo.toString());
                // is there any connection?
                return networkInfo.isConnected();
            }
        }
        return false;
    }

    /**
     * Override onCreate.
     */
    @Override
    public void onCreate() {
        LOGGER.debug("onCreate");
        super.onCreate();
        running = true;
        loadSettings();
        loadMessageList();
        // AutoReconnect
        runnable = new Runnable() {
            @Override
            public void run() {
                // connectToServer does nothing while another operation is in progress, so a slow
                // connect is not started twice.
                if (autoreconnect && !isConnectedToServer()) connectToServer();
                handler.postDelayed(this, AUTORECONNECT_DELAY);
            }
        };
        handler = new Handler();
        handler.postDelayed(runnable, AUTORECONNECT_DELAY);
        // register a receiver which will notify the user in case of connection state change
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LOGGER.debug("onReceive: {}", intent.toString());
                if (!isConnectedToServer())
                    NotificationHelper.notify(
                            NotificationHelper.ID_NO_CONNECTION,
                            MqttClientService.this,
                            R.drawable.no_eszigno,
                            getString(R.string.no_connection),
                            getString(R.string.click_to_check_status),
                            new Intent(MqttClientService.this, MqttFailedToConnectActivity.class),
                            false, false, false, true);
                else
                    NotificationHelper.cancel(
                            NotificationHelper.ID_NO_CONNECTION,
                            MqttClientService.this);
            }
        };
        LocalBroadcastManager.getInstance(MqttClientService.this).registerReceiver(
                receiver, new IntentFilter(ACTION_CONNECTION_STATE_CHANGED));
        // connect automatically when started
        connectToServer();
    }

    /**
     * Override onDestroy.
     */
    @Override
	public void onDestroy() {
        LOGGER.debug("onDestroy");
        // disconnect automatically before stopping
        if (isConnectedToServer()) disconnectFromServer();
        LocalBroadcastManager.getInstance(MqttClientService.this).unregisterReceiver(receiver);
        receiver = null;
        handler.removeCallbacks(runnable);
        handler = null;
        runnable = null;
        running = false;
        super.onDestroy();
	}

    /**
     * Implement connectionLost.
     * @param cause The cause of the connection loss.
     */
    @Override
    public void connectionLost(Throwable cause) {
        LOGGER.warn("connection lost", cause);
        // clear the subscription flags
        subscribedToAllUsers = false;
        subscribed = false;
        topicFilter = null;
        // send a local broadcast to notify the activities
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_CONNECTION_STATE_CHANGED));
    }

    /**
     * Implement messageArrived.
     * @param topic The topic the message arrived on.
     * @param message The message.
     */
    @Override
    public void messageArrived(String topic, org.eclipse.paho.client.mqttv3.MqttMessage message) {
        LOGGER.info("messageArrived: {}, {}", topic, message);
        // create the message
        String name = String.format(Locale.getDefault(), "message_%08d.json", unparsedMessages.size());
        MqttMessage msg = new MqttMessage(name, topic, message.getPayload(), new Date(), Boolean.FALSE);
        // The file is written before the message enters the lists, so it is found again by
        // loadMessageList on the next start.
        msg.save(MqttClientService.this);
        // add the message to the list
        unparsedMessages.add(0, msg);
        parsedMessages.add(0, msg.parse(MqttClientService.this));
        // notify the user
        NotificationHelper.notify(
                NotificationHelper.ID_MESSAGE_ARRIVED,
                this,
                R.drawable.ic_launcher,
                getString(R.string.message_arrived),
                getString(R.string.click_to_check_message),
                new Intent(this, MqttMessageListActivity.class),
                true, true, true, false);
        // send a local broadcast to notify the activities
        Intent intent = new Intent();
        intent.setAction(ACTION_MESSAGE_LIST_CHANGED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Implement deliveryComplete.
     * @param token The delivery token for the message with the completed delivery.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        LOGGER.info("deliveryComplete: {}", token.toString());
    }

    /**
     * Checks whether connected to the server.
     * @return Connected to the server.
     */
    public boolean isConnectedToServer() {
        // The field is read once, as a disconnect task may drop the client meanwhile.
        MqttClient currentClient = client;
        return ((currentClient != null) && currentClient.isConnected());
    }

    /**
     * Checks whether subscribed to all users.
     * @return Subscribed to all users.
     */
    public boolean isSubscribedToAllUsers() {
        return subscribedToAllUsers;
    }

    /**
     * Checks whether subscribed to the user name topic.
     * @return Subscribed to the user name topic.
     */
    public boolean isSubscribed() {
        return subscribed;
    }

    /** Gets the server. */
    public String getServer() {
        return serverURI;
    }

    /** Gets the connection timeout. */
    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /** Gets the user name. */
    public String getUserName() {
        return userName;
    }

    /** Gets the password. */
    public char[] getPassword() {
        return password;
    }

    /**
     * Sets the {@code read} flag of a message.
     * @param name The message filename.
     * @param read The {@code read} flag.
     */
    public void setRead(String name, Boolean read) {
        // Updates the stored message and its file, then the matching parsed map, so the list shown
        // and the files on disk agree. Only the first match by name is changed.
        for (MqttMessage msg: unparsedMessages) {
            if (msg.getName().equals(name)) {
                msg.setRead(read);
                msg.save(MqttClientService.this);
                break;
            }
        }
        for (Map<String, Object> msg: parsedMessages) {
            if (msg.get("name").equals(name)) {
                msg.put("read", read);
                break;
            }
        }
    }

    /** Delete the message list. */
    public void deleteMessageList() {
        LOGGER.debug("deleteMessageList");
        // Only files matching the message name pattern are removed; other files of the app stay.
        for (String file: fileList()) {
            if (file.matches("message_\\d{8}\\.json")) {
                if (deleteFile(file)) {
                    LOGGER.debug("message deleted: {}", file);
                }
                else {
                    LOGGER.error("failed to delete message: {}", file);
                }
            }
        }
        unparsedMessages.clear();
        parsedMessages.clear();
        NotificationHelper.cancel(NotificationHelper.ID_MESSAGE_ARRIVED, MqttClientService.this);
        // send a local broadcast to notify the activities
        Intent intent = new Intent();
        intent.setAction(ACTION_MESSAGE_LIST_CHANGED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Load the message list. */
    private void loadMessageList() {
        LOGGER.debug("loadMessageList");
        for (String file: fileList()) {
            if (file.matches("message_\\d{8}\\.json")) {
                MqttMessage msg = MqttMessage.load(this, file);
                // A file that fails to load still gets a placeholder entry built from its name, so
                // it stays listed and is removed by deleteMessageList.
                if (msg == null) msg = new MqttMessage(file);
                unparsedMessages.add(msg);
                parsedMessages.add(msg.parse(this));
            }
        }
        // Sorts by received date, newest first; messages without a date are placed last.
        Collections.sort(unparsedMessages, new Comparator<MqttMessage>() {
			@Override
			public int compare(MqttMessage lhs, MqttMessage rhs) {
				Date lhsReceived = lhs.getReceived();
				Date rhsReceived = rhs.getReceived();
				if (rhsReceived == null) {
					return (lhsReceived == null) ? 0 : -1;
				}
				if (lhsReceived == null) {
					return 1;
				}
				return rhsReceived.compareTo(lhsReceived);
			}
		});
        // Same ordering as above, read from the "received" entry of each parsed map, so both lists
        // keep the same order.
        Collections.sort(parsedMessages, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
                Date lhsReceived = (Date)lhs.get("received");
                Date rhsReceived = (Date)rhs.get("received");
                if (rhsReceived == null) {
                    return (lhsReceived == null) ? 0 : -1;
                }
                if (lhsReceived == null) {
                    return 1;
                }
                return rhsReceived.compareTo(lhsReceived);
            }
        });
    }

    /** Gets the message list. */
    public List<Map<String, Object>> getMessageList() {
        return parsedMessages;
    }

// AsyncTask
//////////////////////////////////////////////////////////////////////

    /**
     * A nested AsyncTask class that connects to the server and subscribes.
     */
    private class MqttConnectAsyncTask extends AsyncTask<MqttClientService, Void, Boolean> {

        private Activity activity = null;
        private ProgressDialog progressDialog = null;

        public MqttConnectAsyncTask() {
            this.activity = null;
        }

        public MqttConnectAsyncTask(Activity activity) {
            this.activity = activity;
        }

        /**
         * Override doInBackground.
         * @param serverService The MqttClientService instance.
         * @return The result of the operation.
         */
        @Override
        protected Boolean doInBackground(MqttClientService... serverService) {
            boolean result = false;
            try {
                // The task is executed with the service itself, so serverService[0] and the outer
                // client field refer to the same instance.
                serverService[0].createClient();
                if (client != null) LOGGER.info("client created; server URI: {}, client ID: {}", client.getServerURI(), client.getClientId());
                // Any failure in create, connect or subscribe ends the sequence and yields false;
                // the client created so far is kept.
                serverService[0].connectClient();
                if (client != null && client.isConnected()) LOGGER.info("client connected");
                serverService[0].subscribeClient();
                LOGGER.info("client subscribed");
                result = true;
            } catch (Exception ex) {
                LOGGER.error("error while connecting to server", ex);
            }
            return result;
        }

        /**
         * Override onPreExecute.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activity != null) {
                progressDialog = ProgressDialog.show(activity,
                        activity.getString(R.string.app_name),
                        activity.getString(R.string.connecting), true, false);
            }
        }

        /**
         * Override onPostExecute.
         * @param success The result of the operation.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (Boolean.TRUE.equals(success)) {
                if (activity != null)
                    AlertDialogHelper.show(activity, R.string.succeeded_to_connect_to_the_server);
                else {
                    // Without an activity there is no dialog, so success is shown as a toast;
                    // failure without an activity only shows in the connection notification.
                    CharSequence text = getString(R.string.app_name) + ": " + getString(R.string.succeeded_to_connect_to_the_server);
                    Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                if (activity != null)
                    AlertDialogHelper.show(activity, R.string.failed_to_connect_to_the_server);
            }
            // send a local broadcast to notify the activities
            LocalBroadcastManager.getInstance(MqttClientService.this).sendBroadcast(new Intent(ACTION_CONNECTION_STATE_CHANGED));
            // Cleared last, after the broadcast, so no new operation can start before the result
            // is reported.
            connecting = false;
        }

    }

    /**
     * A nested AsyncTask class that unsubscribes and disconnects from the server.
     */
    private class MqttDisconnectAsyncTask extends AsyncTask<MqttClientService, Void, Boolean> {

        private Activity activity = null;
        private ProgressDialog progressDialog = null;

        public MqttDisconnectAsyncTask() {
            this.activity = null;
        }

        public MqttDisconnectAsyncTask(Activity activity) {
            this.activity = activity;
        }

        /**
         * Override doInBackground.
         * @param serverService The MqttClientService instance.
         * @return The result of the operation.
         */
        @Override
        protected Boolean doInBackground(MqttClientService... serverService) {
            boolean result = false;
            try {
                serverService[0].unsubscribeClient();
                LOGGER.info("client unsubscribed");
                serverService[0].disconnectClient();
                if (client != null && !client.isConnected()) LOGGER.info("client disconnected");
                serverService[0].destroyClient();
                LOGGER.info("client destroyed");
                result = true;
            } catch (Exception ex) {
                LOGGER.error("error while disconnecting from server", ex);
            }
            return result;
        }

        /**
         * Override onPreExecute.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activity != null) {
                progressDialog = ProgressDialog.show(activity,
                        activity.getString(R.string.app_name),
                        activity.getString(R.string.disconnecting), true, false);
            }
        }

        /**
         * Override onPostExecute.
         * @param success The result of the operation.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (Boolean.TRUE.equals(success)) {
                if (activity != null)
                    AlertDialogHelper.show(activity, R.string.succeeded_to_disconnect_from_the_server);
                else {
                    CharSequence text = getString(R.string.app_name) + ": " + getString(R.string.succeeded_to_disconnect_from_the_server);
                    Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                if (activity != null)
                    AlertDialogHelper.show(activity, R.string.failed_to_disconnect_from_the_server);
            }
            // send a local broadcast to notify the activities
            LocalBroadcastManager.getInstance(MqttClientService.this).sendBroadcast(new Intent(ACTION_CONNECTION_STATE_CHANGED));
            disconnecting = false;
        }

    }

    /**
     * A nested AsyncTask class that unsubscribes, disconnects, destroys, creates,
     * connects and subscribes to the server.
     */
    private class MqttReconnectAsyncTask extends AsyncTask<MqttClientService, Void, Boolean> {

        private Activity activity = null;
        private ProgressDialog progressDialog = null;

        public MqttReconnectAsyncTask(Activity activity) {
            this.activity = activity;
        }

        /**
         * Override doInBackground.
         * @param serverService The MqttClientService instance.
         * @return The result of the operation.
         */
        @Override
        protected Boolean doInBackground(MqttClientService... serverService) {
            boolean result = false;
            try {
                // The full sequence is unsubscribe, disconnect, destroy, create, connect,
                // subscribe; the first failing step ends it with false.
                serverService[0].unsubscribeClient();
                LOGGER.info("client unsubscribed");
                serverService[0].disconnectClient();
                if (client != null && !client.isConnected()) LOGGER.info("client disconnected");
                serverService[0].destroyClient();
                LOGGER.info("client destroyed");
                serverService[0].createClient();
                if (client != null) LOGGER.info("client created; server URI: {}, client ID: {}", client.getServerURI(), client.getClientId());
                serverService[0].connectClient();
                if (client != null && client.isConnected()) LOGGER.info("client connected");
                serverService[0].subscribeClient();
                LOGGER.info("client subscribed");
                result = true;
            } catch (Exception ex) {
                LOGGER.error("error while reconnecting to server", ex);
            }
            return result;
        }

        /**
         * Override onPreExecute.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activity != null) {
                progressDialog = ProgressDialog.show(activity,
                        activity.getString(R.string.app_name),
                        activity.getString(R.string.reconnecting), true, false);
            }
        }

        /**
         * Override onPostExecute.
         * @param success The result of the operation.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // This task is always started with an activity, so no toast branch is needed.
            if (Boolean.TRUE.equals(success)) {
                if (activity != null)
                    AlertDialogHelper.show(activity, R.string.succeeded_to_reconnect_to_the_server);
            }
            else {
                if (activity != null)
                    AlertDialogHelper.show(activity, R.string.failed_to_reconnect_to_the_server);
            }
            // send a local broadcast to notify the activities
            LocalBroadcastManager.getInstance(MqttClientService.this).sendBroadcast(new Intent(ACTION_CONNECTION_STATE_CHANGED));
            reconnecting = false;
        }

    }

}
