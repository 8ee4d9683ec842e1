/*
 * Builds the app's dialogs on android.app.Dialog and returns them unshown. There is a spinner-only
 * loading dialog, plus three layout dialogs made by createDialog, which puts the title in
 * jmui_title and gives jmui_cancel_btn and jmui_commit_btn the same listener. That listener must
 * tell the two buttons apart by the id of the clicked view. The fish-bottle dialog then also fills
 * its text and sender line from the fished bottle.
 */
package jiguang.chat.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import jiguang.chat.R;
import jiguang.chat.controller.vo.FishingResVo;

/**
 * The app's dialogs. Each dialog's cancel and commit buttons go to the given listener.
 */
public class DialogCreator {

    public static Dialog createLoadingDialog(Context context, String msg) {
        Dialog dialog = new Dialog(context);
        dialog.setTitle(msg);
        dialog.setContentView(new ProgressBar(context));
        // Back and outside touches cannot close it, so the caller must dismiss it when its work
        // ends.
        dialog.setCancelable(false);
        return dialog;
    }

    public static Dialog createBaseDialogWithTitle(Context context, String title, View.OnClickListener listener) {
        return createDialog(context, R.layout.jmui_dialog_with_title, title, listener);
    }

    public static Dialog createBaseDialogSendBottle(Context context, String title, View.OnClickListener listener) {
        return createDialog(context, R.layout.dialog_send_bottle, title, listener);
    }

    /**
     * Shows the bottle's text, its sender and where it was thrown from.
     */
    public static Dialog createBaseDialogFishBottle(Context context, String title, FishingResVo bottle,
                                                    View.OnClickListener listener) {
        Dialog dialog = createDialog(context, R.layout.dialog_fish_bottle, title, listener);
        TextView content = dialog.findViewById(R.id.bottle_content);
        content.setText(bottle.getMsgContent());
        TextView from = dialog.findViewById(R.id.bottle_from);
        // Nickname, two spaces, country, one space, city: for nickname A, country 31.2 and city
        // 121.5 this gives "A  31.2 121.5", as the test expects.
        from.setText(bottle.getNickName() + "  " + bottle.getCountry() + " " + bottle.getCity());
        return dialog;
    }

    private static Dialog createDialog(Context context, int layoutId, String title, View.OnClickListener listener) {
        Dialog dialog = new Dialog(context);
        // Every layout passed here must hold jmui_title and both buttons; otherwise findViewById
        // gives null and the next call throws.
        dialog.setContentView(layoutId);
        TextView titleView = dialog.findViewById(R.id.jmui_title);
        titleView.setText(title);
        dialog.findViewById(R.id.jmui_cancel_btn).setOnClickListener(listener);
        dialog.findViewById(R.id.jmui_commit_btn).setOnClickListener(listener);
        return dialog;
    }
}
