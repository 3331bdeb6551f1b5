/*
 * Formatting and data helpers for export templates: XML escaping, date formatting, joins that skip
 * blank parts, JSON parsing, IML conversion, list partitioning and text diffs. Date methods that
 * take strings parse them as ISO date-times and delegate to the TemporalAccessor overloads, which
 * use either a pattern or a localized style in the session locale. Failures are reported to
 * helper.supErrHandler and turn into null, or an empty map for JSON. The current date is taken
 * once from helper.now, so every call on one instance sees the same moment.
 */
package egr.eai.ws.plugins.commons.exports.utils;

import egr.eai.exceptions.ArgumentException;
import egr.eai.iml.IIMLConverter;
import egr.eai.iml.IMLConverterFactory;
import egr.eai.types.FormattedText;
import egr.eai.types.TextFormat;
import egr.eai.ws.plugins.commons.exports.ExportHelper;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.temporal.TemporalAccessor;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import name.fraser.neil.plaintext.diff_match_patch;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

import tools.jackson.databind.ObjectMapper;

public class ExportUtils {

    /**
     * Captured at construction and never refreshed.
     */
    protected final ZonedDateTime currentDate;

    protected final ExportHelper helper;

    public ExportUtils(ExportHelper helper) {
        this.helper = helper;

        this.currentDate = helper.now;
    }

    /**
     * Blank text, including whitespace only, gives null rather than an escaped string.
     */
    public String escapeXml(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        return StringEscapeUtils.escapeXml10(text);
    }

    /**
     * The text must carry a date, a time and an offset or zone for ZonedDateTime to parse it; a
     * date-only string fails, is reported and gives null. The full date-time is kept, so patterns
     * may use time fields.
     */
    public String formatDate(String date, String format) {
        if (StringUtils.isBlank(date)) {
            return null;
        }

        try {
            ZonedDateTime dateTime = ZonedDateTime.parse(date, DateTimeFormatter.ISO_DATE_TIME);
            return formatDate(dateTime, format);
        } catch (RuntimeException ex) {
            helper.supErrHandler.err("format-datetime-error", "format", ex, "Format: %s", format);
            return null;
        }
    }

    /**
     * A blank pattern falls back to the localized short date. Invalid patterns, or fields the
     * value lacks (a time pattern on a LocalDate), are reported and give null.
     */
    public String formatDate(TemporalAccessor dateTime, String format) {
        if (dateTime == null) {
            return null;
        }

        if (StringUtils.isBlank(format)) {
            return formatShortDate(dateTime);
        }

        try {
            return DateTimeFormatter.ofPattern(format).format(dateTime);
        } catch (RuntimeException ex) {
            helper.supErrHandler.err("format-datetime-error", "format", ex, "Format: %s", format);
            return null;
        }
    }

    /**
     * The parsed value is cut to its local date, dropping time and zone, before the localized full
     * style is applied; the long, medium and short string variants below do the same.
     */
    public String formatFullDate(String date) {
        if (StringUtils.isBlank(date)) {
            return null;
        }
        try {
            return formatFullDate(
                    ZonedDateTime.parse(date, DateTimeFormatter.ISO_DATE_TIME)
                            .toLocalDate());
        } catch (RuntimeException ex) {
            helper.supErrHandler.err("format-datetime-error", "format", ex, "Full date format failed!");
            return null;
        }
    }

