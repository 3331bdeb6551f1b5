/*
 * Turns article image URIs into URLs a client can fetch. getArticleImageUrl tries the article's
 * own image first and falls back to the item's image named "default". Both candidates go through
 * getObjectUrl, which resolves only absolute "gen" or "imp" URIs, using the session's cached
 * object URL and then the plugin's file server. Any other URI yields null.
 */
package egr.asotils.eaiws;

import egr.asotils.http.exception.BadRequestException;
import egr.eai.basket.GetImageFlag;
import egr.eai.basket.IArticleItem;
import egr.eai.basket.InconsistentStateException;
import egr.eai.exceptions.ArgumentException;
import egr.eai.fw.ISession;
import egr.eai.server.IHttpExchange;
import egr.eai.server.ServerBase;
import egr.eai.server.ServerBases;
import egr.generic.Flags;

import java.net.URI;
import java.net.URISyntaxException;

public abstract class ImageHelper
{
    public static String getArticleImageUrl(
            final Plugin plugin,
            final IHttpExchange exchange,
            final ISession session,
            final IArticleItem articleItem,
            final Flags<GetImageFlag> flags)
        throws InconsistentStateException, URISyntaxException,
            BadRequestException, ArgumentException
    {
        URI image = articleItem.getArticleImage(flags);
        if (image != null)
        {
            String url = getObjectUrl(plugin, exchange, session, image);
            // A null result here means the URI has an unhandled scheme or could not be resolved;
            // the method then falls through to the default image instead of returning null.
            if (url != null)
                return url;
        }

        // article image retrieval failed, return default image
        image = articleItem.getImage("default");
        return image == null ? null : getObjectUrl(plugin, exchange, session, image);
    }

    public static String getObjectUrl(
            final Plugin plugin,
            final IHttpExchange exchange,
            final ISession session,
            final String value)
        throws URISyntaxException, BadRequestException
    {
        // The URI constructor throws URISyntaxException for a malformed string, and
        // NullPointerException for a null value.
        return getObjectUrl(plugin, exchange, session, new URI(value));
    }

    public static String getObjectUrl(
            final Plugin plugin,
            final IHttpExchange exchange,
            final ISession session,
            final URI uri)
        throws URISyntaxException, BadRequestException
    {
        if (uri != null && uri.isAbsolute())
        {
            // An absolute URI always has a scheme, so this switch never sees null; every scheme
            // other than these two ends at the final return null.
            switch (uri.getScheme())
            {
            case "gen":
            case "imp":
                ServerBase serverBase = ServerBases.getInstance().get(exchange);
                // The server base comes from the current exchange. A null cached URL stops
                // resolution with null rather than an error.
                URI imageUri = session.getCachedObjectURL(uri, serverBase);
                if (imageUri == null)
                    return null;

                imageUri = plugin.getPluginProxy().getFileServer().getClientAccessibleURL(serverBase, imageUri);
                return imageUri == null ? null : imageUri.toASCIIString();
            }
        }

        return null;
    }
}
