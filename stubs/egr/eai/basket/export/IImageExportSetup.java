// Stand-in for the host server (not the real one): settings for images generated for an export.
package egr.eai.basket.export;

public interface IImageExportSetup
{
}
