package com.pelvifen.hearingaid.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Singleton that records mono 16-bit microphone audio at 32 kHz and logs a level from Lyraudio
 * about every 500 ms.
 */
public class AudioRecorder {
	// 音频输入-麦克风
	private final static int AUDIO_INPUT = MediaRecorder.AudioSource.MIC;
	// 采样频率
	private final static int AUDIO_SAMPLE_RATE = 32000;
	// 声道 单声道
	private final static int AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
	// 编码
	private final static int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Last level from Lyraudio.getdB(), or -1 when processing failed; written by the metering
     * thread.
     */
    int dB_spl;

    // 录音对象
	private AudioRecord audioRecord;

	// 录音状态
	private volatile AudioRecorder.Status status = Status.STATUS_NO_READY;

    // 缓冲区大小
	private int bufferSizeInBytes = 0;

    /*   状态:无初始化,准备,开始,暂停,停止  */
    public enum Status {
		// 未开始
		STATUS_NO_READY,
		// 预备
		STATUS_READY,
		// 录音
		STATUS_START,
		// 暂停
		STATUS_PAUSE,
		// 停止
		STATUS_STOP
	}
	private AudioRecorder() {}

	// 获得实例
	public static AudioRecorder getInstance() {
		return AudioRecorderHolder.instance;
	}

	/**
	 * Holder idiom: the instance is built on the first getInstance() call, and class
	 * initialisation makes that happen only once.
	 */
	private static class AudioRecorderHolder {
		private static AudioRecorder instance = new AudioRecorder();
	}

	/*  开始录音  */
	public synchronized void startRecord() {
        // 根据录音参数生成AudioRecord实例 audioRecord
        bufferSizeInBytes = AudioRecord.getMinBufferSize(
				AUDIO_SAMPLE_RATE, AUDIO_CHANNEL, AUDIO_ENCODING);
		if (audioRecord != null)
			audioRecord.release();
		audioRecord = new AudioRecord(AUDIO_INPUT, AUDIO_SAMPLE_RATE,
				AUDIO_CHANNEL, AUDIO_ENCODING, bufferSizeInBytes);
		// Status is START before the metering thread runs, so pauseRecord or stopRecord may follow
		// at once.
		status = Status.STATUS_START;
		// 录音源已经就绪，等待录音开始
        audioRecord.startRecording();
        new Thread(new Runnable() {
            @Override
            public void run() {
                getdB();
            }
        }).start();
	}
/*
 * 更新分贝值，500ms
* */
	void getdB(){
        // The loop runs only while status is START. Pause, stop, release or cancel end it, even
        // before this thread begins, and nothing in this class restarts it.
        short[] buffer = new short[bufferSizeInBytes];//用于存储音频信号
        short[] out = new short[bufferSizeInBytes];//用于存储处理后的信号
        int result;//处理结果，0表示成功
		while (status == Status.STATUS_START) {
            // Reading under the lock keeps stop, release or cancel from freeing the record mid-read.
            synchronized (this) {
                if (status == Status.STATUS_START)
                    audioRecord.read(buffer, 0, bufferSizeInBytes);
            }
            result = Lyraudio.Processing(buffer , out , bufferSizeInBytes );
            if( 0 == result )
                dB_spl = Lyraudio.getdB();
            else dB_spl = -1;
            Log.e("dB_spl:",""+dB_spl);
            // Waiting on a fresh local object acts as a 500 ms sleep, since no other thread can
            // notify it.
            Object object = new Object();
            synchronized (object) {
                try {
                    object.wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
		}
	}

	int getdB_SPL(){
		return dB_spl;
	}

	/**
	 * 暂停录音
	 */
	public synchronized void pauseRecord() {
		Log.d("AudioRecorder", "===pauseRecord===");
		if (status != Status.STATUS_START) {
			throw new IllegalStateException("没有在录音");
		} else {
			audioRecord.stop();
			status = Status.STATUS_PAUSE;
		}
	}

	/*  停止录音  */
	public synchronized void stopRecord() {
		Log.d("AudioRecorder", "===stopRecord===");
		if (status == Status.STATUS_NO_READY || status == Status.STATUS_READY) {
			throw new IllegalStateException("录音尚未开始");
		} else {
			audioRecord.stop();
			status = Status.STATUS_STOP;
            // 释放资源
            release();
		}

	}

	//释放设备
	public synchronized void release(){
			// 释放资源
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
		status = Status.STATUS_NO_READY;
	}

	//取消录音
	public synchronized void cancel(){
		// 释放录音对象
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
		status = Status.STATUS_NO_READY;
	}

	private void writeDataToFile(RecordStreamListener listener) {
		// new一个byte数组用来存一些字节数据，大小为缓冲区大小
		byte[] audiodata = new byte[bufferSizeInBytes];
		status = Status.STATUS_START;
		while (status == Status.STATUS_START) {
            audioRecord.read(audiodata, 0, bufferSizeInBytes);
		}
	}

	// 获取状态
	public Status getStatus() {
		return status;
	}
}
