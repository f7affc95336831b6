/**
 * One row of the high-score table. A blank entry has an empty name, so save can write it.
 */
public final class HighScoreEntry {
    public String name;
    public int level;
    public int score;

    public HighScoreEntry() {
        this("", 0, 0);
    }

    public HighScoreEntry(String name, int level, int score) {
        this.name = name;
        this.level = level;
        this.score = score;
    }
}
