package com.velrizo.gshare.record;

/**
 * The recording state of GRecordEngine. GShareInterface.getRecordStatus answers the ordinal, and 0
 * (IDLE) before any recording.
 */
public enum RecordStatus {
    IDLE,
    RECORDING,
    STOPRECORDING
}
