/*
 * Abstract base for a camera view that keeps the shared camera state and leaves device control to
 * subclasses: zoom, flash, facing, chosen sizes, recording flags and queued picture paths.
 * selectAspectRatioAndResolution picks one ratio from previewSizes and uses it to choose the video
 * and preview sizes, then picks a separate ratio for the picture size. The live streamer is built
 * in the constructor, and its events are forwarded to the Callback. The streamer is configured
 * from actualVideoSize, so video size selection must run before prepareLiveVideo. Pictures use a
 * FIFO of target paths: each takePicture adds a path, and each onPictureTaken removes the oldest
 * one.
 */
package com.syrovik.androidsdk.widgets.cameraview;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.MediaRecorder;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pedro.encoder.video.FormatVideoEncoder;
import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.Syrovik;
import com.syrovik.androidsdk.callbacks.ILiveStreamingCallback;
import com.syrovik.androidsdk.livestreaming.ILiveStreamer;
import com.syrovik.androidsdk.livestreaming.LiveStreamer;
import com.syrovik.androidsdk.log.ZLog;
import com.syrovik.androidsdk.qr.IQrScanner;
import com.syrovik.androidsdk.qr.QrScanner;
import com.syrovik.androidsdk.qr.QrScannerCallback;
import com.syrovik.androidsdk.recorder.RecorderConfig;
import com.syrovik.androidsdk.recorder.ZRecorder;
import com.syrovik.androidsdk.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.SortedSet;

/**
 * provides methods required by {@link CameraView} subclasses.
 */
abstract class CameraViewImpl {
	public static final int FPS = 30;
	public static final int IMAGE_FORMAT = ImageFormat.NV21;
	/**
	 * Supported sizes grouped by aspect ratio. chooseAspectRatio and the choose*Size methods read
	 * from these maps.
	 */
	protected final SizeMap previewSizes = new SizeMap();
	protected final SizeMap pictureSizes = new SizeMap();
	protected final SizeMap videoSizes = new SizeMap();
	@Deprecated
	protected final Callback callback;
	protected final PreviewImpl preview;
	protected String cameraId;
	protected int quality;
	protected boolean autoFocus;
	protected int facing;
	/**
	 * Pixels of pinch span per one unit of zoom; 0 means not yet computed, and applySpanToZoom
	 * fills it on first use.
	 */
	protected float scaleFactor;
	/**
	 * When null, the video size is picked from quality; otherwise the supported size nearest to it
	 * is used.
	 */
	protected Size desiredResolution;
	protected int audioBitrate = RecorderConfig.DEFAULT_AUDIO_BITRATE;
	protected int audioSampleRate = RecorderConfig.DEFAULT_AUDIO_SAMPLE_RATE;
	/**
	 * A value of 0 or below means the bitrate is derived from actualVideoSize in getVideoBitrate.
	 */
	protected int videoBitrate;
	protected int flash;
	protected boolean blurMode;
	/**
	 * Target paths for pending pictures; each onPictureTaken call consumes the head in insertion
	 * order.
	 */
	protected Queue<String> picturePathsQueue;
	protected float zoom;
	protected Syrovik syrovik;
	@Nullable
	protected MediaRecorder.OnErrorListener mrOnErrorListener;
	protected MediaRecorder.OnInfoListener mrOnInfoListener;
	protected ZRecorder mediaRecorder;
	protected String recordingPath;
	protected boolean isRecording;
	protected boolean isRecordingPaused;
	protected boolean isRecordingResumed;
	protected ILiveStreamer liveStreamer;
	protected Size actualPreviewSize;
	protected Size actualPictureSize;
	protected Size actualVideoSize;
	protected IQrScanner scanner;
	private float minimumZoom;
	private boolean isQrScannerEnabled;
	private boolean imageModeOnly;
	private Rect qrFramingRect;

