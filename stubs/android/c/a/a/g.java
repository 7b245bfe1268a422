// Stand-in for the chart library's point styles.
package c.a.a;

public enum g {
    CIRCLE
}
