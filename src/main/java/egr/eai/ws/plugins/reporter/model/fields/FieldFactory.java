/*
 * Static helpers that read and write field definition XML with JAXB, fill gaps in a definition
 * from a defaults definition, and resolve a field's effective value from caller options. Value
 * resolution takes the caller's option first and falls back to the field default. For URL fields
 * it validates the URL, possibly over the network, before returning it, and the typed variants add
 * a type check and parsing. Lookups go through getAllFields, which flattens categories in order,
 * and findField, which takes the first key match.
 */
package egr.eai.ws.plugins.reporter.model.fields;

import egr.asotils.helper.DownloadHelper;
import egr.asotils.helper.DownloadOptions;
import egr.asotils.helper.DownloadStatus;
import egr.asotils.helper.UrlHelper;
import egr.asotils.http.exception.BaseException;
import egr.eai.ws.plugins.ReporterPlugin;
import egr.eai.ws.plugins.commons.exports.SuppressedErrorHandler;
import egr.eai.ws.plugins.reporter.fop.FopTemplate;
import egr.eai.ws.plugins.reporter.util.UrlSecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang3.StringUtils;

public class FieldFactory {

    private FieldFactory() {
    }

    /**
     * Builds a new JAXBContext on each call. Any unmarshalling failure is logged at debug level
     * and returned as null, so callers must check for null.
     */
    public static FieldCategories read(InputStream is) {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(FieldCategories.class);
            Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();

            return (FieldCategories) unmarshaller.unmarshal(is);
        } catch (RuntimeException | JAXBException ex) {
            ReporterPlugin.LOG.debug(ex, "Failed to read field definition xml!");
            return null;
        }
    }

    /**
     * Fills only gaps: a category or field with a matching key in defaults takes the default's
     * label when its own is blank, and for fields also each blank string or null object. Values
     * already set are kept, entries without a matching default are untouched, and a null argument
     * makes this a no-op. Options, views and condition are assigned by reference, so they are
     * shared with the defaults.
     */
    public static void populateDefaults(FieldCategories categories, FieldCategories defaults) {
        if (categories == null || defaults == null) {
            return;
        }
        List<Category> defaultCats = defaults.getCategories();
        categories.getCategories().forEach(c -> {
            Category defaultCategory = defaultCats.stream()
                    .filter(dc -> Objects.equals(dc.getKey(), c.getKey()))
                    .findFirst()
                    .orElse(null);
            if (defaultCategory == null) {
                return;
            }
            if (StringUtils.isBlank(c.getLabel())) {
                c.setLabel(defaultCategory.getLabel());
            }
        });
        List<Field> defaultFields = getAllFields(defaults);
        List<Field> fields = getAllFields(categories);
        fields.forEach(f -> {
            Field defaultField = defaultFields.stream()
                    .filter(df -> Objects.equals(df.getKey(), f.getKey()))
                    .findFirst()
                    .orElse(null);
            if (defaultField == null) {
                return;
            }
            if (StringUtils.isBlank(f.getLabel())) {
                f.setLabel(defaultField.getLabel());
            }
            if (StringUtils.isBlank(f.getType())) {
                f.setType(defaultField.getType());
            }
            if (StringUtils.isBlank(f.getDefaultValue())) {
                f.setDefaultValue(defaultField.getDefaultValue());
            }
            if (f.getOptions() == null && defaultField.getOptions() != null) {
                f.setOptions(defaultField.getOptions());
            }
            if (StringUtils.isBlank(f.getAllowedMimeTypes())) {
                f.setAllowedMimeTypes(defaultField.getAllowedMimeTypes());
            }
            // getInvisible returns the raw Boolean, so only an absent attribute is filled and an
            // explicit false stays false. The default is read through isInvisible, so a null
            // default becomes false.
            if (f.getInvisible() == null) {
                f.setInvisible(defaultField.isInvisible());
            }
            if (f.getMultiline() == null) {
                f.setMultiline(defaultField.isMultiline());
            }
            if (f.getJsonFormat() == null) {
                f.setJsonFormat(defaultField.isJsonFormat());
            }
            if (f.getIsUrl() == null) {
                f.setIsUrl(defaultField.isUrl());
            }
            // Bounds are compared as parsed Integers and written back as strings. A non-numeric
            // bound in either definition throws NumberFormatException out of this method.
            if (f.getMinValue() == null && defaultField.getMinValue() != null) {
                f.setMinValue(defaultField.getMinValue().toString());
            }
            if (f.getMaxValue() == null && defaultField.getMaxValue() != null) {
                f.setMaxValue(defaultField.getMaxValue().toString());
            }
            if (f.getViews() == null && defaultField.getViews() != null) {
                f.setViews(defaultField.getViews());
            }
            if (f.getSelect() == null && defaultField.getSelect() != null) {
                f.setSelect(defaultField.getSelect());
            }
            if (f.getMultiselect() == null) {
                f.setMultiselect(defaultField.isMultiselect());
            }
            if (f.getCondition() == null) {
                f.setCondition(defaultField.getCondition());
            }
        });
    }

    /**
     * Marshals any JAXB-bound object to indented XML. A null obj fails at getClass, and that
     * exception is caught like a marshalling failure: logged at debug level, with null returned.
     */
    public static String toString(Object obj) {
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(obj.getClass());
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            try (StringWriter writer = new StringWriter()) {
                marshaller.marshal(obj, writer);
                return writer.getBuffer().toString();
            }
        } catch (RuntimeException | IOException | JAXBException ex) {
            ReporterPlugin.LOG.debug(ex, "Failed to marshal xml object!");
            return null;
        }
    }

    /**
     * Categories without a fields container are skipped. The order is category order, then field
     * order within each category.
     */
    public static List<Field> getAllFields(FieldCategories fieldCategories) {
        if (fieldCategories == null || fieldCategories.getCategories() == null) {
            return Collections.emptyList();
        }
        return fieldCategories.getCategories().stream()
                .map(c -> c.getFields())
                .filter(fields -> fields != null)
                .flatMap(fields -> fields.getFields().stream())
                .collect(Collectors.toList());
    }

    /**
     * Returns the first field whose key equals key, or null if none matches, key is null or the
     * list is null or empty.
     */
    public static Field findField(String key, List<Field> fields) {
        if (key == null || fields == null || fields.isEmpty()) {
            return null;
        }
        return fields.stream()
                .filter(f -> Objects.equals(f.getKey(), key))
                .findFirst()
                .orElse(null);
    }

    public static boolean hasField(String key, FopTemplate template) {
        // template must not be null. Null template options become an empty list in getAllFields,
        // so the result is false.
        return findField(key, getAllFields(template.getTemplateOptions())) != null;
    }

    /**
     * The caller's option wins over the field default. The option is removed from optionsMap, so
     * the map is changed and a second call for the same key falls back to the default. A blank but
     * non-null option is kept rather than replaced by the default.
     */
    public static String getFieldValue(String key, Map<String, String> optionsMap, Field field, SuppressedErrorHandler errHandler) {
        if (key == null) {
            return null;
        }
        String value = null;
        if (optionsMap != null) {
            value = optionsMap.remove(key);
        }
        if (value == null && field != null) {
            value = field.getDefaultValue();
        }
        // For URL fields a non-blank value is validated, which may involve network requests. An
        // invalid URL is reported and the result becomes null, not the field default.
        if (StringUtils.isNotBlank(value) && field != null && field.isUrl() && !isValidUrlField(value, field.getAllowedMimeTypeList(), errHandler)) {
            if (errHandler != null) {
                errHandler.err("field-invalid-url", "field", "The field %s (%s) does not have a valid url: %s", field.getKey(), field.getLabel(), value);
            } else {
                ReporterPlugin.LOG.err("The field %s (%s) does not have a valid url: %s", field.getKey(), field.getLabel(), value);
            }
            value = null;
        }
        // URL values are trimmed; other values are returned unchanged, whitespace included.
        if (value != null && field != null && field.isUrl()) {
            return value.trim();
        }
        return value;
    }

    public static String getFieldValue(String key, Map<String, String> optionsMap, List<Field> fields, SuppressedErrorHandler errHandler) {
        if (key == null) {
            return null;
        }
        Field field = findField(key, fields);
        return getFieldValue(key, optionsMap, field, errHandler);
    }

    /**
     * True only for a field declared with type "boolean" whose resolved value parses as true, e.g.
     * option "True" gives true. Errors go to the log, since no error handler is passed.
     */
    public static boolean getBoolFieldValue(String key, Map<String, String> optionsMap, List<Field> fields) {
        if (key == null) {
            return false;
        }
        Field field = findField(key, fields);
        if (field == null || (!"boolean".equals(field.getType()))) {
            return false;
        }
        String value = getFieldValue(key, optionsMap, field, null);
        if (value == null) {
            return false;
        }
        return Boolean.parseBoolean(value.toLowerCase());
    }

    /**
     * Same pattern for type "int": "12" gives 12, while "12 " or "abc" give 0 because the parse
     * failure is swallowed.
     */
    public static int getIntFieldValue(String key, Map<String, String> optionsMap, List<Field> fields) {
        if (key == null) {
            return 0;
        }
        Field field = findField(key, fields);
        if (field == null || (!"int".equals(field.getType()))) {
            return 0;
        }
        String value = getFieldValue(key, optionsMap, field, null);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException ex) {}
        return 0;
    }

    /**
     * Checks in order: blank fails, then UrlSecurityUtils.isSafeRemoteUrl must pass, and with no
     * allowed MIME types the URL is accepted without any request. Otherwise it tries the cheapest
     * checks first: a guess from the file name, then the content type from a HEAD request, then
     * downloading the body and sniffing its leading bytes.
     */
    private static boolean isValidUrlField(String value, List<String> allowedMimeTypes, SuppressedErrorHandler errHandler) {
        if (StringUtils.isBlank(value)) {
            return false;
        }
        value = value.trim();
        if (!UrlSecurityUtils.isSafeRemoteUrl(value)) {
            if (errHandler != null) {
                errHandler.err("field-invalid-url", "field", "The field does not have a valid or allowed url: %s", value);
            } else {
                ReporterPlugin.LOG.err("The field does not have a valid or allowed url: %s", value);
            }
            return false;
        }
        if (allowedMimeTypes == null || allowedMimeTypes.isEmpty()) {
            return true;
        }
        try {
            String mimetype = URLConnection.guessContentTypeFromName(value);
            if (mimetype != null && allowedMimeTypes.contains(mimetype)) {
                return true;
            }
            URL url = UrlHelper.parseHttpUrl(value);
            // The report task timeout setting is multiplied by 1000 for the connection timeout,
            // e.g. 30 becomes 30000.
            int connectionTimeout = (int)ReporterPlugin.PLUGIN_SETTINGS.reportTaskTimeout() * 1000;
            DownloadOptions statusOptions = UrlSecurityUtils.newDownloadOptions(connectionTimeout);
            statusOptions.method = "HEAD";
            statusOptions.headFallbackStatus = DownloadOptions.HEAD_NOT_SUPPORTED;
            DownloadStatus status = DownloadHelper.getStatus(url, statusOptions);
            if (UrlSecurityUtils.matchesMimeType(status.contentType(), allowedMimeTypes)) {
                return true;
            }
            // The full download runs only when neither the name guess nor the HEAD content type
            // matched.
            byte[] bytes = DownloadHelper.getBytes(url, UrlSecurityUtils.newDownloadOptions(connectionTimeout));
            try (InputStream is = new ByteArrayInputStream(bytes)) {
                mimetype = URLConnection.guessContentTypeFromStream(is);
            }
            return mimetype != null && allowedMimeTypes.contains(mimetype);
        } catch (RuntimeException | BaseException | IOException ex) {
            if (errHandler != null) {
                errHandler.err("field-invalid-url", "field", ex, "Failed to read the mimetype of the URL: %s", value);
            } else {
                ReporterPlugin.LOG.err(ex, "Failed to read the mimetype of the URL: %s", value);
            }
            return false;
        }
    }

}
