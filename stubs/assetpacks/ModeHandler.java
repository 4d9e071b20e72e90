// Stand-in for Play Core asset-delivery handler objects that AssetLoader and MiscUtils keep as
// constants, each made with a mode number. Nothing calls into them in this app.
package assetpacks;

public final class ModeHandler {
    public final int mode;

    public ModeHandler(int mode) {
        this.mode = mode;
    }
}
