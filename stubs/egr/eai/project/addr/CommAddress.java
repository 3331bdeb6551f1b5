// Stand-in for the host server (not the real one): a communication address (phone number, e-mail address, ...).
package egr.eai.project.addr;

public final class CommAddress
{
    private final CommAddrType type;
    private final String value;

    public CommAddress(final CommAddrType type, final String value)
    {
        this.type = type;
        this.value = value;
    }

    public CommAddrType getType() { return type; }

    public String getValue() { return value; }
}
