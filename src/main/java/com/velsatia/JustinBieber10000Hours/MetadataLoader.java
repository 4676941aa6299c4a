package com.velsatia.JustinBieber10000Hours;

/**
 * A running track-info lookup. Once cancelled, it reports nothing.
 */
interface MetadataLoader {
    /**
     * Matches AsyncTask.cancel, so the task fulfils it as it is.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
