// Stand-in for the map library's tile provider.
package c.c.c;

public interface i {
}
