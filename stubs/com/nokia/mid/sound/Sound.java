/*
 * Stand-in for the Nokia UI API's tone player, a device part that no registry serves. It plays
 * nothing: play prints one line so that a run shows which sound fired.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private byte[] data;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loops) {
        System.out.println("Sound: " + data.length + " tone bytes, " + loops + " loop(s)");
    }
}
