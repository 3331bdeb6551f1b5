/*
 * Requests PDF reports over HTTP from the reporter's template routes. generate answers a URL to
 * the PDF, and v1/generate answers JSON with url, filename and errors. Each PDF is then fetched
 * and its text is checked line by line. Further tests cover the grouped template's order,
 * prepending an attachment, a page break after a position, and the status codes of bad requests.
 * post, get and pdfText wrap java.net.http and PDFBox; get also asserts 200, so a failed download
 * names its URL.
 */
package egr.eai.ws.plugins.reporter;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import egr.eai.host.HostStart;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/** PDF reports of the sample basket, requested over HTTP from the plug-in as the host start creates it. */
class ReportGenerationTest {

  /**
   * One client is shared by all requests of the class.
   */
  private static final HttpClient HTTP = HttpClient.newHttpClient();
  private static HostStart host;

  @BeforeAll
  static void startHost() throws Exception {
    host = HostStart.start(0, Path.of("etc", "baskets", "sample.json"));
  }

  @AfterAll
  static void stopHost() {
    host.stop();
  }

  @Test
  void generateAnswersTheUrlOfThePdfReport() throws Exception {
    // The body names only the session, so the whole basket is reported.
    HttpResponse<String> answer = post("template/standard/generate", "{\"sessionId\":\"" + host.sessionId() + "\"}");
    assertEquals(200, answer.statusCode());

    String text = pdfText(get(answer.body()));
    // assertAll runs every line check and reports all misses together. Worked totals: 5 % of
    // 6,694.40 is 334.72, which leaves 6,359.68; 19 % of that is 1,208.3392, rounded to 1,208.34;
    // and 6,359.68 + 1,208.34 = 7,568.02.
    assertAll(
        () -> assertLine(text, "LD-1600-OAK Desk Linea 1600 2 849.00 1,528.20"),
        () -> assertLine(text, "ERG-200 Office chair Ergo 200 4 389.50 1,558.00"),
        () -> assertLine(text, "CT-2400 Conference table 2400 1 1,290.00 1,290.00"),
        () -> assertLine(text, "VIS-10 Visitor chair Visit 10 8 129.00 980.40"),
        () -> assertLine(text, "Subtotal Office 4,424.00"),
        () -> assertLine(text, "Items total EUR 6,694.40"),
        () -> assertLine(text, "Header discount -5 % -EUR 334.72"),
        () -> assertLine(text, "VAT 19 % EUR 1,208.34"),
        () -> assertLine(text, "Total EUR 7,568.02"));
  }

  @Test
  void v1GenerateAnswersUrlFilenameAndErrors() throws Exception {
    HttpResponse<String> answer = post("template/standard/v1/generate",
        "{\"sessionId\":\"" + host.sessionId() + "\",\"filename\":\"offer.pdf\"}");
    assertEquals(200, answer.statusCode());

    // This file reads JSON with the tools.jackson mapper, whose text accessor is asString.
    JsonNode result = JsonMapper.builder().build().readTree(answer.body());
    assertEquals("offer.pdf", result.get("filename").asString());
    // The URL ends with the requested filename, so the name chosen by the client decides where the
    // PDF is served.
    assertTrue(result.get("url").asString().endsWith("/offer.pdf"));
    // An empty errors array is expected; the body is the message, so any errors are shown.
    assertEquals(0, result.get("errors").size(), answer.body());
    assertLine(pdfText(get(result.get("url").asString())), "Total EUR 7,568.02");
  }

  @Test
  void groupedReportListsArticlesUnderManufacturerAndSeries() throws Exception {
    HttpResponse<String> answer = post("template/standard-grouped/generate", "{\"sessionId\":\"" + host.sessionId() + "\"}");
    assertEquals(200, answer.statusCode());

    String text = pdfText(get(answer.body()));
    List<String> order = List.of("Manufacturer: Acme Office Furniture", "Series: Conference", "CT-2400",
        "Series: Linea Desk", "LD-1600-OAK", "Subtotal Acme Office Furniture 4,156.00",
        "Manufacturer: Seatco Seating", "Series: Ergo Line", "ERG-200", "Series: Visit", "VIS-10",
        "Subtotal Seatco Seating 2,538.40", "Total EUR 7,568.02");
    // at is the end of the previous match; each part must start at or after it, so the parts must
    // occur in exactly this order. A missing part makes indexOf answer -1, which also fails next
    // >= at.
    int at = 0;
    for (String part : order) {
      int next = text.indexOf(part, at);
      assertTrue(next >= at, () -> part + " not found in order in:\n" + text);
      at = next + part.length();
    }
  }