	CameraViewImpl(@NonNull Callback callback, @NonNull PreviewImpl preview) {
		ZLog.d("constructor CameraViewImpl");

		this.callback = callback;
		this.preview = preview;
		// This line must come after preview is assigned, because getView() reads preview.
		this.syrovik = Syrovik.getInstance(getView().getContext());
		this.picturePathsQueue = new LinkedList<>();
		// Calls the abstract getVideoEncoderFormat from the constructor, so a subclass
		// implementation runs before that subclass's own fields are initialized and must not
		// depend on them.
		this.liveStreamer = new LiveStreamer(getVideoEncoderFormat(), new ILiveStreamingCallback() {
			@Override
			public void error(@NonNull Throwable error) {
				// Streaming errors are reported through the recording error callback; there is no
				// separate streaming error event.
				callback.onRecodingError(error);
			}

			@Override
			public void streamingStarted() {
				callback.onStreamingStarted();
			}

			@Override
			public void streamingStopped() {
				callback.onStreamingStopped();
			}

			@Override
			public void streamingPaused() {
				callback.onStreamingPaused();
			}

			@Override
			public void streamingResumed() {
				callback.onStreamingResumed();
			}
		});
	}

	abstract FormatVideoEncoder getVideoEncoderFormat();

	public void startStream(@NonNull String accountToken, @NonNull String videoToken, @NonNull String streamToken) {
		ZLog.d("startStream. at:%s vt:%s st:%s", accountToken, videoToken, streamToken);
		// The three tokens are inserted as given into a fixed path template, in account, video,
		// stream order.
		String url = "rtmp://stream.example/record/_definst_/applications/" + accountToken + "/videos/" + videoToken + "/streams/" + streamToken + "/video.mp4";
		liveStreamer.startStream(url);
	}

	public boolean prepareLiveVideo() {
		// Needs actualVideoSize to be set, for example by selectAspectRatioAndResolution; the
		// stream uses its width and height, a fixed 30 fps and the bitrate from getVideoBitrate.
		LiveStreamer.Config config = new LiveStreamer.Config(actualVideoSize.getWidth(), actualVideoSize.getHeight(),
			FPS, getVideoBitrate(), getOrientation(), false,
			audioBitrate, audioSampleRate, false, false);
		liveStreamer.configure(config);
		// Returns the streamer's prepare result, so a false value means the stream cannot be
		// started.
		return liveStreamer.prepare();
	}

	protected abstract int getOrientation();

	public void setQrFramingRect(Rect qrFramingRect) {
		this.qrFramingRect = qrFramingRect;
	}

	@Nullable
	protected Rect getQrFramingRect() {
		return qrFramingRect;
	}

	public void stopStream() {
		liveStreamer.stopStream();
	}

	public void pauseStream() {
		liveStreamer.pauseStream();
	}

	public void resumeStream() {
		liveStreamer.resumeStream();
	}

	public boolean isStreaming() {
		return liveStreamer.isStreaming();
	}

	public boolean isQrScannerEnabled() {
		return isQrScannerEnabled;
	}

	public boolean isImageModeOnly() {
		return imageModeOnly;
	}

	public void setImageModeOnly(boolean imageModeOnly) {
		this.imageModeOnly = imageModeOnly;
	}

	protected int getVideoBitrate() {
		// An explicit positive bitrate wins; otherwise SyrovikCameraUtils derives one from the
		// current video size.
		return videoBitrate > 0 ? videoBitrate : SyrovikCameraUtils.getBitrate(actualVideoSize);
	}

	void setVideoBitrate(int videoBitrate) {
		this.videoBitrate = videoBitrate;
	}

	void setAudioBitrate(int audioBitrate) {
		this.audioBitrate = audioBitrate;
	}

	void setAudioSampleRate(int audioSampleRate) {
		this.audioSampleRate = audioSampleRate;
	}

	View getView() {
		return preview.getView();
	}

	protected Context getContext() {
		return getView().getContext();
	}

	void applySpanToZoom(float spanChange) {
		if (scaleFactor == 0) {
			// Computed once as the max-span dimension in pixels divided by the max zoom; for
			// example, 600 px and max zoom 4 give 150, so a 300 px span change adds 2 to the zoom.
			scaleFactor = getView().getContext().getResources().getDimensionPixelSize(R.dimen.zoom_maxSpan) / getMaxZoom();
		}
		float delta = spanChange / scaleFactor;
		setZoom(zoom + delta);
	}

	void applyZoom(float zoom) {
		// Requires cameraId to identify a camera known to syrovik; the zoom goes to that camera's
		// characteristics.
		syrovik.getCamera(cameraId).getCharacteristics().setCurrentZoom(zoom);
	}

