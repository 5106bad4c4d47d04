/*
 * Decides whether a sound may take over an audio channel and, if so, starts that sound's player on
 * it. It reads and updates the per-channel arrays in GameCanvas, such as sound index, start time,
 * priority and player. GameCanvas.soundTaskRunning is cleared at the end of every run, whether or
 * not a track started.
 */
import javax.microedition.media.Player;

/**
 * Implements a background thread that starts a specific
 * audio track.
 *
 */

final class SoundStartTask
        implements Runnable {

    /**
     * Index of the audio track to play
     */
    private final int soundIndex;

    /**
     * Loop count
     */
    private final int loopCount;

    /**
     * True if the sound's priority is used
     */
    private final boolean looping;

    /**
     * Destination channel
     */
    private final int channel;

    private final int priority;

    /**
     * Offset added to the sound's priority
     */
    private final int volume;

    /**
     * Constructor
     *
     * @param priorityOffset Offset added to the sound's priority
     */
    SoundStartTask(int soundIdx, int loopCnt, boolean loop, int chan, int prio, int priorityOffset) {
        soundIndex = soundIdx;
        loopCount = loopCnt;
        looping = loop;
        channel = chan;
        priority = prio;
        volume = priorityOffset;
    }

    /**
     * Plays an audio track
     */
    public final void run() {
        // The offset is added to the sound's base priority and narrowed to a byte. For example, a
        // base of 5 plus an offset of 3 gives 8. When looping is false, the priority is forced to
        // 0.
        byte playPriority = (byte) (GameCanvas.soundPriorities[soundIndex] + volume);
        if (!looping) {
            playPriority = 0;
        }

        if (GameCanvas.channelEnabled[channel]) {
            boolean startTrack = true;

            // Leave the track playing on the channel in these cases
            if (GameCanvas.channelSound[channel] >= 0) {
                try {
                    // With equal priorities, a started player is kept if channel 0 already plays
                    // this same sound, or if its track began less than 500 ms ago. For example, a
                    // start at 1000 and a currentTime of 1400 keeps it. Any exception here leaves
                    // startTrack true.
                    if (GameCanvas.channelPlayers[channel] != null
                            && GameCanvas.channelPlayers[channel].getState() == Player.STARTED
                            && (playPriority > GameCanvas.channelPriority[channel]
                            || playPriority == GameCanvas.channelPriority[channel]
                            && ((channel == 0 && GameCanvas.channelSound[channel] == soundIndex)
                            || GameCanvas.channelStartTime[channel]
                                    + 500L > GameCanvas.currentTime)))
                    {
                        startTrack = false;
                    }
                } catch (Exception unused) {
                }
            }

            // Start the track on the channel
            if (startTrack) {
                // A resource id of -1 means nothing is started and the channel's bookkeeping stays
                // unchanged.
                if (GameCanvas.soundResourceIds[soundIndex] != -1) {
                    GameCanvas.stopChannel(channel);
                    GameCanvas.channelSound[channel] = soundIndex;
                    GameCanvas.channelStartTime[channel] = GameCanvas.currentTime;
                    if (looping) {
                        GameCanvas.channelPriority[channel] = playPriority;
                    } else {
                        GameCanvas.channelPriority[channel] = 0;
                    }

                    try {
                        // The channel reuses the sound's preloaded player. Exceptions are
                        // swallowed after the channel fields above have already been updated.
                        GameCanvas.channelPlayers[channel] = GameCanvas.soundPlayers[soundIndex];
                        GameCanvas.channelPlayers[channel].setLoopCount(loopCount);
                        GameCanvas.channelPlayers[channel].realize();
                        GameCanvas.channelPlayers[channel].prefetch();
                        GameCanvas.channelPlayers[channel].start();
                        GameCanvas.lastSoundStartTime = System.currentTimeMillis();
                        GameCanvas.lastSoundIndex = soundIndex;
                    } catch (Exception unused) {
                    }

                    // Only channel 0 records its loop count.
                    if (0 == channel) {
                        GameCanvas.firstChannelLoopCount = loopCount;
                    }
                }
            }
        }

        GameCanvas.soundTaskRunning = false;
    }

}
