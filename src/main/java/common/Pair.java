package common;

/* Two values held together, such as one [string, int] entry read by MiscUtils.optStringIntPairs. */
public class Pair<F, S> {
    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
