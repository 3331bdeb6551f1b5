/*
 * Posts to template/{key}/generate/data.json with the host's session and an optional item
 * selection. It checks the JSON that a template is filled with: the data rows, plus parameters for
 * currency, price totals, header discount and taxes. rows flattens each data entry into "position
 * | articleNo | label | quantity | item net value", so a whole report can be compared as one list.
 */
package egr.eai.ws.plugins.reporter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import egr.eai.host.HostStart;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** POST template/{key}/generate/data.json for the sample basket, through the plug-in as the host start creates it. */
class TemplateDataTest {

  private static HostStart host;

  @BeforeAll
  static void startHost() throws Exception {
    host = HostStart.start(0, Path.of("etc", "baskets", "sample.json"));
  }

  @AfterAll
  static void stopHost() {
    host.stop();
  }

  private static JsonNode templateData(String templateKey) throws Exception {
    // An empty items string sends only the session, so every row of the basket is answered.
    return templateData(templateKey, "");
  }

  /**
   * items is spliced in raw after the session member and must start with a comma, for example
   * ,"items":["a","b"].
   */
  private static JsonNode templateData(String templateKey, String items) throws Exception {
    HttpResponse<String> response = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create(host.baseUrl() + "template/" + templateKey + "/generate/data.json"))
            .POST(HttpRequest.BodyPublishers.ofString("{\"sessionId\":\"" + host.sessionId() + "\"" + items + "}"))
            .build(),
        HttpResponse.BodyHandlers.ofString());
    // The body is the failure message, so a server error is shown in the assertion.
    assertEquals(200, response.statusCode(), response.body());
    return new ObjectMapper().readTree(response.body());
  }

  private static List<String> rows(JsonNode data) {
    List<String> rows = new ArrayList<>();
    for (JsonNode article : data.get("data")) {
      // path is used instead of get, so a missing member gives a missing node whose text is empty,
      // as in the sub-rows of a set. A JSON null gives "null", as in the folder rows.
      rows.add(String.join(" | ", article.path("position").asText(), article.path("articleNo").asText(),
          article.path("label").asText(), article.path("quantity").asText(),
          article.path("priceInfo").path("item").path("netValue").asText()));
    }
    return rows;
  }

  @Test
  void answersTheArticlesAndTheTotalsOfTheBasket() throws Exception {
    JsonNode data = templateData("standard");

    // Each folder appears twice, as its opening row and as its subtotal row after its articles.
    // For Office, 1451.79 + 1480.1 + 1270.91 = 4202.8; for Meeting room, 1225.5 + 931.38 =
    // 2156.88. The parts of set 1.3 carry no net value of their own.
    assertEquals(List.of(
        "1 | null | Office | null | 4202.8",
        "1.1 | LD-1600-OAK | Desk Linea 1600 | 2 | 1451.79",
        "1.2 | ERG-200 | Office chair Ergo 200 | 4 | 1480.1",
        "1.3 | SYS-3-WS | Workstation set System 3 | 2 | 1270.91",
        "1.3.1 | SYS-3-F | Bench frame | 1 | ",
        "1.3.2 | SYS-3-T | Bench top 3200 x 1600 | 1 | ",
        "1.3.3 | SYS-3-CT | Cable tray | 2 | ",
        "1 | null | Office | null | 4202.8",
        "2 | null | Meeting room | null | 2156.88",
        "2.1 | CT-2400 | Conference table 2400 | 1 | 1225.5",
        "2.2 | VIS-10 | Visitor chair Visit 10 | 8 | 931.38",
        "2.3 | null | Delivery | null | ",
        "2 | null | Meeting room | null | 2156.88"), rows(data));

    JsonNode parameters = data.get("parameters");
    JsonNode prices = parameters.get("egr_report_Prices");
    assertEquals("EUR", parameters.get("egr_report_Currency").asText());
    // The order is gross, item net, net and final. 6694.4 - 334.72 = 6359.68, which is also 4202.8
    // + 2156.88, the sum of the folder rows; adding VAT 1208.34 gives 7568.02.
    assertEquals("6915.8 6694.4 6359.68 7568.02", String.join(" ", prices.get("grossSalesPrice").asText(),
        prices.get("itemNetValue").asText(), prices.get("netValue").asText(), prices.get("finalValue").asText()));
    assertEquals("-334.72", parameters.get("egr_report_HeaderDiscounts").get(0).get("value").asText());
    assertEquals("VAT 1208.34", parameters.get("egr_report_Taxes").get(0).get("abbreviation").asText() + " "
        + parameters.get("egr_report_Taxes").get(0).get("value").asText());
  }

  @Test
  void keepsTheSubtotalOfASelectedFolderWhoseLastArticleIsNotSelected() throws Exception {
    JsonNode all = templateData("standard").get("data");
    // Selects by viewId the first two rows of the full answer: the Office folder and its first
    // article.
    String items = ",\"items\":[\"" + all.get(0).get("viewId").asText() + "\",\"" + all.get(1).get("viewId").asText() + "\"]";

    // The folder's subtotal row is kept even though its last article, 1.3, is not selected. It
    // keeps the full 4202.8 instead of the 1451.79 of the one selected article.
    assertEquals(List.of(
        "1 | null | Office | null | 4202.8",
        "1.1 | LD-1600-OAK | Desk Linea 1600 | 2 | 1451.79",
        "1 | null | Office | null | 4202.8"), rows(templateData("standard", items)));
  }

  @Test
  void groupsTheArticlesByManufacturerAndSeries() throws Exception {
    JsonNode data = templateData("standard-grouped");

    // Set parts are listed as articles in their own series. Their quantities are multiplied by the
    // set's quantity of 2 (1 becomes 2, 2 becomes 4), and their values add up to the set: 798.0 +
    // 379.81 + 93.1 = 1270.91. ACME is 1225.5 + 1451.79 + 1270.91 = 3948.2.
    assertEquals(List.of(
        "1.1 | null | ACME | null | 3948.2",
        "1.1.1 | null | CONF | null | 1225.5",
        "1.1.1.1 | CT-2400 | Conference table 2400 | 1 | 1225.5",
        "1.1.1 | null | CONF | null | 1225.5",
        "1.1.2 | null | LINEA | null | 1451.79",
        "1.1.2.1 | LD-1600-OAK | Desk Linea 1600 | 2 | 1451.79",
        "1.1.2 | null | LINEA | null | 1451.79",
        "1.1.3 | null | SYS3 | null | 1270.91",
        "1.1.3.1 | SYS-3-F | Bench frame | 2 | 798.0",
        "1.1.3.2 | SYS-3-T | Bench top 3200 x 1600 | 2 | 379.81",
        "1.1.3.3 | SYS-3-CT | Cable tray | 4 | 93.1",
        "1.1.3 | null | SYS3 | null | 1270.91",
        "1.1 | null | ACME | null | 3948.2",
        "1.2 | null | SEATCO | null | 2411.48",
        "1.2.1 | null | ERGO | null | 1480.1",
        "1.2.1.1 | ERG-200 | Office chair Ergo 200 | 4 | 1480.1",
        "1.2.1 | null | ERGO | null | 1480.1",
        "1.2.2 | null | VISIT | null | 931.38",
        "1.2.2.1 | VIS-10 | Visitor chair Visit 10 | 8 | 931.38",
        "1.2.2 | null | VISIT | null | 931.38",
        "1.2 | null | SEATCO | null | 2411.48"), rows(data));
    // Grouping does not change the net value: 3948.2 + 2411.48 = 6359.68, as in the ungrouped
    // answer.
    assertEquals("6359.68", data.get("parameters").get("egr_report_Prices").get("netValue").asText());
  }
}
