package uk.co.quarator.cbbcgocbbc.menu;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Messenger;
import android.widget.ImageView;
import android.widget.VideoView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.util.Timer;
import java.util.TimerTask;

import uk.co.quarator.cbbcgocbbc.CBBCActivity;
import uk.co.quarator.cbbcgocbbc.CBBCApplication;
import uk.co.quarator.cbbcgocbbc.CBBCExpansionDownloaderService;
import uk.co.quarator.cbbcgocbbc.R;

/**
* The Loading router class. This routes the user either to the first time
* intro FMV screen or to the main menu, depending on whether there is
* already an active profile.
*/
public class LoadingActivity extends CBBCActivity 
						implements CBBCApplication.FeedCompletedListener,
						IDownloaderClient {	
	/**
	 * Variables for use in the main code
	 */
	private boolean m_DoneIntroVideo;

	// Are we using the expansion file download mechanism?
	private IStub m_DownloaderClientStub;
	/**
	 * Set only once the downloader service connects; it stays null when no expansion download was
	 * needed.
	 */
	private IDownloaderService m_RemoteService;

	// Have we already started the intro video?
	private boolean m_StartedVideo;
	
	/**
	* Called when the activity is first created 
	* @param	savedInstanceState			The persisted saved instance state
	*/
	@Override public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  		
		 
		// are we requesting expansion file download?
		if ( !CBBCApplication.expansionFilesDelivered() ) {
			// Build an Intent to start this activity from the Notification
	        Intent notifierIntent = new Intent(this, this.getClass());
	        // NEW_TASK lets the notification start this activity from outside an activity context;
	        // CLEAR_TOP reuses an existing instance instead of stacking another one on top.
	        notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	                        Intent.FLAG_ACTIVITY_CLEAR_TOP);

	        // Request code 0 with FLAG_UPDATE_CURRENT means repeat launches reuse the same
	        // PendingIntent and only refresh its extras.
	        PendingIntent pendingIntent = PendingIntent.getActivity(this,
	                0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	        // try to start a download process
	        int startResult = DownloaderClientMarshaller.DOWNLOAD_REQUIRED;
			// If this call throws, startResult stays DOWNLOAD_REQUIRED, so the download UI is
			// shown rather than starting the app without its expansion files.
			try {
		        // Start the download service (if required)
		        startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this,
		                pendingIntent, CBBCExpansionDownloaderService.class);
			} catch( Exception e ) {
				// error trying to find package name
				e.printStackTrace();
			}			
			
			// If download is required, then we'll wait for a download UI
			if ( startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED ) {
				// set download stub
				m_DownloaderClientStub =
		            DownloaderClientMarshaller.CreateStub(this, CBBCExpansionDownloaderService.class);
				// startApp is not called on this path; it runs from onDownloadStateChanged once
				// the state reaches STATE_COMPLETED.
				setContentView(R.layout.activity_loading_download_ui);
				
				// early out (will be restarted later)
				return;
			}
		}
		
		// if we didn't bail out (which we would have done if a download was / is required)
		// ... then start the app
		startApp();
	}
	
	/**
	 * Runs either straight from onCreate or after the download completes. The intro video runnable
	 * looks up its view in activity_loading, so that layout must be in place before the runnable
	 * runs.
	 */
	private void startApp() {
		Runnable video_runnable = new Runnable()
        {
        	public void run()
        	{
        		playIntroVideo();
        	}
        };    

        // initialise the app; it runs the video runnable when ready
		CBBCApplication.getSharedApp().initialiseApp( video_runnable );
		
		// set the content view
		setContentView(R.layout.activity_loading);
		
		// register the page with analytics
		MenuNativeInterface.registerAnalyticsPage( "cbbc.central.intro.page" );
		
		// set the background to white
		getWindow().getDecorView().setBackgroundColor(Color.WHITE);  
	}
	
	/**
	* Plays the intro video. This is in a separate function, as it is called
	* from a "run" object handed to the app initialisation. We don't play it
	* if there is already an active profile.
	*/
	private void playIntroVideo() {
		// With an active profile the video is skipped and completion is handled at once.
		if ( !MenuNativeInterface.hasActiveProfile() ) {
			final float videoVolume = 1.0f;
			 
			// play intro video
			final VideoView videoView = (VideoView) findViewById(R.id.intro_video);
			// Puts the video surface above the window so the loading layout does not draw over it.
			videoView.setZOrderOnTop(true);
			String path = CBBCApplication.getExpansionAssetPath( "fmv/intro_1_firsttimeuser.mp4" );
			videoView.setVideoURI(Uri.parse("file://"+ path ));
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Volume can only be set on the MediaPlayer, which exists only once the video
					// is prepared.
					mp.setVolume(videoVolume, videoVolume);
				}
			});
			videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
		  	  public void onCompletion(MediaPlayer mp){
		  		onVideoComplete();
		  	  }
		  	});
			videoView.requestFocus(); 
			videoView.start();
			videoView.setVisibility(VideoView.VISIBLE);			
			
			// mark this as started so it is paused / resumed with the activity
			m_StartedVideo = true;
		} else 
			onVideoComplete();
	}
	
	/**
	* Resume video, if it was playing
	*/
	@Override public void onResume() { 
		// Only resume the video once playIntroVideo has actually started it.
		if ( m_StartedVideo ) {
			// resume video
			VideoView videoView = (VideoView) findViewById(R.id.intro_video);
			videoView.start();
		}
	
		// The stub exists only when a download was required. Connecting here and disconnecting in
		// onStop keeps progress callbacks tied to the visible activity.
		if ( m_DownloaderClientStub != null )
			m_DownloaderClientStub.connect(this);
		
		super.onResume();
		
        getCBBCApplication().registerForCrashes();		
        
		// start the loading spinner animation
		ImageView iv = ((ImageView)findViewById(R.id.loading_spinner) );
		// The spinner may not be in the current layout, so it is only started if it is found; the
		// cast below assumes its drawable is an AnimationDrawable.
		if ( iv != null ) {
			AnimationDrawable ad = (AnimationDrawable)iv.getDrawable();
			if ( ad != null )
				ad.start();
		}
	}
	
	/**
	* Pause video, if it's playing
	*/
	@Override public void onPause() { 
		if ( m_StartedVideo ) {
			// pause video
			VideoView videoView = (VideoView) findViewById(R.id.intro_video);
			videoView.pause();
		}		
		super.onPause();
	}
	
	@Override public void onStop() {
		if ( m_DownloaderClientStub != null)
			m_DownloaderClientStub.disconnect(this);
		
		super.onStop();
	}

	@Override public void onDestroy() {
		// A screen that is gone must not be sent on by a later feed completion
		getCBBCApplication().removeFeedCompleteListener(this);
		super.onDestroy();
	}
	
    @Override
    public void onFeedStarted() {
    }
    
    @Override
    public void onFeedCompleted() {
    	// Deregister first so that a later feed completion cannot navigate a second time.
    	getCBBCApplication().removeFeedCompleteListener(this);
    	MenuNativeInterface.registerAnalyticsEvent("skip", "intro");
    	goToMainMenu();
    }
    
    void onVideoComplete() {
    	// Guards against running twice, for example from both the completion listener and the
    	// active-profile path.
    	if ( !m_DoneIntroVideo ) {
    		m_DoneIntroVideo = true;
    		final VideoView videoView = (VideoView) findViewById(R.id.intro_video);
			if ( videoView != null )
				videoView.setVisibility(VideoView.GONE);  
			
    		// If initialisation is complete, go to the main menu after a short
			// delay on the UI thread; otherwise wait for the feed to complete
			if( getCBBCApplication().hasCompletedInitialisation() ){
				// ok, we can go to main menu
				final Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					// The Timer fires on its own thread, so navigation is posted back to the UI
					// thread after the 100 ms delay.
					public void run() {
						timer.cancel();
						runOnUiThread(new Runnable() {
							public void run() {
						    	MenuNativeInterface.registerAnalyticsEvent("skip", "intro");
								goToMainMenu();
							}
						});
					}
				}, 100);
				
			} else {			
				// Register this class to get callbacks for feed complete.
				getCBBCApplication().registerFeedCompleteListener(this);
			}
    	}
    }

	@Override
	public void onServiceConnected(Messenger m) {
        // The proxy sends to the service; handing over the stub's messenger lets the service
        // report state back to this client.
        m_RemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        m_RemoteService.onClientUpdated(m_DownloaderClientStub.getMessenger());
	}

	@Override
	public void onDownloadStateChanged(int newState) {
		// start the app once the download has completed
		switch( newState ) {
			// Every other state is ignored, and progress is not shown, because onDownloadProgress
			// is empty.
			case STATE_COMPLETED:
				startApp();
				break;
				
			default:
				break;
		}
	}

	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
	}

}
