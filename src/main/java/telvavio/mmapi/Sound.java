package telvavio.mmapi;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import telvavio.RM;

/**
 * MMAPI sound player: music and effects are sound resources of the pack,
 * played from their bytes. A device without audio leaves the game silent.
 */
public final class Sound {

    private static final String CONTENT_TYPE = "audio/x-wav";

    /**
     * One player slot per resource id. A slot stays null until get makes it.
     */
    private final Player[] players = new Player[RM.getNumResources()];
    private int musicId = -1;
    private int musicVolume;
    private int sfxVolume;

    // drops players that have been closed, so they are made again when played
    public void tick() {
        for (int i = 0; i < players.length; i++) {
            Player p = players[i];
            if (p != null && p.getState() == Player.CLOSED) {
                players[i] = null;
                // Forgetting the music id lets the next play of that music start it again rather
                // than skip it.
                if (i == musicId) {
                    musicId = -1;
                }
            }
        }
    }

    public void play(int id, boolean music, boolean force) {
        int volume = music ? musicVolume : sfxVolume;
        // At volume 0 nothing is made or started, and the music id is left as it was.
        if (volume == 0) {
            return;
        }
        if (music) {
            if (musicId == id && !force) {
                return;
            }
            // This stops every started player, effects too, before the new music starts.
            stop();
            musicId = id;
        }
        Player p = get(id);
        if (p == null) {
            return;
        }
        try {
            // MMAPI refuses setLoopCount on a started player, so the player is stopped first.
            if (p.getState() == Player.STARTED) {
                p.stop();
            }
            p.setMediaTime(0);
            // -1 loops music forever, and effects play once.
            p.setLoopCount(music ? -1 : 1);
            setLevel(p, volume);
            p.start();
        } catch (Throwable t) {
            // no audio device: the game goes on silent
        }
    }

    public void stop() {
        for (int i = 0; i < players.length; i++) {
            Player p = players[i];
            if (p != null && p.getState() == Player.STARTED) {
                try {
                    p.stop();
                } catch (Throwable t) {
                }
            }
        }
        musicId = -1;
    }

    public void setVolume(int music, int sfx) {
        musicVolume = music;
        sfxVolume = sfx;
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                setLevel(players[i], i == musicId ? music : sfx);
            }
        }
    }

    // makes the player ahead of play; play sets how it loops
    public void prepare(int id, boolean music) {
        get(id);
    }

    public void free(int id) {
        // The player of the current music is kept.
        if (id != musicId && players[id] != null) {
            players[id].close();
            players[id] = null;
        }
    }

    private Player get(int id) {
        if (players[id] == null) {
            try {
                Player p = Manager.createPlayer(new ByteArrayInputStream(RM.getBytes(id)), CONTENT_TYPE);
                if (p != null) {
                    // Realized and prefetched here so start has little left to do. On failure the
                    // slot stays null and the next call tries again.
                    p.realize();
                    p.prefetch();
                }
                players[id] = p;
            } catch (Throwable t) {
                // no audio device: the game goes on silent
            }
        }
        return players[id];
    }

    // options hold 0-50, VolumeControl takes 0-100
    private static void setLevel(Player p, int volume) {
        VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
        if (vc != null) {
            // For example, 25 becomes 50.
            vc.setLevel(volume * 2);
        }
    }
}
