/*
 * Routes a click on a video play control: it records on the owner's video view whether a text view
 * triggered it, then runs the reward-template play handler when the template mode reports 902, or
 * otherwise the generic play handler.
 */
package com.mbridge.msdk.video.module;

import android.view.View;
import android.widget.TextView;

import com.mbridge.msdk.widget.a;

final class PlayClickListener extends a {
    final VideoPlayClickHandler owner;

    PlayClickListener(VideoPlayClickHandler owner) {
        this.owner = owner;
    }

    @Override
    protected final void onNoDoubleClick(final View v) {
        // Click source: 1 for a text view, 2 for any other view
        if (v instanceof TextView) {
            owner.videoView.b_3.setTriggerClickSource(1);
        } else {
            owner.videoView.b_3.setTriggerClickSource(2);
        }
        // A null template mode skips the 902 comparison and falls through to the generic handler.
        if (owner.videoView.b_3.getRewardTemplateMode() != null && owner.videoView.b_3.getRewardTemplateMode().f() == 902) {
            owner.videoView.handleRewardTemplatePlayClick();
        } else {
            owner.videoView.handlePlayClick("video_play_click");
        }
    }
}
