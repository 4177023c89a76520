package uk.co.quarator.cbbcgocbbc;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The app's expansion-file download service (declared in the manifest): LoadingActivity starts it
 * and binds to it while the expansion files are missing. The downloader library does the work.
 */
public class CBBCExpansionDownloaderService extends DownloaderService {
}
