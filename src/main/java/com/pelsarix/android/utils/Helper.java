/*
 * Shows one-time hint dialogs. Each is guarded by a boolean preference that is saved as soon as
 * the dialog is shown, so the hint never reappears, whichever button the user taps or if the
 * dialog is dismissed.
 */
package com.pelsarix.android.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.pelsarix.android.Analytics;
import com.pelsarix.android.sheet.SheetManager;

public class Helper {

    public static void showAboutSheet(Context context) {
        Prefs prefs = Prefs.getInstance();
        // Shown only while SheetManager holds at least one sheet. With an empty list the flag
        // stays unset, so the hint can still appear on a later call.
        if (!prefs.getPref("help_sheet", false) && SheetManager.getInstance().getSheet().size() > 0) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setMessage("Ведомость переехал в раздел Компания");
            alertDialogBuilder.setPositiveButton("Хорошо", null);

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

            prefs.save("help_sheet", true);
        }
    }

    public static void showAboutReview(Context context, String chatId) {
        Prefs prefs = Prefs.getInstance();
        // Applies to a single hard-coded chat id; other chats never show this hint.
        if (chatId.equals("5b595a04bd061258982136ca") && !prefs.getPref("help_reviews", false)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setMessage("Если нажать на кнопку, которая наверху справа, то можно найти список результатов");
            // Both buttons close the dialog; they differ only in which analytics event they log.
            alertDialogBuilder.setPositiveButton("Хорошо", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Analytics.getInstance().eventHelpReviewGroupOk();
                }
            });
            alertDialogBuilder.setNegativeButton("Да, я знаю", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Analytics.getInstance().eventHelpReviewGroupIKnow();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();

            prefs.save("help_reviews", true);
        }
    }

}
