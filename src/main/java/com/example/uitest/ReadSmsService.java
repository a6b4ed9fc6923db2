/*
 * Reads queued messages aloud, one at a time, through MainActivity.textToSpeach inside a
 * foreground service. The static queueMessage adds a text and sender pair and starts the service
 * when nothing is in progress; onStartCommand then polls the next pair into current and reads it.
 * When speech ends, onSpeakDone either opens MainActivity for a reply, leaving current set until
 * finnishedResponse clears it and asks for the next message, or clears current and reads the next
 * one at once. readAgain repeats the current message. An empty queue stops the service.
 */
package com.example.uitest;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.pzlapps.bipit.R;

import java.util.LinkedList;

/**
 * Reads incoming messages aloud, one at a time. "WAAP" at the start of a text marks a WhatsApp
 * message. After a message is read, MainActivity is opened to dictate a reply when the answer
 * preferences allow it; finnishedResponse then moves on to the next queued message.
 */
public class ReadSmsService extends Service {

    /** The sender of the message being queued; written by the callers before queueMessage. */
    public static String lastPhoneNumber;

    /**
     * The COMMAND extra picks between reading the next queued message and repeating the current
     * one. A missing extra counts as READ_NEXT.
     */
    private static final String COMMAND = "command";
    private static final int READ_NEXT = 0;
    private static final int READ_AGAIN = 1;

    /**
     * Static so the static entry points can queue messages before the service exists. Every access
     * to it is synchronized on the list itself.
     */
    private static final LinkedList<String[]> queue = new LinkedList<>();
    /** The message being read or answered: its text and its sender. */
    private static String[] current;

    public static void queueMessage(String text, Context context) {
        if (text == null || text.equals("")) {
            return;
        }
        synchronized (queue) {
            // The sender is whatever lastPhoneNumber holds at this moment, paired with the text.
            queue.add(new String[]{text, lastPhoneNumber});
        }
        // While a message is being read or waits for a reply, a new one only joins the queue.
        // onSpeakDone or finnishedResponse picks it up later.
        if (current == null) {
            start(context, READ_NEXT);
        }
    }

    public static void readAgain(Context context) {
        if (current != null) {
            start(context, READ_AGAIN);
        }
    }

    public static void finnishedResponse(Context context) {
        // Cleared first, because onStartCommand moves to the next message only when current is
        // null.
        current = null;
        synchronized (queue) {
            if (queue.isEmpty()) {
                // No message is waiting, so the service is stopped instead of started.
                context.stopService(new Intent(context, ReadSmsService.class));
                return;
            }
        }
        start(context, READ_NEXT);
    }

    private static void start(Context context, int command) {
        context.startService(new Intent(context, ReadSmsService.class).putExtra(COMMAND, command));
    }

    private final OnGoogleTtsFinished onGoogleTtsFinished = new OnGoogleTtsFinished() {
        @Override
        public void onSpeakDone() {
            String[] message = current;
            // current can already be null by the time speech finishes, for example after
            // finnishedResponse. In that case nothing more happens.
            if (message == null) {
                return;
            }
            // Texts starting with "WAAP" follow the WhatsApp answer setting. Other texts get a
            // reply only when the answer setting is SMS or SMS_CALL.
            boolean whatsApp = message[0].startsWith("WAAP");
            SettingsUtil.AnswerPref answerPref = SettingsUtil.getAnswerPrefs(ReadSmsService.this);
            boolean reply = whatsApp ? SettingsUtil.getWhatsAppAnswerPrefs(ReadSmsService.this)
                    : answerPref == SettingsUtil.AnswerPref.SMS || answerPref == SettingsUtil.AnswerPref.SMS_CALL;
            if (reply) {
                Intent newIntent = new Intent();
                newIntent.setClassName("com.pzlapps.bipit", "com.example.uitest.MainActivity");
                Bundle bundle = new Bundle();
                bundle.putString("phone", message[1]);
                // The sender goes into both the "phone" and the "contact" extras.
                bundle.putString("contact", message[1]);
                newIntent.putExtra("isPhone", false);
                newIntent.putExtra("firstCall", true);
                newIntent.putExtras(bundle);
                // CLEAR_TOP and SINGLE_TOP hand the reply request to an existing MainActivity
                // instead of opening a new one on top of it.
                newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(newIntent);
            } else {
                // With no reply to wait for, current is cleared here so readNext can take the next
                // message at once.
                current = null;
                readNext();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "bipit_channel_id_low");
        builder.setContentTitle(getString(R.string.read_service_notif_title))
                .setContentText(getString(R.string.read_service_notif_text))
                .setSmallIcon(R.drawable.prefs_normal_mode);
        Notification notification = builder.build();
        // The service enters the foreground as soon as it is created, with notification id 198.
        startForeground(198, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // READ_AGAIN works only while a message is current. Any other start while a message is in
        // progress is ignored, so an extra start never skips the pending reply.
        if (intent != null && intent.getIntExtra(COMMAND, READ_NEXT) == READ_AGAIN && current != null) {
            read(current);
        } else if (current == null) {
            readNext();
        }
        return START_NOT_STICKY;
    }

    private void readNext() {
        synchronized (queue) {
            // poll returns null on an empty queue, and the service then stops itself.
            current = queue.poll();
        }
        if (current == null) {
            stopSelf();
            return;
        }
        read(current);
    }

    private void read(String[] message) {
        // MainActivity's reply flow reads the text, marker included.
        MainActivity.lastMessageText = message[0];
        MainActivity.textToSpeach(message[0], this, onGoogleTtsFinished, null, null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
