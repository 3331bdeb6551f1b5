// Stand-in for the host server (not the real one): options for reading an article image.
package egr.eai.basket;

public enum GetImageFlag
{
    
}
