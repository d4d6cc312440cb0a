/*
 * Plays MIDI music and jingles one track at a time, using MIDP media players kept in a per-track
 * array. requestTrack records a track and a start time, and updatePlayback, called repeatedly,
 * starts the track once that time has passed and the current player is no longer running.
 * Per-track flags decide whether a player is built ahead of time or on demand, whether it is
 * closed when another track takes over, and whether it loops. loadPlayers relies on the player
 * array that the static initializer allocates.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {

    /**
     * Player volume levels indexed by volumeIndex, which starts at the last entry, 40.
     */
    public static final int[] volumeLevels = {0, 40};
    public static final String[] musicFiles = {null, "/intromusic.mid", "/ambience1.mid", null, "/roundsummary.mid", "/passscreen.mid", "/Select.mid", "/Correct.mid", "/Wrong.mid", "/LowTime.mid"};
    /**
     * Bit 1 means the player is built on demand and closed when another track replaces it;
     * otherwise loadPlayers builds it up front. Bit 2 means loop without end. Indices match
     * musicFiles.
     */
    public static final int[] trackFlags = {3, 3, 3, 3, 1, 1, 1, 1, 1, 1};

    public static boolean musicEnabled = true;
    public static int volumeIndex = volumeLevels.length - 1;
    public static final int trackCount = musicFiles.length;
    public static byte currentTrack;
    public static byte requestedTrack;
    /**
     * Earliest time in ms at which the pending track may start; Long.MAX_VALUE holds playback off
     * until the next requestTrack.
     */
    public static long playAtTime;
    public static boolean playPending;
    public static Player[] players;
    public static boolean updating;

    public static void loadPlayers() {
        for (int i = 0; i < trackCount; i++) {
            // With the current flags every entry has bit 1 set, so every slot is left null and
            // playAtTime is pushed to Long.MAX_VALUE.
            if ((trackFlags[i] & 1) == 0) {
                try {
                    InputStream in = Buzz.midlet.getClass().getResourceAsStream(musicFiles[i]);
                    players[i] = Manager.createPlayer(in, "audio/midi");
                    players[i].realize();
                } catch (Exception ignored) {
                }
            } else {
                players[i] = null;
                playAtTime = Long.MAX_VALUE;
            }
        }
        playPending = false;
        updating = false;
    }

    public static void updatePlayback() {
        updating = true;
        if (System.currentTimeMillis() >= playAtTime) {
            // State 400 is Player.STARTED, so a running track is never cut off. If it is still
            // playing, the request is dropped because playPending is cleared below regardless.
            if (musicEnabled && playPending && (currentTrack == -1 || players[currentTrack] == null || players[currentTrack].getState() != 400)) {
                // On-demand tracks are closed and their slot emptied before switching, so only the
                // new player holds resources.
                if (currentTrack != -1 && (trackFlags[currentTrack] & 1) != 0) {
                    try {
                        players[currentTrack].close();
                    } catch (Exception ignored) {
                    }
                    players[currentTrack] = null;
                }
                currentTrack = requestedTrack;
                if (players[currentTrack] == null) {
                    try {
                        InputStream in = Buzz.midlet.getClass().getResourceAsStream(musicFiles[currentTrack]);
                        players[currentTrack] = Manager.createPlayer(in, "audio/midi");
                    } catch (Exception ignored) {
                    }
                }
                // State 200 is Player.REALIZED; realize blocks while the MIDI data is prepared.
                if (players[currentTrack] != null && players[currentTrack].getState() != 200) {
                    try {
                        players[currentTrack].realize();
                    } catch (Exception ignored) {
                    }
                }
                try {
                    VolumeControl vc = (VolumeControl) players[currentTrack].getControl("VolumeControl");
                    if (vc != null) {
                        vc.setLevel(volumeLevels[volumeIndex]);
                    }
                    // A loop count of -1 repeats without end, and 1 plays once.
                    players[currentTrack].setLoopCount((trackFlags[currentTrack] & 2) != 0 ? -1 : 1);
                    players[currentTrack].start();
                } catch (Exception ignored) {
                }
            }
            playPending = false;
        }
        updating = false;
    }

    public static void requestTrack(byte track, int delay) {
        // Nothing is queued while music is off.
        if (!musicEnabled) return;
        requestedTrack = track;
        // Example: a delay of 500 at time T starts the track on the first update at or after
        // T+500.
        playAtTime = System.currentTimeMillis() + delay;
        playPending = true;
    }

    public static void stopMusic() {
        if (currentTrack == -1) return;
        playPending = false;
        // Only a player that is not in the REALIZED state is closed. The finally block empties an
        // on-demand slot even if close throws.
        if (currentTrack != -1 && players[currentTrack] != null && players[currentTrack].getState() != 200) {
            try {
                players[currentTrack].close();
            } finally {
                if ((trackFlags[currentTrack] & 1) != 0) {
                    players[currentTrack] = null;
                }
            }
        }
        // Blocks any pending or later start until requestTrack sets a new time.
        playAtTime = Long.MAX_VALUE;
    }

    static {
        // Allocated when the class loads, with one slot per music file.
        players = new Player[trackCount];
        updating = false;
    }
}
