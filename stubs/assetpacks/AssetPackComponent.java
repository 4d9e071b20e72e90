// Stand-in for Play Core's asset-delivery component that AssetLoader.component may hold. Nothing
// sets or calls it in this app.
package assetpacks;

public interface AssetPackComponent {
}