	abstract float getMaxZoom();

	float getZoom() {
		return zoom;
	}

	/**
	 * set zoom of camera, limited to the maximum zoom
	 *
	 * @param value float value
	 */
	public void setZoom(float value) {
		// Clamps the value: with max zoom 4, an input of 5 becomes 4, and an input of 0.5 becomes
		// minimumZoom rather than 1.
		if (value > getMaxZoom()) {
			value = getMaxZoom();
		} else if (value < 1) {
			value = minimumZoom;
		}
		zoom = value;
		applyZoom(zoom);
	}

	public void setQrScannerEnabled(boolean useQrScanner) {
		isQrScannerEnabled = useQrScanner;
		// The scanner is created only on the first enable; disabling clears the flag but keeps the
		// instance for later reuse.
		if (isQrScannerEnabled && scanner == null) {
			scanner = new QrScanner();
			scanner.setCallback(new QrScannerCallback() {
				@Override
				public void onDecoded(@NonNull String result) {
					super.onDecoded(result);
					ZLog.d("onDecoded: %s", result);
					// Decoded QR text goes to the view callback after the base QrScannerCallback
					// handling.
					callback.onDecoded(result);
				}
			});
		}
	}

	float getMinimumZoom() {
		return minimumZoom;
	}

	protected void setMinimumZoom(float minimumZoom) {
		this.minimumZoom = minimumZoom;
		// Resets the stored zoom to the new minimum without calling applyZoom, so the camera
		// changes only on the next setZoom.
		this.zoom = this.minimumZoom;
	}

	/**
	 * gets onErrorListener from mediaRecorder
	 *
	 * @return MediaRecorder.OnErrorListener
	 */
	public MediaRecorder.OnErrorListener getMROnErrorListener() {
		return mrOnErrorListener;
	}

	/**
	 * sets onErrorListener to mediaRecorder
	 *
	 * @param onErrorListener listener object that implement
	 *                        MediaRecorder.OnErrorListener
	 */
	public void setMROnErrorListener(MediaRecorder.OnErrorListener onErrorListener) {
		mrOnErrorListener = onErrorListener;
	}

	/**
	 * gets MediaRecorderOnInfoListener from mediaRecorder
	 *
	 * @return MediaRecorder.OnInfoListener
	 */
	public MediaRecorder.OnInfoListener getMROnInfoListener() {
		return mrOnInfoListener;
	}

	/**
	 * sets MediaRecorderOnInfoListener to mediaRecorder
	 *
	 * @param onInfoListener listener object that implement
	 *                       MediaRecorder.OnInfoListener
	 */
	public void setMROnInfoListener(MediaRecorder.OnInfoListener onInfoListener) {
		mrOnInfoListener = onInfoListener;
	}

	/**
	 * gets number of available cameras
	 *
	 * @return number of cameras
	 */
	public abstract int getNumberOfCameras();

	/**
	 * Chooses aspect ratios and sizes for video, preview and pictures
	 */
	protected void selectAspectRatioAndResolution() {
		AspectRatio ratio = chooseAspectRatio(previewSizes);
		// Video size is chosen before preview size from the same ratio, so the preview matches the
		// video's aspect.
		chooseVideoSize(ratio);
		choosePreviewSize(ratio);

		// Pictures get their own ratio, because the picture size list can offer different ratios
		// than preview.
		ratio = chooseAspectRatio(pictureSizes);
		choosePictureSize(ratio);
	}

	/**
	 * No-op in the base; subclasses override this to set actualPreviewSize.
	 */
	protected void choosePreviewSize(@NonNull AspectRatio ratio) {
	}

	protected void chooseVideoSize(@NonNull AspectRatio ratio) {
		SortedSet<Size> sizes = videoSizes.sizes(ratio);
		if (desiredResolution != null) {
			// An explicit resolution takes priority over quality when picking from the sizes of
			// the chosen ratio.
			actualVideoSize = SyrovikCameraUtils.findNearestResolution(sizes, desiredResolution);
		} else {
			actualVideoSize = SyrovikCameraUtils.chooseVideoSize(sizes, quality);
		}
	}

	protected void choosePictureSize(@NonNull AspectRatio ratio) {
		// Sizes sort by area, so last() yields the largest picture size for the ratio.
		actualPictureSize = pictureSizes.sizes(ratio).last();
	}

