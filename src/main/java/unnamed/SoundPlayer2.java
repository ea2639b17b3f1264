/*
 * Wraps a media Player built from a sound resource whose header names its format. The static block
 * checks once whether the media API classes can be found. Without them, or whenever player
 * creation throws, player stays null and play and stop do nothing.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer2 {
    private Player player;
    private static boolean supported;

    static {
        boolean manager = false;
        try {
            Class c = Class.forName("javax.microedition.media.Manager");
            if (c != null)
                manager = true;
        } catch (ClassNotFoundException ex) {
        }
        supported = manager;
    }

    public SoundPlayer2(final int soundId) {
        if(!supported) {
            return;
        }
        // When Flags.enabled is false, wav, mid and mp3 each get their own MIME type and return at
        // once; when it is true, they fall through to the empty type at the end.
        boolean noEmulator = !Flags.enabled;
        try {
            ResourcePack res = new ResourcePack(soundId);
            String type = (new String(res.header)).toLowerCase();
            String mime;
            if(type.compareTo("wav") == 0) {
                mime = "audio/x-wav";
                if(noEmulator) {
                    player = Manager.createPlayer(res.openStream(), mime);
                    return;
                }
            }
            if(type.compareTo("mid") == 0) {
                mime = "audio/midi";
                if(noEmulator) {
                    player = Manager.createPlayer(res.openStream(), mime);
                    return;
                }
            }
            if(type.compareTo("mp3") == 0) {
                mime = "audio/mpeg";
                if(noEmulator) {
                    player = Manager.createPlayer(res.openStream(), mime);
                    return;
                }
            }
            // For ton, the tone-sequence type is kept only when Flags.enabled is false.
            if(type.compareTo("ton") == 0) {
                mime = "audio/x-tone-seq";
                if(!noEmulator) {
                    mime = "";
                }
            } else {
                mime = "";
            }
            player = Manager.createPlayer(res.openStream(), mime);
        } catch (IOException e) {
            player = null;
        } catch (Exception e) {
            player = null;
        }
    }


    public final void play(final int loopCount) {
        int loops = loopCount;
        // A loop count of 0 becomes -1, which the Player API takes as looping forever;
        // setLoopCount rejects 0 itself.
        if(loops == 0) {
            loops = -1;
        }
        try {
            if(player != null) {
                player.setLoopCount(loops);
                player.start();
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void stop() {
        try {
            if(player != null)
                player.stop();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
}
