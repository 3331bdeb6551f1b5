/*
 * Wraps the shared project data so that the project date, header text and footer text are returned
 * only when the template options enable them, and null otherwise.
 */
package egr.eai.ws.plugins.reporter.model;

import egr.eai.project.IProjectData;
import egr.eai.ws.plugins.reporter.http.TemplateOptions;
import egr.epr.LanguageTag;

import java.time.LocalDate;

public class ProjectData extends egr.eai.ws.plugins.commons.exports.model.ProjectData {
  public final TemplateOptions options;

  public ProjectData(
      IProjectData projData,
      LanguageTag langTag,
      TemplateOptions options) {
    super(projData, langTag);
    this.options = options;
  }

  @Override
  public LocalDate getProjectDate() {
    // A null return hides the date. The stored value stays unchanged and is still there when the
    // option is on.
    if (!options.isShowProjectDate()) {
      return null;
    }
    return projectDate;
  }

  @Override
  public String getHeaderText() {
    if (!options.isShowHeaderText()) {
      return null;
    }
    return headerText;
  }

  @Override
  public String getFooterText() {
    if (!options.isShowFooterText()) {
      return null;
    }
    return footerText;
  }

  public TemplateOptions getOptions() {
    return options;
  }
}
