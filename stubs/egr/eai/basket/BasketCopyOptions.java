// Stand-in for the host server (not the real one): options for copying basket items out of a basket.
package egr.eai.basket;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class BasketCopyOptions
{
    public Charset getEncoding() { return StandardCharsets.UTF_8; }
}
