// Stand-in for Play Core's asset module protocol class; MARKER is read only to load it.
package assetpacks;

public final class AssetModuleProtocol {
    public static final Object MARKER = new Object();
}
