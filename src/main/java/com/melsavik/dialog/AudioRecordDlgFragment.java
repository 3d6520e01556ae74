/*
 * Records one microphone clip into a fixed file in app storage, lets the user play it back, and
 * hands its file URI to the target fragment on save. The record and play image buttons each flip a
 * boolean that decides whether their next click starts or stops, and the start and stop helpers
 * create and release the single MediaRecorder or MediaPlayer. While recording or playing, a
 * java.util.Timer ticks every second and posts to a Handler, which writes the elapsed mm:ss into
 * the time label. The save label stays disabled until a recording has been stopped. That same
 * enabled state makes cancel ask for confirmation.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AudioRecordDlgFragment extends CustomDialogFragment {
    private static final String LOG_TAG = "AudioRecord";
    /**
     * Static, so every instance shares it. onCreateView rebuilds it each time, and because the
     * name is fixed, each new recording overwrites the last one.
     */
    private static String mFileName = null;
    private ImageView mRecordButton = null;
    private MediaRecorder mRecorder = null;
    private ImageView mPlayButton = null;
    private MediaPlayer mPlayer = null;
    /**
     * True when the next play click starts playback. The click handler flips it unless a start
     * attempt left no player.
     */
    boolean mStartPlaying = true;
    /**
     * True when the next record click starts recording. The click handler flips it unless a start
     * attempt left no recorder.
     */
    boolean mStartRecording = true;
    private Date startDate;
    private Timer timer;
    private TimerTask timerTask;

    /**
     * Created with no Looper, so it posts to the thread that constructed the fragment. Timer ticks
     * go through it because the Timer runs its task on its own background thread.
     */
    final android.os.Handler handler = new android.os.Handler();
    private Context context;
    private View rootView;
    private TypefaceTextView txtSave, txtTime;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Application context, used for the files directory and for the tablet check in
        // onConfigurationChanged.
        context = getActivity().getApplicationContext();
        rootView = inflater.inflate(R.layout.dlgfragment_audiorecord, container, false);
        // The path is the files directory, a slash, the file_newAudio string and the .m4a
        // extension, which matches the MPEG-4 container set in startRecording.
        mFileName = context.getFilesDir().getPath();
        mFileName += "/" + getString(R.string.file_newAudio) + ".m4a";

        // Add dialog buttons listeners

        // Add the cancel button listener
        final TypefaceTextView txtCancel = (TypefaceTextView) rootView.findViewById(R.id.txt_cancel);

        txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // Save is enabled only by stopRecording, so an enabled save means an unsaved
                // recording exists and closing asks for confirmation first. Any answer other than
                // positive leaves the dialog open.
                if (txtSave.isEnabled()) {
                    // Listen to the press of the alert buttons
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                // Dismiss the dialog
                                AudioRecordDlgFragment.this.dismiss();
                            }
                        }
                    };

                    // Show the confirmation dialog
                    CustomAlertDialog alertDialog = new CustomAlertDialog(AudioRecordDlgFragment.this,
                          listener);
                    alertDialog.showConfirmDialog(getString(R.string.alert),
                          getString(R.string.closeWithoutSave_message));
                } else {
                    // Dismiss the dialog
                    AudioRecordDlgFragment.this.dismiss();
                }
            }
        });

        // Add the save button listener
        txtSave = (TypefaceTextView) rootView.findViewById(R.id.txt_save);
        // Save starts disabled and dimmed to 0.4 alpha, so nothing can be returned before a
        // recording has been stopped.
        setTextViewEnabled(txtSave, false);

        //Set time textview

        txtTime = (TypefaceTextView) rootView.findViewById(R.id.txt_time);
        txtTime.setText("00:00");

        //Set save button listener
        txtSave.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // The value to be returned
                Uri fileUri = Uri.parse("file://" + mFileName);
                Bundle extras = new Bundle();
                Intent intent = new Intent();
                extras.putString("FileUriString", fileUri.toString());
                intent.putExtras(extras);

                // Send the selected value to the target fragment
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                AudioRecordDlgFragment.this.dismiss();
            }
        });

        //Set audio record icon button
        mRecordButton = (ImageView) rootView.findViewById(R.id.btn_record);
        mRecordButton.setEnabled(true);
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Record stays clickable while recording so the same button can stop it. Play is
                // disabled for the duration.
                mRecordButton.setEnabled(true);
                mPlayButton.setEnabled(false);
                onRecord(mStartRecording);
                // When prepare() fails, mRecorder is left null. Play is then re-enabled only if an
                // earlier recording exists (save enabled), and the flag is not flipped, so the
                // next click tries to start again.
                if (mStartRecording && mRecorder == null) {
                    mPlayButton.setEnabled(txtSave.isEnabled());
                    return;
                }

                // The flag still holds the action just performed: after a start the icon becomes
                // stop, and after a stop it returns to record.
                if (mStartRecording) {
                    mRecordButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.btn_stop_selector));
                } else {
                    mRecordButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.btn_record_selector));
                }
                mStartRecording = !mStartRecording;
            }
        });

        //Set audio play icon button
        mPlayButton = (ImageView) rootView.findViewById(R.id.btn_play);
        mPlayButton.setEnabled(false);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Recording is blocked during playback. stopPlaying enables it again, including
                // when the start fails.
                mRecordButton.setEnabled(false);
                mPlayButton.setEnabled(true);
                onPlay(mStartPlaying);
                // When loading the file fails, startPlaying nulls mPlayer through stopPlaying, so
                // the flag and the icon stay as they were.
                if (mStartPlaying && mPlayer == null) {
                    return;
                }
                if (mStartPlaying) {
                    mPlayButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.btn_pause_selector));
                } else {
                    mPlayButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.btn_play_selector));
                }
                mStartPlaying = !mStartPlaying;
            }
        });

        return rootView;
    }

    private void onRecord(boolean start) {
        if (start) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    private void onPlay(boolean start) {
        if (start) {
            startPlaying();
        } else {
            stopPlaying();
        }
    }

    private void startPlaying() {
        //Create the media player; on completion the play button is clicked again to stop playback
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            // By this point mStartPlaying is false, so the simulated click takes the stop path:
            // stopPlaying releases the player and the icon goes back to play.
            public void onCompletion(MediaPlayer mp) {
                //After reproduction the play button click again. Playback stops
                mPlayButton.performClick();

            }
        });

        // Playback reads the same fixed file the recorder writes. The timer starts only after
        // start() returns without an exception.
        try {
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
            // Releasing through stopPlaying also resets the timer and re-enables the record
            // button, which the click handler had disabled.
            stopPlaying();
            return;
        }

        startTimer();
    }

    /**
     * Tolerates a null player, so it serves both the normal stop and the failure path of
     * startPlaying.
     */
    private void stopPlaying() {
        stopTimer();
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        mRecordButton.setEnabled(true);
    }

    private void startRecording() {
        mRecorder = new MediaRecorder();

        //Config recorder
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // MediaRecorder requires the encoder and the output file to be set after the output
        // format. The result is AAC at 44100 Hz and 16000 bit/s in an MPEG-4 file at mFileName.
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioEncodingBitRate(16000);
        mRecorder.setAudioSamplingRate(44100);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
            mRecorder.prepare();
        } catch (IOException e) {
            Log.e(LOG_TAG, "prepare() failed");
            // On a failed prepare the recorder is released and nulled, which the record click
            // handler reads as a failed start. No timer is started.
            mRecorder.release();
            mRecorder = null;
            return;
        }

        mRecorder.start();

        startTimer();
    }

    private void stopRecording() {
        stopTimer();
        if (mRecorder != null) {
            // stop() finishes writing the file before release. Afterwards play and save are
            // enabled because a clip now exists.
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }
        mPlayButton.setEnabled(true);
        setTextViewEnabled(txtSave, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases any active recorder or player when the dialog leaves the foreground, so the
        // microphone and the player are not held while paused.
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // stop() throws when no audio was captured yet, e.g. right after start().
                Log.e(LOG_TAG, "stop() failed");
            }
            mRecorder.release();
            mRecorder = null;
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Dims disabled labels to 40% opacity as well as disabling clicks. The cancel handler reads
     * isEnabled on save to decide whether to confirm.
     */
    private void setTextViewEnabled(TypefaceTextView view, Boolean enabled) {
        if (enabled) {
            view.setAlpha(1f);
        } else {
            view.setAlpha(0.4f);
        }

        view.setEnabled(enabled);
    }

    private void startTimer() {
        // Cancelling any running timer first keeps at most one Timer ticking when recording and
        // playback alternate.
        stopTimer();

        timer = new Timer();
        timerTask = new TimerTask() {

            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the label update is posted through
                // the handler.
                handler.post(new Runnable() {

                    public void run() {
                        timerSteep();
                    }
                });
            }
        };

        startDate = new Date();
        // The first tick runs immediately (delay 0), then every 1000 ms.
        timer.schedule(timerTask, 0, 1000);

    }

    private void stopTimer() {
        // Clearing startDate makes any tick still queued in the handler write 00:00 instead of an
        // elapsed time.
        startDate = null;

        if (timer != null) {
            // A cancelled Timer cannot be rescheduled, so startTimer always builds a new one.
            timer.cancel();
        }

        timer = null;
    }

    private void timerSteep() {
        if (startDate != null) {
            // Get the delta time between now and the start date
            long elapsed = new Date().getTime() - startDate.getTime();

            // Split into minutes and seconds
            long elapsedMin = elapsed / (60 * 1000);
            // Example: elapsed 125300 ms gives elapsedMin 2 and elapsedSec 125 - 120 = 5, shown as
            // 02:05. Past 99 minutes the minute field grows beyond two digits.
            long elapsedSec = (elapsed / 1000) - elapsedMin * 60;

            String formatted = String.format("%02d", elapsedMin) + ":" + String.format("%02d", elapsedSec);

            txtTime.setText(formatted);
        } else {
            txtTime.setText("00:00");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setAudioRecordDialogDimensions();
    }

    @Override
    public void onDestroyView() {
        // Cancels the Timer so no further ticks are scheduled once the view is gone.
        stopTimer();
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Phones reapply the dialog dimensions after a configuration change; tablets keep the size
        // they already have.
        if (!((AppCommons) context.getApplicationContext()).getIsTablet()) {
            setAudioRecordDialogDimensions();
        }
    }

    /**
     * The arguments bundle is empty. All state comes from the layout and the fixed file path.
     */
    public static AudioRecordDlgFragment newInstance() {
        Bundle args = new Bundle();
        AudioRecordDlgFragment dlgFragment = new AudioRecordDlgFragment();
        dlgFragment.setArguments(args);

        return dlgFragment;
    }

}
