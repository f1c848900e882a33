/*
 * Stand-in for the maker's streaming library, which no registry serves: the audio settings that a
 * session describes. The AAC encoder itself is a device part and is left out.
 */
package co.beldavel.streaming.audio;

public class AudioQuality {
    public int samplingRate;
    public int bitRate;

    public AudioQuality(int samplingRate, int bitRate) {
        this.samplingRate = samplingRate;
        this.bitRate = bitRate;
    }
}
