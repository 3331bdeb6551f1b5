// Stand-in for the host server (not the real one): converts texts between the text formats.
package egr.eai.iml;

import egr.eai.exceptions.ArgumentException;
import egr.eai.types.FormattedText;
import egr.eai.types.TextFormat;

public interface IIMLConverter
{
    FormattedText convert(FormattedText text, TextFormat format) throws ArgumentException;
}
