/**
 * Decodes text whose non-ASCII characters are written as backslash-u escapes of four hex digits,
 * the way /index.txt holds the developer's name. Other characters pass unchanged.
 */
public final class TextDecoder {

    public static char[] decode(String text) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The bound i + 5 < length needs all six characters of the escape present. A shorter
            // tail is copied unchanged.
            if (c == '\\' && i + 5 < text.length() && text.charAt(i + 1) == 'u') {
                c = (char) Integer.parseInt(text.substring(i + 2, i + 6), 16);
                // Together with the loop's i++, this skips the six characters just read.
                i += 5;
            }
            out.append(c);
        }
        return out.toString().toCharArray();
    }
}
