package tinbrain.mmapi;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound playback through MMAPI: a player per prepared sound resource (/res/id.wav). A sound
 * prepared as looping is music: it plays until stopped and can be resumed after an interrupt.
 * Where the phone has no audio, the sounds stay silent.
 */
public final class Sound {
	private final Player[]	mPlayers	= new Player[64];
	private final boolean[]	mLoops		= new boolean[64];
	private int				mMusic		= -1;				// id of the music that was last started

	/**
	 * loads a sound so that play() can start it at once
	 * 
	 * @param loop
	 *            whether the sound is music that repeats until stopped
	 */
	public final void prepare(int id, boolean loop) {
		free(id);
		try {
			InputStream in = Sound.class.getResourceAsStream("/res/" + id + ".wav");
			Player p = Manager.createPlayer(in, "audio/x-wav");
			p.realize();
			p.prefetch();
			if (loop) {
				p.setLoopCount(-1);
			}
			mPlayers[id] = p;
			mLoops[id] = loop;
		} catch (Exception e) {
			// no audio on this phone: the sound stays silent
		}
	}

	public final void free(int id) {
		if (mPlayers[id] != null) {
			mPlayers[id].close();
			mPlayers[id] = null;
		}
	}

	/**
	 * plays a prepared sound from its start
	 */
	public final void play(int id) {
		Player p = mPlayers[id];
		if (p == null) {
			return;
		}
		try {
			p.stop();
			p.setMediaTime(0);
			p.start();
			if (mLoops[id]) {
				mMusic = id;
			}
		} catch (Exception e) {
			// the sound cannot play now
		}
	}

	public final void stopMusic() {
		if (mMusic != -1 && mPlayers[mMusic] != null) {
			try {
				mPlayers[mMusic].stop();
			} catch (Exception e) {
				// already stopped
			}
		}
	}

	/**
	 * starts the last music again after an interrupt
	 */
	public final void resumeMusic() {
		if (mMusic != -1) {
			play(mMusic);
		}
	}
}
