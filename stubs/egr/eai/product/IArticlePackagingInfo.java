// Stand-in for the host server (not the real one): the packaging data of one unit of an article; a missing value is null.
package egr.eai.product;

import egr.eai.types.Quantity;

public interface IArticlePackagingInfo
{
    Quantity getDepth();

    Quantity getHeight();

    Quantity getWidth();

    Quantity getNetWeight();

    Quantity getTareWeight();

    Quantity getVolume();
}
