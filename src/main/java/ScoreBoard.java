/*
 * Two ints in a fixed array, best at index 0, pass as big-endian ints through
 * DressUpCanvas.accessRecord: the constructor reads them and save writes them. add only changes
 * memory, so a new score lasts only once save is called. getScores returns the live array, not a
 * copy.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The high-score board's own scores: the two best, best first. They are kept in record store
 * "scores", apart from the unlock level in "smk", and read back by a new board.
 */
public final class ScoreBoard {

	private static final String STORE = "scores";

	private int[] scores = new int[2];

	public ScoreBoard() {
		byte[] saved = DressUpCanvas.accessRecord(true, null, STORE);
		if (saved != null)
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
				for (int i = 0; i < scores.length; i++)
					scores[i] = in.readInt();
			} catch (IOException e) {
				// An unreadable record leaves the board empty.
			}
	}

	/**
	 * Puts the score in its place when it beats one on the board; the scores below move down one.
	 */
	public void add(int score) {
		// A tie does not beat a score: from {9, 7}, adding 7 changes nothing, while adding 8
		// shifts 7 off the end to give {9, 8}.
		for (int i = 0; i < scores.length; i++)
			if (score > scores[i]) {
				for (int j = scores.length - 1; j > i; j--)
					scores[j] = scores[j - 1];
				scores[i] = score;
				return;
			}
	}

	public void save() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			for (int i = 0; i < scores.length; i++)
				out.writeInt(scores[i]);
		} catch (IOException e) {
			return;
		}
		DressUpCanvas.accessRecord(false, bytes.toByteArray(), STORE);
	}

	public int[] getScores() {
		return scores;
	}

}
