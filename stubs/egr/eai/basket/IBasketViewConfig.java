// Stand-in for the host server (not the real one): view settings of a basket.
package egr.eai.basket;

import java.util.UUID;

public interface IBasketViewConfig
{
    /** The view that shows the basket as it is; every basket has it. */
    ViewId STANDARD_VIEW_ID = new ViewId(UUID.fromString("00000000-0000-0000-0000-000000000001"));
}
