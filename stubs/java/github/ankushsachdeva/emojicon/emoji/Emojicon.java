// Stand-in for the emojicon library (github.ankushsachdeva.emojicon.emoji); not the real library.
package github.ankushsachdeva.emojicon.emoji;

public class Emojicon {
    /** The small fixed set offered by the stand-in popup. */
    public static final Emojicon[] COMMON = {
            new Emojicon("\uD83D\uDE00"), // grinning face
            new Emojicon("\uD83D\uDE02"), // face with tears of joy
            new Emojicon("\uD83D\uDE0D"), // heart eyes
            new Emojicon("\uD83D\uDE09"), // winking face
            new Emojicon("\uD83D\uDE22"), // crying face
            new Emojicon("\uD83D\uDE0E"), // sunglasses
            new Emojicon("\uD83D\uDC4D"), // thumbs up
            new Emojicon("\u2764\uFE0F"), // red heart
    };

    private final String emoji;

    public Emojicon(String emoji) { this.emoji = emoji; }

    public String getEmoji() { return emoji; }
}
