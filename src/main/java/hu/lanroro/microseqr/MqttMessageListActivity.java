/*
 * Lists the MQTT messages held by the bound MqttClientService and opens one on tap. Everything
 * that needs the service is set up in onServiceConnected. There the adapter is built over the
 * service's message list, and a local broadcast receiver refreshes it whenever the service reports
 * a list change. onServiceDisconnected tears both down. A tap marks the message read through the
 * service and shows it according to its type, and the delete button asks the service to clear the
 * list.
 */
package hu.lanroro.microseqr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttMessageListActivity extends Activity implements ServiceConnection,
        AdapterView.OnItemClickListener, View.OnClickListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(MqttMessageListActivity.class);

    private MqttClientService.MqttClientBinder binder = null;

    /**
     * Wraps the list object returned by getMessageList at connect time; each refresh re-reads that
     * same object.
     */
    private SimpleAdapter adapter = null;

    /**
     * Stays null until the service connects, because it is created and registered only then.
     */
    private BroadcastReceiver receiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mqtt_message_list);

        // With flags 0 this bind doesn't create the service, so the list stays empty unless the
        // service already exists.
        if (bindService(new Intent(this, MqttClientService.class), this, 0)) {
            LOGGER.debug("bindService succeeded");
        } else {
            LOGGER.debug("bindService failed");
        }

        ListView lv = (ListView) findViewById(R.id.messageList);

        if (lv != null) {
            lv.setOnItemClickListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(this);
        LOGGER.debug("unbindService");
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        LOGGER.debug("onServiceConnected");
        LOGGER.debug("componentName: {}", componentName.toString());

        binder = (MqttClientService.MqttClientBinder) iBinder;
        MqttClientService myService = binder.getService();

        if (myService != null) {
            // The subject, from and sent keys of each row map fill textView1, textView2 and
            // textView3 of the message_details layout.
            adapter = new SimpleAdapter(
                    this,
                    myService.getMessageList(),
                    R.layout.message_details,
                    new String[]{"subject", "from", "sent"},
                    new int[]{R.id.textView1, R.id.textView2, R.id.textView3}) {
                // Overridden only to style the subject. Anything other than Boolean.TRUE under
                // read, including a missing key, counts as unread and shows bold italic. Both
                // branches set the style, so a recycled row never keeps the previous row's look.
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    Map<String, Object> message = (Map<String, Object>) getItem(position);
                    View view = super.getView(position, convertView, parent);
                    TextView tv = (TextView) view.findViewById(R.id.textView1);
                    if (tv != null) {
                        if (!Boolean.TRUE.equals(message.get("read"))) {
                            tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD_ITALIC);
                        } else {
                            tv.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                        }
                    }
                    return view;
                }
            };

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LOGGER.debug("onReceive: {}", intent.toString());
                    // The adapter is rebuilt only on reconnect, so this notifies the one created
                    // above.
                    adapter.notifyDataSetChanged();
                }
            };

            LocalBroadcastManager.getInstance(this).registerReceiver(
                    receiver, new IntentFilter(MqttClientService.ACTION_MESSAGE_LIST_CHANGED));

            ListView lv = (ListView) findViewById(R.id.messageList);

            if (lv != null) {
                lv.setAdapter(adapter);
            }

            Button b = (Button) findViewById(R.id.buttonDeleteMessages);

            if (b != null) {
                b.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        LOGGER.debug("onServiceDisconnected");
        LOGGER.debug("componentName: {}", componentName.toString());

        ListView lv = (ListView) findViewById(R.id.messageList);

        if (lv != null) {
            lv.setAdapter(null);
        }

        // Reverses the registration made in onServiceConnected so no broadcast reaches the dropped
        // adapter.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        adapter = null;
        binder = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (binder != null) {
            MqttClientService myService = binder.getService();

            if (myService != null) {
                Map<String, Object> message = (Map<String, Object>) parent.getItemAtPosition(position);

                // Only unread items go to the service, and the subject is restyled at once instead
                // of waiting for a list-change broadcast.
                if (!Boolean.TRUE.equals(message.get("read"))) {
                    myService.setRead((String) message.get("name"), Boolean.TRUE);
                    TextView tv = (TextView) view.findViewById(R.id.textView1);
                    if (tv != null) {
                        tv.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                    }
                }

                String type = (String) message.get("type");

                // Payload types without a known handler, including the unknown placeholder, and url
                // messages without a body fall back to showing the raw topic and payload.
                if ("text".equals(type)) {
                    // A text message shows only its body; if the body is missing, null is passed
                    // on.
                    AlertDialogHelper.show(
                            this,
                            (String) message.get("body"));
                } else if ("url".equals(type) && message.get("body") != null) {
                    // The body is handed to ACTION_VIEW unchanged.
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse((String) message.get("body"))));
                } else {
                    AlertDialogHelper.show(
                            this,
                            message.get("topic") + ": " +
                                    message.get("message_payload"));
                }
            }
        }
    }

    /**
     * Only the delete button is wired to this listener, so any click clears the whole message list
     * without confirmation.
     */
    @Override
    public void onClick(View view) {
        if (binder != null) {
            MqttClientService myService = binder.getService();

            if (myService != null) {
                myService.deleteMessageList();
            }
        }
    }
}
