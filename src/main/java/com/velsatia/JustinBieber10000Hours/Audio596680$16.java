package com.velsatia.JustinBieber10000Hours;

/**
 * Callback for a metadata lookup on one item; forwards the result to the activity.
 */
final class Audio596680$16 implements HttpMetadataTask.Callback {
    final Audio596680 activity;
    final AudioItem item;

    Audio596680$16(Audio596680 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackLookupResult result) {
        Audio596680.access$3300(activity, item, result);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Codes -3 and -1 fall through to store the message. Every other code, -2 included, is
        // ignored.
        switch (code) {
            case -3:
            case -1:
                activity.lastMetadataMessage = message;
            case -2:
            default:
                return;
        }
    }
}
