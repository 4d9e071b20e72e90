// Stand-in for Google Play Billing's internal default immutable sequence.
package playinternal;

public final class SequenceDefaults {
    public static final ImmutableSequence DEFAULT = new ImmutableSequence() {
    };
}
