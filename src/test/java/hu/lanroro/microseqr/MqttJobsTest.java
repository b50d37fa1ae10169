/*
 * Tests the MQTT side of the app against a local broker process started once on a free port,
 * publishing with the command-line client. Each test starts MqttClientService the way the main
 * menu does and binds it for screens. The tests check stored message files, notifications, the
 * message list screen and the connection status screen. The broker and port are static and shared
 * by every test in the class, while the started services are tracked per test and destroyed
 * afterwards.
 */
package hu.lanroro.microseqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

public class MqttJobsTest extends AppTestBase {

    /**
     * Shared by every test in the class; started in startBroker and destroyed in stopBroker.
     */
    private static Process broker;
    private static int port;
    private final List<ServiceController<MqttClientService>> services = new ArrayList<>();
    private Application app;

    @BeforeClass
    public static void startBroker() throws Exception {
        // Binding port 0 gets a free port from the system, and the socket is closed so the broker
        // can take it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Output is discarded so the broker never blocks on a full pipe.
        broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(port)).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // The broker starts asynchronously; a successful TCP connect means it is listening, and
        // waitUntil gives up after its timeout.
        waitUntil(() -> {
            try (Socket socket = new Socket("localhost", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @AfterClass
    public static void stopBroker() {
        broker.destroy();
    }

    @Before
    public void setServer() {
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the service sees the server and user name as soon as it
        // is created. The second publish reaches the service only through the topic named after
        // this user.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_uri", "tcp://localhost:" + port).putString("user_name", "alice").commit();
    }

    @After
    public void stopServices() throws Exception {
        for (ServiceController<MqttClientService> service : services) {
            // Destroying each service starts its disconnect, which the no-op task below waits out.
            service.destroy();
        }
        // The service's tasks run one after another: once this one ends, the disconnect that
        // destroying started has ended too, within this test.
        android.os.AsyncTask<Void, Void, Void> last = new android.os.AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }
        }.execute();
        waitUntil(() -> last.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    /** Starts the service as the main menu does, bound for the screens as the system would. */
    private MqttClientService startService() throws Exception {
        // The service is started from MainActivity's menu, so the main screen is built first.
        MainActivity main = MainActivityTest.startMain();
        shadowOf(main).clickMenuItem(R.id.menu_service);
        // Robolectric only records the start request, so the service is then created from that
        // intent by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MqttClientService.class.getName(), started.getComponent().getClassName());
        ServiceController<MqttClientService> controller = Robolectric.buildService(MqttClientService.class, started).create();
        services.add(controller);
        MqttClientService service = controller.get();
        // Later bindService calls for this component, such as those from the list and status
        // screens, receive this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttClientService.class), service.onBind(started));
        return service;
    }

    private static void publish(String topic, String type, String subject, String body) throws Exception {
        // The header carries sender, sent time, subject and type, and the body element is left out
        // entirely when body is null.
        String message = "<message><header><from>bob</from><sent>2026-12-12 10:00</sent><subject>" + subject
                + "</subject><type>" + type + "</type></header>" + (body == null ? "" : "<body>" + body + "</body>") + "</message>";
        // Published at QoS 2; a non-zero exit code of the client fails the test, and inheritIO
        // shows its output.
        assertEquals(0, new ProcessBuilder("mosquitto_pub", "-p", String.valueOf(port), "-q", "2", "-t", topic, "-m", message)
                .inheritIO().start().waitFor());
    }

    private static TextView cell(ListView list, int position, int id) {
        // getChildAt counts only laid-out rows, which here cover the few messages a test creates.
        return (TextView) list.getChildAt(position).findViewById(id);
    }

    @Test
    public void messagesArriveAreListedOpenedAndDeleted() throws Exception {
        MqttClientService service = startService();
        assertTrue(MqttClientService.isRunning());
        // Publishing before the subscription is in place could lose the message, so both
        // conditions are awaited.
        waitUntil(() -> service.isConnectedToServer() && service.isSubscribed());

        publish("users/all_users", "text", "Hello", "Text body");
        // Each arrival is awaited before the next publish, so the two messages arrive in a known
        // order.
        waitUntil(() -> service.getMessageList().size() == 1);
        publish("users/alice", "url", "Link", "https://localhost/page");
        waitUntil(() -> service.getMessageList().size() == 2);
        // The first stored message is expected in the file message_00000000.json in the app's
        // files directory.
        assertTrue(new File(app.getFilesDir(), "message_00000000.json").exists());
        // An arrival posts the message-arrived notification.
        assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationHelper.ID_MESSAGE_ARRIVED));

        ActivityController<MqttMessageListActivity> controller = Robolectric.buildActivity(MqttMessageListActivity.class).setup();
        MqttMessageListActivity activity = controller.get();
        waitUntil(() -> ((ListView) activity.findViewById(R.id.messageList)).getChildCount() == 2);
        ListView list = (ListView) activity.findViewById(R.id.messageList);
        // Position 0 holds the later message; the three text views show subject, sender and sent
        // time.
        assertEquals("Link", cell(list, 0, R.id.textView1).getText().toString());
        assertEquals("bob", cell(list, 0, R.id.textView2).getText().toString());
        assertEquals("2026-12-12 10:00", cell(list, 0, R.id.textView3).getText().toString());
        // An unread message's subject is drawn bold italic.
        assertEquals(Typeface.BOLD_ITALIC, cell(list, 1, R.id.textView1).getTypeface().getStyle());

        // Clicking a text message shows its body in a dialog and marks it read, so its subject
        // turns normal.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("Text body", waitForMessage());
        assertEquals(Typeface.NORMAL, cell(list, 1, R.id.textView1).getTypeface().getStyle());
        // A url message opens a VIEW intent whose data is the message body.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://localhost/page", view.getDataString());

        // A new service instance loads the stored files, showing that the order and the read flag
        // were saved.
        MqttClientService restarted = Robolectric.buildService(MqttClientService.class).create().get();
        assertEquals("Link", restarted.getMessageList().get(0).get("subject"));
        assertEquals(Boolean.TRUE, restarted.getMessageList().get(1).get("read"));
        // This instance has no tracked controller, so it is destroyed here directly.
        restarted.onDestroy();

        // A url message without a body has no link to open.
        publish("users/all_users", "url", "No link", null);
        waitUntil(() -> list.getChildCount() == 3);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Instead, the dialog shows the topic followed by the raw payload.
        assertTrue(waitForMessage().startsWith("users/all_users: <message>"));
        clickOk();

        // Delete clears the service's list and removes the stored files.
        activity.findViewById(R.id.buttonDeleteMessages).performClick();
        assertEquals(0, service.getMessageList().size());
        assertFalse(new File(app.getFilesDir(), "message_00000000.json").exists());

        // Pending main-looper work runs first, so the observer sees only changes caused after this
        // point.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        boolean[] changed = {false};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changed[0] = true;
            }
        });
        // After the screen is destroyed, a list-changed broadcast must no longer reach its
        // adapter.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(MqttClientService.ACTION_MESSAGE_LIST_CHANGED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(changed[0]);
    }

    @Test
    public void storedMessageWithoutADateIsListedLast() throws Exception {
        // Five stored messages one minute apart, except index 2, which has no date.
        for (int i = 0; i < 5; i++) {
            new MqttMessage(String.format("message_%08d.json", i), "users/all_users",
                    ("<message><header><subject>" + i + "</subject></header></message>").getBytes(),
                    i == 2 ? null : new java.util.Date(1700000000000L + i * 60000L), Boolean.FALSE).save(app);
        }
        List<java.util.Map<String, Object>> messages = startService().getMessageList();
        // The newest dated message comes first and the undated one last.
        assertEquals("4", messages.get(0).get("subject"));
        assertEquals("2", messages.get(4).get("subject"));
    }

    @Test
    public void statusScreenConnectsDisconnectsAndReconnectsOnChangedSettings() throws Exception {
        MqttClientService service = startService();
        waitUntil(service::isConnectedToServer);
        MqttFailedToConnectActivity activity = Robolectric.buildActivity(MqttFailedToConnectActivity.class).setup().get();
        // An enabled disconnect button shows that the status screen has seen the live connection.
        waitUntil(() -> activity.findViewById(R.id.mqtt_disconnect).isEnabled());
        assertEquals("tcp://localhost:" + port, ((TextView) activity.findViewById(R.id.mqtt_server)).getText().toString());
        assertEquals(app.getString(R.string.connected), ((TextView) activity.findViewById(R.id.mqtt_status)).getText().toString());
        // Connect stays disabled while connected.
        assertFalse(activity.findViewById(R.id.mqtt_connect).isEnabled());

        activity.findViewById(R.id.mqtt_disconnect).performClick();
        assertEquals(app.getString(R.string.succeeded_to_disconnect_from_the_server), waitForMessage());
        clickOk();
        assertEquals(app.getString(R.string.disconnected), ((TextView) activity.findViewById(R.id.mqtt_status)).getText().toString());
        assertTrue(activity.findViewById(R.id.mqtt_connect).isEnabled());
        activity.findViewById(R.id.mqtt_connect).performClick();
        assertEquals(app.getString(R.string.succeeded_to_connect_to_the_server), waitForMessage());
        clickOk();

        activity.findViewById(R.id.mqtt_settings).performClick();
        assertEquals(MqttSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A settings result with unchanged preferences must not reconnect, so no dialog is left
        // showing.
        activity.onActivityResult(0, android.app.Activity.RESULT_OK, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // Changing the user name makes the next settings result reconnect as the new user and
        // subscribe again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("user_name", "carol").commit();
        activity.onActivityResult(0, android.app.Activity.RESULT_OK, null);
        assertEquals(app.getString(R.string.succeeded_to_reconnect_to_the_server), waitForMessage());
        assertEquals("carol", service.getUserName());
        assertTrue(service.isSubscribed());
    }

    @Test
    public void refusedConnectionRaisesTheNoConnectionNotification() throws Exception {
        // Points the service at a port where nothing listens, so every connect is refused.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_uri", "tcp://localhost:1").commit();
        startService();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(() -> shadowOf(notifications).getNotification(NotificationHelper.ID_NO_CONNECTION) != null);
        // The notification's content intent opens the connection status screen.
        Intent open = shadowOf(shadowOf(notifications).getNotification(NotificationHelper.ID_NO_CONNECTION).contentIntent).getSavedIntent();
        assertEquals(MqttFailedToConnectActivity.class.getName(), open.getComponent().getClassName());

        MainActivity main = MainActivityTest.startMain();
        // The service is already running, so the menu item now stops it.
        shadowOf(main).clickMenuItem(R.id.menu_service);
        assertEquals(MqttClientService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void parserTakesTheFirstMessageAndFillsAMissingHeader() {
        // The payload holds two messages; the first has a body but no header.
        String payload = "<messages><message><body>first</body></message>"
                + "<message><header><subject>second</subject></header><body>second</body></message></messages>";
        java.util.Map<String, Object> message = new MqttMessage("message_00000000.json", "users/all_users",
                payload.getBytes(), new java.util.Date(), Boolean.FALSE).parse(app);
        assertEquals("first", message.get("body"));
        // Missing header fields are filled with the unknown string.
        assertEquals(app.getString(R.string.unknown), message.get("subject"));
        assertEquals(app.getString(R.string.unknown), message.get("from"));
    }
}
