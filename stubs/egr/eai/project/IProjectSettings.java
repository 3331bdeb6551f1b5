// Stand-in for the host server (not the real one): the settings of a project: names, numbers, dates, addresses, texts, app data.
package egr.eai.project;

import egr.eai.exceptions.ArgumentException;
import egr.eai.project.addr.IAddress;
import egr.eai.types.FormattedText;
import egr.eai.types.TextFormat;
import egr.epr.LanguageTag;

import java.time.LocalDate;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;

public interface IProjectSettings
{
    Collection<IAddress> getAddresses();

    Element getAppData(String key, boolean create);

    /** The project text in the format, or null when the project has none. */
    FormattedText getProjectText(ProjectTextType textType, LanguageTag language, TextFormat format) throws ArgumentException;

    String getProjectName();

    String getProjectNumber();

    String getDescription();

    String getExternalReferenceNumber();

    String getExternalReferenceText();

    String getCustomerNumber();

    String getExternalCustomerId();

    String getCustomerRelatedRemarks();

    String getCompany();

    String getGeneralAgreementNumber();

    List<String> getKeywords();

    LocalDate getProjectDate();

    LocalDate getValidToDate();
}
