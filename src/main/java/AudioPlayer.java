import com.samsung.util.AudioClip;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public final class AudioPlayer {

	public static byte[] currentData = null;
	public static byte[][] clipData;
	public static String[] clipPaths;
	public static AudioClip currentClip = null;
	public static String[] clipNames = { "/intromusic.mid" };

	public AudioPlayer() throws Exception {
		// load all clip byte arrays
		try {
			clipPaths = clipNames;
			clipData = new byte[clipPaths.length][];
			for (byte i = 0; i < clipData.length; i++) {
				clipData[i] = readResource(clipPaths[i]);
			}
		} catch (Exception e) {
			// ignore
		}
	}

	public final static void playClip(int clipId) {
		// play clip by index; stop previous clip first
		if (clipId < 0 || clipId >= clipData.length) {
			return;
		}
		playData(clipData[clipId], clipId);
	}

	private synchronized static void playData(byte[] data, int clipId) {
		// play audio data for a clip
		try {
			// Arrays are compared by identity, so the same clip restarts instead of being rebuilt.
			if (data != currentData) {
				// new clip - stop current and start new
				if (null != currentClip) {
					currentClip.stop();
					currentClip = null;
				}
				AudioClip clip = new AudioClip(
						3, data, 0, data.length);
				if (clipId == 0) {
					// Clip 0 is started with a different first argument from the other clips.
					clip.play(255, 5);
				} else {
					clip.play(1, 5);
				}
				currentData = data;
				currentClip = clip;
			} else {
				// same clip - just replay
				currentClip.stop();
				currentClip.play(clipId == 0 ? 255 : 1, 5);
			}
		} catch (Exception e) {
			System.out.println(new StringBuffer().append("err").append(e)
					.toString());
		}
	}

	/**
	 * Synchronized with playData, so stopping and starting never interleave across threads.
	 */
	public final synchronized static void stopClip() {
		// stop current clip if any
		try {
			if (null != currentClip) {
				currentClip.stop();
				currentClip = null;
			}
			currentData = null;
		} catch (Exception e) {
			// ignore
		}
	}

	private byte[] readResource(String resourcePath) throws Exception {
		// read resource file into byte array
		byte data[] = new byte[20000];
		InputStream stream = getClass().getResourceAsStream(resourcePath);
		byte[] result = null;
		try {
			int bytesRead = 0;
			// Reads until the stream ends, so a short read or a file over 20000 bytes is kept whole.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			while ((bytesRead = stream.read(data)) != -1) {
				out.write(data, 0, bytesRead);
			}
			result = out.toByteArray();
		} catch (Exception e) {
			// ignore, return what we have
		} finally {
			// A missing resource leaves stream null. The exception from close propagates to the
			// constructor, which catches it and stops loading.
			stream.close();
		}
		return result;
	}
}
