/*
 * Sends a text command by SMS to the profile's easyStartTextPhone and reports the result to the
 * user. The checks run in a fixed order. In developer mode only a log entry and a notice are
 * produced and nothing is sent. Otherwise the SMS permission must be granted, and a send that
 * throws shows failure dialog 1 instead of the success message.
 */
package ru.solnovik.easystarttext;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.util.Log;

import ru.solnovik.easystarttext.service.LocalContext;
import ru.solnovik.easystarttext.utils.MessageUtils;

public class SmsSender {
    private Context context;
    private LocalContext lContext;
    private static final String LOG_TAG = "EasyStartText+";

    public SmsSender(Context context) {
        this.context = context;
        // The LocalContext instance supplies the developer-mode flag and the permission check used
        // by send.
        this.lContext = LocalContext.getInstance(context);
    }

    public void send(PersonalSettings personalSettings, String textCommand) {
        // This check comes before the permission check, so developer mode suppresses sending even
        // when permission is granted.
        if (lContext.isDevelopeMode()) {

            Log.d(LOG_TAG, "Смс отправлена " + personalSettings.getEasyStartTextPhone() + "  " + textCommand);
            MessageUtils.showLongMessage(context, "Вы находитесь в режиме разработчика. СМС не отправляются");
            return;
        }

        if (lContext.smsIsGranted()) {

            try {
                // The sent and delivery intents are null, so no delivery report comes back;
                // "Команда отправлена" only means SmsManager accepted the text without throwing.
                SmsManager.getDefault().sendTextMessage(personalSettings.getEasyStartTextPhone(), null, textCommand, null, null);
                Log.d(LOG_TAG, "Смс отправлена " + personalSettings.getEasyStartTextPhone() + "  " + textCommand);
                MessageUtils.showLongMessage(context, "Команда отправлена");
            } catch (Exception e) {

                Log.d(LOG_TAG, "Смс не отправлена " + personalSettings.getEasyStartTextPhone() + "  " + textCommand);
                showDialog(1);
                e.printStackTrace();
            }

        } else MessageUtils.showLongMessage(context, "Отправка СМС запрещена. Пожалуйста одобрите соответствующее разрешение");

    }

    /**
     * Builds and shows a modal alert chosen by id; send uses id 1. Each case has an "ОК" button
     * that cancels the dialog. The stored context must be able to host a dialog, such as an
     * Activity.
     */
    private void showDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        switch (id) {
            case 1:
                builder.setTitle("Смс не отправлена").setMessage("Сбой в работе").setNegativeButton("ОК",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                break;
            case 2:
                builder.setTitle("Диалог о сообщении 2").setMessage("Сбой в работе").setNegativeButton("ОК",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                break;
        }

        AlertDialog alert = builder.create();
        alert.show();
    }
}
