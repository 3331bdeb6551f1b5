// Stand-in for the host server (not the real one): the settings of generated images, from "key=value" options (e.g. "tag=front").
package egr.eai.basket.export;

import java.util.List;

public final class ImageExportSetup implements IImageExportSetup
{
    private final List<String> options;

    public ImageExportSetup(final List<String> options)
    {
        this.options = List.copyOf(options);
    }

    @Override
    public String toString() { return String.join(",", options); }
}
