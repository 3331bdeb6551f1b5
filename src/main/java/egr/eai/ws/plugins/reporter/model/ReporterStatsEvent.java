/*
 * A statistics event for one report run, holding the session, the view id, the template key and
 * the position count. The GDC annotations give each value a fixed element id. A nested factory
 * builds the event, and its private constructor copies the factory's fields.
 */
package egr.eai.ws.plugins.reporter.model;

import egr.eai.fw.statistics.SessionStatsEvent;
import egr.generic.gdr.convert.annotation.GDCElement;
import egr.generic.gdr.convert.annotation.GDCType;

import java.util.UUID;

@GDCType(uuid = "c2ffffcd-b9cd-4cc5-b986-9ce2fe000ebf", factoryClass = ReporterStatsEvent.GDCFactory.class)
public class ReporterStatsEvent extends SessionStatsEvent {

  private final String viewId;
  private final String templateKey;
  /**
   * Stored as a primitive int, so a missing count becomes zero rather than null.
   */
  private final int posCount;

  public ReporterStatsEvent (
      UUID sessionId,
      String viewId,
      String templateKey,
      int posCount
  ) {
    super(sessionId);
    this.templateKey = templateKey;
    this.viewId = viewId;
    this.posCount = posCount;
  }

  /**
   * Reachable only through GDCFactory.createInstance. It copies whatever values the factory's
   * fields hold at that moment.
   */
  private ReporterStatsEvent(GDCFactory factory) {
    super(factory);
    this.templateKey = factory.templateKey;
    this.viewId = factory.viewId;
    this.posCount = factory.posCount;
  }

  /**
   * Its public fields must be set before createInstance is called, because the constructor reads
   * them then.
   */
  static final class GDCFactory extends SessionStatsEvent.AbstractGDCFactory {
    public String templateKey;
    public String viewId;
    public int posCount;
    public ReporterStatsEvent createInstance() {
      return new ReporterStatsEvent(this);
    }
  }

  /**
   * Ids 100 to 102 label these three values. Each getter's id and name go together.
   */
  @GDCElement(id = 100, name = "templateKey")
  public String getTemplateKey() {
    return templateKey;
  }

  @GDCElement(id = 101, name = "viewId")
  public String getViewId() {
    return viewId;
  }

  @GDCElement(id = 102, name = "posCount")
  public int getPosCount() {
    return posCount;
  }
}
