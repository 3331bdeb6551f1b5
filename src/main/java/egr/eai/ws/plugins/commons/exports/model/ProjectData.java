/*
 * Takes a snapshot of a project's state, dates, identifiers, customer fields, commercial terms and
 * header and footer texts, copies it into public final fields at construction, and exposes those
 * through getters. Most values are read directly from IProjectData and its IProjectSettings. The
 * terms of payment and delivery come from the settings' app data element stored under APPDATA_KEY,
 * and the header and footer texts are requested as HTML in the given language. Failures while
 * reading the terms or texts are swallowed, so those fields keep their empty-string defaults and
 * construction continues.
 */
package egr.eai.ws.plugins.commons.exports.model;

import egr.eai.exceptions.ArgumentException;
import egr.eai.project.IProjectData;
import egr.eai.project.IProjectSettings;
import egr.eai.project.ProjectState;
import egr.eai.project.ProjectTextType;
import egr.eai.types.TextFormat;
import egr.eai.util.xml.AppDataAccess;
import egr.epr.LanguageTag;

import java.net.URI;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;

import org.w3c.dom.Element;

public class ProjectData {

  /**
   * This is the key for the app data element from which the payment and delivery terms are read by
   * path.
   */
  public static final String APPDATA_KEY = "W-BK";

  public final ProjectState projectState;
  public final Instant created;
  public final Instant lastModified;

  public final LocalDate projectDate;
  public final LocalDate validToDate;

  public final String uri;
  public final String projectName;
  public final String projectNumber;
  public final String description;
  public final String externalReferenceNumber;
  public final String externalReferenceText;
  public final String customerNumber;
  public final String externalCustomerId;
  public final String customerRelatedRemarks;
  public final String company;
  public final String generalAgreementNumber;
  public final String termsOfPayment;

  public final String termsOfDelivery;
  public final String headerText;
  public final String footerText;

  public final List<String> keywords;
  public final String projectGroup;
  public final String priceList;

  public ProjectData(IProjectData projData, LanguageTag langTag) {

    final IProjectSettings settings = projData.getProjectSettings();

    final Element data = settings.getAppData(APPDATA_KEY, false);

    final AppDataAccess ada = new AppDataAccess();

    // These defaults remain whenever the app data read below throws.
    String paymentTerms = "";
    String deliveryTerms = "";

    // Both terms share one try block. If reading the payment terms throws, the delivery terms are
    // never read and stay ""; if only the delivery terms throw, the payment terms already read are
    // kept.
    try {
      paymentTerms = ada.get(data, "project/termsOfPayment");
      deliveryTerms = ada.get(data, "project/termsOfDelivery");
    } catch (RuntimeException | ParseException ex) {
    }

    String hText = "";
    String fText = "";

    // The header and footer are read in separate try blocks, so a failure in one still leaves the
    // other filled.
    try {

      // A RuntimeException while requesting the text or calling getText on the result leaves hText
      // as "".
      hText =
          settings
              .getProjectText(ProjectTextType.HeaderText, langTag, TextFormat.HTML)
              .getText();

    } catch (RuntimeException | ArgumentException ex) {
    }

    try {

      // This works like the header read, with its own failure handling, so fText stays "" when the
      // footer cannot be produced.
      fText =
          settings
              .getProjectText(ProjectTextType.FooterText, langTag, TextFormat.HTML)
              .getText();

    } catch (RuntimeException | ArgumentException ex) {
    }

    this.projectState = projData.getProjectState();
    this.created = projData.getCreateDate();
    this.lastModified = projData.getLastModifiedDate();
    // The project URI is stored as a string, or null when the project has none.
    this.uri = toString(projData.getURI());

    this.projectName = settings.getProjectName();
    this.projectNumber = settings.getProjectNumber();
    this.description = settings.getDescription();
    this.externalReferenceNumber = settings.getExternalReferenceNumber();
    this.externalReferenceText = settings.getExternalReferenceText();
    this.customerNumber = settings.getCustomerNumber();
    this.externalCustomerId = settings.getExternalCustomerId();
    this.customerRelatedRemarks = settings.getCustomerRelatedRemarks();
    this.company = settings.getCompany();
    this.generalAgreementNumber = settings.getGeneralAgreementNumber();
    // The list reference returned by the settings is stored, and getKeywords hands out that same
    // reference.
    this.keywords = settings.getKeywords();

    this.projectDate = settings.getProjectDate();
    this.validToDate = settings.getValidToDate();
    // The terms and texts are assigned from the locals, so any failure above shows up here as "".
    this.termsOfPayment = paymentTerms;
    this.termsOfDelivery = deliveryTerms;
    this.headerText = hText;
    this.footerText = fText;

    this.projectGroup = projData.getProjectGroup();
    this.priceList = projData.getPriceList();
  }

  /**
   * @return the projectState
   */
  public ProjectState getProjectState() {
    return projectState;
  }

  /**
   * @return the created
   */
  public Instant getCreated() {
    return created;
  }

  /**
   * @return the lastModified
   */
  public Instant getLastModified() {
    return lastModified;
  }

  /**
   * @return the projectDate
   */
  public LocalDate getProjectDate() {
    return projectDate;
  }

  /**
   * @return the validToDate
   */
  public LocalDate getValidToDate() {
    return validToDate;
  }

  /**
   * @return the uri
   */
  public String getUri() {
    return uri;
  }

  /**
   * @return the projectName
   */
  public String getProjectName() {
    return projectName;
  }

  /**
   * @return the projectNumber
   */
  public String getProjectNumber() {
    return projectNumber;
  }

  /**
   * @return the description
   */
  public String getDescription() {
    return description;
  }

  /**
   * @return the externalReferenceNumber
   */
  public String getExternalReferenceNumber() {
    return externalReferenceNumber;
  }

  /**
   * @return the externalReferenceText
   */
  public String getExternalReferenceText() {
    return externalReferenceText;
  }

  /**
   * @return the customerNumber
   */
  public String getCustomerNumber() {
    return customerNumber;
  }

  /**
   * @return the externalCustomerId
   */
  public String getExternalCustomerId() {
    return externalCustomerId;
  }

  /**
   * @return the customerRelatedRemarks
   */
  public String getCustomerRelatedRemarks() {
    return customerRelatedRemarks;
  }

  /**
   * @return the company
   */
  public String getCompany() {
    return company;
  }

  /**
   * @return the generalAgreementNumber
   */
  public String getGeneralAgreementNumber() {
    return generalAgreementNumber;
  }

  /**
   * @return the termsOfPayment
   */
  public String getTermsOfPayment() {
    return termsOfPayment;
  }

  /**
   * @return the termsOfDelivery
   */
  public String getTermsOfDelivery() {
    return termsOfDelivery;
  }

  /**
   * @return the headerText
   */
  public String getHeaderText() {
    return headerText;
  }

  /**
   * @return the footerText
   */
  public String getFooterText() {
    return footerText;
  }

  /**
   * @return the keywords
   */
  public List<String> getKeywords() {
    return keywords;
  }

  /**
   * @return the projectGroup
   */
  public String getProjectGroup() {
    return projectGroup;
  }

  /**
   * @return the priceList
   */
  public String getPriceList() {
    return priceList;
  }

  /**
   * This is a null-safe URI-to-string conversion used for the uri field.
   */
  private static String toString(URI uri) {
    return uri != null ? uri.toString() : null;
  }
}
