// Stand-in for Google Play Billing's internal immutable sequence type; only its default value is
// read, and nothing uses it.
package playinternal;

public interface ImmutableSequence {
}