  @Test
  void attachmentIsSentAndCanBePrependedToTheReport() throws Exception {
    String attachmentUrl = host.baseUrl() + "template/standard/attachments/terms.pdf";
    byte[] attachment = get(attachmentUrl);
    // The attachment route answers the template's file byte for byte.
    assertArrayEquals(Files.readAllBytes(
        Path.of("etc/plugins/reporter/templates/standard/resources/attachments/terms.pdf")), attachment);

    HttpResponse<String> answer = post("template/standard/generate",
        "{\"sessionId\":\"" + host.sessionId() + "\",\"prependLinks\":[\"" + attachmentUrl + "\"]}");
    try (PDDocument pdf = Loader.loadPDF(get(answer.body()))) {
      PDFTextStripper stripper = new PDFTextStripper();
      // Page 1 holds only the attachment's text and page 2 starts the quotation, which shows that
      // prependLinks puts the attachment before the report.
      stripper.setEndPage(1);
      assertEquals("Terms and conditions", stripper.getText(pdf).trim());
      stripper.setStartPage(2);
      stripper.setEndPage(2);
      assertTrue(stripper.getText(pdf).startsWith("Quotation"));
    }
  }

  @Test
  void pageBreakAfterAPositionEndsThePageWithIt() throws Exception {
    HttpResponse<String> answer = post("template/standard/generate", "{\"sessionId\":\"" + host.sessionId()
        + "\",\"pageBreaks\":[{\"posNo\":\"1\",\"value\":\"after\"}]}");
    try (PDDocument pdf = Loader.loadPDF(get(answer.body()))) {
      PDFTextStripper stripper = new PDFTextStripper();
      stripper.setEndPage(1);
      String first = stripper.getText(pdf);
      // The page break ends page 1 right after position 1's row, so the next line is the page
      // footer.
      assertTrue(first.contains("1 Office\nPage 1"), first);
      stripper.setStartPage(2);
      stripper.setEndPage(2);
      String second = stripper.getText(pdf);
      // After the repeated table header.
      assertTrue(second.lines().toList().get(1).startsWith("1.1 LD-1600-OAK"), second);
    }
  }

  @Test
  void badRequestsAreAnsweredWithTheirStatus() throws Exception {
    // The session member without braces, reused inside several request bodies.
    String session = "\"sessionId\":\"" + host.sessionId() + "\"";
    // 400 when sessionId is missing, 404 for an unknown template, and 422 for an unknown session
    // or an unknown viewId, both on the plain route and on the v1 route.
    assertAll(
        () -> assertEquals(400, post("template/standard/generate", "{}").statusCode()),
        () -> assertEquals(404, post("template/unknown/generate", "{" + session + "}").statusCode()),
        () -> assertEquals(422, post("template/standard/generate",
            "{\"sessionId\":\"" + UUID.randomUUID() + "\"}").statusCode()),
        () -> assertEquals(422, post("template/standard/v1/generate",
            "{" + session + ",\"viewId\":\"" + UUID.randomUUID() + "\"}").statusCode()),
        () -> assertEquals(422, post("template/standard-grouped/generate",
            "{" + session + ",\"viewId\":\"" + UUID.randomUUID() + "\"}").statusCode()));
  }

  private static HttpResponse<String> post(String route, String body) throws Exception {
    return HTTP.send(HttpRequest.newBuilder(URI.create(host.baseUrl() + route))
        .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
  }

  private static byte[] get(String url) throws Exception {
    HttpResponse<byte[]> answer = HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(),
        HttpResponse.BodyHandlers.ofByteArray());
    assertEquals(200, answer.statusCode(), url);
    return answer.body();
  }

  private static String pdfText(byte[] pdf) throws Exception {
    try (PDDocument document = Loader.loadPDF(pdf)) {
      PDFTextStripper stripper = new PDFTextStripper();
      // Cells of one table row share a line, also when a cell before them wraps.
      stripper.setSortByPosition(true);
      return stripper.getText(document);
    }
  }

  private static void assertLine(String text, String expected) {
    // The check matches a substring within one line, so other text on that line does not matter;
    // the message is built only on failure.
    assertTrue(text.lines().anyMatch(line -> line.contains(expected)), () -> expected + " not in:\n" + text);
  }
}
