/* STAND-IN for the app store's expansion-file downloader library: see DownloaderService.java. */
package com.google.android.vending.expansion.downloader;

/** The progress of a running download; nothing is ever downloaded here, so none is ever sent. */
public class DownloadProgressInfo {
}
