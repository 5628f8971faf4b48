/*
 * Makes a stretch of text a link that opens a fixed URI in whatever app handles ACTION_VIEW. The
 * link is drawn underlined in the activity's accent colour.
 */
package app.progress;

import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import cv.nguoiquanli.notiksb.MainActivity;

public final class LinkSpan extends ClickableSpan {
    public final MainActivity activity;

    public LinkSpan(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.text.style.ClickableSpan
    public final void onClick(View view) {
        // Launched from the activity passed in, so the viewer opens as a new task on top of it.
        this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://github.com/example-user/")));
    }

    @Override // android.text.style.ClickableSpan, android.text.style.CharacterStyle
    public final void updateDrawState(TextPaint textPaint) {
        textPaint.setColor(this.activity.accentColor);
        textPaint.setUnderlineText(true);
    }
}
