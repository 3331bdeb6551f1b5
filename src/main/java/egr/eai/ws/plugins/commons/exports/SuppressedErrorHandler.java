/*
 * Logs each export warning or error through ExportPlugin.LOG and also keeps it as an ExportError,
 * so an export can carry on and report the problems afterwards. Every warn and err call logs first
 * and then appends one entry with WARN_SCOPE or ERROR_SCOPE; the throwable variants also pass the
 * exception to both. getErrors hands out the internal list itself, so callers see later additions
 * and can change it.
 */
package egr.eai.ws.plugins.commons.exports;

import egr.eai.ws.plugins.commons.exports.model.ExportError;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SuppressedErrorHandler {

  private final List<ExportError> errors = new ArrayList<>();

  /**
   * @return the errors
   */
  public List<ExportError> getErrors() {
    return errors;
  }

  public void warn(String id, String type, String msg, Object... args) {
    ExportPlugin.LOG.warn(msg, args);
    errors.add(new ExportError(id, type, ExportError.WARN_SCOPE, formattedMessage(msg, args)));
  }

  public void warn(String id, String type, Throwable ex, String msg, Object... args) {
    ExportPlugin.LOG.warn(ex, msg, args);
    errors.add(new ExportError(id, type, ExportError.WARN_SCOPE, formattedMessage(msg, args), ex));
  }

  public void err(String id, String type, String msg, Object... args) {
    ExportPlugin.LOG.err(msg, args);
    errors.add(new ExportError(id, type, ExportError.ERROR_SCOPE, formattedMessage(msg, args)));
  }

  public void err(String id, String type, Throwable ex, String msg, Object... args) {
    ExportPlugin.LOG.err(ex, msg, args);
    errors.add(new ExportError(id, type, ExportError.ERROR_SCOPE, formattedMessage(msg, args), ex));
  }

  /**
   * Runs String.format only when the message is non-blank and arguments are present; otherwise the
   * raw message, even null or blank, is stored unchanged.
   */
  private String formattedMessage(String msg, Object... args) {
    if (StringUtils.isBlank(msg) || args == null || args.length == 0) {
      return msg;
    }
    return String.format(msg, args);
  }

}
