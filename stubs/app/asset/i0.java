// Stand-in for Play Core's asset-delivery component that AssetLoader.component may hold. Nothing
// sets or calls it in this app.
package app.asset;

public interface i0 {
}
