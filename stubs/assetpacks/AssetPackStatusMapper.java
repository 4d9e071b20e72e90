// Stand-in for a Play Core asset-pack status callback: mapStatus maps a pack's status for the
// named pack.
package assetpacks;

public interface AssetPackStatusMapper {
    int mapStatus(int status, String name);
}
