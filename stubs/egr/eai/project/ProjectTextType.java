// Stand-in for the host server (not the real one): kinds of project texts.
package egr.eai.project;

public enum ProjectTextType
{
    HeaderText, FooterText
}
