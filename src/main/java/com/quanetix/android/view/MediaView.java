/*
 * Builds a media player panel that downloads a media file on a background thread and then plays it
 * as video or audio once a handler on the constructing thread is notified. The download thread
 * sets fileName, isVideo and errorMessage, and the handler reads them to show either the error
 * text or the matching player controls. After playback starts, a timing thread posts every 200 ms
 * so the seek bar and play/pause icon follow the player, while the seek bar and button drive the
 * player in turn. stop() clears the shared active flag, which ends the timing thread and turns a
 * still-pending post-download message into a no-op.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.utility.PalmHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaView {
	private RelativeLayout mediaPlayerRL;
	private boolean active = true; // Used to control the running thread
	/**
	 * Holds a bare name such as "ubAudio" plus the URL's extension until the download completes,
	 * then the file's absolute path that the player reads.
	 */
	private String fileName = null; // Used to cache the downloaded media for playing
	/**
	 * Non-null means the type was unsupported or the file could not be opened, and the handler
	 * then shows the error view instead of any player.
	 */
	private String errorMessage = null;
	/**
	 * Only one of vv and mp is ever assigned, depending on isVideo; stop() null-checks both, so it
	 * can be called before the download finishes.
	 */
	private VideoView vv = null;
	private MediaPlayer mp = null;
	/**
	 * Written on the download thread and read afterwards by the handlers and
	 * getPreferredDialogHeight; it stays false until a video URL is recognised.
	 */
	private boolean isVideo = false;
	
	/**
	 * Returns at once with only the loading overlay visible; the panel is filled in later when the
	 * download thread signals postThreadHandler.
	 */
	public MediaView(final Activity activity, final String mediaUrl) {
		mediaPlayerRL = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.media_player_rl, null);
		final RelativeLayout progRL = (RelativeLayout)mediaPlayerRL.findViewById(R.id.media_player_loading_rl);
		progRL.setVisibility(View.VISIBLE);
		
		/**
		 * Create the handler that will be called after the thread that does the actual file download has finished
		 */
		final Handler postThreadHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// If stop() ran during the download, nothing is built or started, so no playback
				// begins after the panel is dismissed.
				if (!active) {
					return false;
				}
				progRL.setVisibility(View.GONE);
				if (errorMessage != null) {
					TextView tv = (TextView)mediaPlayerRL.findViewById(R.id.media_player_error_tv);
					tv.setVisibility(View.VISIBLE);
				} else {
					RelativeLayout videoRL = (RelativeLayout)mediaPlayerRL.findViewById(R.id.media_player_video_rl);
					RelativeLayout audioRL = (RelativeLayout)mediaPlayerRL.findViewById(R.id.media_player_audio_rl);
					SeekBar sk;
					ImageButton ib;
					if (isVideo) {
						vv = (VideoView)mediaPlayerRL.findViewById(R.id.media_player_vv);
						videoRL.setVisibility(View.VISIBLE);
						audioRL.setVisibility(View.GONE);
						sk = (SeekBar)mediaPlayerRL.findViewById(R.id.media_video_player_sk);
						sk.setProgress(0);
						ib = (ImageButton)mediaPlayerRL.findViewById(R.id.media_video_play_pause_ib);
						// Tell VideoView where to look for the video and then start playing it
						vv.setVideoPath(fileName);
						vv.start();
					} else {
						mp = new MediaPlayer();
						videoRL.setVisibility(View.GONE);
						audioRL.setVisibility(View.VISIBLE);
						sk = (SeekBar)mediaPlayerRL.findViewById(R.id.media_audio_player_sk);
						sk.setProgress(0);
						ib = (ImageButton)mediaPlayerRL.findViewById(R.id.media_audio_play_pause_ib);
						
						// On any of these failures the method returns before the timing thread and
						// listeners are set up, so the audio controls get no handlers.
						try {
							mp.setDataSource(fileName);
							mp.prepare();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							return false;
						} catch (IllegalStateException e) {
							e.printStackTrace();
							return false;
						} catch (IOException e) {
							e.printStackTrace();
							return false;
						}
						
						mp.start();
					}
					
					
					/**
					 * Create handler for timing activities involved with media playing
					 */
					final Handler playHandler = new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							SeekBar sk;
							ImageButton ib;
							if (isVideo) {
								sk = (SeekBar)mediaPlayerRL.findViewById(R.id.media_video_player_sk);
								ib = (ImageButton)mediaPlayerRL.findViewById(R.id.media_video_play_pause_ib);
								
								// The seek bar's maximum is the duration in milliseconds, so
								// progress maps one-to-one to playback position; at 30000 of
								// 120000 ms the thumb sits a quarter of the way along.
								sk.setMax(vv.getDuration());
								sk.setProgress(vv.getCurrentPosition());
								ib.setImageResource(vv.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
							} else {
								sk = (SeekBar)mediaPlayerRL.findViewById(R.id.media_audio_player_sk);
								ib = (ImageButton)mediaPlayerRL.findViewById(R.id.media_audio_play_pause_ib);
								
								sk.setMax(mp.getDuration());
								sk.setProgress(mp.getCurrentPosition());
								ib.setImageResource(mp.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
							}
							return false;
						}
						
					});
					
					/**
					 * Spawn thread which will control seek bar position according to media position;
					 * this is basically a timing thread for media activity
					 */
					Thread playThread = new Thread(new Runnable() {
						@Override
						public void run() {
							// Posts about five updates per second; an interrupt is only logged and
							// the loop keeps running until active is cleared.
							while (active) {
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								// Re-checked after the sleep so that no update is posted once
								// stop() has run during the 200 ms wait.
								if (active) {
									playHandler.sendEmptyMessage(0);
								}			
							}
						}
						
					});
					playThread.start();

					/**
					 * Manage movements to seek bar
					 */
					sk.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar, int progress,
								boolean fromUser) {
							// Skips the setProgress calls made by playHandler on each tick;
							// without this filter, every tick would seek the player back to its
							// own position.
							if (fromUser) {
								SeekBar sk;
								if (isVideo) {
									sk = (SeekBar)mediaPlayerRL.findViewById(R.id.media_video_player_sk);
									vv.seekTo(progress);
								} else {
									sk = (SeekBar)mediaPlayerRL.findViewById(R.id.media_audio_player_sk);
									mp.seekTo(progress);
								}
								sk.setProgress(progress);
							}
						}
					});
					
					/**
					 * Handle play/pause button presses
					 */
					ib.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The icon is switched right away instead of waiting up to 200 ms for
							// the next tick to correct it.
							if (isVideo) {
								ImageButton ib = (ImageButton)mediaPlayerRL.findViewById(R.id.media_video_play_pause_ib);
								boolean isPlaying = vv.isPlaying();
								if (isPlaying) {
									vv.pause();
									ib.setImageResource(android.R.drawable.ic_media_play);
								} else {
									vv.start();
									ib.setImageResource(android.R.drawable.ic_media_pause);
								}
							} else {
								ImageButton ib = (ImageButton)mediaPlayerRL.findViewById(R.id.media_audio_play_pause_ib);
								boolean isPlaying = mp.isPlaying();
								if (isPlaying) {
									mp.pause();
									ib.setImageResource(android.R.drawable.ic_media_play);
								} else {
									mp.start();
									ib.setImageResource(android.R.drawable.ic_media_pause);
								}
							}
						}
					});
				}
				return false;
			}
		});
		
		/**
		 * Spawn a thread to handle the downloading of the file
		 */
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The handler is signalled whether or not the download succeeded, so it always
				// hides the spinner and shows either the error view or a player.
				downloadMediaFile(activity, mediaUrl);
				postThreadHandler.sendEmptyMessage(0);
			}
			
		});
		
		thread.start();
	}
	
	public RelativeLayout getMediaPlayerRL() {
		return mediaPlayerRL;
	}
	
	/**
	 * Video gets a full-height dialog, audio only as much as it needs
	 */
	public int getPreferredDialogHeight() {
		// Until the download thread has identified a video, isVideo is false and this returns
		// WRAP_CONTENT.
		return isVideo ? RelativeLayout.LayoutParams.MATCH_PARENT : RelativeLayout.LayoutParams.WRAP_CONTENT;
	}
	
	/**
	 * Stop the thread and pause the media player
	 */
	public void stop() {
		// Cleared first so the timing thread stops posting; video is only paused, while audio is
		// stopped.
		active = false;	
		if (vv != null) {
			if (vv.isPlaying()) {
				vv.pause();
			}
		}
		if (mp != null) {
			if (mp.isPlaying()) {
				mp.stop();
			}
		}
	}
	
	/**
	 * Uses a fixed cache name per media type, so each new download of the same type replaces the
	 * previous file; an unknown type only sets errorMessage and leaves isVideo false.
	 */
	private void downloadMediaFile(Activity activity, String downloadUrl) {
		if (RecordViewClient.isAudioFile(downloadUrl)) {
			fileName = "ubAudio" + RecordViewClient.getExtension(downloadUrl);
		} else if (RecordViewClient.isVideoFile(downloadUrl)) {
			fileName = "ubVideo" + RecordViewClient.getExtension(downloadUrl);
			isVideo = true;
		} else {
			errorMessage = "Incompatible file type: " + downloadUrl;
			return;
		}
		
		File file = new File(UBActivity.getDataDir(activity), fileName);
		try {
			// The old file is deleted and recreated so the download always starts from an empty
			// file.
			if (file.exists()) {
				file.delete();
			}
			file.createNewFile();
		} catch(IOException ex) {
			errorMessage = "Could not create file: " + file.toString() + ", " + ex.toString();
			return;
		}
		
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			errorMessage = "Could not create output stream to file: " + file.toString() + ", " + e.toString();
			return;
		}
		// The stream is closed here after the helper returns, and any failure while closing is
		// ignored.
		PalmHelper.downloadFile(fos, downloadUrl);
		try {
			fos.close();
		} catch (IOException e) {	
		}
		
		// Replaces the bare name with the full path that setVideoPath and setDataSource are given.
		fileName = file.getAbsolutePath();
	}
}
