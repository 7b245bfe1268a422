// Stand-in for the map library's tile source.
package c.c;

public interface b_2 {
}
