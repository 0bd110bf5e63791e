package com.miveto.voicelove.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Records microphone audio as AMR into a new file per recording and, while recording, posts a
 * smoothed loudness level to the caller's Handler.
 */
public class RecordMeter {
	private static final String TAG = "RecordMeter";
	private MediaRecorder mRecorder = null;
	private Handler mHandler;
	private String fileName;
	public static final int MSG_GET_VOLUME = 0x1001;
	private double mEMA = 0.0;
	private static final double EMA_FILTER = 0.6;
	private volatile boolean isRecording = false;

	public void start(Context context, Handler mHandler) {
		String state = android.os.Environment.getExternalStorageState();
		// Without mounted external storage nothing is recorded, and fileName and the handler keep
		// their earlier values.
		if (!state.equals(android.os.Environment.MEDIA_MOUNTED)) {
			return;
		}
		// While a recorder exists, a repeated call changes nothing: fileName keeps naming the file
		// being recorded.
		if (mRecorder != null) {
			return;
		}
		this.mHandler = mHandler;
		fileName = CommonUtil.getAudioPath(context) + "/";
		fileName += UUID.randomUUID().toString() + ".amr";
		File file = new File(fileName);
		File parent = file.getParentFile();
		if (!parent.exists()) {
			if (!parent.mkdirs()) {
				LogUtil.d(TAG, "Path to file could not be created");
			}
		}
		// While a recorder exists, a repeated call creates no second recorder or polling thread.
		if (mRecorder == null) {
			mRecorder = new MediaRecorder();
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/hq_100");
			if (!dir.exists()) {
				dir.mkdir();
			}
			mRecorder.setOutputFile(fileName);
			try {
				mRecorder.prepare();
				mRecorder.start();
				// Resets smoothing so each recording's level starts from zero.
				mEMA = 0.0;
				isRecording = true;
				new Thread(new SendMsgThread()).start();
			} catch (RuntimeException e) {
				// Nothing is recorded (e.g. the microphone is busy): the recorder is released and no
				// file is written, which callers report as a failed recording.
				System.out.print(e.getMessage());
				mRecorder.release();
				mRecorder = null;
			} catch (IOException e) {
				System.out.print(e.getMessage());
				mRecorder.release();
				mRecorder = null;
			}
		}
	}

	public synchronized void stop() {
		if (mRecorder != null) {
			isRecording = false;
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		}
	}
	
	public void pause() {
		if (mRecorder != null) {
			mRecorder.pause();
		}
	}
	
	public void start() {
		if (mRecorder != null) {
			mRecorder.resume();
		}
	}

	/**
	 * Removes the file of the latest recording.
	 */
	public void deleteOldFile() {
		File file = new File(getRecordName());
		if (file.exists()) {
			file.delete();
		}
	}

	public String getRecordName() {
		return fileName;
	}

	public synchronized double getAmplitude() {
		if (mRecorder != null) {
			// getMaxAmplitude reports the peak since its previous call, so the polling thread and
			// direct callers share it. A peak of 2700 maps to 1.0.
			return (mRecorder.getMaxAmplitude() / 2700.0);
		}
		else {
			return 0;
		}
	}
	
	public double getAmplitudeEMA() {
		double amp = getAmplitude();
		// Blends 60% new sample with 40% history. Previous 0.5 and sample 1.0 give 0.8.
		mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;

		return mEMA;
	}

	class SendMsgThread implements Runnable {

		@Override
		public void run() {
			// Polls about every 90 ms until stop clears isRecording.
			while (isRecording) {
				if (mHandler != null) {
					double amp = getAmplitude();
					mEMA = EMA_FILTER * amp + (1.0 - EMA_FILTER) * mEMA;
					// Scales the smoothed level for receivers. From 0, a first peak of 2700 gives
					// mEMA 0.6 and value 5760.
					float value = 9600.0f * (float) mEMA;
					Message msg = mHandler.obtainMessage(MSG_GET_VOLUME, value);
					mHandler.sendMessage(msg);
				}
				try {
					Thread.sleep(90);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
