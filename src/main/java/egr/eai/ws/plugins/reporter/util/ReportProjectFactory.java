/*
 * Builds a project reordered for a report according to the template's sort mode. Only the
 * manufacturer-series mode creates a project; any other mode returns null.
 */
package egr.eai.ws.plugins.reporter.util;

import egr.asotils.eaiws.SessionHelper;
import egr.eai.project.IProject;
import egr.eai.server.LockedSession;
import egr.eai.ws.plugins.commons.exceptions.ViewNotFoundException;
import egr.eai.ws.plugins.commons.exports.ManufacturerProjectFactory;
import egr.eai.ws.plugins.commons.exports.ProjectFactory;
import egr.eai.ws.plugins.reporter.ReportRequest;
import egr.eai.ws.plugins.reporter.fop.FopTemplate;
import egr.eai.ws.plugins.reporter.fop.SortMode;
import egr.eai.ws.plugins.reporter.http.TemplateOptions;
import egr.eai.ws.plugins.reporter.model.fields.FieldCategories;

public class ReportProjectFactory {

    private ReportProjectFactory() {
    }

    public static IProject getNewProjectWithSortMode(LockedSession session, FopTemplate template, ReportRequest request) throws ViewNotFoundException {
        final SortMode sortMode = template != null ? template.getSortMode() : null;
        // A null template leaves sortMode null, so a missing session, template, sort mode or
        // request all end in IllegalStateException.
        if (session == null || sortMode == null || request == null) {
            throw new IllegalStateException("session, sortMode and request cannot be null!");
        }
        switch (sortMode) {
            case MANUFACTURER_SERIES:
                // The requested view must exist in the addressed project's basket; otherwise
                // ViewNotFoundException is thrown before any project is built.
                if (ProjectFactory.getBasketView(SessionHelper.getAddressedProject(session).getBasket(), request.viewId) == null) {
                    throw new ViewNotFoundException("View not found!");
                }
                final FieldCategories categories = template != null ? template.getTemplateOptions() : null;
                // Options come from the raw request options and the template's field categories;
                // they supply the selected manufacturers and whether inactive group items and the
                // header calculation are included.
                final TemplateOptions options = new TemplateOptions(request.templateOptions, categories, session, null);
                return ManufacturerProjectFactory.newProjectSortedByManufacturer(session, request, options.getSelectedManufacturers(),
                        options.isIncludeInactiveItemsInGroup(), options.isIncludeHeaderCalculation());
            default:
                return null;
        }
    }

}
