package com.google.android.vending.expansion.downloader;

/** SKELETON of the expansion downloader stand-in (to be completed by the start issue). */
public class DownloadProgressInfo {
}
