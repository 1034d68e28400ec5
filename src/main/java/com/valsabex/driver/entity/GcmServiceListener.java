package com.valsabex.driver.entity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.valsabex.driver.BookingGCMNotifyActivity;
import com.valsabex.driver.R;

/**
 * Intent Service extending GCMListenerService  to receive downstream messages
 */
public class GcmServiceListener extends GcmListenerService {

    /**
     * Called when a message is received from GCM.
     *
     * {@inheritDoc}
     */
    @Override
    public void onMessageReceived(String s, Bundle bundle) {
        // The bundle carries the booking number and the event name.

        String bookingNumberRaw = bundle.getString("BookingNo");
        String strEvent = bundle.getString("Event");

        if (bookingNumberRaw != null && bookingNumberRaw.length() > 0) {
            String strTitle = getString(R.string.customer_create_new_booking);
            String strMessage = getString(R.string.driver_have_new_booking, bookingNumberRaw.trim());

            if (strEvent != null && strEvent.equalsIgnoreCase("ConfirmRentalBooking")) {
                strTitle = getString(R.string.system_ask_confirm_booking);
                strMessage = getString(R.string.ask_driver_confirm_booking, bookingNumberRaw.trim());
            }

            Bundle arguments = new Bundle();
            arguments.putString("message", strMessage);
            arguments.putString("BookNo", bookingNumberRaw.trim());
            arguments.putString("Event", strEvent);
            int bookingNumber = Integer.parseInt(bookingNumberRaw.trim());
            sendNotification(arguments, bookingNumber, strTitle);
        }
    }


    /**
     * Create and show a notification for the received GCM message.
     *
     * @param arguments data passed on to the opened activity, including the message text.
     * @param bookingNumber used as the notification id and the pending intent request code.
     * @param strTitle notification title.
     */
    private void sendNotification(Bundle arguments, int bookingNumber, String strTitle) {
        String message = arguments.getString("message");
        Intent intent = new Intent(this, BookingGCMNotifyActivity.class);

        intent.putExtra("GCM", arguments);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, bookingNumber, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(strTitle)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setTicker(message)
                .setOngoing(true)
                .setLights(0xFF00FF00, 2000, 2000)
                .setVibrate(new long[]{500, 500, 1000, 500, 1000, 400, 1000, 300, 1000, 200, 1000, 100, 1000, 100, 1000, 1000, 2000, 1000, 3000, 1000})
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(bookingNumber, notificationBuilder.build());

    }
}
