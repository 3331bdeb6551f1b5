// Stand-in for the host server (not the real one): kinds of communication addresses.
package egr.eai.project.addr;

public enum CommAddrType
{
    Phone, Fax, Mobile, WWW, EMail
}
