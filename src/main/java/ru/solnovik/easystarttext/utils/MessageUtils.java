/*
 * Shows the message as a long Android toast in the given context.
 */
package ru.solnovik.easystarttext.utils;

import android.content.Context;
import android.widget.Toast;

public class MessageUtils {
    public static void showLongMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
