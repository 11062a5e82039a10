package spider.szc;

/**
 * What the camera SDK calls back with live video, live audio and file playback; the calls come
 * on the SDK's own threads.
 */
public interface ColorArray {
	/**
	 * The picture size, before the first frame and whenever it changes.
	 * @return false to refuse the stream
	 */
	boolean dimensionChanged(int width, int height);

	/** The buffer the SDK writes the next frame into: width*height ARGB ints. */
	int[] getColorBuffer();

	/** The buffer from getColorBuffer holds a new frame. */
	void frameReady();

	/** The buffer the SDK writes PCM into (8000 Hz, 16-bit, mono). */
	byte[] allocateAudioBuffer();

	/** The audio buffer holds new PCM: its first samples bytes. */
	void audioReady(int samples);

	/** Playback position: permille of the file (1000 at its end) and msec from its start. */
	void onProgress(int permille, int msec);
}
