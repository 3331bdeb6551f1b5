// Stand-in for the host server (not the real one): options for reading a column field.
package egr.eai.basket;

public enum GetFieldFlag
{
    UseDefault, ExpandVariables, GenerateImages, UseImageCache
}
