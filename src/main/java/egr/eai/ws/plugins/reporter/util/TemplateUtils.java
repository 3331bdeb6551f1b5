/*
 * Report helpers on ExportUtils: HTML and formatted text become XSL-FO, and article lists are
 * split into batches honoring per-article page breaks.
 */
package egr.eai.ws.plugins.reporter.util;

import egr.eai.types.TextFormat;
import egr.eai.ws.plugins.commons.exports.utils.ExportUtils;
import egr.eai.ws.plugins.reporter.ReportHelper;
import egr.eai.ws.plugins.reporter.model.Article;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TemplateUtils extends ExportUtils {

    private final HtmlProcessor htmlProcessor;

    public TemplateUtils(ReportHelper helper) {
        super(helper);
        this.htmlProcessor = new HtmlProcessor(helper);
    }

    /**
     * Blank input gives null here, unlike htmlToFo, which returns an empty string.
     */
    public String parseHtml(String html) {
        if (StringUtils.isBlank(html)) {
            return null;
        }
        return htmlProcessor.htmlToFo(html);
    }

    /**
     * Text that cannot be converted to HTML comes back XML-escaped instead of transformed.
     */
    public String parseJsonFormatText(String jsonIml) {
        final String html = convert(jsonIml, TextFormat.HTML);
        if (html != null) {
            return parseHtml(html);
        }
        return escapeXml(jsonIml);
    }

    /*
        Partitions the articles into batches of at most the given size. If page breaks
        are configured, an additional batch is started before each article with
        pageBreakBefore and after each article with pageBreakAfter.
     */
    public List<List<Article>> partitionWithBreaks(List<Article> items, int size) {
        final ReportHelper rHelper = (ReportHelper) helper;
        // Without configured page breaks the base partition is used, and size is not checked here.
        if (rHelper.getPageBreaks().isEmpty()) {
            return partition(items, size);
        }

        if (size <= 0) {
            throw new IllegalArgumentException("Invalid partition size!");
        }

        final List<List<Article>> articleSets = new ArrayList<>();
        List<Article> articleSet = new ArrayList<>();

        // Example with size 3 and articles A to E where B has pageBreakBefore: [A], then [B, C, D]
        // when the size is reached, then [E].
        for (Article article : items) {
            // The empty check avoids adding an empty batch.
            if (!articleSet.isEmpty() && article.getPageBreakBefore()) {
                articleSets.add(articleSet);
                articleSet = new ArrayList<>();
            }
            articleSet.add(article);
            if (articleSet.size() == size || article.getPageBreakAfter()) {
                articleSets.add(articleSet);
                articleSet = new ArrayList<>();
            }
        }
        // Keeps the trailing partial batch; full ones were added in the loop. No items give an
        // empty list.
        if (!articleSet.isEmpty() && articleSet.size() < size) {
            articleSets.add(articleSet);
        }

        return articleSets;
    }

}
