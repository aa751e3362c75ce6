/*
 * Maps action ids to sound slots using a table from /s.map and plays each slot's resource through
 * MIDP Player objects. The static flags pick the strategy: 0x80 builds a player on each play
 * instead of one per slot up front, 2 and 0x10 prefetch, 4 starts playback on a SoundTask thread
 * guarded by busy, and 8 lets a running sound finish. playerCount must be 1, 2, 4 or 8 when an
 * instance is built.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {
	public byte[] soundIds = new byte[8];
	public Player[] players;
	public byte[] typeTable;
	public String mimeType = "0";
	public int playingIndex = -1;
	public int lastPrepared = -1;
	public byte[] indexMap = new byte[8];
	public Player currentPlayer;
	public static int loopCount = 1;
	public static int flags = 0;
	public static int playerCount = 0;
	public static int mask = 0;
	public static boolean busy = false;
	
	public SoundPlayer() {
		int headerOffset;
		int trailingBytes;
		// each supported player count has its own 16-byte block in s.map
		switch (playerCount) {
			case 1:
				headerOffset = 0;
				trailingBytes = 48;
				break;
			case 2:
				headerOffset = 16;
				trailingBytes = 32;
				break;
			case 4:
				headerOffset = 32;
				trailingBytes = 16;
				break;
			case 8:
				headerOffset = 48;
				trailingBytes = 0;
				break;
			default:
				return;
		}
		
		// s.map opens with four 16-byte blocks, one per player count, so skipping headerOffset,
		// reading 16 and skipping trailingBytes always lands on byte 64; with 4 players that is 32
		// + 16 + 16.
		try {
			InputStream inputstream = getClass().getResourceAsStream("/s.map");
			inputstream.skip(headerOffset);
			for (int k = 0; k < 8; k++)
				soundIds[k] = (byte)inputstream.read();
			
			for (int l = 0; l < 8; l++)
				indexMap[l] = (byte)inputstream.read();
			
			inputstream.skip(trailingBytes);
			
			int numTypes = inputstream.read();
			typeTable = new byte[numTypes];
			for (int i = 0; i < numTypes; i++)
				typeTable[i] = (byte)inputstream.read();
			
			inputstream.close();
		}
		catch (Exception ex) {
			return;
		}
		
		if ((flags & 0x80) == 0) {
			players = new Player[playerCount];
			for (int j = 0; j < playerCount; j++) {
				byte soundId = soundIds[j];
				// A sound id byte of 0xff reads back as -1 and leaves the slot without a player.
				if (soundId != -1) {
					setMimeType(j);
					try {
						players[j] = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/").append(Integer.toString(soundId)).toString()), mimeType);
						players[j].realize();
						if ((flags & 2) != 0)
							players[j].prefetch();
					}
					catch (Exception ex) {
						// A failure stops loading, so this slot and every later one stay null.
						return;
					}
				}
			}
		}
	}

	private void setMimeType(int slot) {
		// The sound id is also the resource name, "/" plus its decimal value; an unknown type code
		// keeps the previous mimeType.
		switch (typeTable[soundIds[slot]]) {
			case 3:
				mimeType = "audio/x-tone";
				break;
			case 6:
				mimeType = "audio/midi";
				break;
			case 7:
				mimeType = "audio/x-wav";
				break;
			case 8:
				mimeType = "audio/mpeg";
				break;
			case 9:
				mimeType = "audio/amr";
				break;
			default:
				break;
		}
	}

	public void play(int actionId) {
		if (playerCount == 0)
			return;
		if (busy)
			return;
		
		if (actionId < 0) {
			if (playingIndex >= 0)
				stopPlayback();
			return;
		}
		
		byte soundIndex = indexMap[actionId];
		if (soundIndex < 0 || soundIndex >= playerCount)
			return;
		// Flag 0x80 makes players on demand, so it has none up front.
		if ((flags & 0x80) == 0 && (players == null || players[soundIndex] == null))
			return;
		
		// With something playing, flag 0x80 closes the current player; otherwise any flags of 0x20
		// or more stop it, and 0x20 also deallocates it unless this slot was the last one
		// prefetched.
		if (currentPlayer != null || playingIndex >= 0) {
			if ((flags & 8) != 0 && currentPlayer.getState() == Player.STARTED)
				return;
			
			if ((flags & 0x80) != 0) {
				closePlayer(soundIndex);
			} else if (flags >= 32) {
				stopPlayback();
				if ((flags & 0x20) != 0 && lastPrepared != soundIndex)
					releasePlayer(soundIndex);
			}
		}
		
		if ((flags & 4) == 0)
			startPlayer(soundIndex);
		else {
			// busy stays set until startPlayer ends on the thread, so play calls made meanwhile
			// are dropped.
			busy = true;
			new SoundTask(soundIndex, this).start();
		}
	}

	public void startPlayer(int slot) {
		try {
			if ((flags & 0x80) != 0) {
				setMimeType(slot);
				currentPlayer = Manager.createPlayer(getClass().getResourceAsStream(new StringBuffer().append("/").append(Integer.toString(soundIds[slot])).toString()), mimeType);
				currentPlayer.realize();
			} else {
				currentPlayer = players[slot];
			}
			// Prefetch runs only when the slot differs from the last one prefetched.
			if ((flags & 0x10) != 0 && lastPrepared != slot) {
				currentPlayer.prefetch();
				lastPrepared = slot;
			}
			currentPlayer.setLoopCount(loopCount);
			currentPlayer.start();
			playingIndex = slot;
		}
		catch (Exception ex) {
		}
		// Cleared after the catch so a failed start still frees play.
		busy = false;
	}

	public void stopPlayback() {
		try {
			currentPlayer.stop();
			playingIndex = -1;
		}
		catch (Exception ex) {
			System.err.println("FAILURE: stop sound");
		}
	}

	public void releasePlayer(int slot) {
		try {
			if (slot != playingIndex) {
				currentPlayer.deallocate();
				playingIndex = -1;
			}
		}
		catch (Exception ex) {
		}
	}

	public void closePlayer(int slot) {
		try {
			// In 0x80 mode startPlayer makes a new player for every sound, so the current one is
			// closed even when slot is the one now playing.
			if (currentPlayer != null) {
				currentPlayer.close();
				currentPlayer = null;
				playingIndex = -1;
			}
		}
		catch (Exception ex) {
		}
	}

	public void closeAll() {
		// Flag 0x80 makes players on demand: there is no players array, only the current player.
		for (int i = 0; players != null && i < playerCount; i++) {
			if (players[i] != null) {
				players[i].close();
				players[i] = null;
			}
		}
		closePlayer(playingIndex);
	}
}
