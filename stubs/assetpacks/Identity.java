// Stand-in for a Play Core asset-pack callback that passes a value through for the named pack.
package assetpacks;

public interface Identity {
    int identity(int value, String name);
}
