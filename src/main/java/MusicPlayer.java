/*
 * Plays one MIDI track at a time and holds at most one pending, delayed request. requestTrack
 * records a track and a start time. playMusic runs once per frame from the game loop and starts
 * that track once its time has come and the current one is not still running, closing and dropping
 * the previous on-demand player first. stopMusic ends the current track and pushes playTime to
 * Long.MAX_VALUE, so nothing starts until the next request.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
	public static final int[] volumeLevels = { 0, 90 };
	public static final String[] trackFiles = { null,
			"/intromusic.mid",
			"/ambience1.mid",
			null,
			"/roundsummary.mid",
			"/passscreen.mid",
			"/Select.mid",
			"/Correct.mid",
			"/Wrong.mid",
			"/LowTime.mid"
			};

	// Bit 1: player is created on demand and released afterwards; bit 2: track loops
	public static final int[] trackFlags = { 3, 3, 3, 3, 1, 1, 1, 1, 1, 1 };

	public static boolean soundOn = true;
	/**
	 * Defaults to the last level, 90.
	 */
	public static int volumeIndex = volumeLevels.length - 1;

	public static final int trackCount = trackFiles.length;

	/**
	 * Index into trackFiles, trackFlags and players of the track last started.
	 */
	public static byte currentTrack;

	public static byte requestedTrack;

	public static long playTime;

	public static boolean pending;

	public static Player[] players = new Player[trackCount];

	// Set while playMusic runs
	public static boolean busy = false;

	/**
	 * Preloads and realizes players only for tracks with bit 1 clear. With the current table every
	 * entry has bit 1 set, so none is preloaded and playTime stays at Long.MAX_VALUE until the
	 * first request.
	 */
	public static void loadPlayers() {
		for (int i = 0; i < trackCount; i++)
		{
			if ((trackFlags[i] & 1) == 0)
			{
				try {
					players[i] = Manager.createPlayer(
							Buzz.instance.getClass().getResourceAsStream(trackFiles[i]),
							"audio/midi");
					players[i].realize();
				} catch (Exception ex) {
				}
			}
			else
			{
				players[i] = null;
				playTime = Long.MAX_VALUE;
			}
		}
		pending = false;
		busy = false;
	}

	public static void playMusic() {
		busy = true;

		if (System.currentTimeMillis() >= playTime) {
			// A request that arrives while the current player is still STARTED is dropped, because
			// pending is cleared below either way.
			if (soundOn && pending
					&& (currentTrack == -1 || players[currentTrack] == null
							|| players[currentTrack].getState() != Player.STARTED)) {
				if (currentTrack != -1 && (trackFlags[currentTrack] & 1) != 0) {
					try {
						players[currentTrack].close();
					} catch (Exception ex) {
					}
					players[currentTrack] = null;
				}

				currentTrack = requestedTrack;

				if (players[currentTrack] == null) {
					try {
						InputStream is = Buzz.instance.getClass().getResourceAsStream(trackFiles[currentTrack]);
						players[currentTrack] = Manager.createPlayer(is, "audio/midi");
					} catch (Exception ex) {
					}
				}

				if (players[currentTrack] != null && players[currentTrack].getState() != Player.REALIZED) {
					try {
						players[currentTrack].realize();
					} catch (Exception ex) {
					}
				}

				try {
					VolumeControl volumeControl;
					volumeControl = (VolumeControl) players[currentTrack].getControl("VolumeControl");
					if (volumeControl != null) {
						volumeControl.setLevel(volumeLevels[volumeIndex]);
					}
					// A loop count of -1 repeats indefinitely for tracks with bit 2 set; the
					// others play once.
					players[currentTrack].setLoopCount((trackFlags[currentTrack] & 2) != 0 ? -1 : 1);
					players[currentTrack].start();
				} catch (Exception ex) {
				}
			}
			pending = false;
		}
		busy = false;
	}

	/**
	 * Ignored when sound is off; otherwise it replaces any earlier pending request. For example,
	 * requestTrack(7, 500) starts at the first playMusic call at least 500 ms later.
	 */
	public static void requestTrack(byte track, int delay) {
		if (soundOn) {
			requestedTrack = track;
			playTime = System.currentTimeMillis() + delay;
			pending = true;
		}
	}

	public static void stopMusic() {
		if (currentTrack == -1) {
			return;
		}

		pending = false;

		if (currentTrack != -1 && players[currentTrack] != null && players[currentTrack].getState() != Player.REALIZED) {
			try {
				players[currentTrack].close();
			} finally {
				if ((trackFlags[currentTrack] & 1) != 0) {
					players[currentTrack] = null;
				}
			}
		}

		// Keeps playMusic idle until requestTrack sets a new time.
		playTime = Long.MAX_VALUE;
	}
}
