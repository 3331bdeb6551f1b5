// Stand-in for the host server (not the real one): a plug-in refused a message sent to it.
package egr.eai.server;

public class SendMessageException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SendMessageException(final SendMessageStatus status)
    {
        super(status.name());
    }
}
