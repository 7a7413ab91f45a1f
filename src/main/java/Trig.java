/**
 * The sine table of the race: 256 steps make a full turn, so a heading 0..255 indexes it directly
 * and index + 64 gives the cosine. 1.0 is 1 << 15.
 */
public final class Trig {

    public static final int[] sine = new int[256];

    static {
        for (int i = 0; i < 256; i++) {
            // This fills one full turn of 256 steps. sine[64] is 32768 and sine[192] is -32768,
            // and the cast truncates toward zero.
            sine[i] = (int) (Math.sin(i * Math.PI / 128) * 32768);
        }
    }
}
