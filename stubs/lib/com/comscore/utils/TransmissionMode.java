package com.comscore.utils;

/** Stand-in for comScore's transmission modes (comscore.jar 2.1311.10): the two the app sets. */
public enum TransmissionMode {
    DEFAULT,
    NEVER
}
