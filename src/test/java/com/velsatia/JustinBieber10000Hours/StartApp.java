package com.velsatia.JustinBieber10000Hours;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): runs the app under Robolectric, opens the screen named by
 * -Dscreen (Audio596658 when none is named), lets it load its playlist (and start playing, on
 * the screens that do), and prints what the screen shows. The host's part, media info for the player, is done by AppHost
 * and Screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws ClassNotFoundException {
        final String name = System.getProperty("screen", "Audio596658");
        final AppHost host = new AppHost();
        // A name outside this package throws ClassNotFoundException; a class that is not an
        // Activity throws ClassCastException from asSubclass.
        final Screen screen = new Screen(host, Class.forName(getClass().getPackage().getName() + "." + name)
                .asSubclass(Activity.class)).open();
        // This settles a fixed 150 times rather than waiting on a condition, so a screen still
        // loading after that is printed as it stands.
        for (int i = 0; i < 150; i++) {
            screen.settle();
        }
        final StringBuilder shown = new StringBuilder("\n== " + screen.activity.getTitle() + " ==\n");
        for (int i = 0; i < screen.rows().getChildCount(); i++) {
            final TextView description = (TextView) screen.rows().getChildAt(i).findViewById(R.id.audio_row_description);
            shown.append(screen.isCurrent(i) ? " > " : "   ").append(screen.row(i))
                    .append(description.getVisibility() == View.VISIBLE ? "  (" + description.getText() + ")" : "")
                    .append('\n');
        }
        // Only screens with a track_title view get the Now playing line.
        if (screen.activity.findViewById(R.id.track_title) != null) {
            shown.append("Now playing: ").append(screen.text(R.id.track_title)).append("  ")
                    .append(screen.text(R.id.time_current)).append(" / ").append(screen.text(R.id.time_total)).append('\n');
        }
        if (ShadowToast.shownToastCount() > 0) {
            shown.append("Last toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.println(shown);
        host.destroy();
    }
}
