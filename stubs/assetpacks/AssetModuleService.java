// Stand-in for Play Core's asset module service interface (no members are called).
package assetpacks;

public interface AssetModuleService {
}
