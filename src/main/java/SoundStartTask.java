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
     * @param volume Offset added to the sound's priority
     */
    SoundStartTask(int soundIdx, int loopCnt, boolean loop, int chan, int prio, int volume) {
        soundIndex = soundIdx;
        loopCount = loopCnt;
        looping = loop;
        channel = chan;
        priority = prio;
        this.volume = volume;
    }

    /**
     * Plays an audio track
     */
    public final void run() {
        int soundIdx = soundIndex;
        int loopCnt = loopCount;
        boolean loop = looping;
        int chan = channel;
        int vol = volume;

        byte priority = (byte) (GameCanvas.soundPriorities[soundIdx] + vol);
        if (!loop) {
            priority = 0;
        }

        if (GameCanvas.channelEnabled[chan]) {
            boolean startTrack = true;

            // Leave the track playing on the channel in these cases
            if (GameCanvas.channelSound[chan] >= 0) {
                try {
                    if (GameCanvas.channelPlayers[chan] != null
                            && GameCanvas.channelPlayers[chan].getState() == Player.STARTED
                            && (priority > GameCanvas.channelPriority[chan]
                            || priority == GameCanvas.channelPriority[chan]
                            && ((chan == 0 && GameCanvas.channelSound[chan] == soundIdx)
                            || GameCanvas.channelStartTime[chan]
                                    + 500L > GameCanvas.currentTime)))
                    {
                        startTrack = false;
                    }
                } catch (Exception unused) {
                }
            }

            // Start the track on the channel
            if (startTrack) {
                if (GameCanvas.soundResourceIds[soundIdx] != -1) {
                    GameCanvas.stopChannel(chan);
                    GameCanvas.channelSound[chan] = soundIdx;
                    GameCanvas.channelStartTime[chan] = GameCanvas.currentTime;
                    if (loop) {
                        GameCanvas.channelPriority[chan] = priority;
                    } else {
                        GameCanvas.channelPriority[chan] = 0;
                    }

                    try {
                        GameCanvas.channelPlayers[chan] = GameCanvas.soundPlayers[soundIdx];
                        GameCanvas.channelPlayers[chan].setLoopCount(loopCnt);
                        GameCanvas.channelPlayers[chan].realize();
                        GameCanvas.channelPlayers[chan].prefetch();
                        GameCanvas.channelPlayers[chan].start();
                        GameCanvas.lastSoundStartTime = System.currentTimeMillis();
                        GameCanvas.lastSoundIndex = soundIdx;
                    } catch (Exception unused) {
                    }

                    if (0 == chan) {
                        GameCanvas.firstChannelLoopCount = loopCnt;
                    }
                }
            }
        }

        GameCanvas.soundTaskRunning = false;
    }

}
