// Stand-in for the host server (not the real one): string helpers.
package egr.generic;

public final class Strings
{
    private Strings() {}

    /** Removes leading and trailing white space (Unicode white space included); null stays null. */
    public static String gTrim(final String text)
    {
        return text == null ? null : text.strip();
    }
}
