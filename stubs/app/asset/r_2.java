// Stand-in for a Play Core asset-pack status callback: b maps a pack's status for the named pack.
package app.asset;

public interface r_2 {
    int b(int status, String name);
}
