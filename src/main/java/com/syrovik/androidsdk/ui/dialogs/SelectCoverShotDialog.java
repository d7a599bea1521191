/*
 * Shows four frames taken from a video file in a frameless dialog and saves the one the user taps
 * as a JPEG beside the video. getInstance puts the path in the arguments and the listener in a
 * field. onActivityCreated reads the path and starts a background thread that decodes frames at
 * the start, a quarter, half and the full duration, posting each to the UI thread as it arrives.
 * The images become clickable and the dialog cancellable only once the fourth frame is posted. A
 * tap reports the saved file's path to the listener, and cancelling reports null.
 */
package com.syrovik.androidsdk.ui.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.syrovik.androidsdk.R;
import com.syrovik.androidsdk.utils.ValidationHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SelectCoverShotDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = SelectCoverShotDialog.class.getSimpleName();
    private static final String ARG_PATH = "ARG_PATH";
    private ImageView mIvCover1;
    private ImageView mIvCover2;
    private ImageView mIvCover3;
    private ImageView mIvCover4;
    private ProgressBar mPv1;
    private ProgressBar mPv2;
    private ProgressBar mPv3;
    private ProgressBar mPv4;

    /**
     * Video path from the arguments; saveCover also builds the cover file name from it.
     */
    private String mPath;

    private OnCoverSelectedListener mListener;


    /**
     * The path goes into the arguments so it outlives recreation; the listener is only kept in a
     * field.
     */
    public static SelectCoverShotDialog getInstance(OnCoverSelectedListener listener, File video) {
        SelectCoverShotDialog dialog = new SelectCoverShotDialog();
        dialog.setOnCoverSelectedListener(listener);
        Bundle args = new Bundle();
        args.putString(ARG_PATH, video.getPath());
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, getTheme());
        // Stays non-cancellable until initCoverShots has posted every frame, so cancelling can't
        // race the loader.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_select_cover_shot, container, false);
        mIvCover1 = root.findViewById(R.id.iv_cover1);
        mIvCover2 = root.findViewById(R.id.iv_cover2);
        mIvCover3 = root.findViewById(R.id.iv_cover3);
        mIvCover4 = root.findViewById(R.id.iv_cover4);

        mPv1 = root.findViewById(R.id.pb_1);
        mPv2 = root.findViewById(R.id.pb_2);
        mPv3 = root.findViewById(R.id.pb_3);
        mPv4 = root.findViewById(R.id.pb_4);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The same dimension is used for both sides, giving a square window.
        getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.select_cover_shot_dialog_size), getResources().getDimensionPixelSize(R.dimen.select_cover_shot_dialog_size));
        Bundle args = getArguments();
        // Without arguments no path is read and no frames load, so no image becomes clickable and
        // the dialog stays non-cancellable.
        if (!ValidationHelper.isNullOrEmpty(args)) {
            mPath = args.getString(ARG_PATH);
            initCoverShots();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_cover1 || id == R.id.iv_cover2 || id == R.id.iv_cover3 || id == R.id.iv_cover4) {
            // A frame that failed to load leaves no bitmap to choose, so the tap is ignored.
            Drawable drawable = ((ImageView) v).getDrawable();
            Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
            if (bitmap == null) {
                return;
            }
            // Dismisses before notifying, so the listener gets the saved frame after the dialog
            // has begun closing. A dialog the system recreated has no listener.
            dismiss();
            if (mListener != null) {
                mListener.onCoverSelected(saveCover(bitmap));
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling reports a null path, so listeners must handle null as "no cover chosen".
        if (mListener != null) {
            mListener.onCoverSelected(null);
        }
    }

    public void setOnCoverSelectedListener(OnCoverSelectedListener listener) {
        mListener = listener;
    }

    private void initCoverShots() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Captured once; if the fragment is already detached, no frame is posted and the
                // dialog never becomes cancellable.
                final Activity activity = getActivity();

                // The first call must come first: it also fills mDuration, which the later times
                // are computed from.
                long coverShotTime1 = 0;
                final Bitmap bmp1 = getVideoFrameAtTime(mPath, coverShotTime1);
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIvCover1.setImageBitmap(bmp1);
                            mPv1.setVisibility(View.GONE);
                        }
                    });
                }

                // For a 10,000 ms video the four times are 0, 2,500, 5,000 and 10,000 ms; if the
                // duration couldn't be read, mDuration stays 0 and every frame is taken at 0.
                long coverShotTime2 = mDuration / 4;
                final Bitmap bmp2 = getVideoFrameAtTime(mPath, coverShotTime2);
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIvCover2.setImageBitmap(bmp2);
                            mPv2.setVisibility(View.GONE);
                        }
                    });
                }

                long coverShotTime3 = mDuration / 2;
                final Bitmap bmp3 = getVideoFrameAtTime(mPath, coverShotTime3);
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIvCover3.setImageBitmap(bmp3);
                            mPv3.setVisibility(View.GONE);
                        }
                    });
                }

                // The full duration asks for the last moment; OPTION_CLOSEST_SYNC lets the
                // retriever return the nearest sync frame instead.
                long coverShotTime4 = mDuration;
                final Bitmap bmp4 = getVideoFrameAtTime(mPath, coverShotTime4);
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mIvCover4.setImageBitmap(bmp4);
                            mPv4.setVisibility(View.GONE);

                            // All frames are loaded; allow selection and cancelling now
                            mIvCover3.setOnClickListener(SelectCoverShotDialog.this);
                            mIvCover1.setOnClickListener(SelectCoverShotDialog.this);
                            mIvCover2.setOnClickListener(SelectCoverShotDialog.this);
                            mIvCover4.setOnClickListener(SelectCoverShotDialog.this);
                            // Reached only after the fourth frame is posted, matching the
                            // setCancelable(false) in onCreate.
                            setCancelable(true);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Video length in milliseconds; 0 means not yet read, so each frame request tries again until
     * one succeeds. It is written on the loader thread.
     */
    private long mDuration;

    private Bitmap getVideoFrameAtTime(String path, long timeInMillis) {
        Log.d(TAG, "GetVideoFrameAtTime. Time: " + timeInMillis + ". Path: " + path);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        Bitmap bitmap = null;
        try {
            retriever.setDataSource(path);
            // A missing duration makes Long.parseLong throw; the catch below logs it and the frame
            // for this call is lost as well.
            if (mDuration == 0) {
                mDuration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            }
            // The retriever takes microseconds, so 2,500 ms becomes 2,500,000.
            bitmap = retriever.getFrameAtTime(timeInMillis * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        } finally {
            try {
                // Released in finally so the retriever is freed even when reading the source or
                // frame fails.
                retriever.release();
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
        // Null on any failure; the ImageView then shows no bitmap and onClick ignores taps on it.
        return bitmap;
    }


    /**
     * Saves the chosen frame as a JPEG beside the video; null where it can't be written.
     */
    @Nullable
    private String saveCover(Bitmap bitmap) {
        // For "/videos/clip.mp4" this writes "/videos/clip.mp4_cover.jpg", replacing any earlier
        // cover for the same video.
        File cover = new File(mPath + "_cover.jpg");
        try (FileOutputStream out = new FileOutputStream(cover)) {
            // Quality 90 on the 0 to 100 JPEG scale.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return cover.getPath();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    public interface OnCoverSelectedListener {
        /**
         * The path of the saved cover frame, or null when the user chose none.
         */
        public void onCoverSelected(@Nullable String path);
    }

}
