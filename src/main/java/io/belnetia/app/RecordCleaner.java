/*
 * Single-call interface, implemented by MainProcessService, for dropping stored records.
 */
package io.belnetia.app;

/**
 * What the download service's process asks of the main process every 15 minutes.
 */
public interface RecordCleaner {

    void purgeOldRecords();
}