    /**
     * The localized style and language come from helper.sessionLocale.
     */
    public String formatFullDate(TemporalAccessor date) {
        if (date == null) {
            return null;
        }
        try {
            return DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)
                    .withLocale(helper.sessionLocale)
                    .format(date);
        } catch (RuntimeException ex) {
            helper.supErrHandler.err("format-datetime-error", "format", ex, "Full date format failed!");
            return null;
        }
    }

    public String formatLongDate(String date) {
        if (StringUtils.isBlank(date)) {
            return null;
        }
        try {
            return formatLongDate(
                    ZonedDateTime.parse(date, DateTimeFormatter.ISO_DATE_TIME)
                            .toLocalDate());
        } catch (RuntimeException ex) {
            helper.supErrHandler.err("format-datetime-error", "format", ex, "Long date format failed!");
            return null;
        }
    }

    public String formatLongDate(TemporalAccessor date) {
        if (date == null) {
            return null;
        }
        try {
            return DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)
                    .withLocale(helper.sessionLocale)
                    .format(date);
        } catch (RuntimeException ex) {
            helper.supErrHandler.err("format-datetime-error", "format", ex, "Long date format failed!");
            return null;
        }
    }

    public String formatMediumDate(String date) {
        if (StringUtils.isBlank(date)) {
            return null;
        }
        try {
            return formatMediumDate(
                    ZonedDateTime.parse(date, DateTimeFormatter.ISO_DATE_TIME)
                            .toLocalDate());
        } catch (RuntimeException ex) {
            helper.supErrHandler.err("format-datetime-error", "format", ex, "Medium date format failed!");
            return null;
        }
    }

    public String formatMediumDate(TemporalAccessor date) {
        if (date == null) {
            return null;
        }
        try {
            return DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                    .withLocale(helper.sessionLocale)
                    .format(date);
        } catch (RuntimeException ex) {
            helper.supErrHandler.err("format-datetime-error", "format", ex, "Medium date format failed!");
            return null;
        }
    }

    public String formatShortDate(String date) {
        if (StringUtils.isBlank(date)) {
            return null;
        }
        try {
            return formatShortDate(
                    ZonedDateTime.parse(date, DateTimeFormatter.ISO_DATE_TIME)
                            .toLocalDate());
        } catch (RuntimeException ex) {
            helper.supErrHandler.err("format-datetime-error", "format", ex, "Short date format failed!");
            return null;
        }
    }

    public String formatShortDate(TemporalAccessor date) {
        if (date == null) {
            return null;
        }
        try {
            return DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)
                    .withLocale(helper.sessionLocale)
                    .format(date);
        } catch (RuntimeException ex) {
            helper.supErrHandler.err("format-datetime-error", "format", ex, "Short date format failed!");
            return null;
        }
    }

    public ZonedDateTime getCurrentDate() {
        return currentDate;
    }

    public boolean isBlank(String text) {
        return StringUtils.isBlank(text);
    }

    public boolean isString(Object text) {
        return text instanceof String;
    }

    public boolean isNull(Object obj) {
        return obj == null;
    }

    public boolean isNonNull(Object obj) {
        return obj != null;
    }

    /**
     * Null delimiter or collection gives null. Null and blank elements are dropped, and null comes
     * back if none remain. Example: join(", ", ["a", " ", null, "b"]) returns "a, b".
     */
    public String join(String delimiter, Collection<String> args) {
        if (delimiter == null
                || args == null) {
            return null;
        }

        String[] notBlankArgs = args.stream()
                .filter(arg -> StringUtils.isNotBlank(arg))
                .toArray(String[]::new);
        if (notBlankArgs.length < 1) {
            return null;
        }
        return String.join(delimiter, notBlankArgs);
    }

    /**
     * A null array gives null; otherwise the same rules as the collection form.
     */
    public String join(String delimiter, String... args) {
        if (args == null) {
            return null;
        }
        return join(delimiter, Arrays.asList(args));
    }

    /**
     * Blank input gives an empty map. The parsed value, whether object, array or scalar, is put
     * under the single key "data", so templates reach any top-level JSON the same way. readValue
     * declares no checked exception here, so parse failures arrive as RuntimeException and become
     * an empty map.
     */
    public Map<String, Object> parseJson(String json) {
        if (json == null || json.trim().isEmpty()) {
            return Collections.emptyMap();
        }

        try {
            ObjectMapper objectMapper = new ObjectMapper();
            Object jsonObject = objectMapper.readValue(json, Object.class);

            Map<String, Object> jsonData = new HashMap<>();
            jsonData.put("data", jsonObject);

            return jsonData;
        } catch (RuntimeException ex) {
            helper.supErrHandler.err("parse-json-error", "parse", ex, "Failed to parse json string!");
            return Collections.emptyMap();
        }
    }

    /**
     * The input is handed to the converter as JSON-formatted IML and converted to the requested
     * format. Blank input, a null result or a failure gives null.
     */
    public String convert(String jsonIML, TextFormat format) {
        if (StringUtils.isBlank(jsonIML)) {
            return null;
        }
        try {
            IIMLConverter imlConverter = IMLConverterFactory.newInstance();
            FormattedText text = new FormattedText(TextFormat.JSON, jsonIML);
            FormattedText result = imlConverter.convert(text, format);
            if (result == null) {
                return null;
            }
            return result.getText();
        } catch (RuntimeException | ArgumentException | AssertionError ex) {
            helper.supErrHandler.err("convert-iml-error", "convert", ex, "Failed to convert IML text!");
            return null;
        }
    }

    /**
     * Splits the list into consecutive sublists of the given size, the last possibly shorter: 5
     * items with size 2 give [[a,b],[c,d],[e]]. A null list or a size below 1 makes ListUtils
     * throw, and nothing here catches it.
     */
    public <T> List<List<T>> partition(List<T> items, int size) {
        return ListUtils.partition(items, size);
    }

    /**
     * Null inputs count as empty strings, so diff(null, "x") reports one insertion. Semantic
     * cleanup merges small, scattered edits into larger chunks a reader can follow.
     */
    public LinkedList<diff_match_patch.Diff> diff(String first, String second) {
        first = first == null ? "" : first;
        second = second == null ? "" : second;
        diff_match_patch dmp = new diff_match_patch(new name.fraser.neil.plaintext.StandardBreakScorer());
        LinkedList<diff_match_patch.Diff> diff = dmp.diff_main(first, second);
        dmp.diff_cleanupSemantic(diff);
        return diff;
    }
}
