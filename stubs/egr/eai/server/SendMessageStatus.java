// Stand-in for the host server (not the real one): why a plug-in refused a message.
package egr.eai.server;

public enum SendMessageStatus
{
    UnknownMessageId
}
