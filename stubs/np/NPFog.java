// Stand-in for the obfuscator's runtime class np.NPFog, which can't be had: it returns its argument
// unchanged and decodes nothing.
package np;

public final class NPFog {
    public static int d(int value) {
        return value;
    }
}