	/**
	 * Start camera preview
	 */
	abstract boolean start();

	/**
	 * Stop camera preview
	 */
	abstract void stop();

	/**
	 * Begins recording
	 *
	 * @param recordingPath used as internal recorder indicator
	 * @param maxDuration   in milliseconds
	 */
	void startRecording(@NonNull String recordingPath, int maxDuration) {
		// The base only stores the path; subclasses build on this and start the recorder.
		this.recordingPath = recordingPath;
	}

	abstract void stopRecording();

	/**
	 * pauses recording on android versions 24 and above
	 */
	void pauseRecording() {
		if (mediaRecorder != null) {
			// MediaRecorder.pause and resume exist only from API 24 (N), so on older devices these
			// calls do nothing.
			if (isRecording() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				mediaRecorder.pause();
			}
		}
	}

	/**
	 * Resumes recording when paused on android versions 24 and above
	 */
	void resumeRecording() {
		if (mediaRecorder != null) {
			if (!isRecording() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				mediaRecorder.resume();
			}
		}
	}

	/**
	 * Begins recording with a live stream functionality
	 *
	 * @param recordingPath used as internal recorder indicator
	 * @param maxDuration   in milliseconds
	 */
	void startLiveRecording(@NonNull String recordingPath, int maxDuration) {
		this.recordingPath = recordingPath;
		// Recording here goes through the live streamer to the same path, not through
		// mediaRecorder.
		liveStreamer.startRecording(recordingPath);
	}

	void stopLiveRecording() {
		liveStreamer.stopRecording();
	}

	void resumeLiveRecording() {
		liveStreamer.resumeRecording();

		// After the streamer resumes, mediaRecorder is also resumed when it exists, under the same
		// API 24 gate as resumeRecording.
		if (mediaRecorder != null) {
			if (!isRecording() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				mediaRecorder.resume();
			}
		}
	}

	void pauseLiveRecording() {
		liveStreamer.pauseRecording();
		if (mediaRecorder != null) {
			if (isRecording() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				mediaRecorder.pause();
			}
		}
	}

	abstract ZRecorder prepareMediaRecorder(@NonNull String outputFilePath, int maxDuration) throws IOException;

	protected void releaseMediaRecorder() {
		if (mediaRecorder != null) {
			// Only a started recorder is stopped; MediaRecorder.stop throws IllegalStateException
			// when recording never began.
			if (isRecording()) {
				mediaRecorder.stop();
				isRecording = false;
			}
			mediaRecorder.reset();
			mediaRecorder.release();
			// Cleared so repeated releases and later null checks become no-ops.
			mediaRecorder = null;
		}
	}

	/**
	 * Indicates whether camera is opened or not
	 *
	 * @return boolean indication
	 */
	abstract boolean isCameraOpened();

	boolean getBlurMode() {
		return this.blurMode;
	}

	void setBlurMode(boolean blurMode) {
		ZLog.d("setBlurMode:%s", blurMode);
		// Same-value calls return early; this only stores the flag, and applying it is left to
		// subclasses.
		if (this.blurMode == blurMode) {
			return;
		}

		this.blurMode = blurMode;
	}

	abstract int getFacing();

	void setFacing(int facing) {
		ZLog.d("setFacing:%s", facing);
		// Same-value calls return early; only the field changes here, and reopening the camera is
		// left to subclasses.
		if (this.facing == facing) {
			return;
		}

		this.facing = facing;
	}

	/**
	 * Changes camera facing
	 *
	 * @param facing       int Camera.FacingID
	 * @param isBlurModeOn bool
	 */
	public void changeFacing(int facing, boolean isBlurModeOn) {
		// The base only logs; subclasses perform the actual camera switch.
		ZLog.d("changeFacing:%s", facing);
	}

	/**
	 * Tells if auto focus enabled or not
	 *
	 * @return boolean
	 */
	abstract boolean getAutoFocus();

	/**
	 * Enables or disables auto focus
	 *
	 * @param autoFocus value to enable or disable
	 */
	abstract void setAutoFocus(boolean autoFocus);

	/**
	 * Gets current flash state
	 *
	 * @return Flash state
	 */
	@BaseCameraView.Flash abstract int getFlash();

