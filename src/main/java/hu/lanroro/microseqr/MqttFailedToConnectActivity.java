/*
 * Shows the MQTT connection state and lets the user connect, disconnect or open the settings
 * screen, all through a bound MqttClientService. onCreate binds to the service and registers for
 * local connection-state broadcasts. The bind callback and each broadcast both read the server and
 * the connected flag from the service and pass them to setConnected, which updates the labels and
 * buttons. Clicks and the settings result reach the service through the binder, so each one checks
 * that the service is bound first. When settings return, the service reloads them, and a connected
 * service is reconnected if any value changed.
 */
package hu.lanroro.microseqr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttFailedToConnectActivity extends Activity implements View.OnClickListener, ServiceConnection {

    private static final Logger LOGGER = LoggerFactory.getLogger(MqttFailedToConnectActivity.class);

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Every use checks for null,
     * because clicks and broadcasts can arrive before binding completes or after the service goes
     * away.
     */
    private MqttClientService.MqttClientBinder binder = null;

    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver receiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mqtt_failed_to_connect);

        // Flags of 0 mean no BIND_AUTO_CREATE, so the connection only completes if the service
        // already exists. If it doesn't, the buttons stay disabled and the labels stay unset.
        if (bindService(new Intent(this, MqttClientService.class), this, 0)) {
            LOGGER.debug("bindService succeeded");
        } else {
            LOGGER.debug("bindService failed");
        }

        // Reads fresh state from the service on each connection-state change instead of the
        // intent's contents, and does nothing until the binder is set.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                LOGGER.debug("onReceive: {}", intent.toString());
                if (binder != null) {
                    MqttClientService myService = binder.getService();
                    if (myService != null) {
                        setConnected(myService.getServer(), myService.isConnectedToServer());
                    }
                }
            }
        };

        LocalBroadcastManager.getInstance(this).registerReceiver(
                receiver, new IntentFilter(MqttClientService.ACTION_CONNECTION_STATE_CHANGED));

        // Connect and disconnect start disabled until the first setConnected call knows the real
        // state. Settings stays enabled, so it works without the service.
        Button b1 = (Button)findViewById(R.id.mqtt_connect);

        if (b1 != null) {
            b1.setOnClickListener(this);
            b1.setEnabled(false);
        }

        Button b2 = (Button)findViewById(R.id.mqtt_disconnect);

        if (b2 != null) {
            b2.setOnClickListener(this);
            b2.setEnabled(false);
        }

        Button b3 = (Button)findViewById(R.id.mqtt_settings);

        if (b3 != null) {
            b3.setOnClickListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Reverses onCreate's registration and binding. The receiver must be the same instance for
        // LocalBroadcastManager to find it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        receiver = null;
        unbindService(this);
        LOGGER.debug("unbindService");
        super.onDestroy();
    }

    /**
     * Mirrors the connection flag onto the UI, enabling exactly one of connect and disconnect. For
     * example, connected=true shows the connected string, disables connect and enables disconnect.
     * Any view missing from the layout is skipped.
     */
    private void setConnected(String server, boolean connected) {
        TextView tv1 = (TextView)findViewById(R.id.mqtt_server);

        if (tv1 != null) {
            tv1.setText(server);
        }

        TextView tv2 = (TextView)findViewById(R.id.mqtt_status);

        if (tv2 != null) {
            tv2.setText(connected ? R.string.connected : R.string.disconnected);
        }

        Button b1 = (Button)findViewById(R.id.mqtt_connect);

        if (b1 != null) {
            b1.setEnabled(!connected);
        }

        Button b2 = (Button)findViewById(R.id.mqtt_disconnect);

        if (b2 != null) {
            b2.setEnabled(connected);
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        LOGGER.debug("onServiceConnected");
        LOGGER.debug("componentName: {}", componentName.toString());

        // The cast only holds if MqttClientService hands out its own MqttClientBinder.
        binder = (MqttClientService.MqttClientBinder) iBinder;

        if (binder != null) {
            MqttClientService myService = binder.getService();

            if (myService != null) {
                setConnected(myService.getServer(), myService.isConnectedToServer());
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        LOGGER.debug("onServiceDisconnected");
        LOGGER.debug("componentName: {}", componentName.toString());

        // Only the binder is dropped; the labels and buttons keep their last state.
        binder = null;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.mqtt_connect) {
            LOGGER.debug("connect");
            if (binder == null) {
                AlertDialogHelper.show(this, R.string.failed_to_connect_to_the_server);
            } else {
                MqttClientService service = binder.getService();
                if (service == null) {
                    AlertDialogHelper.show(this, R.string.failed_to_connect_to_the_server);
                } else {
                    // Auto-reconnect is switched on with a manual connect and off with a manual
                    // disconnect, before the call. The flag therefore reflects the user's last
                    // choice even if the call throws.
                    service.setAutoReconnect(true);
                    try {
                        service.connectToServer(this);
                    } catch (Exception e) {
                        LOGGER.error("connect error", e);
                        AlertDialogHelper.show(this, R.string.failed_to_connect_to_the_server);
                    }
                }
            }
        } else if (view.getId() == R.id.mqtt_disconnect) {
            LOGGER.debug("disconnect");
            if (binder == null) {
                AlertDialogHelper.show(this, R.string.failed_to_disconnect_from_the_server);
            } else {
                MqttClientService service = binder.getService();
                if (service == null) {
                    AlertDialogHelper.show(this, R.string.failed_to_disconnect_from_the_server);
                } else {
                    service.setAutoReconnect(false);
                    try {
                        service.disconnectFromServer(this);
                    } catch (Exception e) {
                        LOGGER.error("disconnect error", e);
                        AlertDialogHelper.show(this, R.string.failed_to_disconnect_from_the_server);
                    }
                }
            }
        } else if (view.getId() == R.id.mqtt_settings) {
            LOGGER.debug("settings");
            // Request code 0 is what onActivityResult checks to recognise the settings screen
            // closing.
            startActivityForResult(new Intent(this, MqttSettingsActivity.class), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Runs whenever the settings screen closes; the result code is not looked at.
        if (requestCode == 0) {
            if (binder != null) {
                MqttClientService service = binder.getService();

                if (service != null) {
                    // Snapshot of the current values, taken before loadSettings so the reloaded
                    // ones can be compared against them.
                    String serverOld = service.getServer();
                    int connectionTimeoutOld = service.getConnectionTimeout();
                    String userNameOld = service.getUserName();
                    char[] passwordOld = service.getPassword();

                    service.loadSettings();

                    String serverNew = service.getServer();
                    int connectionTimeoutNew = service.getConnectionTimeout();
                    String userNameNew = service.getUserName();
                    char[] passwordNew = service.getPassword();

                    boolean settingsChanged = false;

                    LOGGER.debug("serverOld: {}", serverOld);
                    LOGGER.debug("serverNew: {}", serverNew);

                    // Null-aware comparison: null to null is unchanged, while null to a value or a
                    // value to null counts as a change.
                    if ((serverOld == null && serverNew != null) ||
                            (serverOld != null && !serverOld.equals(serverNew))) {
                        settingsChanged = true;
                    }

                    LOGGER.debug("connectionTimeoutOld: {}", connectionTimeoutOld);
                    LOGGER.debug("connectionTimeoutNew: {}", connectionTimeoutNew);

                    if (connectionTimeoutOld != connectionTimeoutNew) {
                        settingsChanged = true;
                    }

                    LOGGER.debug("userNameOld: {}", userNameOld);
                    LOGGER.debug("userNameNew: {}", userNameNew);

                    if ((userNameOld == null && userNameNew != null) ||
                            (userNameOld != null && !userNameOld.equals(userNameNew))) {
                        settingsChanged = true;
                    }

                    // Arrays.equals compares contents and treats two nulls as equal, so the
                    // password check covers null on either side.
                    if ((passwordOld == null && passwordNew != null) ||
                            (passwordOld != null && passwordNew == null) ||
                            !Arrays.equals(passwordOld, passwordNew)) {
                        settingsChanged = true;
                    }

                    // On a change the UI is refreshed, and a reconnect starts only if the service
                    // is currently connected; a disconnected service is left as it is.
                    if (settingsChanged) {
                        setConnected(service.getServer(), service.isConnectedToServer());

                        // A reconnect failure is only logged; no dialog is shown.
                        try {
                            if (service.isConnectedToServer()) {
                                service.reconnectToServer(this);
                            }
                        } catch (Exception e) {
                            LOGGER.error("reconnect error", e);
                        }
                    }
                }
            }
        }
    }
}
