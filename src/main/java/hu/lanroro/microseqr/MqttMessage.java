/*
 * Holds one received MQTT message and stores it as JSON in the app's private storage, with the
 * message name used as the file name. parse flattens it into a map that combines its own fields
 * with the XML fields extracted by MqttMessageParser. Absent header fields are filled with the
 * localized unknown text. save and load are the two halves of the Gson round trip.
 */
package hu.lanroro.microseqr;

import android.content.Context;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqttMessage {

    private static final Logger LOGGER = LoggerFactory.getLogger(MqttMessage.class);

    /**
     * Serves both as the "name" map entry and as the private file name in save and load. It must
     * therefore be a valid file name and unique per message.
     */
    private String name;

    private String topic;
    private String message_payload;
    private Date received;
    private Boolean read;

    /**
     * Blank placeholder: empty topic and payload, received at the epoch, unread.
     */
    public MqttMessage(String name) {
        this.name = name;

        topic = "";
        message_payload = "";
        received = new Date(0);
        read = Boolean.FALSE;
    }

    public MqttMessage(String name, String topic, byte[] message_payload, Date received, Boolean read) {
        this.name = name;

        this.topic = topic;
        // Bytes are decoded with the platform default charset, and parse encodes them back the
        // same way before parsing.
        this.message_payload = new String(message_payload);
        this.received = received;
        this.read = read;
    }

    public String getName() {
        return name;
    }

    public Date getReceived() {
        return received;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }

    public Map<String, Object> parse(Context context) {
        LOGGER.debug("parse");

        Map<String, Object> map = new HashMap<String, Object>();

        map.put("name", name);
        map.put("topic", topic);
        map.put("message_payload", message_payload);
        map.put("received", received);
        map.put("read", read);

        // The parser's keys are from, sent, subject, type and body, so none of the entries above
        // are overwritten.
        map.putAll(MqttMessageParser.parseMessage(message_payload.getBytes()));

        // A payload without a header element leaves these keys absent, so they read as unknown. A
        // header with an empty or missing child gives an empty string instead, which is kept.
        if (!map.containsKey("from")) {
            map.put("from", context.getString(R.string.unknown));
        }

        if (!map.containsKey("sent")) {
            map.put("sent", context.getString(R.string.unknown));
        }

        if (!map.containsKey("subject")) {
            map.put("subject", context.getString(R.string.unknown));
        }

        if (!map.containsKey("type")) {
            map.put("type", context.getString(R.string.unknown));
        }

        return map;
    }

    public boolean save(Context context) {
        LOGGER.debug("saving message: {}", name);

        FileOutputStream fos = null;

        boolean saved = false;

        try {
            fos = context.openFileOutput(name, Context.MODE_PRIVATE);
            // Gson writes the instance fields and skips the static logger.
            fos.write(new Gson().toJson(this, MqttMessage.class).getBytes());
            saved = true;
            LOGGER.debug("message saved: {}", name);
        } catch (Exception e) {
            LOGGER.error("failed to save message: " + name, e);
        } finally {
            IOUtils.closeQuietly(fos);
        }

        return saved;
    }

    /**
     * Returns null when the file is missing or can't be read as this JSON shape, so callers must
     * check.
     */
    public static MqttMessage load(Context context, String name) {
        LOGGER.debug("loading message: {}", name);

        FileInputStream fis = null;

        MqttMessage message = null;

        try {
            fis = context.openFileInput(name);
            message = new Gson().fromJson(new InputStreamReader(fis), MqttMessage.class);
            LOGGER.debug("message loaded: {}", name);
        } catch (Exception e) {
            LOGGER.error("failed to load message: " + name, e);
        } finally {
            IOUtils.closeQuietly(fis);
        }

        return message;
    }
}