	/**
	 * Changes flash state to defined
	 *
	 * @param flash value
	 */
	abstract void setFlash(@BaseCameraView.Flash int flash);

	/**
	 * Takes a picture
	 */
	void takePicture() {
		// Builds a new file in the recorder cache root, named by FileUtils.getImageFileName().
		File file = new File(syrovik.getRecorderConfig().getCacheConfig().getCacheRoot(), FileUtils.getImageFileName());
		String out = file.getAbsolutePath();
		takePicture(out);
	}

	/**
	 * Takes picture and calls callback on special location
	 * Single call should call one queue
	 *
	 * @param file String
	 */
	void takePicture(@NonNull String file) {
		// Only queues the target; a subclass triggers the capture and later calls onPictureTaken,
		// which pairs the bytes with this path.
		picturePathsQueue.add(file);
	}

	/**
	 * Delivers the captured picture data and saves it to the next queued path, if any
	 *
	 * @param data picture bytes
	 */
	void onPictureTaken(byte[] data) {
		// Raw bytes are always delivered first, whether or not a path is queued.
		callback.onPictureTaken(data);

		// poll returns null when no path is queued; TextUtils.isEmpty then skips saving, and only
		// the bytes callback fires.
		String file = picturePathsQueue.poll();
		if (!TextUtils.isEmpty(file) && FileUtils.saveImage(data, file)) {
			callback.onPictureTaken(file);
		}
	}

	abstract void setDisplayOrientation(int displayOrientation);

	protected AspectRatio chooseAspectRatio(@NonNull SizeMap sizeMap) {
		// Order of choice: the exact desired ratio, then the first approximately equal ratio in
		// map iteration order, then the default ratio, the fallback ratio, and finally any ratio.
		if (desiredResolution != null) {
			if (desiredResolution.getAspectRatio() != null) {
				if (sizeMap.ratios().contains(desiredResolution.getAspectRatio())) {
					return desiredResolution.getAspectRatio();
				}
				for (AspectRatio ratio : sizeMap.ratios()) {
					if (ratio.approxEquals(desiredResolution.getAspectRatio())) {
						return ratio;
					}
				}
			}
		}

		if (sizeMap.ratios().contains(SyrovikCameraUtils.DEFAULT_ASPECT_RATIO)) {
			return SyrovikCameraUtils.DEFAULT_ASPECT_RATIO;
		} else if (sizeMap.ratios().contains(SyrovikCameraUtils.FALLBACK_ASPECT_RATIO)) {
			return SyrovikCameraUtils.FALLBACK_ASPECT_RATIO;
		} else {
			// Needs a non-empty sizeMap; on an empty map, next() throws NoSuchElementException.
			return sizeMap.ratios().iterator().next();
		}
	}

	void setResolution(@Nullable Size size) {
		desiredResolution = size;
	}

	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	abstract Set<AspectRatio> getSupportedAspectRatios();

	/**
	 * @return {@link AspectRatio} of the current preview size, or
	 * 16:9 if no preview size is chosen yet.
	 */
	protected AspectRatio getAspectRatio() {
		// Before a preview size is chosen this returns 16:9, so callers get a ratio even before
		// the camera opens.
		if (actualPreviewSize != null) {
			return actualPreviewSize.getAspectRatio();
		}
		return AspectRatio.RATIO_16_9;
	}

	boolean isRecording() {
		return isRecording;
	}

	boolean isRecordingPaused() {
		return isRecordingPaused;
	}

	boolean isRecordingResumed() {
		return isRecordingResumed;
	}

	@Nullable
	abstract MediaRecorder getRecorder();

	/**
	 * Events that this class and its subclasses push to the hosting view for camera, picture,
	 * stream, recording and QR results.
	 */
	@Deprecated
	interface Callback {

		void onCameraOpened();

		void onCameraClosed();

		void onPictureTaken(byte[] data);

		void onPictureTaken(@NonNull String image);

		void onStreamingStarted();

		void onStreamingStopped();

		void onStreamingPaused();

		void onStreamingResumed();

		void onRecodingStarted();

		void onRecodingPaused();

		void onRecodingResumed();

		void onRecodingStopped(@NonNull String video);

		void onRecodingError(Throwable error);

		void onDecoded(@NonNull String result);
	}

}
