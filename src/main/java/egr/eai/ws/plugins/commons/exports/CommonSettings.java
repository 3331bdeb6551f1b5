/*
 * Holds shared constants for the export code: lists of access-method codes, the flag set for
 * reading basket column fields, default column IDs, default units of measure, and string keys.
 * ExportHelper reads the default image column, the default internal-notes column and the
 * additional image column list when a request leaves those values out. The private constructor
 * keeps the class a plain static holder.
 */
package egr.eai.ws.plugins.commons.exports;

import egr.eai.basket.GetFieldFlag;
import egr.eai.types.UnitOfMeasure;
import egr.generic.Flags;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class CommonSettings {
    /**
     * Private so the class is never instantiated; every member is static.
     */
    private CommonSettings() {
    }
    
    /**
     * Arrays.asList gives fixed-size lists, so add and remove throw UnsupportedOperationException,
     * while set still replaces an element for every reader of the shared constant.
     */
    public static final List<String> ADDPRICES_ACCESS_METHODS = Arrays.asList("BPR00", "VAPR00", "PG00");
    public static final List<String> PURCHASE_ADDPRICES_ACCMETHODS = Arrays.asList("BPR01", "VAPR01", "PG01");
    /**
     * Holds exactly two codes; callers testing membership see only these two.
     */
    public static final List<String> ECOTAX_ACCESS_METHODS = Arrays.asList("TAX00_ECO_FR",
                                                                           "TAX01_ECO_FR"
    );
    /**
     * One shared Flags instance that combines UseDefault and ExpandVariables, used wherever column
     * fields are read with the common settings.
     */
    public static final Flags<GetFieldFlag> COLUMN_GETFIELD_FLAGS = new Flags<>(GetFieldFlag.UseDefault,
                                                                                GetFieldFlag.ExpandVariables
    );
    /**
     * ExportHelper falls back to this column when the request's preferredImageColumn is null.
     */
    public static final UUID DEFAULT_IMAGE_COLUMN = UUID.fromString("73bd68f4-da62-11d8-b9d6-00e081513ada");
    /**
     * ExportHelper falls back to this column when the request's internalNotesColumn is null.
     */
    public static final UUID DEFAULT_INTERNAL_NOTES_COLUMN = UUID.fromString("c0a44351-9974-4708-a344-90cafc3a42cd");
    /**
     * Kept as strings and parsed with UUID.fromString in ExportHelper's constructor, so each entry
     * must be a valid UUID string or building a helper throws IllegalArgumentException; the list
     * order is kept in the parsed list.
     */
    public static final List<String> BASKET_COLUMN_ID_ADDITIONAL_IMAGES = Arrays.asList("7423b6f0-d424-48b3-b75c-9fc5c61992c1",
                                                                                        "a3cc0a92-9b7c-4d51-a893-796a5adca350",
                                                                                        "85d7d0a1-6fe6-4c83-ac6d-3c225038f325",
                                                                                        "66dce599-d33f-481b-94aa-1caac4cd1a4a",
                                                                                        "070a5251-d7c4-4ada-a086-06c1a625d215",
                                                                                        "43ad12e0-f290-4290-9968-5efb466d8939",
                                                                                        "6d5c4f9f-e560-4601-a254-94c10e5b9ed5",
                                                                                        "35e71612-ecba-4d52-b2d0-55cee65748ba",
                                                                                        "93f7b14b-7379-4b58-a620-0562abba35a6",
                                                                                        "e39c215c-c463-4ca8-8e59-cc63f6c1538b"
    );
    
    //TODO: hardcoded!
    public static final String ADDTEXT_ID = "@add";
    /**
     * A String identifier, so compare it with equals, not as a number.
     */
    public static final String SPECIALTEXT_ID = "71";
    public static final UnitOfMeasure DEFAULT_VOLUME_UNIT = UnitOfMeasure.MTQ;
    public static final UnitOfMeasure DEFAULT_WEIGHT_UNIT = UnitOfMeasure.KGM;
    public static final UnitOfMeasure DEFAULT_LENGTH_UNIT = UnitOfMeasure.MTR;
    public static final String REPORTER_APPDATA_KEY = "reporter";
    
    /**
     * These keys are matched only by their literal text, so renaming one breaks any code that
     * looks up the same literal.
     */
    public static final String EXPORT_METADATA_KEY = "export_metadata";
    public static final String ITEM_IMAGE_OPTION_KEY = "itemImageSize";
    public static final String ITEM_ORIGIN_POSITION_KEY = "originalProjectPosition";
    public static final String FOLDER_MANUFACTURER_ID = "folderManufacturerId";
    public static final String FOLDER_MANUFACTURER_NAME = "folderManufacturerName";
    public static final String FOLDER_SERIES_ID = "folderSeriesId";
    public static final String FOLDER_SERIES_NAME = "folderSeriesName";
    public static final String IS_MANUFACTURER_FOLDER = "isManufacturerFolder";
    public static final String IS_SERIES_FOLDER = "isSeriesFolder";
    public static final String IS_ROOT_PROXY = "isRootProxy";
    public static final String ROOT_PROXY_ID = "rootProxyId";
}
